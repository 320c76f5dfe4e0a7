/*
 * Runs an action script context through the shared ScriptRunner, labelled with the context's
 * label.
 */
package com.calveria.ecl.pluglet.scripting.actions.internal;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptRunner;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ScriptAction extends Action {

  protected ActionScriptContext scriptContext;

  public ScriptAction(ActionScriptContext scriptContext) {
    super(scriptContext.getLabel());
    this.scriptContext = scriptContext;
  }

  @Override
  public void run() {
    ScriptRunner.getInstance().run(scriptContext);
  }

  /**
   * The image is read from the context on each call rather than stored.
   */
  @Override
  public ImageDescriptor getImageDescriptor() {
    return scriptContext.getImageDescriptor();
  }
}
