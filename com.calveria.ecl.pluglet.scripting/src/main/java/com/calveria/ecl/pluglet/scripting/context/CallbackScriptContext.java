package com.calveria.ecl.pluglet.scripting.context;

import com.calveria.ecl.pluglet.scripting.iscript.ICallbackScript;

/**
 * Callback context that also carries the opened or closed item and its text. Both stay null until
 * they are set.
 */
public class CallbackScriptContext extends ScriptContext<ICallbackScript> {

	/** <code>openCloseItemText</code> text box of an opened or closed expandable item */
	protected String openCloseItemText;
	
	/** <code>openCloseItem</code> selected opened or closed ecore element */
	protected Object openCloseItem;
	
	/**
	 * @return the openCloseItemText
	 */
	public String getOpenCloseItemText() {
		return openCloseItemText;
	}
	
	/**
	 * @param openCloseItemText
	 *            the openCloseItemText to set
	 */
	public void setOpenCloseItemText(
			String openCloseItemText) {
		this.openCloseItemText = openCloseItemText;
	}

	/**
	 * @return the openCloseItem
	 */
	public Object getOpenCloseItem() {
		return openCloseItem;
	}

	/**
	 * @param openCloseItem
	 *            the openCloseItem to set
	 */
	public void setOpenCloseItem(Object openCloseItem) {
		// Typed as Object, so an element of any type is accepted here without a check.
		this.openCloseItem = openCloseItem;
	}

}
