package com.calveria.ecl.pluglet.scripting.script.impl;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Simple implementation for actions.
 * See {@link ScriptRunner#getActions(com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider, ActionScriptContext)}
 * for more details about how to register actions.
 */
public class DefaultAction implements IActionScript {

	/**
	 * The label of the action
	 */
	protected String label;

	/**
	 * Accelerator
	 */
	protected int accelerator;

	/**
	 * The category of the action that will be displayed
	 */
	protected String category;
	/**
	 * The expected type of object for which the action is created
	 */
	protected Class<?> targetType;

	/**
	 * The object that contains the methods (as {@link IActionScriptProvider}
	 * object)
	 */
	protected Object context;

	/**
	 * The java method that handle the script
	 */
	protected Method method;

	/**
	 * The image to display for the action
	 */
	protected ImageDescriptor image;

	/**
	 * The sort order for the action
	 */
	protected float sort_order;

	/**
	 * Create a {@link DefaultAction} script
	 * 
	 * @param label
	 * 		The label of the action
	 * @param accelerator
	 * 		The accelerator of the action
	 * @param category
	 * 		The category of the action
	 * @param targetType
	 * 		The type of objects the action is dedicated to
	 * @param context
	 * 		The object of the class hosting the action method 
	 * @param method
	 * 		The method to execute when executing the action
	 * @param image
	 * 		The image to display for the action
	 * @param sort_order
	 * 		The sort order (to sort actions) 
	 */
	public DefaultAction(String label, int accelerator, String category, Class<?> targetType, Object context, Method method, ImageDescriptor image, float sort_order) {
		this.label = label;
		this.accelerator = accelerator;
		this.category = category;
		this.targetType = targetType;
		this.context = context;
		this.method = method;
		this.image = image;
		this.sort_order = sort_order;
	}

	@Override
	public void initialize(ActionScriptContext sc) {
		sc.setLabel(label);
		sc.setCategory(category);
		// An accelerator of 0 or a null image leaves the context's own value in place.
		if(accelerator!=0)
			sc.setAccelerator(accelerator);
		if(image!=null)
			sc.setImageDescriptor(image);
		// The id joins declaring class, method name and target type; method rename of class
		// a.Fixes on type b.Node gives a.Fixes.rename.b.Node.
		sc.setId(method.getDeclaringClass().getName()+"."+method.getName()+"."+targetType.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sc.setSortOrder(sort_order);
	}

	@Override
	public boolean isActivable(ActionScriptContext sc) {
		return sc.selectionMatches(targetType);
	}

	@Override
	public boolean run(ActionScriptContext sc) {
		try {
			//TODO properly manage types and cardinalities...
			Object ret = method.invoke(context, sc.getSelection());
			// Any result whose text is "true", ignoring case, counts as success. Reflection errors
			// are printed and give false.
			return Boolean.parseBoolean(ret.toString());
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
	public void release(ActionScriptContext sc) {}
}
