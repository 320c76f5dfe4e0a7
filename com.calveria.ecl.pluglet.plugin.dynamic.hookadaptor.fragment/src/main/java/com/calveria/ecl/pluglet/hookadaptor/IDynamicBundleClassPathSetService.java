package com.calveria.ecl.pluglet.hookadaptor;

import java.util.Map;

/**
 * Interface providing services for dynamic classpath extension for bundles.
 * 
 */
public interface IDynamicBundleClassPathSetService {
	/**
	 * Returns the map from bundle name to the extra classpath entries of that bundle.
	 */
	public Map<String, String[]> getDynamicBundleClassPathSet();
}
