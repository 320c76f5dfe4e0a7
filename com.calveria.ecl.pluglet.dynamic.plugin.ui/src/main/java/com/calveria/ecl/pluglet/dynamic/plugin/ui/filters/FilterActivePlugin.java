package com.calveria.ecl.pluglet.dynamic.plugin.ui.filters;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.osgi.framework.Bundle;

/**
 * Keeps only bundles in the OSGi ACTIVE state.
 */
public class FilterActivePlugin extends ViewerFilter {

	/**
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof Bundle) {
			Bundle bundle = (Bundle) element;
			return isActive(bundle);
		}
		if (element instanceof BundleAndScriptContext) {
			Bundle bundle = ((BundleAndScriptContext) element).getBundle();
			return isActive(bundle);
		}
		// Elements that are neither bundles nor bundle contexts always pass this filter.
		return true;
	}

	/**
	 * Return true if given bundle is active
	 * 
	 * @param bundle
	 *            bundle we want to test the state
	 * @return true if the bundle is active
	 */
	protected boolean isActive(Bundle bundle) {
		// Only ACTIVE counts; STARTING, RESOLVED or INSTALLED bundles are rejected.
		if (Bundle.ACTIVE == bundle.getState()) {
			return true;
		}
		return false;
	}
}
