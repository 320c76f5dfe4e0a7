package com.calveria.ecl.pluglet.plugin.dynamic;

import org.osgi.framework.Bundle;

/**
 * Registered through IDynamicPluginManager.addListener and notified when dependants are refreshed
 * or the dynamic bundle set changes.
 */
public interface IDynamicPluginListener {

   /**
    * Method called when a dependant bundle is refreshed.
    * 
    * @param bundle
    */
   void invalidateBundle(Bundle bundle);
   
   /**
    * Method called when bundles are added or removed from the set of dynamic
    * bundles.
    */
   void refreshListener();

}
