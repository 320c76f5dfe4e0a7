/*
 * NLS fills each public static String field from the same-named key of the bundle below when the
 * class loads.
 */
package com.calveria.ecl.pluglet.scripting.script;

import org.eclipse.osgi.util.NLS;

/**
 * Generic messages.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.calveria.ecl.pluglet.scripting.script.messages"; //$NON-NLS-1$

	private Messages() {}

	public static String Trace_STANDARD_CONSOLE;
	
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
