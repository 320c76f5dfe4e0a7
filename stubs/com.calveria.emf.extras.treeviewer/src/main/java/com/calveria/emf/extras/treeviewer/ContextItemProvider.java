/*
 * Stand-in for the maker's context item (not available):
 * com.calveria.emf.extras.treeviewer.ContextItemProvider, a tree item showing
 * a model element in the context of another one.
 */
package com.calveria.emf.extras.treeviewer;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.DelegatingWrapperItemProvider;

/**
 * A tree item wrapping a value shown under a context element; its text,
 * image and children are those of the value's item provider.
 */
public class ContextItemProvider extends DelegatingWrapperItemProvider {

	/**
	 * @param value
	 *            the element shown
	 * @param context
	 *            the element it is shown under
	 * @param adapterFactory
	 *            the adapter factory giving the value's item provider
	 */
	public ContextItemProvider(Object value, Object context, AdapterFactory adapterFactory) {
		super(value, context, adapterFactory);
	}
}
