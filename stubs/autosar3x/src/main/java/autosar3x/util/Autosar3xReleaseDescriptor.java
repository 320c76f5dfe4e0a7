/*
 * Stand-in for Artop's autosar3x.util.Autosar3xReleaseDescriptor (not served): the
 * descriptor of the AUTOSAR 3.x release.
 */
package autosar3x.util;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;

/**
 * The AUTOSAR 3.x release.
 */
public final class Autosar3xReleaseDescriptor extends AutosarReleaseDescriptor {

	/**
	 * The single instance.
	 */
	public static final Autosar3xReleaseDescriptor INSTANCE = new Autosar3xReleaseDescriptor();

	/**
	 * Only the single instance.
	 */
	private Autosar3xReleaseDescriptor() {
		super("AUTOSAR 3.x"); //$NON-NLS-1$
	}
}
