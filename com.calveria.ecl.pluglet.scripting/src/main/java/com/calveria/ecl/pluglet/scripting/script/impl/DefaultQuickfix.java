package com.calveria.ecl.pluglet.scripting.script.impl;

import com.calveria.ecl.pluglet.scripting.context.QuickfixScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IQuickfixScript;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Simple implementation for quickfixs.
 * See {@link ScriptRunner#initialize(QuickfixScriptContext)}
 * for more details about how to register quickfix.
 */
public class DefaultQuickfix implements IQuickfixScript {

	/**
	 * The target of the quickfix
	 */
	protected Class<?> targetType;

	/**
	 * Does the target of the quickfix is an array of element
	 */
	protected boolean targetIsArray;
	
	/**
	 * The object that contains the methods
	 */
	protected Object context;

	/**
	 * The java method that handle the quickfix
	 */
	protected Method method;

	/**
	 * The id of the quickfix
	 */
	protected String id;

	/**
	 * The user label of the quickfix
	 */
	protected String label;

	/**
	 * A description of the quickfix
	 */
	protected String description;

	/**
	 * An optional category to organize quickfixs in the UI
	 */
	protected String category;

	/**
	 * 
	 * @param id
	 * 		The id of the quickfix
	 * @param label
	 * 		The label of the quickfix
	 * @param description
	 * 		The description of the quickfix
	 * @param category
	 * 		The category of the quickfix
	 * @param targetType
	 * 		The type of objects the quickfix is dedicated to
	 * @param context
	 * 		The object of the class hosting the quickfix method 
	 * @param method
	 * 		The method to execute when executing the quickfix
	 */
	public DefaultQuickfix(String id, String label, String description, String category, Class<?> targetType, Object context, Method method) {
		this.id = id;
		this.label = label;
		this.description = description;
		this.category = category;
		// An array target is stored as its element type with targetIsArray set, so matching and
		// array building work per element. For a Foo[] target, targetType is Foo.
		targetIsArray = targetType.isArray();
		if(targetIsArray)
			this.targetType = targetType.getComponentType();
		else
			this.targetType = targetType;
		this.context = context;
		this.method = method;
	}

	@Override
	public void initialize(QuickfixScriptContext sc) {
		sc.setId(id);
		sc.setDescription(description);
		sc.setLabel(label);
		sc.setCategory(category);
	}

	@Override
	public boolean isActivable(QuickfixScriptContext sc) {
		Object selection = sc.getSelection();
		// With an array target, a single object, an array or a collection are all accepted. A null
		// selection falls through to selectionMatches.
		if(selection!=null && targetIsArray) {
			if(selection.getClass().isArray())
				return targetType.isAssignableFrom(selection.getClass().getComponentType());
			if(selection instanceof Collection<?>) {
				// Every element must be an instance of the target type. An empty collection
				// passes, since the loop never returns false.
				for(Object o : (Collection<?>)selection) {
					if(!targetType.isInstance(o))
						return false;
				}
				return true;
			}
			return targetType.isAssignableFrom(selection.getClass());
		}
		return sc.selectionMatches(targetType);
	}

	@Override
	public boolean repair(QuickfixScriptContext sc) {
		Object selection = sc.getSelection();
		try {
			// An array target always receives an array. A collection is copied into a new
			// targetType array in iteration order, and a single object becomes a one-element
			// array. An element of the wrong type makes Array.set throw IllegalArgumentException,
			// which ends in false.
			if(targetIsArray && selection!=null && !selection.getClass().isArray()) {
				if(selection instanceof Collection<?>) {
					Collection<?> c = (Collection<?>)selection;
					selection = Array.newInstance(targetType, c.size());
					int j = 0;
					for(Object o : c) {
						Array.set(selection, j++, o);
					}
				}
				else {
					selection = Array.newInstance(targetType, 1);
					Array.set(selection, 0, sc.getSelection());
				}
			}
			else if(!targetIsArray && selection!=null && selection.getClass().isArray()) {
				// A non-array target with an array selection runs the method once per element. The
				// result is the AND of all calls, and &= still runs every element after a false.
				// An empty array returns true without any call.
				boolean ret = true;
				int m = Array.getLength(selection);
				for(int i=0;i<m;i++) {
					ret &= (Boolean)method.invoke(context, Array.get(selection, i));
				}
				return ret;
			}
			else if(!targetIsArray && selection instanceof Collection<?>) {
				boolean ret = true;
				for(Object o : (Collection<?>)selection) {
					ret &= (Boolean)method.invoke(context, o);
				}
				return ret;
			}
			
			// A selection that needs no conversion is passed as is, including null.
			return (Boolean)method.invoke(context, selection);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void release(QuickfixScriptContext sc) {}
}
