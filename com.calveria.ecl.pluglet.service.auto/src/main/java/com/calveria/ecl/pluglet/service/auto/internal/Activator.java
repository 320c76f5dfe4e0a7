/*
 * Starts and stops automatic service registration along with this bundle. On start it gets the
 * shared registration object and lets it scan bundles that are already active. It then subscribes
 * that object to bundle events and publishes it under the AutomaticServiceRegistration interface
 * name. On stop it withdraws the publication and the listener.
 */
package com.calveria.ecl.pluglet.service.auto.internal;

import com.calveria.ecl.pluglet.service.auto.AutomaticServiceRegistration;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
	protected AutomaticServiceRegistrationImpl automaticServiceRegistration;

	public void start(BundleContext bundleContext) throws Exception {
		registerServices(bundleContext);
	}

	public void stop(BundleContext bundleContext) throws Exception {
		unregisterServices(bundleContext);
	}
	
	protected void registerServices(BundleContext bundleContext) {
		automaticServiceRegistration = AutomaticServiceRegistrationImpl
				.getInstance();
		automaticServiceRegistration.initialize(bundleContext);
		bundleContext.addBundleListener(automaticServiceRegistration);

		serviceRegistration = bundleContext.registerService(
				AutomaticServiceRegistration.class.getName(),
				automaticServiceRegistration, new Hashtable<String, String>());
	}

	/**
	 * Requires registerServices to have run first, since serviceRegistration is only assigned
	 * there.
	 */
	protected void unregisterServices(BundleContext bundleContext) {
		serviceRegistration.unregister();

		bundleContext.removeBundleListener(automaticServiceRegistration);
		automaticServiceRegistration = null;
	}

	private ServiceRegistration serviceRegistration;
}
