/*
 * Stand-in for Artop's AUTOSAR 3.x metamodel enumeration LEnum (not served): the
 * languages of texts; only the one the pluglet plug-ins name.
 */
package autosar3x.genericstructure.commonpatterns.languagedatamodel;

import org.eclipse.emf.common.util.Enumerator;

/**
 * A language.
 */
public enum LEnum implements Enumerator {

	/**
	 * English.
	 */
	EN;

	@Override
	public int getValue() {
		return ordinal();
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public String getLiteral() {
		return name();
	}
}
