/*
 * Stand-in for Artop's AUTOSAR 2.1 metamodel class L2 (not served): a text in one
 * language.
 */
package autosar21.genericstructure.commonpatterns.languagedatamodel;

import org.eclipse.emf.ecore.EObject;

/**
 * A text in one language.
 */
public interface L2 extends EObject {

	/**
	 * Returns the language of the text.
	 * 
	 * @return the language
	 */
	LEnum getL();

	/**
	 * Returns the text.
	 * 
	 * @return the text
	 */
	String getText();

	/**
	 * Sets the text.
	 * 
	 * @param value
	 *            the text
	 */
	void setText(String value);
}
