package com.calveria.ecl.pluglet.scripting;

import com.calveria.ecl.pluglet.plugin.dynamic.IBundleLocationService;
import com.calveria.ecl.pluglet.plugin.dynamic.IDynamicPluginManager;
import com.calveria.ecl.pluglet.scripting.actions.internal.ScriptActionFactory;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IScript;
import com.calveria.ecl.pluglet.scripting.script.IScriptActionFactory;
import com.calveria.ecl.pluglet.scripting.script.IScriptManager;
import com.calveria.ecl.pluglet.scripting.script.IScriptRunner;
import com.calveria.ecl.pluglet.scripting.script.impl.EventScriptDispatcher;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptRunner;
import com.calveria.ecl.pluglet.scripting.server.PlugletServer;
import com.calveria.ecl.pluglet.service.auto.AutomaticServiceRegistration;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.artop.ecl.platform.util.PlatformLogUtil;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The activator class controls the plug-in life cycle
 * 
 * @sysdes The activator class controls the plug-in life cycle
 */
public class ScriptingPlugin extends AbstractUIPlugin {
	// The plug-in ID
    /**
     * The plugin ID
     * for scripts
     */
	public static final String PLUGIN_ID = "com.calveria.ecl.pluglet.scripting"; //$NON-NLS-1$

    /**
     * The shared instance
     */
	private static ScriptingPlugin plugin;

	/**
	 * WorkspacePreferences
	 */
	private IEclipsePreferences workspacePreferences;
	
	/**
	 * Dynamic Plugin manager service
	 */
	protected IDynamicPluginManager pluginManager;

	/**
	 * Bundle location service
	 */
	protected IBundleLocationService bundleLocationService;


	/**
	 * Service registration automatically for script plugins
	 */
	protected AutomaticServiceRegistration automaticServiceRegistration;

	/**
	 * the key of stopped scripts
	 */
	
	public static String STOPPED_SCRIPTS = "stoppedScripts"; // the key of stopped scripts
	
	/**
	 * The constructor
	 */
	public ScriptingPlugin() {
		// Set on construction and cleared in stop, so getDefault returns null outside the
		// plug-in's life cycle.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Start up script manager.
		Platform.getExtensionRegistry().addRegistryChangeListener(ScriptManager.getInstance(), PLUGIN_ID);
		ScriptManager.getInstance().registerScriptListeners();

		// Look up the services needed to manage dynamic plugins
		ServiceReference serviceReference = context.getServiceReference(IDynamicPluginManager.class.getName());
		// A missing service is logged but does not stop start-up. The field stays null, and its
		// getter then returns null.
		if (serviceReference != null) {
			pluginManager = (IDynamicPluginManager) context.getService(serviceReference);
		}
		if (pluginManager == null) {
			String msg = NLS.bind(Messages.Activator_UNABLE_TO_LOOKUP_SERVICE,
				IDynamicPluginManager.class.getName(),
				"com.calveria.ecl.pluglet.plugin.dynamic.hookadaptor.fragment");
			PlatformLogUtil.logAsError(this, msg);
		}

		serviceReference = context.getServiceReference(IBundleLocationService.class.getName());
		if (serviceReference != null) {
			bundleLocationService = (IBundleLocationService) context.getService(serviceReference);
		}
		if (bundleLocationService == null) {
			String msg = NLS.bind(Messages.Activator_UNABLE_TO_LOOKUP_SERVICE,
				IBundleLocationService.class.getName(),
				"com.calveria.ecl.pluglet.plugin.dynamic.hookadaptor.fragment");
			PlatformLogUtil.logAsError(this, msg);
		}

		// Look up the service for service registration of dynamic plugins.
		serviceReference = context.getServiceReference(AutomaticServiceRegistration.class.getName());
		if (serviceReference != null) {
			automaticServiceRegistration = (AutomaticServiceRegistration) context.getService(serviceReference);
		}
		if (automaticServiceRegistration == null) {
			String msg = NLS.bind(Messages.Activator_UNABLE_TO_LOOKUP_SERVICE,
				AutomaticServiceRegistration.class.getName(),
				"com.calveria.ecl.pluglet.plugin.dynamic.hookadaptor.fragment");
			PlatformLogUtil.logAsError(this, msg);
		}
		{
			// Add and remove IScripts as services.
			if (automaticServiceRegistration != null) {
				automaticServiceRegistration.addAutomaticService(IScript.class);
			}
			// The filter limits callbacks to IScript service events. The listener is added even
			// when automaticServiceRegistration is null.
			context.addServiceListener(ScriptManager.getInstance(), "(objectClass=" + IScript.class.getName() + ")");
		}

		{
			IScriptManager scriptManager = ScriptManager.getInstance();
			// Before register script manager as a OSGI-Service restore last workspace state about stopped scripts
			getStoppedScriptsFromPreferences();
			// OSGI-Service Registration of script manager
			context.registerService(IScriptManager.class.getName(), scriptManager, new Hashtable());
		}

		// Register global script runner
		{
			IScriptRunner scriptRunner = ScriptRunner.getInstance();
			context.registerService(IScriptRunner.class.getName(), scriptRunner, new Hashtable());
		}
		
		// Register global script action factory
		{
			IScriptActionFactory scriptActionFactory = ScriptActionFactory.getInstance();
			context.registerService(IScriptActionFactory.class.getName(), scriptActionFactory, new Hashtable());
		}

		// Install the plugin's save participant so it can store what scripts
		// are running and stopped.
		ResourcesPlugin.getWorkspace().addSaveParticipant(this, ScriptManager.getInstance());

		// Install the plugin's part listener on the workbench page so it can launch
		// the on-open scripts.
		try {
			// PartListener will be added to active workbench page using
			// addPartListener job with low priority
			Job addPartListenerJob = new Job(Messages.Activator_ADD_PART_LISTENER_JOB_NAME) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					if (!PlatformUI.isWorkbenchRunning()) {
						// This re-runs the job after 1000 ms. CANCEL_STATUS ends this run without
						// reporting an error.
						schedule(1000); // the workbench is not up yet: try again later
						return Status.CANCEL_STATUS;
					} else {
						// Listeners must be added on the display thread, so this runs
						// asynchronously. The job returns OK before the runnable has run.
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							public void run() {
								// Add script dispatcher to trigger opened scripts after the workbench is up.
								IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
								if (window == null || window.getActivePage() == null) {
									// This re-schedules the outer job, which checks the workbench
									// again and posts a new runnable.
									schedule(1000); // no active window or page yet: try again later
									return;
								}
								IWorkbenchPage page = window.getActivePage();
								EventScriptDispatcher dispatcher = new EventScriptDispatcher();
								page.addPartListener(dispatcher);
								// The dispatcher only hears later activations, so the part already
								// active is passed in by hand.
								dispatcher.partActivated(page.getActivePart()); // the part already active
							}
						});
					}
					return Status.OK_STATUS;
				}
			};
			// Job.BUILD is a low priority, so this job yields to shorter, more urgent jobs.
			addPartListenerJob.setPriority(Job.BUILD);
			addPartListenerJob.schedule();
		} catch (Exception e) {
			// Ignore failures while scheduling the job.
		}
		
		// the pluglets started (by the dynamic plug-in manager's job) before the IScripts were automatic services
		for (Bundle bundle : context.getBundles()) {
			// Boolean.valueOf gives false for a missing header or any value other than "true"
			// (case ignored), so only bundles that opt in are forced.
			if (automaticServiceRegistration != null && bundle.getState() == Bundle.ACTIVE && Boolean.valueOf(bundle.getHeaders().get(AutomaticServiceRegistration.AUTOMATIC_REGISTERING_SERVICES))) {
				automaticServiceRegistration.forceRegisterServices(bundle);
			}
		}

		// Start server
		PlugletServer.start();

	}

	/**
	 * This reverses start: the server stops first, and the shared instance is cleared only after
	 * super.stop.
	 */
	public void stop(BundleContext context) throws Exception {
		// Stop server
		PlugletServer.stop();
		Platform.getExtensionRegistry().removeRegistryChangeListener(ScriptManager.getInstance());
		ResourcesPlugin.getWorkspace().removeSaveParticipant(PLUGIN_ID);
		super.stop(context);
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static ScriptingPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 * 
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Retrieve dynamic plugin manager service
	 */
	public IDynamicPluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * Retrieve bundle location service
	 */
	public IBundleLocationService getBundleLocationService() {
		return bundleLocationService;
	};

	/**
	 * Retrieve automatic service registration
	 */
	public AutomaticServiceRegistration getAutomaticServiceRegistration() {
		return automaticServiceRegistration;
	}


	/**
	 * Forces start up of a bundle.  This is done by starting the bundle and all of its requirements.
	 * This is normally done automatically from the OSGi framework when a bundle is needed,
	 * but if a bundle does not have extension points the OSGi will consider it as having no dependencies
	 * and never trigger its actual start up.
	 *  
	 * @param pluglet
	 *   	the symbolic name of the bundle to start.
	 * @return
	 *    returns the started bundle
	 * @throws BundleException
	 *    thrown if the bundle could not be started
	 */
	public Bundle forceStarting(String pluglet) throws BundleException {
		// Lookup order is the dynamic plug-in manager, then the bundle location service, then the
		// platform registry. The first source that finds the bundle wins.
		Bundle bundle = null;
		IDynamicPluginManager pluginManager = ScriptingPlugin.getDefault().getPluginManager();
		bundle = pluginManager.getDynamicBundle(pluglet);

		if (bundle == null) {
			IBundleLocationService bundleLocationService = ScriptingPlugin.getDefault().getBundleLocationService();
			Set<Bundle> bundles = bundleLocationService.getBundles();
			for (Bundle b : bundles) {
				// The loop has no break, so if several bundles share the symbolic name, the last
				// one iterated is kept.
				if (b.getSymbolicName().equals(pluglet)) {
					bundle = b;
				}
			}
		}
		if (bundle == null) {
			bundle = Platform.getBundle(pluglet);
		}
		if (bundle != null) {
			if (bundle.getState() != Bundle.ACTIVE) {
				// START_TRANSIENT starts the bundle without changing its persistent autostart
				// setting, so it is not started again on the next launch just because of this
				// call.
				bundle.start(Bundle.START_TRANSIENT);
			}

			// Automatically register any services by invoking AutomaticServiceRegistration.forceRegisterServices()
			AutomaticServiceRegistration automaticServiceRegistration = getDefault().getAutomaticServiceRegistration();
			// This is called even when the bundle was already active.
			automaticServiceRegistration.forceRegisterServices(bundle);

			return bundle;
		}
		// A symbolic name that no source knows returns null rather than throwing.
		return null;
	}
	
	/**
	 * Stores the absolute names of stopped scripts only, each followed by ';'. For example, two
	 * stopped scripts a and b give "a;b;". flush writes the value to the backing store and may
	 * throw.
	 */
	public void saveScriptsState() throws BackingStoreException {
		List<ScriptContext> scriptContexts = ScriptManager.getInstance().getScriptContexts();
		StringBuffer buffer = new StringBuffer();
		for (ScriptContext sc : scriptContexts) {
			if (!sc.isStarted()) {
				buffer.append(sc.getAbsoluteName());
				buffer.append(";");
			}
		}

		IEclipsePreferences pref = getWorkspacePreferences();
		pref.put(STOPPED_SCRIPTS, buffer.toString());
		pref.flush();
	}
	
	public void getStoppedScriptsFromPreferences() {
		IEclipsePreferences pref = getWorkspacePreferences();
		String str = pref.get(STOPPED_SCRIPTS, "");
		// An unset value splits to a single empty string, which the isEmpty check skips. A
		// trailing ';' leaves no empty entry, because split drops trailing empty strings.
		String[] stoppedScripts = str.split(";");
		for (String s : stoppedScripts)
			if (!s.isEmpty())
				ScriptManager.stoppedScriptContexts.add(s);
	}
	
	public IEclipsePreferences getWorkspacePreferences() {
		if (workspacePreferences == null) {
			InstanceScope instanceScope = new InstanceScope();
			// The node lives in instance scope. It is looked up once and cached in the field.
			workspacePreferences = instanceScope.getNode("stoppedScripts");
		}
		return workspacePreferences;
	}
	
}
