/*
 * Singleton registry that gives each rule script context one ModelConstraintProxy, files its
 * descriptor under an EMF validation category derived from the context's menu path, and registers
 * that descriptor in the constraint registry. createConstraint returns the existing proxy for a
 * known context; removeConstraint undoes the category entry and the registration.
 * notifyPrefChanged makes every proxy descriptor in the registry re-read its preferences on its
 * next isEnabled call.
 */
package com.calveria.ecl.pluglet.scripting.validation;

import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.script.Trace;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.validation.model.Category;
import org.eclipse.emf.validation.model.CategoryManager;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.service.ConstraintExistsException;
import org.eclipse.emf.validation.service.ConstraintRegistry;
import org.eclipse.emf.validation.service.IConstraintDescriptor;

public class ModelConstraintManager {
	/**
	 * One constraint per script context; getConstraints returns this map's values view rather than
	 * a snapshot.
	 */
	private Map<RuleScriptContext, IModelConstraint> constraints = new HashMap<RuleScriptContext, IModelConstraint>();
	
	private static ModelConstraintManager instance;
	
	private ModelConstraintManager() {
		
	}
	
	public static ModelConstraintManager getInstance() {
		// The lock makes concurrent first calls create a single instance.
		synchronized (ModelConstraintManager.class) {
			if (instance==null) {
				instance = new ModelConstraintManager();
			}
		}
		return instance;
	}
	
	public Collection<IModelConstraint> getConstraints() {
		return constraints.values();
	}
	
	public void notifyPrefChanged() {
		for (Object icd: ConstraintRegistry.getInstance().getAllDescriptors()) {
			// Only descriptors created by this manager are affected; other registered descriptors
			// are skipped.
			if (icd instanceof ModelConstraintDescriptorProxy) {
				((ModelConstraintDescriptorProxy)icd).forcePrefCheck = true;
			}
		}
	}
	public IModelConstraint createConstraint(RuleScriptContext context) {
		IModelConstraint constraint = constraints.get(context);
		if (constraint!=null) return constraint;
		constraint = new ModelConstraintProxy(context);
		// The category entry and map entry are added before registration so that a
		// ConstraintExistsException can roll both back; the proxy is still returned but not kept,
		// so a later call for the same context builds a new one and retries.
		addToCategory(constraint, context);
		constraints.put(context, constraint);
		try {
			ConstraintRegistry.getInstance().register(constraint.getDescriptor());
		} catch (ConstraintExistsException ex) {
			constraints.remove(context);
			removeFromCategory(constraint, context);
			// The duplicate-id failure is printed to the console error stream rather than thrown.
			PrintStream stream = Trace.getInstance().newConsoleErrorPrintStream();
			stream.print("Cannot register rule "+context.getId()+": ");
			stream.println(ex.getLocalizedMessage());
			stream.close();
		}
		return constraint;
	}
	public void removeConstraint(RuleScriptContext scriptContext) {
		IModelConstraint constraint = constraints.remove(scriptContext);
		if (constraint!=null) {
			removeFromCategory(constraint, scriptContext);
			ConstraintRegistry.getInstance().unregister(constraint.getDescriptor());
		}
	}
	
	protected void addToCategory(IModelConstraint constraint, RuleScriptContext context) {
		String categories = getCategories(context);		
		CategoryManager categoryManager = CategoryManager.getInstance();
		// The slash-separated path from getCategories names the category looked up in the category
		// manager.
		Category cat = categoryManager.getCategory(categories);
		cat.addConstraint(constraint.getDescriptor());
	}
	protected void removeFromCategory(IModelConstraint constraint, RuleScriptContext context) {
		String categories = getCategories(context);
		CategoryManager categoryManager = CategoryManager.getInstance();
		Category cat = categoryManager.getCategory(categories);
		cat.removeConstraint(constraint.getDescriptor());
	}
	/**
	 * Build the category path from the menu path of the script context,
	 * without a leading "Validation" entry, the first entry and the last entry.
	 */
	protected String getCategories(RuleScriptContext context) {
		List<String> menuPath = context.getMenuPath();
		// Copies the list so the removals below leave the context's own menu path unchanged.
		menuPath = new ArrayList<>(menuPath);
		// Example: Validation/Rules/Naming/Check drops Validation, then Rules, then Check, giving
		// "Naming"; A/B/C/D gives "B/C"; paths of two entries or fewer give an empty string.
		if (menuPath.size()>0 && menuPath.get(0).equals("Validation")) menuPath.remove(0);
		if (menuPath.size()>0) menuPath.remove(0);
		if (menuPath.size()>0) menuPath.remove(menuPath.size()-1);
		StringBuffer buffer = new StringBuffer();
		Iterator<String> iterator = menuPath.iterator();
		while(iterator.hasNext()) {
			String category = iterator.next();
			buffer.append(category);
			if(iterator.hasNext()) {
				buffer.append("/");
			}
		}
		return buffer.toString();
	}
	
}
