/*
 * Keeps a set of directories holding pluglet bundles and installs every entry found in them
 * through the stored BundleContext, recording each installed bundle in a shared set.
 * installBundlesFromPreferences reads the directory list from the workspace preferences, falling
 * back to the pluglets folder under the platform install location. It adds those entries to the
 * set and then installs from every directory in it. setBundleContext must be called before any
 * install, since installBundle uses that context directly.
 */
package com.calveria.ecl.pluglet.plugin.dynamic.internal;

import com.calveria.ecl.pluglet.plugin.dynamic.Activator;
import com.calveria.ecl.pluglet.plugin.dynamic.IBundleLocationService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class BundleLocationService implements IBundleLocationService{
	
	public static String RELATIVE_DEFAULT_LOCATION = "/pluglets";
	public static String BUNDLE_LOCATIONS = "BundleLocations";
	
	protected Set<File> locations = new HashSet<File>();
	
	protected BundleContext bundleContext;
	
	protected Set<Bundle> bundles = new HashSet<Bundle>();
	
	
	private static BundleLocationService instance;
	private BundleLocationService() {		
	}
	public static BundleLocationService getInstance(){
		if (instance == null)
			instance = new BundleLocationService();
		return instance;
	}

	public static String[] getBundlesLocation(){
		String locationsString = Activator.getDefault().getWorkspacePreferences().get(
								BundleLocationService.BUNDLE_LOCATIONS, 
								getInstance().getDefaultLocation());
		// Splits on semicolons and on the platform path separator, so on Unix both
		// "/opt/a/pluglets:/home/b" and "/opt/a/pluglets;/home/b" give two entries. Empty entries
		// are kept here.
		return locationsString.split("[;" + File.pathSeparator + "]");
	}
	
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	public void addLocation(File location) {
		locations.add(location);
	}

	public void removeLocation(File location) {
		locations.remove(location);
	}

	public Set<File> getLocations() {
		return locations;
	}
	
	public void installBundlesFromPreferences(){		
		String locationsString = Activator.getDefault().getWorkspacePreferences().get(
				BundleLocationService.BUNDLE_LOCATIONS, 
				getDefaultLocation());
		String[] locationsArrayString = locationsString.split("[;" + File.pathSeparator + "]");
		for (String locationString : locationsArrayString) {
			if (locationString == null || locationString.length()==0)
				continue;
			File file = new File(locationString);
			locations.add(file);
		}
		loadBundlesFromLocations();
		
	}

	protected void loadBundlesFromLocations() {
		for (File file : locations) 
			loadBundlesFromLocation(file);		
	}

	/**
	 * A missing directory is created first, so the default location exists after the first load.
	 * Every child, whether a jar file or an unpacked folder, is offered for installation.
	 */
	protected void loadBundlesFromLocation(File file) {
		if (!file.exists())
			file.mkdirs();
		if (!file.isDirectory())
			return;
		for (File bundleLocation : file.listFiles()) {
			installBundle(bundleLocation);
		}
	}

	protected Bundle installBundle(File bundleLocation){
		try {
			Bundle bundle = bundleContext
				.installBundle("reference:file:" + bundleLocation.toString());
			bundles.add(bundle);
			return bundle;
		} catch (BundleException e) {
			System.err.println("Problem when loading bundle "+bundleLocation.toString());
			return null;
		}		
	}

	protected String getDefaultLocation() {
		return Platform.getInstallLocation().getURL().getFile()
		+ RELATIVE_DEFAULT_LOCATION;
	}
	
	/**
	 * Return the bundle's parent location 
	 * @param bundle
	 * @return
	 */
	public File getParentLocation(Bundle bundle){
		// The instanceof test only rejects null. A parent directory is returned only when
		// FileLocator resolves a file that exists; otherwise the result is null.
		if (bundle instanceof Bundle){
			File fileLocation = null;
			try {
				fileLocation = FileLocator.getBundleFile(bundle);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fileLocation != null){
				if (fileLocation.exists())
					return fileLocation.getParentFile();
			}
		}
		return null;
	}

	public Set<Bundle> getBundles() {
		return bundles;
	}

	/**
	 * Installs each entry without adding the directory to locations and returns only the bundles
	 * that installed. The local list hides the field, but installBundle still records each bundle
	 * there.
	 */
	public List<Bundle> loadPlugletsFromLocation(File pluglet_dir) {
		if (!pluglet_dir.isDirectory())
			return new ArrayList<Bundle>();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File bundleLocation : pluglet_dir.listFiles()) {
			Bundle b = installBundle(bundleLocation);
			if(b != null)
				bundles.add(b);
		}
		return bundles;
	}

	public Bundle loadPlugletFromLocation(File pluglet_path) {
		if (!pluglet_path.exists())
			return null;
		return installBundle(pluglet_path);
	}

	
}
