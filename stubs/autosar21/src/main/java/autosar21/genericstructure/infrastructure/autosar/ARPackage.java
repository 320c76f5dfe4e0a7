/*
 * Stand-in for Artop's AUTOSAR 2.1 metamodel class ARPackage (not served): a package of
 * AUTOSAR elements (its feature "elements").
 */
package autosar21.genericstructure.infrastructure.autosar;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * An AUTOSAR package.
 */
public interface ARPackage extends Identifiable {
}
