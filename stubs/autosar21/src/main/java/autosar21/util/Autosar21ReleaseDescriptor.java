/*
 * Stand-in for Artop's autosar21.util.Autosar21ReleaseDescriptor (not served): the
 * descriptor of the AUTOSAR 2.1 release.
 */
package autosar21.util;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;

/**
 * The AUTOSAR 2.1 release.
 */
public final class Autosar21ReleaseDescriptor extends AutosarReleaseDescriptor {

	/**
	 * The single instance.
	 */
	public static final Autosar21ReleaseDescriptor INSTANCE = new Autosar21ReleaseDescriptor();

	/**
	 * Only the single instance.
	 */
	private Autosar21ReleaseDescriptor() {
		super("AUTOSAR 2.1"); //$NON-NLS-1$
	}
}
