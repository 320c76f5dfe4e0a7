/*
 * Callback script with handlers for select, deselect, open, close and double-click events, each
 * given a CallbackScriptContext and returning a boolean.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import com.calveria.ecl.pluglet.scripting.context.CallbackScriptContext;

public interface ICallbackScript extends IAbstractScript<CallbackScriptContext> {

	boolean onSelect(CallbackScriptContext context );

	boolean onDeselect(CallbackScriptContext context);

	boolean onOpen(CallbackScriptContext context);

	boolean onClose(CallbackScriptContext context);

	boolean onDoubleClick( CallbackScriptContext context);
}
