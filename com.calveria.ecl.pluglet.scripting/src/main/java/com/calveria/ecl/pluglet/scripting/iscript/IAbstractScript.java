/*
 * Script lifecycle in which initialize, isActivable and release each receive the script's context
 * type T.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import com.calveria.ecl.pluglet.scripting.context.IScriptContext;

/**
 * @param <T> the script context type
 */
public interface IAbstractScript<T extends IScriptContext> extends IScript{

	void initialize(T context);

	boolean isActivable( T context );

	void release(T context);
	
}
