/*
 * Stand-in for Artop's AUTOSAR 2.1 metamodel class Identifiable (not served): an element
 * with a short name and a description, the features the pluglet plug-ins read.
 */
package autosar21.genericstructure.infrastructure.identifiable;

import autosar21.genericstructure.commonpatterns.multilanguagedata.MlData2;

import org.eclipse.emf.ecore.EObject;

/**
 * An AUTOSAR element with a short name.
 */
public interface Identifiable extends EObject {

	/**
	 * Returns the short name.
	 * 
	 * @return the short name
	 */
	String getShortName();

	/**
	 * Returns the description, in one or more languages.
	 * 
	 * @return the description, <code>null</code> if there is none
	 */
	MlData2 getDesc();
}
