package com.calveria.ecl.pluglet.scripting.script;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;
import com.calveria.ecl.pluglet.scripting.iscript.IBatchScript;

import java.util.List;

/**
 * Manager of contributed scripts.
 */
public interface IScriptManager {

	/**
	 * Notify invalidate scripts and wait last scripts terminated 
	 * 
	 * @param timeout 
	 * 		Maximum delay of waiting.
	 */
	public void reloadInvalidatedScriptsAndWait(int timeout);
	
	
	/**
	 * Get all script contexts.
	 * 
	 * @return List of script contexts that can be empty. 
	 */
	public List<ScriptContext> getScriptContexts();
	
	/**
	 * Get all registered action script contexts.
	 * 
	 * @return List of action script contexts.
	 */
	public List<ActionScriptContext> getActionScriptContexts();
	
	/**
	 * Get all registered view script contexts.
	 * 
	 * @return List of view script contexts.
	 */
	public List<ViewScriptContext> getViewScriptContexts();
	
	/**
	 * Get all registered rule script contexts.
	 * 
	 * @return List of rule script contexts.
	 */
	public List<RuleScriptContext> getRuleScriptContexts();
	
	/**
	 * Get all batch registered scripts
	 * @return List of scripts.
	 */
	public List<IBatchScript> getBatchScripts();
	
	/**
	 * Get the batch script corresponding to the given name
	 * 
	 * @param contributer
	 * 			The name of the contributer (bundle, product)
	 * @param name
	 * 			the name of the script
	 * @return null if not found, the script interface of the desired script, else
	 */
	public IBatchScript getBatchScript(String contributer, String name);
	
	
	/**
	 * Get all registered action script providers.
	 * 
	 * @return List of action script providers.
	 */
	public List<IActionScriptProvider> getActionScriptProviders();
	
	/**
	 * Add listener of script.
	 * 
	 * @param observer
	 * 		Listener of script
	 * @return <code>true</code> when observer is registered.
	 */
	public boolean addScriptListener(IScriptListener observer);
	
	/**
	 * Remove listener of script.
	 * 
	 * @param observer
	 * 		Listener of script
	 * @return <code>true</code> when observer is removed.
	 */
	public boolean removeScriptListener(IScriptListener observer);
	
	/**
	 * Get a script of the given type.
	 * 
	 * @param scriptClass
	 * 		Requested script type
	 * @return The script of the given type
	 */
	public <E> E getScript(Class<E> scriptClass);
}
