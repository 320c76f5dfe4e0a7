/*
 * Stand-in for Artop's org.artop.ecl.emf.validation.constraint.IExtendedConstraintDescriptor
 * (not served): the type of the constraint descriptors the scripting rules register; the
 * members the pluglet plug-ins implement are all those of EMF Validation's
 * IConstraintDescriptor.
 */
package org.artop.ecl.emf.validation.constraint;

import org.eclipse.emf.validation.service.IConstraintDescriptor;

/**
 * A constraint descriptor registered with the EMF Validation constraint registry.
 */
public interface IExtendedConstraintDescriptor extends IConstraintDescriptor {
}
