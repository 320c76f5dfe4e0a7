package com.calveria.ecl.pluglet.dynamic.plugin.ui;

import org.eclipse.ui.IStartup;

/**
 * Declared as an early startup so the workbench activates this bundle.
 */
public class Startup implements IStartup {

	public Startup() {
		super();
	}

	/**
	 * The workbench calls this once it has started.
	 */
	public void earlyStartup() {
		// Nothing to do here; declaring the startup is enough to activate the bundle
	}

}
