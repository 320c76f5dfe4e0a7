/*
 * Stand-in for Artop's org.artop.aal.common.metamodel.AutosarReleaseDescriptor (not
 * served): describes an AUTOSAR metamodel release; each release's metamodel bundle has
 * one instance (e.g. autosar21.util.Autosar21ReleaseDescriptor.INSTANCE).
 */
package org.artop.aal.common.metamodel;

import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;

/**
 * Describes an AUTOSAR release.
 */
public class AutosarReleaseDescriptor implements IMetaModelDescriptor {

	/**
	 * The name of the release.
	 */
	private final String name;

	/**
	 * @param name
	 *            the name of the release, as shown to the user
	 */
	protected AutosarReleaseDescriptor(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
