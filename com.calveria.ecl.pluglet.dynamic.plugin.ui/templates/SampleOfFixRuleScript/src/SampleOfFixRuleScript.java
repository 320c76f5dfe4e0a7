import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.FixRule;
import com.calveria.ecl.pluglet.scripting.iscript.IRuleScript;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Rule and quick fix script: reports the model elements whose short name is
 * empty, and the quick fix of the marker names them.
 */
public class SampleOfFixRuleScript implements IRuleScript {

	/** The id shared by the rule and its quick fix */
	public static final String RULE_ID = "sample.fixrule.shortName";

	public void initialize(RuleScriptContext sc) {
		sc.setId(RULE_ID);
		sc.setLabel(getClass().getSimpleName() + ": the short name must be set");
		sc.setDescription("The short name of an element must be set");
		// Reported as an error, where the plain rule sample uses a warning.
		sc.setLevel(RuleScriptContext.LEVEL_ERROR);
		sc.setCategory(null);
	}

	public boolean isActivable(RuleScriptContext sc) {
		// Only EObjects whose class has a shortName feature pass, so check can cast and read the
		// feature without null checks.
		return sc.getSelection() instanceof EObject
				&& ((EObject) sc.getSelection()).eClass().getEStructuralFeature("shortName") != null;
	}

	public String check(RuleScriptContext sc) {
		EObject object = (EObject) sc.getSelection();
		Object value = object.eGet(object.eClass().getEStructuralFeature("shortName"));
		// Null and empty both fail; a name of only blanks passes.
		if (value == null || value.toString().length() == 0) {
			// Returning RULE_LABEL reports a violation; null means the element passes.
			return RuleScriptContext.RULE_LABEL;
		}
		return null;
	}

	/**
	 * Quick fix of the rule: gives the element a short name.
	 */
	@FixRule(id = RULE_ID, label = "Set the short name")
	public boolean fix(EObject object) {
		EStructuralFeature shortName = object.eClass().getEStructuralFeature("shortName");
		// The fix may be called on any EObject, so a missing feature returns false instead of
		// failing.
		if (shortName == null) {
			return false;
		}
		// Example: class Port with identity hash 0x1b6d3586 gives "Port_1b6d3586". Identity hashes
		// are not unique, so two elements can get the same name.
		object.eSet(shortName, object.eClass().getName() + "_" + Integer.toHexString(System.identityHashCode(object)));
		return true;
	}

	public void release(RuleScriptContext sc) {
	}

}
