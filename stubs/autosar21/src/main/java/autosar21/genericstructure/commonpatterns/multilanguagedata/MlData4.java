/*
 * Stand-in for Artop's AUTOSAR 2.1 metamodel class MlData4 (not served): a long name given
 * in several languages, one L4 per language.
 */
package autosar21.genericstructure.commonpatterns.multilanguagedata;

import autosar21.genericstructure.commonpatterns.languagedatamodel.L4;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A multi-language long name.
 */
public interface MlData4 extends EObject {

	/**
	 * Returns the long name in each language.
	 * 
	 * @return the long names
	 */
	EList<L4> getL4s();
}
