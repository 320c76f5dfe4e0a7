package com.calveria.ecl.pluglet.dynamic.plugin.ui.filters;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;

import java.io.File;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.osgi.framework.Bundle;

/**
 * Keeps only bundles whose parent location equals the location given at construction.
 */
public class FilterAdditionalPlugin extends ViewerFilter {

	/**
	 * Pseudo location available in the parent hierarchy of a plugin
	 */
	protected File location;

	/**
	 * 
	 * @param location
	 */
	public FilterAdditionalPlugin(File location) {
		this.location = location;
	}

	/**
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof Bundle) {
			Bundle bundle = (Bundle) element;
			return isUnderLocation(bundle);
		}
		if (element instanceof BundleAndScriptContext) {
			Bundle bundle = ((BundleAndScriptContext) element).getBundle();
			return isUnderLocation(bundle);
		}
		// Unlike the active and dynamic filters, elements of any other type are rejected here.
		return false;
	}

	/**
	 * Return true if given bundle has for pseudo location the parent hierarchy
	 * 
	 * @param bundle
	 *            bundle we want to test
	 * @return true if the bundle's parent location is the filter location
	 */
	protected boolean isUnderLocation(Bundle bundle) {
		File parentLocation = Activator.getDefault()
				.getBundleLocationService().getParentLocation(bundle);
		// Exact File equality on pathnames, so a bundle nested deeper below location does not
		// match. A null parent location gives false, but a null location throws.
		return location.equals(parentLocation);
	}
}
