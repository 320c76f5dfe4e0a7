package com.calveria.ecl.pluglet.dynamic.plugin.ui.filters;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.osgi.framework.Bundle;

/**
 * Keeps only bundles the plugin manager has registered as dynamic.
 */
public class FilterDynamicPlugin extends ViewerFilter {

	/**
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof Bundle) {
			Bundle bundle = (Bundle) element;
			return isDynamic(bundle);
		}
		if (element instanceof BundleAndScriptContext) {
			Bundle bundle = ((BundleAndScriptContext) element).getBundle();
			return isDynamic(bundle);
		}
		// Elements that are neither bundles nor bundle contexts always pass this filter.
		return true;
	}

	/**
	 * Return true if given bundle has been registered as dynamic
	 * 
	 * @param bundle
	 *            bundle we want to test
	 * @return true if the bundle is dynamic
	 */
	protected boolean isDynamic(Bundle bundle) {
		// The match is by symbolic name only, so any bundle sharing that name with a registered
		// dynamic bundle also passes.
		return Activator.getDefault().getPluginManager()
				.isDynamicBundle(bundle.getSymbolicName());
	}

}
