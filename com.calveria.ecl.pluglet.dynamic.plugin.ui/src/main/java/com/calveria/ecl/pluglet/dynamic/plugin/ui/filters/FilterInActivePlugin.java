package com.calveria.ecl.pluglet.dynamic.plugin.ui.filters;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.osgi.framework.Bundle;

/**
 * Shows only bundles, bare or wrapped, that are not ACTIVE.
 */
public class FilterInActivePlugin extends ViewerFilter {

	/**
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof Bundle) {
			Bundle bundle = (Bundle) element;
			return isInactive(bundle);
		}
		if (element instanceof BundleAndScriptContext) {
			Bundle bundle = ((BundleAndScriptContext) element).getBundle();
			return isInactive(bundle);
		}
		// Any other element type is hidden.
		return false;
	}

	/**
	 * Return true if a given plugin is not activated
	 * 
	 * @param bundle
	 *            the bundle to test
	 * @return true if the bundle is not active
	 */
	protected boolean isInactive(Bundle bundle) {
		// Every state other than ACTIVE, including RESOLVED and STARTING, counts as inactive.
		if (Bundle.ACTIVE != bundle.getState()) {
			return true;
		}
		return false;
	}
}
