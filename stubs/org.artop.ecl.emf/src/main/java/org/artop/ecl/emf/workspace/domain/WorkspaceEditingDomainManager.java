/*
 * Stand-in for Artop's org.artop.ecl.emf.workspace.domain.WorkspaceEditingDomainManager
 * (not served): the single access point to the mapping from workspace projects to their
 * transactional editing domains.
 */
package org.artop.ecl.emf.workspace.domain;

/**
 * Holds the editing domain mapping of the workspace.
 */
public final class WorkspaceEditingDomainManager {

	/**
	 * The single instance.
	 */
	public static final WorkspaceEditingDomainManager INSTANCE = new WorkspaceEditingDomainManager();

	/**
	 * The mapping of the workspace projects to their editing domains.
	 */
	private final WorkspaceEditingDomainMapping editingDomainMapping = new WorkspaceEditingDomainMapping();

	/**
	 * Only the single instance.
	 */
	private WorkspaceEditingDomainManager() {
	}

	/**
	 * Returns the mapping of the workspace projects to their editing domains.
	 * 
	 * @return the mapping
	 */
	public WorkspaceEditingDomainMapping getEditingDomainMapping() {
		return editingDomainMapping;
	}
}
