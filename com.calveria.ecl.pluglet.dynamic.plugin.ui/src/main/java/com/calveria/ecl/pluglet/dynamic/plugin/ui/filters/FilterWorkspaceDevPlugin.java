/*
 * Keeps in a viewer only bundles, given directly or inside a BundleAndScriptContext, that the
 * platform reports as in development mode with a non-empty Equinox dev class path. Every other
 * element is hidden. The class path is read from the environment info service, cast to
 * EquinoxConfiguration, for the bundle's BundleRevision.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.filters;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleRevision;

/**
 * If the devloppement mode, check if dev properties are set.
 * @see EquinoxConfiguration#getDevClassPath(BundleRevision)
 * 
 */
public class FilterWorkspaceDevPlugin extends ViewerFilter {

	/**
	 * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof Bundle) {
			Bundle bundle = (Bundle) element;
			return isWorkspaceDevPlugin(bundle);
		}
		if (element instanceof BundleAndScriptContext) {
			Bundle bundle = ((BundleAndScriptContext) element).getBundle();
			return isWorkspaceDevPlugin(bundle);
		}
		// Other elements are dropped, whereas the active and dynamic filters keep them.
		return false;
	}

	/**
	 * Return true if the bundle has been loaded from workspace.
	 * 
	 * @param bundle
	 * @return
	 */
	protected boolean isWorkspaceDevPlugin(Bundle bundle) {
		// Outside development mode no class path is read and every bundle is rejected.
		if (Platform.inDevelopmentMode()) {
			String[] devClassPath = ((EquinoxConfiguration) InternalPlatform.getDefault().getEnvironmentInfoService()).getDevClassPath(bundle
					.adapt(BundleRevision.class));
			// A null or zero-length array both mean no dev entries, so the bundle is hidden.
			if (devClassPath != null && devClassPath.length > 0) {
				return true;
			}
			return false;
		}
		return false;
	}

}
