/*
 * Stand-in for Artop's org.artop.ecl.emf.util.WorkspaceEditingDomainUtil (not served):
 * finds the transactional editing domain that holds a workspace file's EMF resources.
 * Here each open project has one domain, shared by all metamodel releases (see
 * WorkspaceEditingDomainMapping).
 */
package org.artop.ecl.emf.util;

import java.util.Collection;
import java.util.Collections;

import org.artop.ecl.emf.metamodel.IMetaModelDescriptor;
import org.artop.ecl.emf.workspace.domain.WorkspaceEditingDomainManager;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;

/**
 * Access to the editing domains of workspace resources.
 */
public final class WorkspaceEditingDomainUtil {

	/**
	 * Not to be instantiated.
	 */
	private WorkspaceEditingDomainUtil() {
	}

	/**
	 * Returns the editing domain of a workspace resource (that of its project, with the
	 * resource's model files loaded), or of an EMF object, resource or resource set.
	 * 
	 * @param object
	 *            a workspace resource or an EMF object
	 * @return the editing domain, <code>null</code> if there is none
	 */
	public static TransactionalEditingDomain getEditingDomain(Object object) {
		if (object instanceof IResource) {
			return WorkspaceEditingDomainManager.INSTANCE.getEditingDomainMapping().getEditingDomain((IResource) object);
		}
		return TransactionUtil.getEditingDomain(object);
	}

	/**
	 * Returns the editing domains holding the model files of the given container's project.
	 * 
	 * @param container
	 *            a project or folder
	 * @return the editing domains, empty for the workspace root and closed projects
	 */
	public static Collection<TransactionalEditingDomain> getEditingDomains(IContainer container) {
		TransactionalEditingDomain editingDomain = getEditingDomain(container);
		if (editingDomain == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(editingDomain);
	}

	/**
	 * Returns the editing domain holding the models of the given metamodel release in the
	 * container's project; all releases of a project share the project's domain.
	 * 
	 * @param container
	 *            a project or folder
	 * @param metaModelDescriptor
	 *            the metamodel release
	 * @return the editing domain, <code>null</code> for the workspace root and closed projects
	 */
	public static TransactionalEditingDomain getEditingDomain(IContainer container, IMetaModelDescriptor metaModelDescriptor) {
		return getEditingDomain(container);
	}
}
