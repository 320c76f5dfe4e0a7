package com.calveria.ecl.pluglet.scripting.iscript;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;

/**
 * Script action type
 */
public interface IActionScript
	extends IUserRunnableScript<ActionScriptContext>{

}
