/*
 * Message holder for this package: the static initializer fills each public static String field
 * from the properties bundle entry whose key equals the field name.
 */
package com.calveria.ecl.pluglet.scripting.script.impl;

import org.eclipse.osgi.util.NLS;

/**
 * Nls for the pluglet module
 */
public class Messages extends NLS {

    /**
     * Base name of the properties bundle, and every key in it must match a field declared below.
     */
    private static final String BUNDLE_NAME = 
    		"com.calveria.ecl.pluglet.scripting.script.impl.messages"; //$NON-NLS-1$

    private Messages() {}

    public static String ScriptManager_CANNOT_FIND_PLUGLET;

    public static String ScriptManager_CANNOT_FIND_SCRIPT;

    public static String ScriptManager_ERROR_WHEN_LOADING;

    public static String ScriptProvider_DO_NOT_SUPPORT;

    public static String ScriptRunner_DESCRIPTION_MUST_BE_SET;

    public static String ScriptRunner_ID_MUST_BE_SET;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
