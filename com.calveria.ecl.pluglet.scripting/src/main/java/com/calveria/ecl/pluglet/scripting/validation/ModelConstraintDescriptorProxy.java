/*
 * Adapts a rule script context to the EMF validation constraint descriptor interface. Identity,
 * name, description, severity and live or batch mode are read from the script context, while
 * categories, the local enabled flag, the recorded error and the last check message are held here.
 * Whether the rule is enabled combines the local flag, the error state and a preference and
 * workbench activity check that is cached for 500 ms. ModelConstraintManager.notifyPrefChanged
 * sets forcePrefCheck so the next isEnabled call re-reads the preferences at once.
 */
package com.calveria.ecl.pluglet.scripting.validation;

import com.calveria.ecl.pluglet.plugin.dynamic.Activator;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IRuleScript;

import java.util.HashSet;
import java.util.Set;

import org.artop.ecl.emf.validation.constraint.IExtendedConstraintDescriptor;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.model.Category;
import org.eclipse.emf.validation.model.ConstraintSeverity;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.preferences.EMFModelValidationPreferences;
import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.WorkbenchActivityHelper;

class ModelConstraintDescriptorProxy implements IExtendedConstraintDescriptor {

	private RuleScriptContext scriptContext;
	Set<Category> categories = new HashSet<Category>();
	private boolean enabled = true;
	private Throwable throwable;
	private String message;

	public ModelConstraintDescriptorProxy(RuleScriptContext scriptContext) {
		this.scriptContext = scriptContext;
	}

	@Override
	public void addCategory(Category category) {
		categories.add(category);
	}

	@Override
	public String getBody() {
		return "";
	}

	@Override
	public Set<Category> getCategories() {
		return categories;
	}

	@Override
	public String getDescription() {
		return scriptContext.getDescription();
	}

	@Override
	public EvaluationMode getEvaluationMode() {
		if (scriptContext.isLive())
			return EvaluationMode.LIVE;
		else
			return EvaluationMode.BATCH;
	}

	@Override
	public Throwable getException() {
		return throwable;
	}

	@Override
	public String getId() {
		return scriptContext.getId();
	}
	
	@Override
	public String getMessagePattern() {
		// Returns an empty string until a check message has been stored, so the pattern is never
		// null.
		return message==null?"":message;
	}
	void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getName() {
		return scriptContext.getLabel();
	}

	@Override
	public String getPluginId() {
		// Every rule descriptor reports the symbolic name of the dynamic plugin bundle as its
		// plugin id.
		return Activator.getDefault().getBundle().getSymbolicName();
	}

	@Override
	public ConstraintSeverity getSeverity() {
		int level = scriptContext.getLevel();
		// Any level other than error, warning or info maps to the NULL severity.
		switch ( level ) {
		case RuleScriptContext.LEVEL_ERROR: return ConstraintSeverity.ERROR;
		case RuleScriptContext.LEVEL_WARNING: return ConstraintSeverity.WARNING;
		case RuleScriptContext.LEVEL_INFO: return ConstraintSeverity.INFO;
		default: return ConstraintSeverity.NULL;
		}
	}

	@Override
	public int getStatusCode() {
		// The same fixed status code is reported for every rule.
		return 200;
	}

	@Override
	public boolean isBatch() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		long now = System.currentTimeMillis();
		// Preferences are re-read at most once every 500 ms unless forced; a read at t=1000 sets
		// the next check to 1500, so a call at 1400 reuses lastIsConstraintDisabled while a call
		// at 1501 reads again.
		if (now>next_time_to_check_prefs || forcePrefCheck) {
			next_time_to_check_prefs = now+500; // set next date
			forcePrefCheck = false;
			// The contribution carries no plugin id and the constraint id as its local id, so
			// workbench activity filtering matches the rule by id alone.
			IPluginContribution pc = new IPluginContribution() {

				@Override
				public String getPluginId() {
					return null;		// default value
				}

				@Override
				public String getLocalId() {
					return getId();
				}
			};
			lastIsConstraintDisabled = EMFModelValidationPreferences.isConstraintDisabled(getId());
			// Activity filtering is consulted only while the workbench runs, and a filtered rule
			// counts as disabled even when the preferences enable it.
			if (PlatformUI.isWorkbenchRunning() && WorkbenchActivityHelper.filterItem(pc)) {
				lastIsConstraintDisabled = true;
			}
		}
		return enabled && !lastIsConstraintDisabled &&!isError();
	}
	/**
	 * Package-visible so the manager can force the preference re-read; starts true so the first
	 * isEnabled call always reads the preferences.
	 */
	boolean forcePrefCheck = true;
	private boolean lastIsConstraintDisabled = false;
	private long next_time_to_check_prefs = 0;

	@Override
	public boolean isError() {
		return getException()!=null;
	}

	@Override
	public boolean isLive() {
		return getEvaluationMode().isLive();
	}

	@Override
	public void removeCategory(Category cat) {
		categories.remove(cat);
	}

	/**
	 * The local flag is combined with the preferences and the error state in isEnabled, so setting
	 * it true does not enable a rule disabled elsewhere.
	 */
	public void setEnabled(boolean checked) {
		enabled = checked;
	}

	public void setError(Throwable exception) {
		this.throwable = exception;
	}

	@Override
	public boolean targetsEvent(Notification event) {
		return true;
	}

	@Override
	public boolean targetsTypeOf(EObject object) {
		IRuleScript script = scriptContext.getScript();
		// The selection is set on the shared script context, so it stays changed after this call
		// returns.
		scriptContext.setSelection(object);
		try {
			if (script.isActivable(scriptContext)) {
				return isEnabled();
			}
		} catch (Exception ex) {
			// A script that throws while deciding activation is treated as not targeting the
			// object.
			;	// do not trace it to not fill logs with exception trace
		}
		return false;
	}
	
	public String[] getFeatures() {
		return scriptContext.getFeatures();
	}

}
