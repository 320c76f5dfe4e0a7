/*
 * Adds a run method to the script lifecycle, taking the context type T and returning a boolean.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import com.calveria.ecl.pluglet.scripting.context.IScriptContext;

/**
 * Runnable user script type
 */
public interface IUserRunnableScript<T extends IScriptContext>
	extends IAbstractScript<T>{

	 boolean run(T context);

}
