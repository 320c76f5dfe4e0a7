/*
 * Stand-in for the maker's model navigator labels (not available): the text
 * of a DelegateItemProvider in the Project Explorer is that of its element.
 */
package com.calveria.commons.treeviewer;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels the items of the model elements.
 */
public class DelegateItemLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof IDelegateItemProvider) {
			return ((IDelegateItemProvider) element).getText(((IDelegateItemProvider) element).getWrapped());
		}
		return null;
	}
}
