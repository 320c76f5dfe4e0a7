/*
 * Stands in for the maker's embedded HTTP server plug-in
 * (com.geensoft.commons.eclipse.equinox.http.server.HttpServerPlugin):
 * only the plug-in instance and its preference store, which holds the
 * server port ("http.port").
 */
package com.geensoft.commons.eclipse.equinox.http.server;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class of the HTTP server plug-in.
 */
public class HttpServerPlugin extends AbstractUIPlugin {

	/**
	 * The shared instance.
	 */
	private static HttpServerPlugin plugin;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * @return the shared instance
	 */
	public static HttpServerPlugin getDefault() {
		return plugin;
	}
}
