package com.calveria.ecl.pluglet.scripting.iscript;

/**
 * Main script type
 */
public interface IScript{	
	
}
