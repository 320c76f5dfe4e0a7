package com.calveria.ecl.pluglet.plugin.dynamic;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * The bundle location service is in charge of recording bundle locations so
 * they can be loaded at the launch of application.
 * 
 */
public interface IBundleLocationService {

   /**
    * Add a new location.
    * 
    * @param location
    */
   void addLocation(File location);

   /**
    * Remove a location.
    * 
    * @param location
    */
   void removeLocation(File location);

   /**
    * @return An ordered set of location sorted by order of addition.
    */
   Set<File> getLocations();

   /**
    * 
    * @param bundle
    * @return the location from which a bundle is loaded
    */
   File getParentLocation(Bundle bundle);

   /**
    * Returns the bundles deployed from the bundle location service.
    * 
    */
   Set<Bundle> getBundles();

   /**
    * Load all the bundles from a location.
    * 
    * @param location
    */
   List<Bundle> loadPlugletsFromLocation(File location);

   /**
    * Load a bundle from a location.
    * 
    * @param location
    */
   Bundle loadPlugletFromLocation(File location);

}
