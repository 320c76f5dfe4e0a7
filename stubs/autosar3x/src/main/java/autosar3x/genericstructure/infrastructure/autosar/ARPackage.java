/*
 * Stand-in for Artop's AUTOSAR 3.x metamodel class ARPackage (not served): a package of
 * AUTOSAR elements (its feature "elements").
 */
package autosar3x.genericstructure.infrastructure.autosar;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * An AUTOSAR package.
 */
public interface ARPackage extends Identifiable {
}
