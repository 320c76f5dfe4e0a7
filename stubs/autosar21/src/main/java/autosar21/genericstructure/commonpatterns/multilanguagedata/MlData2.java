/*
 * Stand-in for Artop's AUTOSAR 2.1 metamodel class MlData2 (not served): a text given in
 * several languages, one L2 per language.
 */
package autosar21.genericstructure.commonpatterns.multilanguagedata;

import autosar21.genericstructure.commonpatterns.languagedatamodel.L2;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A multi-language text.
 */
public interface MlData2 extends EObject {

	/**
	 * Returns the text in each language.
	 * 
	 * @return the texts
	 */
	EList<L2> getL2s();
}
