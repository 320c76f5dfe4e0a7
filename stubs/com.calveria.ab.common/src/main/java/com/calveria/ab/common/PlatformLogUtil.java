/*
 * Stand-in for the maker's logging helper (not available):
 * com.calveria.ab.common.PlatformLogUtil, writes errors to a plug-in's log.
 */
package com.calveria.ab.common;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes entries to the log of a plug-in.
 */
public final class PlatformLogUtil {

	private PlatformLogUtil() {
	}

	/**
	 * Logs an error message.
	 * 
	 * @param plugin
	 *            plug-in whose log receives the entry
	 * @param message
	 *            the message
	 */
	public static void logAsError(Plugin plugin, String message) {
		log(plugin, new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), message));
	}

	/**
	 * Logs an exception as an error.
	 * 
	 * @param plugin
	 *            plug-in whose log receives the entry
	 * @param throwable
	 *            the exception
	 */
	public static void logAsError(Plugin plugin, Throwable throwable) {
		log(plugin, new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), throwable.toString(), throwable));
	}

	private static void log(Plugin plugin, IStatus status) {
		plugin.getLog().log(status);
	}
}
