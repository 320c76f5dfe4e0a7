/*
 * Holds localized message strings, filled from the messages resource bundle by NLS when the class
 * loads; the private constructor prevents instances.
 */
package com.calveria.ecl.pluglet.debug.tool;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.calveria.ecl.pluglet.debug.tool.messages"; //$NON-NLS-1$
	public static String ApplicationWorkbenchAdvisor_REMOTE_DEBUGGING;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
