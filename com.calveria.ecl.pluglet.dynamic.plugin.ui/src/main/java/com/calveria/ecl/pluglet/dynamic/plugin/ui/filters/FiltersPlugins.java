package com.calveria.ecl.pluglet.dynamic.plugin.ui.filters;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A filtre which filter using filter delegate
 * 
 */
public class FiltersPlugins extends ViewerFilter {

	protected List<ViewerFilter> filters = new ArrayList<ViewerFilter>();

	/**
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// With no delegate filters added, every element is rejected.
		boolean result = false;
		// Logical OR: an element is kept once any delegate accepts it, and later delegates are not
		// consulted.
		for (ViewerFilter filter : this.filters) {
			result = filter.select(viewer, parentElement, element);
			if (result) {
				break;
			}
		}
		return result;
	}

	/**
	 * Add a filter
	 * 
	 * @param filter
	 *            filter to add
	 */
	public void add(ViewerFilter filter) {
		this.filters.add(filter);
	}

	/**
	 * remove the filter
	 * 
	 * @param filter
	 *            filter to remove
	 * @return true if the filter has been remove, false otherwise
	 */
	public boolean remove(ViewerFilter filter) {
		// Removes only the first equal occurrence if the same filter was added twice.
		return this.filters.remove(filter);
	}
}
