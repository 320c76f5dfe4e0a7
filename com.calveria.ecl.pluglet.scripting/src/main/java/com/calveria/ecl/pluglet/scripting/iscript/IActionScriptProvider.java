/*
 * Supplies the list of action scripts for an ActionScriptContext and reports whether that list is
 * already sorted.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;

import java.util.List;

public interface IActionScriptProvider  extends IScript {

	public List<IActionScript> getActions(ActionScriptContext context);


	boolean isAlreadySorted();

	public abstract static class Abstract
		implements IActionScriptProvider {

		/**
		 * Answers true by default, so subclasses only have to implement getActions.
		 */
		@Override
		public boolean isAlreadySorted() {
			return true;
		}

	}
}
