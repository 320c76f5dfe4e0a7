package com.calveria.ecl.pluglet.plugin.dynamic;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ISaveParticipant;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Interface to provide services for installing dynamic plug-in based on
 * workspace projects.
 */
public interface IDynamicPluginManager extends ISaveParticipant {

   /**
    * Reload all bundles that have been invalidated.
    */
   void reloadInvalidatedBundles();

   /**
    * Install dynamic plug-in from a workspace project.
    * 
    * @param project the project to register as dynamic plug-in
    * @param projectLabel label to associate with that project, can be left with
    *           <code>null</code> and the name of the project will be then used
    * @return the bundle associated with the project
    * @throws BundleException
    */
   Bundle installDynamicPlugin(IProject project, String projectLabel) throws BundleException;

   /**
    * Check if a bundle is a dynamic plug-in.
    * 
    * @param bundleId identifier of the bundle to check
    * @return <code>true</code> if dynamic plug-in
    */
   boolean isDynamicBundle(String bundleId);

   /**
    * 
    * @param bundleId
    * @return the bundle if it is a dynamic plug-in or <code>null</code>
    */
   Bundle getDynamicBundle(String bundleId);

   /**
    * Get the set of bundles that need to be reloaded.
    * 
    * @return the set of bundles to reload
    */
   Set<Bundle> getInvalidateBundles();

   /**
    * Add a new listener.
    * 
    * @param listener
    * @return <code>true</code> if the listener has been properly added
    */
   boolean addListener(IDynamicPluginListener listener);

   /**
    * Remove a known listener.
    * 
    * @param listener
    * @return <code>true</code> if the listener has been properly removed
    */
   boolean removeListener(IDynamicPluginListener listener);

}
