/*
 * Quickfix script whose repair method receives a QuickfixScriptContext and returns a boolean.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import com.calveria.ecl.pluglet.scripting.context.QuickfixScriptContext;

/**
 * Script quickfix type
 */
public interface IQuickfixScript
	extends IAbstractScript<QuickfixScriptContext> {

	boolean repair(QuickfixScriptContext scriptContext);

}
