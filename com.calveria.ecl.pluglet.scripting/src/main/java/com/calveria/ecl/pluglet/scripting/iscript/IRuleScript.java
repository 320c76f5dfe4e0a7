/*
 * Rule script whose check method takes a RuleScriptContext and returns a String result.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;

/**
 * Script rule type
 */
public interface IRuleScript
	extends IAbstractScript<RuleScriptContext> {

	String check(RuleScriptContext scriptContext);
}
