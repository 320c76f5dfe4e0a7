/*
 * Single, lazily created factory that turns a script context into the JFace action for its kind:
 * action, view or rule. The protected create methods are hooks a subclass can override to supply
 * other actions. The public entry point picks one by type and then applies the context's
 * accelerator.
 */
package com.calveria.ecl.pluglet.scripting.actions.internal;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.script.IScriptActionFactory;

import org.eclipse.jface.action.Action;

public class ScriptActionFactory implements IScriptActionFactory {

  private static IScriptActionFactory instance;

  private ScriptActionFactory() {
  }

  /**
   * The instance is created on the first call and reused after that.
   */
  public static IScriptActionFactory getInstance() {
    if (instance == null) {
      instance = new ScriptActionFactory();
    }
    return instance;
  }

  @Override
  public Action createScriptAction(ScriptContext scriptContext) {
    Action scriptAction = null;
    if (scriptContext instanceof ActionScriptContext) {
      scriptAction = createScriptAction((ActionScriptContext) scriptContext);
    }
    else if (scriptContext instanceof ViewScriptContext) {
      scriptAction = createViewScriptAction((ViewScriptContext) scriptContext);
    }
    else if (scriptContext instanceof RuleScriptContext) {
      scriptAction = createRuleScriptAction((RuleScriptContext) scriptContext);
    }
    // Any other context kind yields null and gets no accelerator. A null accelerator leaves the
    // action's default in place.
    if (scriptAction != null) {
      Integer accelerator = scriptContext.getAccelerator();
      if (accelerator != null) {
        scriptAction.setAccelerator(accelerator);
      }
    }
    return scriptAction;
  }

  protected Action createScriptAction(ActionScriptContext scriptContext) {
    return new ScriptAction(scriptContext);
  }

  protected Action createViewScriptAction(ViewScriptContext scriptContext) {
    return new ViewScriptAction(scriptContext);
  }

  protected Action createRuleScriptAction(RuleScriptContext scriptContext) {
    return new RuleScriptAction(scriptContext);
  }
}
