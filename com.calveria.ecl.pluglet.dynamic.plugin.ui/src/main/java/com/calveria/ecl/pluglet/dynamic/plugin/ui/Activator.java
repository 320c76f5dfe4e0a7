/*
 * Bundle activator for the dynamic pluglet UI plugin. Start publishes this instance as the shared
 * one, fetches the plugin manager, bundle location and bundle control services from the OSGi
 * registry by interface name, and registers the plugin manager as the workspace save participant.
 * Stop undoes that registration and clears the shared instance. A failed lookup is logged as an
 * error and leaves its field null, so the three getters can return null and callers must allow for
 * it. Two view flags, for location display and grouping by category, start false and are flipped
 * by toggle methods that return the new value.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui;

import com.calveria.ab.common.PlatformLogUtil;
import com.calveria.ecl.pluglet.plugin.dynamic.IBundleControlService;
import com.calveria.ecl.pluglet.plugin.dynamic.IBundleLocationService;
import com.calveria.ecl.pluglet.plugin.dynamic.IDynamicPluginManager;
import com.calveria.ecl.pluglet.plugin.dynamic.Messages;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plugin life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.calveria.ecl.pluglet.dynamic.plugin.ui"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;
	/**
	 * plugin manager connection
	 */
	protected IDynamicPluginManager pluginManager;

	/**
	 * bundle location service injection
	 */
	protected IBundleLocationService bundleLocationService;

	/**
	 * bundle control service injection
	 */
	protected IBundleControlService bundleControlService;
	
	// Filter management
	protected boolean showLocation = false;
	/**
	 * In this class both flags change only through the toggle methods below, and are read back
	 * through showLocation and showByCategory.
	 */
	protected boolean showByCategory = false;

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Published before the lookups, so getDefault returns this instance even when a service is
		// missing.
		plugin = this;
		// hook plugin manager
		ServiceReference serviceReference = context.getServiceReference(IDynamicPluginManager.class.getName());

		// getServiceReference returns null when nothing is registered under the name, and the
		// field then keeps its null default.
		if (serviceReference != null) {
			pluginManager = (IDynamicPluginManager) context.getService(serviceReference);
		}

		// Covers both a missing reference and getService returning null for an unregistered
		// service; the error is logged and start carries on.
		if (pluginManager == null) {
			String msg = NLS.bind(Messages.Activator_UNABLE_TO_LOOKUP_SERVICE,
								  IDynamicPluginManager.class.getName(),
								  "com.calveria.ecl.pluglet.plugin.dynamic.hookadaptor.fragment");
			PlatformLogUtil.logAsError(this, msg);
		}

		// pick bundle location service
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

		// bundle control service
		serviceReference = context.getServiceReference(IBundleControlService.class.getName());

		if (serviceReference != null) {
			bundleControlService = (IBundleControlService) context.getService(serviceReference);
		}

		if (bundleControlService == null) {
			String msg = NLS.bind(Messages.Activator_UNABLE_TO_LOOKUP_SERVICE,
								  IBundleControlService.class.getName(),
								  "com.calveria.ecl.pluglet.plugin.dynamic.hookadaptor.fragment");
			PlatformLogUtil.logAsError(this, msg);
		}

		// save participant's installation
		ResourcesPlugin.getWorkspace().addSaveParticipant(this, pluginManager);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext context) throws Exception {
		// Teardown runs in the reverse order of start: leave the workspace, clear the shared
		// instance, then stop the superclass.
		ResourcesPlugin.getWorkspace().removeSaveParticipant(this);
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public IDynamicPluginManager getPluginManager() {
		return pluginManager;
	}
	
	public IBundleLocationService getBundleLocationService() {
		return bundleLocationService;
	}

	/**
	 * @return the bundleControlService
	 */
	public IBundleControlService getBundleControlService() {
		return bundleControlService;
	}

	public boolean showLocation() {
		return showLocation;
	}
	
	/**
	 * Returns the new value: from the initial false, the first call gives true and the second
	 * gives false again.
	 */
	public boolean toggleShowLocation() {
		showLocation = !showLocation;
		return showLocation;
	}

	public boolean showByCategory(){
		return showByCategory;
	}

	public boolean toggleShowByCategory(){
		showByCategory = !showByCategory; 
		return showByCategory;
	}

}
