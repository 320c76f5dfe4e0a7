/*
 * Runnable view script with hooks to create its control, paint, and react to selection changes,
 * each given a ViewScriptContext.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;

/**
 * Script view type
 */
public interface IViewScript
	extends IUserRunnableScript<ViewScriptContext> {

	 abstract void createControl(ViewScriptContext scriptContext);

	 abstract void paint(ViewScriptContext scriptContext);

	 abstract void selectionChanged(ViewScriptContext scriptContext);
	
}
