package com.calveria.ecl.pluglet.plugin.dynamic;

import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Service in charge of handling the life cycle of bundles.
 *
 */
public interface IBundleControlService {

   /**
    * Start the bundle.
    * 
    * @param bundle
    * @throws BundleException
    */
   void start(Bundle bundle) throws BundleException;

   /**
    * Stop the bundle.
    * 
    * @param bundle
    * @throws BundleException
    */
   void stop(Bundle bundle) throws BundleException;

   /**
    * Reload the bundle.
    * 
    * @param bundle
    * @throws BundleException
    */
   void reload(Bundle bundle) throws BundleException;

   /**
    * Reload the bundles to be reloaded asynchronously. The bundles will be
    * reloaded one at a time in a new thread.
    * 
    * @param bundles
    */
   void reload(Set<Bundle> bundles);

   /**
    * Install if the bundle is in the workspace or update if the bundle is already
    * installed.
    * 
    * @param bundle
    */
   void update(Bundle bundle);
   
}
