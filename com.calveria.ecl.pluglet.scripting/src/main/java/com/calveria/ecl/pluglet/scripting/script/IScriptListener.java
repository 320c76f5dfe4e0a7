package com.calveria.ecl.pluglet.scripting.script;

import com.calveria.ecl.pluglet.scripting.context.ScriptContext;

/**
 * Observer of scripts.
 * 
 * <p>This interface is used internally by Pluglet scripting module.</p>
 */
public interface IScriptListener {

	/**
	 * Notify pre execute of a script method.
	 * 
	 * @param sc
	 * 		Script context linked to notification.
	 * @param method
	 * 		Script method executed.
	 */
	public void preExecuteMethod(ScriptContext sc, String method);
	
	/**
	 * Notify post execute of a script method.
	 * 
	 * @param sc
	 * 		Script context linked to notification.
	 * @param method
	 * 		Script method executed.
	 * @param result
	 * 		Result of the script method (<code>null</code> can be used for void method).
	 */
	public void postExecuteMethod(ScriptContext sc, String method, Object result);
}
