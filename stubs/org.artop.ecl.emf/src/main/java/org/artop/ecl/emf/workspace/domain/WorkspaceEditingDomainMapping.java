/*
 * Stand-in for Artop's workspace editing domain mapping (not served): one transactional
 * editing domain (EMF Workspace) per open workspace project, holding the EMF resources of
 * the project's model files, i.e. the files whose extension has a resource factory of its
 * own in the EMF registry (e.g. .arxml). Files are loaded when first asked for; the
 * domain's WorkspaceSynchronizer reloads changed files and unloads deleted ones.
 */
package org.artop.ecl.emf.workspace.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.WorkspaceEditingDomainFactory;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

/**
 * Maps the workspace projects to their transactional editing domains.
 */
public class WorkspaceEditingDomainMapping {

	/**
	 * The editing domain of each project.
	 */
	private final Map<IProject, TransactionalEditingDomain> editingDomains = new HashMap<IProject, TransactionalEditingDomain>();

	/**
	 * Returns the editing domains of all open projects of the workspace, with all their
	 * model files loaded.
	 * 
	 * @return the editing domains
	 */
	public Collection<TransactionalEditingDomain> getEditingDomains() {
		List<TransactionalEditingDomain> result = new ArrayList<TransactionalEditingDomain>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			TransactionalEditingDomain editingDomain = getEditingDomain(project);
			if (editingDomain != null) {
				result.add(editingDomain);
			}
		}
		return result;
	}

	/**
	 * Returns the editing domain of the project of the given resource, made on first use,
	 * after loading into it the model files at or under the resource that are not loaded.
	 * 
	 * @param resource
	 *            a workspace resource
	 * @return the editing domain, <code>null</code> for the workspace root and closed projects
	 */
	public TransactionalEditingDomain getEditingDomain(IResource resource) {
		IProject project = resource.getProject();
		if (project == null || !project.isOpen()) {
			return null;
		}
		TransactionalEditingDomain editingDomain;
		synchronized (editingDomains) {
			editingDomain = editingDomains.get(project);
			if (editingDomain == null) {
				editingDomain = WorkspaceEditingDomainFactory.INSTANCE.createEditingDomain();
				// a workspace path given as a file URI names the same resource as its platform URI
				editingDomain.getResourceSet().getURIConverter().getURIMap().put(URI.createFileURI("/" + project.getName() + "/"), //$NON-NLS-1$ //$NON-NLS-2$
						URI.createPlatformResourceURI("/" + project.getName() + "/", true)); //$NON-NLS-1$ //$NON-NLS-2$
				new WorkspaceSynchronizer(editingDomain);
				editingDomains.put(project, editingDomain);
			}
		}
		load(editingDomain, resource);
		return editingDomain;
	}

	/**
	 * Loads into the editing domain the model files at or under the given resource that
	 * are not loaded yet; derived resources (build output) are skipped.
	 * 
	 * @param editingDomain
	 *            the editing domain of the resource's project
	 * @param resource
	 *            a file or folder
	 */
	private void load(TransactionalEditingDomain editingDomain, IResource resource) {
		if (resource instanceof IContainer) {
			try {
				for (IResource member : ((IContainer) resource).members()) {
					if (!member.isDerived()) {
						load(editingDomain, member);
					}
				}
			} catch (CoreException e) {
				Platform.getLog(getClass()).log(e.getStatus());
			}
			return;
		}
		if (!Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().containsKey(resource.getFileExtension())) {
			return;
		}
		final ResourceSet resourceSet = editingDomain.getResourceSet();
		final URI uri = URI.createPlatformResourceURI(resource.getFullPath().toString(), true);
		Resource loaded = resourceSet.getResource(uri, false);
		if (loaded != null && loaded.isLoaded()) {
			return;
		}
		try {
			editingDomain.runExclusive(new Runnable() {
				@Override
				public void run() {
					try {
						resourceSet.getResource(uri, true);
					} catch (RuntimeException e) {
						Platform.getLog(getClass()).log(new Status(IStatus.WARNING, "org.artop.ecl.emf", "Cannot load " + uri, e)); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			});
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
