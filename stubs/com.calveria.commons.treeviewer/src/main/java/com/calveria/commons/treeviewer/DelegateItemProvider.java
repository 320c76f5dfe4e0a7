/*
 * Stand-in for the maker's tree viewer item (not available):
 * com.calveria.commons.treeviewer.DelegateItemProvider, a tree item wrapping a
 * model element and labelling it through the element's item provider.
 */
package com.calveria.commons.treeviewer;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;

/**
 * A tree item standing for another element, labelled by the item providers
 * of an adapter factory.
 */
public class DelegateItemProvider implements IDelegateItemProvider {

	/**
	 * The element this item stands for.
	 */
	protected final Object wrapped;

	/**
	 * The adapter factory giving the item providers.
	 */
	protected final AdapterFactory adapterFactory;

	/**
	 * @param wrapped
	 *            the element this item stands for
	 * @param adapterFactory
	 *            the adapter factory giving the item providers
	 */
	public DelegateItemProvider(Object wrapped, AdapterFactory adapterFactory) {
		this.wrapped = wrapped;
		this.adapterFactory = adapterFactory;
	}

	@Override
	public Object getWrapped() {
		return wrapped;
	}

	@Override
	public String getText(Object object) {
		Object labelProvider = adapterFactory.adapt(object, IItemLabelProvider.class);
		if (labelProvider instanceof IItemLabelProvider) {
			return ((IItemLabelProvider) labelProvider).getText(object);
		}
		return String.valueOf(object);
	}
}
