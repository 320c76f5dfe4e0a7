/*
 * Stand-in for the maker's tree viewer item interface (not available):
 * com.calveria.commons.treeviewer.IDelegateItemProvider, a tree item wrapping
 * a model element.
 */
package com.calveria.commons.treeviewer;

/**
 * A tree item standing for another element.
 */
public interface IDelegateItemProvider {

	/**
	 * @return the element this item stands for
	 */
	Object getWrapped();

	/**
	 * @param object
	 *            an element
	 * @return the label of the element
	 */
	String getText(Object object);
}
