/*
 * Stand-in for Artop's org.artop.aal.common.resource.AutosarURIFactory (not served): the
 * absolute qualified name of an AUTOSAR element, i.e. the short names of the element and
 * of its containers, from the outermost, each after a '/'.
 */
package org.artop.aal.common.resource;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Names of AUTOSAR elements.
 */
public final class AutosarURIFactory {

	/**
	 * The feature holding the short name of an AUTOSAR identifiable.
	 */
	private static final String SHORT_NAME = "shortName"; //$NON-NLS-1$

	/**
	 * Not to be instantiated.
	 */
	private AutosarURIFactory() {
	}

	/**
	 * Returns the absolute qualified name of an AUTOSAR element, e.g.
	 * <code>/ARPackage/ModuleDef</code>.
	 * 
	 * @param eObject
	 *            the element
	 * @return the short names of the element and of its containers that have one, from the
	 *         outermost, each after a '/'
	 */
	public static String getAbsoluteQualifiedName(EObject eObject) {
		StringBuilder name = new StringBuilder();
		for (EObject element = eObject; element != null; element = element.eContainer()) {
			EStructuralFeature shortName = element.eClass().getEStructuralFeature(SHORT_NAME);
			if (shortName != null) {
				name.insert(0, "/" + element.eGet(shortName)); //$NON-NLS-1$
			}
		}
		return name.toString();
	}
}
