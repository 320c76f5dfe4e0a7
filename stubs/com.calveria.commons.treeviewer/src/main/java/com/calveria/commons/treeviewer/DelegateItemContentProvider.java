/*
 * Stand-in for the maker's model navigator content (not available): in the
 * Project Explorer, the contents of a model file's resource as the workspace
 * editing domain mapping loads it, each element wrapped in a
 * DelegateItemProvider.
 */
package com.calveria.commons.treeviewer;

import java.util.Collections;
import java.util.List;

import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Gives the model elements under a model file and under each element its
 * contents, wrapped in items labelled by the EMF item providers.
 */
public class DelegateItemContentProvider implements ITreeContentProvider {

	/**
	 * The item providers registered for the models, else the reflective ones.
	 */
	private final ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);

	/**
	 * Adds the reflective item providers.
	 */
	public DelegateItemContentProvider() {
		adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		List<EObject> contents = Collections.emptyList();
		if (parentElement instanceof IFile) {
			TransactionalEditingDomain editingDomain = WorkspaceEditingDomainUtil.getEditingDomain(parentElement);
			Resource resource = editingDomain == null ? null : editingDomain.getResourceSet().getResource(
					URI.createPlatformResourceURI(((IFile) parentElement).getFullPath().toString(), true), false);
			if (resource != null) {
				contents = resource.getContents();
			}
		} else if (parentElement instanceof DelegateItemProvider && ((DelegateItemProvider) parentElement).getWrapped() instanceof EObject) {
			contents = ((EObject) ((DelegateItemProvider) parentElement).getWrapped()).eContents();
		}
		Object[] children = new Object[contents.size()];
		for (int i = 0; i < children.length; i++) {
			children[i] = new DelegateItemProvider(contents.get(i), adapterFactory);
		}
		return children;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof DelegateItemProvider && ((DelegateItemProvider) element).getWrapped() instanceof EObject) {
			EObject object = (EObject) ((DelegateItemProvider) element).getWrapped();
			return object.eContainer() != null ? new DelegateItemProvider(object.eContainer(), adapterFactory)
					: WorkspaceSynchronizer.getFile(object.eResource());
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public void dispose() {
		adapterFactory.dispose();
	}
}
