package com.calveria.ecl.pluglet.debug.tool.util;

/**
 * This exception is used to halt a thread expecting a debugger attachment
 * 
 */
public class HaltException extends RuntimeException {
	/**
	 * Fixed so serialized instances stay compatible when this class is recompiled.
	 */
	private static final long serialVersionUID = -3718829963941349250L;
}
