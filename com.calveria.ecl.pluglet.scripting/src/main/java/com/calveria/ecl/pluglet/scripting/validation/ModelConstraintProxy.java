/*
 * Runs a rule script as an EMF validation constraint. validate selects the target on the script
 * context, runs the script's check and stores the resulting message on the descriptor, whose
 * message pattern then carries it; a null message means success.
 */
package com.calveria.ecl.pluglet.scripting.validation;

import com.calveria.ecl.pluglet.scripting.ScriptingPlugin;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.validation.IValidationContext;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.service.IConstraintDescriptor;

class ModelConstraintProxy implements IModelConstraint {
	private RuleScriptContext scriptContext;
	private ModelConstraintDescriptorProxy desc;

	public ModelConstraintProxy(RuleScriptContext context) {
		scriptContext = context;
	}
	
	public IStatus validate(IValidationContext ctx) {
		String message = null;
		try {
			scriptContext.setSelection(ctx.getTarget());
			message = scriptContext.getScript().check(scriptContext);
			if (RuleScriptContext.RULE_LABEL.equals(message)) message = scriptContext.getLabel();
			// desc is created by getDescriptor, which ModelConstraintManager calls while filing
			// the constraint under its category, before any validation.
			desc.setMessage(message);
		} catch (Exception ex) {
			ScriptingPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, ScriptingPlugin.PLUGIN_ID, "Unexpected error", ex));
			// A throwing script is logged and reported as a failure whose message is the exception
			// text, instead of propagating the exception.
			message = ex.toString();
			desc.setMessage(message);
		}
		if (message==null) {
			return ctx.createSuccessStatus();
		}
		else {
			// No substitution arguments are passed, so the stored message is the whole failure
			// text.
			return ctx.createFailureStatus(new Object[0]);
		}
	}

	@Override
	public IConstraintDescriptor getDescriptor() {
		// Created lazily once, so the category, the registry and validate all share the same
		// descriptor.
		if (desc==null) {
			desc = new ModelConstraintDescriptorProxy(scriptContext);
		}
		return desc;
	}
}
