package com.calveria.ecl.pluglet.plugin.dynamic;

import com.calveria.ecl.pluglet.hookadaptor.IDynamicBundleClassPathSetService;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.BundleControlService;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.BundleLocationService;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.ProjectChangeListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.artop.ecl.platform.util.PlatformLogUtil;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The activator class controls the plug-in lifecycle
 */
@SuppressWarnings("restriction")
public class Activator extends AbstractUIPlugin implements BundleActivator {

   // The shared instance
   private static Activator plugin;

   // The plug-in ID
   public static final String PLUGIN_ID = "com.calveria.ecl.pluglet.plugin.dynamic";

   // Service to handle bundle class path
   protected IDynamicBundleClassPathSetService dynamicBundleClassPathSetService;

   // Service to handle bundle package dependencies
   protected PackageAdmin packageAdmin;
   
   // Bundle context
   protected BundleContext bundleContext;
   
   // configuration preferences
   private IEclipsePreferences configurationPreferences;

   // workspace preferences
   private IEclipsePreferences workspacePreferences;
   
   // Bundle control service
   protected IBundleControlService bundleControlService;

   // Listener of the workspace projects
   protected ProjectChangeListener projectChangeListener;

   // preferences keys
   public static final String INACTIVE_BUNDLES = "inactiveBundles";

   // The identifier of the fragment containing hookadaptor
   public static final String FRAMEWORK_EXTENSION_BUNDLE_ID = "com.calveria.ecl.pluglet.plugin.dynamic.hookadaptor.fragment";

   /**
    * The constructor
    */
   public Activator() {
      // getDefault returns this instance from construction until stop clears it.
      plugin = this;
   }

   /*
    * (non-Javadoc)
    * @see
    * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
    * )
    */
   public void start(BundleContext context) throws Exception {
      super.start(context);
      bundleContext = context;

      ServiceReference serviceReference;

      // Query the service to handle bundle class path
      serviceReference = context.getServiceReference(IDynamicBundleClassPathSetService.class.getName());
      if (serviceReference != null) {
         dynamicBundleClassPathSetService = (IDynamicBundleClassPathSetService) context.getService(serviceReference);
      }
      // Without the hook fragment the service is missing; this is only logged, and
      // getDynamicBundleClassPathSetService then returns null.
      if (dynamicBundleClassPathSetService == null) {
         String msg = NLS.bind(Messages.Activator_UNABLE_TO_LOOKUP_SERVICE,
            IDynamicBundleClassPathSetService.class.getName(), FRAMEWORK_EXTENSION_BUNDLE_ID);
         getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, msg));
      }

      // Query the service to handle bundle package dependencies
      serviceReference = context.getServiceReference(PackageAdmin.class.getName());
      if (serviceReference != null) {
         packageAdmin = (PackageAdmin) context.getService(serviceReference);
      }
      if (packageAdmin == null) {
         String msg = NLS.bind(Messages.Activator_UNABLE_TO_LOOKUP_SERVICE, PackageAdmin.class.getName(),
            FRAMEWORK_EXTENSION_BUNDLE_ID);
         PlatformLogUtil.logAsError(this, msg);
      }

      // Install bundles from preferences
      DynamicPluginManager dynPluginManager = DynamicPluginManager.getInstance();
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      // The listener is kept in a field so stop removes the same instance.
      workspace.addResourceChangeListener(projectChangeListener = new ProjectChangeListener());
      // The context and framework listener must be set before installBundlesFromPreferences runs.
      dynPluginManager.setBundleContext(context);
      context.addFrameworkListener(dynPluginManager);
      dynPluginManager.installBundlesFromPreferences();
      // The manager is published as a service only after its preference-based install has run.
      context.registerService(IDynamicPluginManager.class.getName(), dynPluginManager, new Hashtable<String, Object>());

      // Load plug-ins from locations
      BundleLocationService bundleLocationService = BundleLocationService.getInstance();
      // Same order as above: context first, then install.
      bundleLocationService.setBundleContext(context);
      bundleLocationService.installBundlesFromPreferences();
      context.registerService(IBundleLocationService.class.getName(), bundleLocationService,
         new Hashtable<String, Object>());
      
      // Bundle control service
      context.registerService(IBundleControlService.class.getName(), BundleControlService.getInstance(),
            new Hashtable<String, Object>());
      // The lookup returns the highest-ranked registration of this interface, which need not be
      // the one just registered.
      serviceReference = context.getServiceReference(IBundleControlService.class.getName());
      if (serviceReference != null) {
         bundleControlService = (IBundleControlService) context.getService(serviceReference);
      }
      if (bundleControlService == null) {
         String msg = NLS.bind(Messages.Activator_UNABLE_TO_LOOKUP_SERVICE, IBundleControlService.class.getName(),
            FRAMEWORK_EXTENSION_BUNDLE_ID);
         PlatformLogUtil.logAsError(this, msg);
      }
      
      // Goes through all bundles and activate the one that we need to activate
      Job job = new Job("Activating Bundles") {
         @Override
         protected IStatus run(IProgressMonitor monitor) {
            activateBundlesFromPreferences();
            return Status.OK_STATUS;
         }
      };
      job.schedule();
   }

   /*
    * (non-Javadoc)
    * @see
    * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
    * )
    */
   public void stop(BundleContext context) throws Exception {
      // Cleared first, so getDefault is null during the rest of shutdown.
      plugin = null;
      ResourcesPlugin.getWorkspace().removeResourceChangeListener(projectChangeListener);
      // Uninstall the dynamic plug-ins
      DynamicPluginManager.getInstance().uninstallBundles();
      super.stop(context);
   }

   /**
    * Save all the bundles states if there are part of this plug-in
    */
   public void saveBundlesState() throws BackingStoreException {
      // Looks for all the bundles handled by this plug-in
      Collection<Bundle> dynamicBundles = DynamicPluginManager.getInstance().getDynamicBundles().values();
      Set<Bundle> bundles = BundleLocationService.getInstance().getBundles();
      HashSet<Bundle> bundlesCopy = new HashSet<Bundle>(bundles);
      // The union of both sources; a bundle known to both is recorded once.
      bundlesCopy.addAll(dynamicBundles);

      // Record the bundles that are not currently active
      StringBuffer buffer = new StringBuffer();
      for (Bundle bundle : bundlesCopy) {
         // Any state other than ACTIVE or UNINSTALLED counts as inactive. Example: a ACTIVE, b
         // RESOLVED, c INSTALLED gives "b;c;".
         if (bundle.getState() != Bundle.ACTIVE && bundle.getState() != Bundle.UNINSTALLED) {
            buffer.append(bundle.getSymbolicName());
            buffer.append(";");
         }
      }
      IEclipsePreferences pref = getWorkspacePreferences();
      // Replaces the whole list, so names of bundles no longer managed are dropped.
      pref.put(INACTIVE_BUNDLES, buffer.toString());
      // A storage failure reaches the caller as BackingStoreException.
      pref.flush();
   }

   /**
    * Activate the bundles that are not recorded as inactive in the preferences
    */
   public void activateBundlesFromPreferences() {
      // Extract the list of bundles recorded as inactive
      String[] inactiveBundleIds = getWorkspacePreferences().get(INACTIVE_BUNDLES, "").split(";");

      // split gives ["b","c"] for "b;c;" but [""] for a missing or empty value, which the empty
      // check skips; with nothing recorded every managed bundle is activated.
      Set<Bundle> inactiveBundlesSet = new HashSet<Bundle>();
      for (String inactiveBundleId : inactiveBundleIds) {
         if (inactiveBundleId == null || inactiveBundleId.isEmpty()) {
            continue;
         }

         // Create the list of matching bundles
         inactiveBundlesSet.addAll(searchBundles(inactiveBundleId));
      }

      // Activated the bundles
      Set<Bundle> bundlesToActivate = searchBundlesToActivate(inactiveBundlesSet);
      for (Bundle bundle : bundlesToActivate) {
         try {
            // A failure is printed and the loop goes on with the next bundle.
            BundleControlService.getInstance().start(bundle);
         } catch (BundleException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Compute the bundles that we need to activate
    * 
    * @param inactiveBundlesSet
    * @return
    */
   protected Set<Bundle> searchBundlesToActivate(Set<Bundle> inactiveBundlesSet) {
      // Every managed bundle, from either source, that is not recorded as inactive.
      Set<Bundle> bundles = new HashSet<Bundle>(DynamicPluginManager.getInstance().getDynamicBundles().values());
      bundles.addAll(BundleLocationService.getInstance().getBundles());
      Iterator<Bundle> i = bundles.iterator();
      while (i.hasNext()) {
         Bundle bundle = i.next();
         if (inactiveBundlesSet.contains(bundle)) {
            i.remove();
         }
      }
      return bundles;
   }

   /**
    * Search bundles that match the symbolic name passed in parameter
    * 
    * @param bundleId
    * @return
    */
   protected Collection<Bundle> searchBundles(String bundleId) {
      // Create the list of matching bundles
      Set<Bundle> bundles = new HashSet<Bundle>();

      // Check the dynamic bundles
      Bundle bundle = DynamicPluginManager.getInstance().getDynamicBundles().get(bundleId);
      // Dynamic bundles are looked up by symbolic name directly; bundles from locations are
      // compared one by one, so several can match.
      if (bundle != null) {
         bundles.add(bundle);
      }

      // Check the bundles from locations
      Set<Bundle> bundlesFromLocationService = BundleLocationService.getInstance().getBundles();
      for(Bundle b : bundlesFromLocationService) {
         // Calling equals on bundleId tolerates a bundle without a symbolic name.
         if(bundleId.equals(b.getSymbolicName())) {
            bundles.add(b);
         }
      }

      return bundles;
   }

   /**
    * Returns the shared instance
    * 
    * @return the shared instance
    */
   public static Activator getDefault() {
      return plugin;
   }

   /**
    * Returns a service allowing to extend a bundle class path
    * 
    * @return
    */
   public IDynamicBundleClassPathSetService getDynamicBundleClassPathSetService() {
      return dynamicBundleClassPathSetService;
   }

   /**
    * Returns a service allowing to handle bundle package dependencies
    * 
    * @return
    */
   public PackageAdmin getPackageAdmin() {
      return packageAdmin;
   }

   /**
    * Return the eclipse preferences for the configuration
    * 
    * @return the configuration eclipse preferences
    */
   public IEclipsePreferences getConfigurationPreferences() {
      if (configurationPreferences == null) {
         ConfigurationScope configurationScope = new ConfigurationScope();
         // Created lazily under this bundle's symbolic name; needs bundleContext, so it fails if
         // called before start.
         configurationPreferences = configurationScope.getNode(bundleContext.getBundle().getSymbolicName());
      }
      return configurationPreferences;
   }

   /**
    * Return the eclipse preferences for the workspace
    * 
    * @return the workspace eclipse preferences
    */
   public IEclipsePreferences getWorkspacePreferences() {
      if (workspacePreferences == null) {
         InstanceScope instanceScope = new InstanceScope();
         // Workspace preferences live in the instance scope; also needs bundleContext from start.
         workspacePreferences = instanceScope.getNode(bundleContext.getBundle().getSymbolicName());
      }
      return workspacePreferences;
   }

   /**
    * Returns a service to handle bundles life cycle.
    * 
    * @return
    */
   public IBundleControlService getBundleControlService() {
      return bundleControlService;
   }
}
