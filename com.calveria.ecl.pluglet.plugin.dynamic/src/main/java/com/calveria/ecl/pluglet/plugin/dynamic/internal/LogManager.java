package com.calveria.ecl.pluglet.plugin.dynamic.internal;

import com.calveria.ecl.pluglet.plugin.dynamic.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Logs the errors of the dynamic plug-in services into the log of this plug-in.
 */
public class LogManager {

	/**
	 * Not to be instantiated.
	 */
	private LogManager() {
	}

	/**
	 * Logs an unexpected error.
	 * 
	 * @param throwable
	 *            the error to log
	 */
	public static void error(Throwable throwable) {
		// Every error gets the same message, and the throwable carries the details. Requires a
		// started Activator.
		Activator.getDefault().getLog().log(
			new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unexpected error", throwable)); //$NON-NLS-1$
	}
}
