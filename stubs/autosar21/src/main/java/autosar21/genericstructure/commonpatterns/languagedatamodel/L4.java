/*
 * Stand-in for Artop's AUTOSAR 2.1 metamodel class L4 (not served): a long name in one
 * language.
 */
package autosar21.genericstructure.commonpatterns.languagedatamodel;

import org.eclipse.emf.ecore.EObject;

/**
 * A long name in one language.
 */
public interface L4 extends EObject {

	/**
	 * Sets the text.
	 * 
	 * @param value
	 *            the text
	 */
	void setText(String value);
}
