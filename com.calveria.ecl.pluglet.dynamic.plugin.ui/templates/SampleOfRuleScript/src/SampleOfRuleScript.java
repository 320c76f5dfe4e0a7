/*
 * A rule script template: initialize gives the rule its full class name as id and a warning level.
 * isActivable admits only EObjects whose class has a shortName feature. check returns the rule's
 * label when that value is null or empty, and null otherwise.
 */
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IRuleScript;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Rule script: reports the model elements whose short name is empty.
 */
public class SampleOfRuleScript implements IRuleScript {

	public void initialize(RuleScriptContext sc) {
		sc.setId(getClass().getName());
		sc.setLabel(getClass().getSimpleName() + ": the short name must be set");
		sc.setDescription("The short name of an element must be set");
		sc.setLevel(RuleScriptContext.LEVEL_WARNING);
		sc.setCategory(null);
	}

	public boolean isActivable(RuleScriptContext sc) {
		return sc.getSelection() instanceof EObject
				&& ((EObject) sc.getSelection()).eClass().getEStructuralFeature("shortName") != null;
	}

	public String check(RuleScriptContext sc) {
		// The cast and the feature lookup rely on isActivable having accepted this selection.
		EObject object = (EObject) sc.getSelection();
		EStructuralFeature shortName = object.eClass().getEStructuralFeature("shortName");
		Object value = object.eGet(shortName);
		if (value == null || value.toString().length() == 0) {
			return RuleScriptContext.RULE_LABEL;
		}
		return null;
	}

	public void release(RuleScriptContext sc) {
	}

}
