/*
 * Stand-in for Artop's org.artop.ecl.emf.metamodel.IMetaModelDescriptor (not served):
 * the type under which WorkspaceEditingDomainUtil takes a metamodel release, with the
 * one member the pluglet plug-ins read.
 */
package org.artop.ecl.emf.metamodel;

/**
 * Describes a metamodel (a release of it).
 */
public interface IMetaModelDescriptor {

	/**
	 * Returns the name of the metamodel, as shown to the user.
	 * 
	 * @return the name
	 */
	String getName();
}
