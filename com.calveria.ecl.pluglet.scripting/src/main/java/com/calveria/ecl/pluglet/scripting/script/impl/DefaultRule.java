package com.calveria.ecl.pluglet.scripting.script.impl;

import com.calveria.ecl.pluglet.scripting.ScriptingPlugin;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IRuleScript;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Simple implementation for {@link IRuleScript}.
 * See {@link ScriptRunner#initialize(RuleScriptContext)}
 * for more details about how to register rules.
 */
public class DefaultRule implements IRuleScript {

	/**
	 * The id of the rule
	 */
	protected String id;

	/**
	 * The user label of the rule
	 */
	protected String label;

	/**
	 * A description of the rule
	 */
	protected String description;

	/**
	 * An optional category to organize rules in the UI
	 */
	protected String category;

	/**
	 * An optional level to organize rules in the UI
	 */
	protected int level;

	/**
	 * An optional set of features represented by this rule
	 */
	protected String[] features = new String[0];

	/**
	 * The live flag passed to the script context
	 */
	protected boolean live = false;

	/**
	 * The target of the rule
	 */
	protected Class<?> targetType;
	
	/**
	 * The object that contains the methods
	 */
	protected Object context;

	/**
	 * The java method that handle the rule
	 */
	protected Method method;

	/**
	 * The number of arguments of {@link #method}
	 */
	protected int arity;

	/**
	 * 
	 * @param id
	 * 		The id of the rule
	 * @param label
	 * 		The label of the rule
	 * @param description
	 * 		The description of the rule
	 * @param category
	 * 		The category of the rule
	 * @param level
	 * 		The level of the rule
	 * @param live
	 * 		The live of the rule
	 * @param features
	 * 		The features of the rule
	 * @param targetType
	 * 		The type of objects the rule is dedicated to
	 * @param context
	 * 		The object of the class hosting the rule method 
	 * @param method
	 * 		The method to execute when executing the rule
	 */
	public DefaultRule(String id, String label, String description, String category, int level, boolean live, String[] features, Class<?> targetType, Object context, Method method) {
		this.id = id;
		this.label = label;
		this.description = description;
		this.category = category;
		this.level = level;
		// A null features array keeps the empty default, so initialize passes an empty array
		// rather than null.
		if(features!=null)
			this.features = features;
		this.live = live;
		this.targetType = targetType;
		this.context = context;
		this.method = method;
		// Read once here; check uses it to choose how the method is invoked.
		arity = method.getParameterTypes().length;
	}

	@Override
	public void initialize(RuleScriptContext sc) {
		sc.setId(id);
		sc.setDescription(description);
		sc.setLabel(label);
		sc.setCategory(category);
		sc.setLevel(level);
		sc.setFeatures(features);
		sc.setLive(live);
	}

	@Override
	public boolean isActivable(RuleScriptContext sc) {
		return sc.selectionMatches(targetType);
	}

	@Override
	public String check(RuleScriptContext sc) {
		Object selection = sc.getSelection();
		try {
			// A two-argument method also receives the context; any other arity gets the selection
			// alone.
			switch(arity) {
			case 2:
				return (String) method.invoke(context, selection, sc);
			case 1: default:
				return (String) method.invoke(context, selection);
			}
		} catch (IllegalArgumentException e) {
			ScriptingPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, ScriptingPlugin.PLUGIN_ID, "Unexpected error"+method, e)); //$NON-NLS-1$
		} catch (IllegalAccessException e) {
			ScriptingPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, ScriptingPlugin.PLUGIN_ID, "Unexpected error", e)); //$NON-NLS-1$
		} catch (InvocationTargetException e) {
			ScriptingPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, ScriptingPlugin.PLUGIN_ID, "Unexpected error", e)); //$NON-NLS-1$
		}
		// Reflection failures are logged and yield null.
		return null;
	}

	@Override
	public void release(RuleScriptContext sc) {}

	public Class<?> getTargetType() {
		return targetType;
	}
}
