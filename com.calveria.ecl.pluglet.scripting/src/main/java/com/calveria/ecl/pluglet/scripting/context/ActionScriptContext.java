/*
 * Context handed to action scripts; it adds nothing to ScriptContext.
 */
package com.calveria.ecl.pluglet.scripting.context;

import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

public class ActionScriptContext extends ScriptContext<IActionScript> {

}
