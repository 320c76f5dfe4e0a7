package com.calveria.ecl.pluglet.scripting.context;

import com.calveria.ecl.pluglet.scripting.iscript.IQuickfixScript;

/**
 * Context of a quickfix script: the id of the rule it repairs and its description.
 */
public class QuickfixScriptContext extends ScriptContext<IQuickfixScript> {

	/** description of the quickfix */
	protected String description;

	/**
	 * @return description
	 */
	public String getDescription() {
		// Adds only this description to ScriptContext. The id comes from the inherited getId,
		// which falls back to the script class name.
		return description;
	}

	/**
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
}
