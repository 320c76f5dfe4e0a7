package com.calveria.ecl.pluglet.scripting.script;

import com.calveria.ecl.pluglet.scripting.context.CallbackScriptContext;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;

/**
 * Runner of scripts.
 */
public interface IScriptRunner {

	
	/**
	 * Check if the given script is activable
	 * 
	 * @param sc
	 * 		Script context
	 * @return <code>true</code> when the start can be successfully called.
	 */
	public boolean isActivable(ScriptContext sc);
	
	/**
	 * Check if the given script is started
	 * 
	 * @param sc
	 * 		Script context
	 * @return <code>true</code> to indicate that the start event of the script have been notified.
	 */
	public boolean isStarted(ScriptContext sc);
	
	/**
	 * Check the expression of the rule script.
	 * 
	 * @param sc
	 * 		Rule script context
	 * @return Result of the check.
	 */
	public String check(RuleScriptContext sc);
	
	/**
	 * Run the script by calling start methods
	 * 
	 * @param sc
	 * 		Script context
	 * @return <code>true</code> when the start can be successfully called.
	 */
	public boolean run(ScriptContext sc);

	/**
	 * Initialize the given script context.
	 * 
	 * @param sc
	 * 		Script context
	 */
	public void initialize(ScriptContext sc);

	/**
	 * Release the given script context.
	 * 
	 * @param sc
	 * 		Script context
	 */
	public void release(ScriptContext sc);
	
	/**
	 * Call the select script methods.
	 * 
	 * @param sc
	 * 		Script context
	 * @return <code>true</code> when the event is suitably triggered.
	 */
	public boolean onSelect(CallbackScriptContext sc);
	
	/**
	 * Call the deselect script methods.
	 * 
	 * @param sc
	 * 		Script context
	 * @return <code>true</code> when the event is suitably triggered.
	 */
	public boolean onDeselect(CallbackScriptContext sc);

	/**
	 * Call the open script methods.
	 * 
	 * @param sc
	 * 		Script context
	 * @return <code>true</code> when the event is suitably triggered.
	 */
	public boolean onOpen(CallbackScriptContext sc);
	
	/**
	 * Call the close script methods.
	 * 
	 * @param sc
	 * 		Script context
	 * @return <code>true</code> when the event is suitably triggered.
	 */
	public boolean onClose(CallbackScriptContext sc);
	
	/**
	 * Call the double click script methods.
	 * 
	 * @param sc
	 * 		Script context
	 * @return <code>true</code> when the event is suitably triggered.
	 */
	public boolean onDoubleClick(CallbackScriptContext sc);

	/**
	 * Call the createControl script method.
	 * 
	 * @param sc
	 * 		Script context
	 */
	public void createControl(ViewScriptContext sc);

	/**
	 * Call the paint script method.
	 * 
	 * @param sc
	 * 		Script context
	 */
	public void paint(ViewScriptContext sc);

	/**
	 * Call the selectionChanged script method.
	 * 
	 * @param sc
	 * 		Script context
	 */
	public void selectionChanged(ViewScriptContext sc);
}
