package com.calveria.ecl.pluglet.scripting;

import org.eclipse.osgi.util.NLS;

/**
 * @sysdes Message resource bundle support
 */
public class Messages extends NLS {

    /**
     * Name of the resource bundle
     */
	private static final String BUNDLE_NAME = "com.calveria.ecl.pluglet.scripting.Messages"; //$NON-NLS-1$
    
	/**
	 *  UNABLE_TO_LOOKUP_SERVICE
	 */
	public static String Activator_UNABLE_TO_LOOKUP_SERVICE;

	/**
	 * Adding addPartListener Job
	 */
	public static String Activator_ADD_PART_LISTENER_JOB_NAME;

    /**
     * Initializes messages
     */
    static {
    	// initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    
    /**
     * Constructor
     */
    private Messages() {
    }
}
