package com.calveria.ecl.pluglet.dynamic.plugin.ui.filters;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;
import com.calveria.ecl.pluglet.plugin.dynamic.IDynamicPluginManager;

import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.osgi.framework.Bundle;

/**
 * Keeps only bundles found in the plugin manager's invalidated set.
 */
public class FilterInvalidatedPlugin extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof Bundle) {
			Bundle bundle = (Bundle) element;
			return isInvalidated(bundle);
		}
		if (element instanceof BundleAndScriptContext) {
			Bundle bundle = ((BundleAndScriptContext) element).getBundle();
			return isInvalidated(bundle);
		}
		// Elements of any other type are rejected.
		return false;
	}

	/**
	 * Return true if the bundle is invalidate
	 * 
	 * @param bundle
	 *            the bundle to test
	 * @return true if it is invalidate
	 */
	protected boolean isInvalidated(Bundle bundle) {
		// The set is fetched again for every element, so the result follows the manager's current
		// state with no caching here.
		return getInvalidateBundles().contains(bundle);
	}

	/**
	 * get the bundle already invalidate
	 * 
	 * @return set of bundle
	 */
	protected Set<Bundle> getInvalidateBundles() {
		IDynamicPluginManager pluginManager = Activator.getDefault()
				.getPluginManager();
		return pluginManager.getInvalidateBundles();
	}
}
