package com.calveria.ecl.pluglet.scripting.script;

import com.calveria.ecl.pluglet.scripting.context.ScriptContext;

import org.eclipse.jface.action.Action;

/**
 * Generic factory for create Eclipse based action.
 */
public interface IScriptActionFactory {
	
	/**
	 * Create action for Eclipse command that call a script in background.
	 * 
	 * @param sc
	 * 		Script context
	 * @return Action
	 */
	public Action createScriptAction(ScriptContext sc);
	
}
