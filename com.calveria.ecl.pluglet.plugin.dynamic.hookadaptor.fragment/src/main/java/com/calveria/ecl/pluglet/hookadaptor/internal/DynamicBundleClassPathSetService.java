package com.calveria.ecl.pluglet.hookadaptor.internal;

import com.calveria.ecl.pluglet.hookadaptor.IDynamicBundleClassPathSetService;

import java.util.HashMap;
import java.util.Map;

/**
 * Class revealing the interfaces of dynamic classpath extension services
 * to all the bundles in the framework.
 * 
 */
public class DynamicBundleClassPathSetService implements IDynamicBundleClassPathSetService {

	// the instance to be returned
	private static IDynamicBundleClassPathSetService instance;
	
	/** Map < BundleName, ClassPaths Array > */
	protected Map<String, String[]> dynamicBundleSet = new HashMap<String, String[]>();
	
	// nobody should be creating this, use the getInstance() static method instead
	private DynamicBundleClassPathSetService() {}
	
	/**
	 * This is the only way to retrieve this service.
	 * @return the shared service instance
	 */
	public static IDynamicBundleClassPathSetService getInstance() {
		// The instance is created on the first call only, and every later call returns that same
		// object, so all bundles share one map.
		if(instance == null) {
			instance = new DynamicBundleClassPathSetService() ;
		}
		return  instance ;
	}

	@Override
	public Map<String, String[]> getDynamicBundleClassPathSet() {
		// Returns the field itself rather than a copy, so entries added by one caller are seen by
		// all others.
		return this.dynamicBundleSet;
	}
}
