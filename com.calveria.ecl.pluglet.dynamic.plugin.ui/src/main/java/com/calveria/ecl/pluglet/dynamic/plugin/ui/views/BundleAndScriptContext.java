/*
 * Holds one bundle, its category and a live list of the script contexts that bundle contributes
 * under that category, serving as the middle tree node when scripts are shown by category.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.views;

import com.calveria.ecl.pluglet.scripting.context.ScriptContext;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

public class BundleAndScriptContext {
	protected Bundle bundle = null;
	protected String category;
	protected List<ScriptContext> scriptContexts = new ArrayList<ScriptContext>();
	
	public BundleAndScriptContext(Bundle aBundle, String category) {
		this.bundle = aBundle;
		this.category = category;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * Returns the internal list itself, so callers add to it and clear it directly.
	 */
	public List<ScriptContext> getSciptContexts() {
		return scriptContexts;
	}
	
}
