/*
 * Stand-in for Artop's AUTOSAR 2.1 metamodel class ModuleConfiguration (not served): the
 * configuration of a module (its feature "definition" is the ModuleDef it configures),
 * held by an AUTOSAR package.
 */
package autosar21.ecucdescription;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A module configuration.
 */
public interface ModuleConfiguration extends Identifiable {
}
