/*
 * Stand-in for Artop's org.artop.ecl.platform.util.PlatformLogUtil (not available):
 * only the error logging that the pluglet plug-ins call, written to the log of the
 * given plug-in.
 */
package org.artop.ecl.platform.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Helper methods for logging into the log of a plug-in.
 */
public final class PlatformLogUtil {

	/**
	 * Not to be instantiated.
	 */
	private PlatformLogUtil() {
	}

	/**
	 * Logs an error message into the log of the given plug-in.
	 * 
	 * @param plugin
	 *            the plug-in whose log receives the message
	 * @param message
	 *            the error message
	 */
	public static void logAsError(Plugin plugin, String message) {
		plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), message));
	}

	/**
	 * Logs an error, with its stack trace, into the log of the given plug-in.
	 * 
	 * @param plugin
	 *            the plug-in whose log receives the error
	 * @param throwable
	 *            the error
	 */
	public static void logAsError(Plugin plugin, Throwable throwable) {
		plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), throwable.getMessage(), throwable));
	}
}
