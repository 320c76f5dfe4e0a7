/*
 * Runs a view script context, then looks up the script view for the context's view id and hands it
 * the same context.
 */
package com.calveria.ecl.pluglet.scripting.actions.internal;

import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptRunner;
import com.calveria.ecl.pluglet.scripting.view.ScriptView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ViewScriptAction extends Action {

  protected ViewScriptContext scriptContext;

  public ViewScriptAction(ViewScriptContext scriptContext) {
    super(scriptContext.getLabel());
    this.scriptContext = scriptContext;
  }

  @Override
  public void run() {
    // The script runs first, and the view is initialised with the context afterwards.
    ScriptRunner.getInstance().run(scriptContext);
    
    // Initialize the associated view with the script
    ScriptView sv = ScriptView.getView(scriptContext.getViewID());
    sv.initScript(scriptContext);
  }

  @Override
  public ImageDescriptor getImageDescriptor() {
    return scriptContext.getImageDescriptor();
  }
}
