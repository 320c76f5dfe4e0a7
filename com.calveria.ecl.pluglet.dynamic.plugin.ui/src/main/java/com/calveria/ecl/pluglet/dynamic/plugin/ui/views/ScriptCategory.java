/*
 * Pairs a category name and an OSGi bundle with a list of script contexts that callers fill
 * through the returned list.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.views;

import com.calveria.ecl.pluglet.scripting.context.ScriptContext;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

public class ScriptCategory {
	protected String category;
	protected Bundle bundle;
	/**
	 * Starts empty and nothing here adds to it.
	 */
	protected List<ScriptContext> scriptContexts = new ArrayList<ScriptContext>();
	public ScriptCategory(String aCategory, Bundle aBundle){
		category = aCategory;
		bundle = aBundle;
	}

	/**
	 * Returns the field itself, so additions by callers change this category's contents.
	 */
	public List<ScriptContext> getScriptContexts(){
		return scriptContexts;
	}

	public String getCategory() {
		return category;
	}

	public Bundle getBundle(){
		return bundle;
	}
}
