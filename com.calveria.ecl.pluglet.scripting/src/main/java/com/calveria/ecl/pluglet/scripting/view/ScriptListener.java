/*
 * Watches script method calls so that a view script which is released and then initialized again
 * gets its view rebuilt. When "release" completes on a view script that has a composite, its view
 * id is queued. A later "initialize" for the same id consumes that entry and schedules a reload on
 * the UI thread.
 */
package com.calveria.ecl.pluglet.scripting.view;

import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IViewScript;
import com.calveria.ecl.pluglet.scripting.script.IScriptListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ScriptListener implements IScriptListener {
	/**
	 * Ids of released views waiting for a reload. An id may appear more than once, and each
	 * initialize removes only one occurrence.
	 */
	List<String> viewToReload = new ArrayList<String>();

	
	public ScriptListener() {
	}

	@Override
	public void preExecuteMethod(ScriptContext scriptContext, String methodName) {
		
	}

	/**
	 * Reload the ScriptView of a view script that is initialized again after being released
	 */
	@Override
	public void postExecuteMethod(ScriptContext scriptContext, String methodName, Object result) {
		if("release".equals(methodName) && (scriptContext.getScript() instanceof IViewScript)){
			ViewScriptContext viewScriptContext = (ViewScriptContext)scriptContext;
			// A context without a composite has no view content to rebuild, so its id is not
			// queued.
			if(viewScriptContext.getComposite()!=null){
				viewToReload.add(viewScriptContext.getViewID());
			}
		}
		if("initialize".equals(methodName) && (scriptContext.getScript() instanceof IViewScript)){
			final ViewScriptContext viewScriptContext = (ViewScriptContext)scriptContext;
			// remove returns false for an id that was never queued, so an initialize that does not
			// follow a release triggers no reload.
			if(viewToReload.remove(viewScriptContext.getViewID())){
				Display display = PlatformUI.getWorkbench().getDisplay();
				// asyncExec runs the rebuild later on the display thread, where SWT widgets must
				// be created.
				display.asyncExec(new Runnable(){
					@Override
					public void run() {
						ScriptView sv = ScriptView.getView(viewScriptContext.getViewID());
						sv.reloadScript(viewScriptContext);
					}
					
				});
			}
		}
	}
}
