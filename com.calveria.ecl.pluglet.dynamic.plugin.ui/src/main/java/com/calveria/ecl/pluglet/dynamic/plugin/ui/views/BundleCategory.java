/*
 * Top-level tree node in category view, grouping the bundle-and-category nodes that share one
 * category name.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.views;

import java.util.ArrayList;
import java.util.List;

public class BundleCategory {
	protected String category;
	/**
	 * The getter hands out this list itself, and the content provider clears and refills it on
	 * each rebuild.
	 */
	protected List<BundleAndScriptContext> bundleAndScriptContexts = new ArrayList<BundleAndScriptContext>();

	public BundleCategory(String aCategory) {
		this.category = aCategory;
	}

	public BundleCategory(String aCategory,BundleAndScriptContext aBundleAndScriptContext) {
		this.category = aCategory;
		this.bundleAndScriptContexts.add(aBundleAndScriptContext);
	}
	
	public List<BundleAndScriptContext> getBundleAndScriptContexts() {
		return bundleAndScriptContexts;
	}

	public String getCategory() {
		return category;
	}
	
}
