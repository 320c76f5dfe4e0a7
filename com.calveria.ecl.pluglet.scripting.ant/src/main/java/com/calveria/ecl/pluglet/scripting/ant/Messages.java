package com.calveria.ecl.pluglet.scripting.ant;

import org.eclipse.osgi.util.NLS;

/**
 * Indicates the messages for the classes of this package.
 */
public class Messages extends NLS {
	/**
	 * Field names below must match keys in this bundle's properties file, since NLS assigns values
	 * by name.
	 */
	private static final String BUNDLE_NAME = "com.calveria.ecl.pluglet.scripting.ant.messages"; //$NON-NLS-1$
	/**
	 * These are filled by the static initializer, so renaming one requires renaming its key.
	 */
	public static String BatchTask_SCRIPT_ATTR_MUST_BE_SET;
	public static String BatchTask_PLUGLET_ATTR_MUST_BE_SET;

	/**
	 * Constructor
	 * 
	 */
	private Messages() {
	}

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
