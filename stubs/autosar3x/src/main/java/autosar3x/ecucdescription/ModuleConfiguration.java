/*
 * Stand-in for Artop's AUTOSAR 3.x metamodel class ModuleConfiguration (not served): the
 * configuration of a module (its feature "definition" is the ModuleDef it configures),
 * held by an AUTOSAR package.
 */
package autosar3x.ecucdescription;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A module configuration.
 */
public interface ModuleConfiguration extends Identifiable {
}
