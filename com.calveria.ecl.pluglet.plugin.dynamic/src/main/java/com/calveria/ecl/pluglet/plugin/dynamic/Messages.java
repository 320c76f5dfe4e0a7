package com.calveria.ecl.pluglet.plugin.dynamic;

import org.eclipse.osgi.util.NLS;

/**
 * Bundle resources
 */
public class Messages extends NLS {

   /**
    * NLS fills each public static String field from the same-named key in this properties file.
    */
   private static final String BUNDLE_NAME = "com.calveria.ecl.pluglet.plugin.dynamic.Messages"; //$NON-NLS-1$

   /**
    * Constructor
    */
   private Messages() {
      // Do nothing
   }

   static {
      // Initialize resource bundle.
      NLS.initializeMessages(BUNDLE_NAME, Messages.class);
   }

   // Activator
   public static String Activator_UNABLE_TO_LOOKUP_SERVICE;

}
