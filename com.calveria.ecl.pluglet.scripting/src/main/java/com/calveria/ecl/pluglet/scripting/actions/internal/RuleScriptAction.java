/*
 * Wraps a rule script context as a JFace action that validates the selected model object against
 * that script's rule alone and shows the resulting diagnostic.
 */
package com.calveria.ecl.pluglet.scripting.actions.internal;

import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.validation.CachingDiagnostician;

import org.artop.ecl.emf.validation.diagnostic.filters.RuleIdFilter;
import org.artop.ecl.emf.validation.ui.util.DiagnosticUI;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.service.IConstraintFilter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class RuleScriptAction extends Action {

  protected RuleScriptContext scriptContext;

  public RuleScriptAction(RuleScriptContext scriptContext) {
    super(scriptContext.getLabel());
    this.scriptContext = scriptContext;
  }

  /**
   * Enabled only while the context's selection is an EObject, which run relies on for its cast.
   */
  @Override
  public boolean isEnabled() {
    return scriptContext.getSelection() instanceof EObject;
  }

  @Override
  public void run() {
    CachingDiagnostician diagnostician = new CachingDiagnostician();
    String ruleId = scriptContext.getId();
    // The filter is keyed on this script's id, so only the constraint with that id is checked and
    // other rules add nothing to the diagnostic.
    IConstraintFilter filter = new RuleIdFilter(ruleId);
    EObject target = (EObject) scriptContext.getSelection();
    // The depth argument is passed as 0, exactly as given.
    Diagnostic diagnostic = diagnostician.validate(target, filter, 0);
    DiagnosticUI.showDiagnosticSingle(diagnostic);
  }

  @Override
  public ImageDescriptor getImageDescriptor() {
    return scriptContext.getImageDescriptor();
  }
}
