/*
 * Stand-in for Artop's AUTOSAR 2.1 metamodel class ModuleDef (not served): the definition
 * of a module's configuration, held by an AUTOSAR package.
 */
package autosar21.ecucparameterdef;

import autosar21.genericstructure.infrastructure.autosar.ARPackage;
import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A module definition.
 */
public interface ModuleDef extends Identifiable {

	/**
	 * Returns the package holding the module definition.
	 * 
	 * @return the package, <code>null</code> if the module definition is not in one
	 */
	ARPackage getARPackage();
}
