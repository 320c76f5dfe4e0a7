/*
 * Stand-in for Artop's org.artop.aal.workspace.preferences.AutosarPreferenceUtil (not
 * served): the AUTOSAR release of a project, read from the project's preference "release"
 * of node org.artop.aal.workspace (file .settings/org.artop.aal.workspace.prefs), whose
 * value is the name of a release ("AUTOSAR 2.1" or "AUTOSAR 3.x").
 */
package org.artop.aal.workspace.preferences;

import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.util.Autosar3xReleaseDescriptor;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IScopeContext;

/**
 * AUTOSAR preferences of projects.
 */
public final class AutosarPreferenceUtil {

	/**
	 * The preference node.
	 */
	private static final String NODE = "org.artop.aal.workspace"; //$NON-NLS-1$

	/**
	 * The preference naming the AUTOSAR release of the project.
	 */
	private static final String RELEASE = "release"; //$NON-NLS-1$

	/**
	 * Not to be instantiated.
	 */
	private AutosarPreferenceUtil() {
	}

	/**
	 * Returns the AUTOSAR release set for the project.
	 * 
	 * @param project
	 *            the project
	 * @return the release, <code>null</code> if the project names none or an unknown one
	 */
	public static AutosarReleaseDescriptor getAutosarRelease(IProject project) {
		String name = Platform.getPreferencesService().getString(NODE, RELEASE, null, new IScopeContext[] { new ProjectScope(project) });
		for (AutosarReleaseDescriptor release : new AutosarReleaseDescriptor[] { Autosar21ReleaseDescriptor.INSTANCE,
				Autosar3xReleaseDescriptor.INSTANCE }) {
			if (release.getName().equals(name)) {
				return release;
			}
		}
		return null;
	}
}
