/*
 * Stand-in for the maker's tree viewer item (not available):
 * com.calveria.commons.treeviewer.DelegateItemProvider, a tree item wrapping a
 * model element and labelling it through the element's item provider.
 */
package com.calveria.commons.treeviewer;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.WrapperItemProvider;

/**
 * A tree item standing for another element, labelled by the item providers
 * of an adapter factory; two items standing for the same element are equal.
 */
public class DelegateItemProvider extends WrapperItemProvider implements IDelegateItemProvider {

	/**
	 * @param wrapped
	 *            the element this item stands for
	 * @param adapterFactory
	 *            the adapter factory giving the item providers
	 */
	public DelegateItemProvider(Object wrapped, AdapterFactory adapterFactory) {
		super(wrapped, null, null, CommandParameter.NO_INDEX, adapterFactory);
	}

	@Override
	public Object getWrapped() {
		return value;
	}

	@Override
	public String getText(Object object) {
		Object labelProvider = adapterFactory.adapt(object, IItemLabelProvider.class);
		if (labelProvider instanceof IItemLabelProvider) {
			return ((IItemLabelProvider) labelProvider).getText(object);
		}
		return String.valueOf(object);
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof DelegateItemProvider && ((DelegateItemProvider) object).value == value;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(value);
	}
}
