/*
 * Starts, stops, updates and refreshes OSGi bundles, using the PackageAdmin service obtained from
 * the plugin Activator to find how bundles depend on each other. The stop and update paths first
 * gather a bundle together with the active bundles that import its exported packages, then act on
 * that whole set, so importers are handled along with the bundle they use. Reloading hands bundles
 * to PackageAdmin for a package refresh and then removes them from DynamicPluginManager's
 * invalidated set, so the two singletons share that set.
 */
package com.calveria.ecl.pluglet.plugin.dynamic.internal;

import com.calveria.ecl.pluglet.plugin.dynamic.Activator;
import com.calveria.ecl.pluglet.plugin.dynamic.IBundleControlService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.packageadmin.RequiredBundle;

public class BundleControlService implements IBundleControlService {
	private static BundleControlService instance;
	
	private BundleControlService() {
	}
	
	public static BundleControlService getInstance(){
		if (instance == null)
			instance = new BundleControlService();
		return instance;
	}
	/**
	 * Start the specified bundle if it is not active
	 * @param bundle
	 * @throws BundleException
	 */
	public void start(Bundle bundle) throws BundleException {
		if (bundle.getState() == Bundle.ACTIVE){
			return;
		}
		
		Set<Bundle> unactiveRequiredBundles = new HashSet<Bundle>();
		unactiveRequiredBundles.add(bundle);
		for (Bundle b : unactiveRequiredBundles){
			if (b.getState() != Bundle.ACTIVE){
				// A plain start is tried first. If that throws, a transient start is attempted,
				// which leaves the bundle's persistent autostart setting untouched. Only a failure
				// of this second attempt is logged and rethrown.
				try {
					b.start();
				} catch (BundleException e) {
					try {
						b.start(Bundle.START_TRANSIENT);
					} catch (BundleException e2) {
						LogManager.error(e2);
						throw e2;
					} 
				}
			}
		}
	}

	/**
	 * Asks PackageAdmin for the RequiredBundle entries under the bundle's symbolic name and adds
	 * each associated bundle that is not active to the caller's set. Recursion continues only into
	 * bundles that add reports as new, so each bundle is visited at most once.
	 */
	protected void getUnActiveRequiredBundles(Bundle bundle,
			PackageAdmin packageAdmin, Set<org.osgi.framework.Bundle> unactiveRequiredBundles) {
		RequiredBundle[] requiredBundles = packageAdmin.getRequiredBundles(bundle.getSymbolicName());
		if (requiredBundles == null)
			return;
		for (RequiredBundle requiredBundle : requiredBundles) {
			Bundle rb = requiredBundle.getBundle();
			if (rb != null && rb.getState() != Bundle.ACTIVE){
				boolean existed = !unactiveRequiredBundles.add(rb);
				if (!existed){
					System.out.println("Add required bundle: "+rb.getSymbolicName());
					// only get other required bundles if new
					getUnActiveRequiredBundles(rb, packageAdmin, unactiveRequiredBundles);
				}
			}
		}
	}

	/**
	 * Stops are transient, so the bundles keep their persistent autostart setting. The first stop
	 * failure is logged and rethrown, which leaves the remaining bundles running and skips the
	 * update pass. HashSet order is unspecified, so an importer may be stopped before or after the
	 * bundle it imports from.
	 */
	public void stop(Bundle bundle) throws BundleException {
		if (bundle == null || bundle.getState() != Bundle.ACTIVE)
			return;
		// Stop all dependent bundles plus itself
		Activator plugin = Activator.getDefault();
		PackageAdmin packageAdmin = plugin.getPackageAdmin();
		Set<Bundle> activeDependentBundles = new HashSet<Bundle>();	
		activeDependentBundles.add(bundle);
		getActiveDependentBundles(bundle, packageAdmin, activeDependentBundles);
		// Try to stopping all related bundle via a transient property
		for (Bundle activeDependentBundle : activeDependentBundles) {
			try {
				activeDependentBundle.stop(Bundle.STOP_TRANSIENT);
			} catch (BundleException e) {
				LogManager.error(e);
				throw e;
			}
		}
		// Update all related bundles
		for (org.osgi.framework.Bundle activeDependentBundle : activeDependentBundles) {
			try {
				activeDependentBundle.update();
			} catch (BundleException e) {
				throw e;
			} 
		}
	}
	

	public void reload(Bundle bundle) throws BundleException {
		Activator plugin = Activator.getDefault();
		PackageAdmin packageAdmin = plugin.getPackageAdmin();	
		Set<Bundle> bundlesToRefresh = new HashSet<Bundle>();	
		bundlesToRefresh.add(bundle);
		reload(packageAdmin, bundlesToRefresh);
	}
	
	public void reload(Set<Bundle> invalidateBundles) {
		Activator plugin = Activator.getDefault();
		PackageAdmin packageAdmin = plugin.getPackageAdmin();	
		Set<Bundle> bundlesToRefresh = new HashSet<Bundle>();	
		// A separate set is needed because the protected reload removes each bundle from the
		// manager's invalidated set while it iterates the set it is given. DynamicPluginManager
		// passes that very set here, and removing from it during iteration would throw
		// ConcurrentModificationException.
		for (Bundle bundle : new HashSet<Bundle>(invalidateBundles)) {
			bundlesToRefresh.add(bundle);
		}
		reload(packageAdmin, bundlesToRefresh);
	}

	protected void reload(PackageAdmin packageAdmin,
			Set<Bundle> bundlesToRefresh) {
		org.osgi.framework.Bundle[] bundlesArray = new org.osgi.framework.Bundle[bundlesToRefresh.size()];
		bundlesToRefresh.toArray(bundlesArray);
		// PackageAdmin.refreshPackages runs asynchronously, so the bundles leave the invalidated
		// set as soon as the refresh is requested, not when it completes.
		packageAdmin.refreshPackages(bundlesArray);	
		for (Bundle bundle : bundlesToRefresh) {
			DynamicPluginManager.getInstance().getInvalidateBundles().remove(bundle);
		}
	}

	/**
	 * Adds, recursively, every active bundle that imports a package the given bundle exports. The
	 * identity check skips a bundle that imports a package it exports itself.
	 */
	protected void getActiveDependentBundles(Bundle bundle,
			PackageAdmin packageAdmin, Set<org.osgi.framework.Bundle> activeDependentBundles) {
		ExportedPackage[] exportedPackages = packageAdmin.getExportedPackages(bundle);
		if (exportedPackages == null)
			return;
		for (ExportedPackage exportedPackage : exportedPackages) {
			for (org.osgi.framework.Bundle dependentBundle : exportedPackage.getImportingBundles()) {
				if (dependentBundle != bundle && dependentBundle.getState() == Bundle.ACTIVE){
					activeDependentBundles.add(dependentBundle);
					getActiveDependentBundles(dependentBundle, packageAdmin, activeDependentBundles);
				}
			}
		}
	}

	public void update(Bundle bundle) {
		Activator plugin = Activator.getDefault();
		PackageAdmin packageAdmin = plugin.getPackageAdmin();
		Set<org.osgi.framework.Bundle> activeDependentBundles = new HashSet<org.osgi.framework.Bundle>();	
		activeDependentBundles.add(bundle);
		getActiveDependentBundles(bundle, packageAdmin, activeDependentBundles);
		// Stop all related bundles
		for (org.osgi.framework.Bundle activeDependentBundle : activeDependentBundles) {
			try {
				activeDependentBundle.stop();
			} catch (BundleException e) {
				LogManager.error(e);
			}
		}
		// Try to update all related bundles
		for (org.osgi.framework.Bundle activeDependentBundle : activeDependentBundles) {
			try {
				activeDependentBundle.update();
			} catch (BundleException e) {
				if (e.getMessage() != null && e.getMessage().startsWith("Error converting plugin at ") && e.getCause()!=null && e.getCause().getMessage().contains("Could not find a META-INF/MANIFEST.MF, plugin.xml or a fragment.xml"))
					; // conversion errors of bundles without manifest are ignored
				else
					LogManager.error(e);
			} 
		}
		// Refresh the package wiring of the updated bundles and their dependents, and wait for it before restarting them
		final CountDownLatch refreshed = new CountDownLatch(1);
		// Bundle 0 is the system bundle, and adapting it to FrameworkWiring gives access to
		// refreshBundles. That refresh runs asynchronously and calls the listener when it
		// finishes, which releases the latch.
		plugin.getBundle().getBundleContext().getBundle(0).adapt(FrameworkWiring.class).refreshBundles(activeDependentBundles, new FrameworkListener() {
			public void frameworkEvent(FrameworkEvent event) {
				refreshed.countDown();
			}
		});
		try {
			// An interrupted wait is only logged, and the bundles are restarted anyway.
			refreshed.await();
		} catch (InterruptedException e) {
			LogManager.error(e);
		}
		// Restart all related bundles
		for (org.osgi.framework.Bundle activeDependentBundle : activeDependentBundles) {
			try {
				activeDependentBundle.start();
			} catch (BundleException e) {
				LogManager.error(e);
			}
		}
	}
}
