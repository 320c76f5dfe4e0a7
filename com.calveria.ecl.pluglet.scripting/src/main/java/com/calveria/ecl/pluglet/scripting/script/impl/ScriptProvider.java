/*
 * Tracks, for one OSGi bundle, the scripts registered through service references. Each script that
 * is an IAbstractScript is wrapped in a typed context that ScriptRunner initializes, and other
 * scripts go into a list with no context. initializeScript is the entry point: it skips a script
 * whose class name is already known, builds its context, then scans its public methods for Rule,
 * Action and FixRule annotations. Each valid annotated method becomes a further script with its
 * own context. Everything created for one service reference is recorded under that reference, so
 * releaseScript can later release those contexts and drop the scripts, while the getters filter
 * the shared lists into new lists.
 */
package com.calveria.ecl.pluglet.scripting.script.impl;

import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.context.CallbackScriptContext;
import com.calveria.ecl.pluglet.scripting.context.IScriptContext;
import com.calveria.ecl.pluglet.scripting.context.QuickfixScriptContext;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.Action;
import com.calveria.ecl.pluglet.scripting.iscript.FixRule;
import com.calveria.ecl.pluglet.scripting.iscript.IAbstractScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;
import com.calveria.ecl.pluglet.scripting.iscript.IBatchScript;
import com.calveria.ecl.pluglet.scripting.iscript.ICallbackScript;
import com.calveria.ecl.pluglet.scripting.iscript.IQuickfixScript;
import com.calveria.ecl.pluglet.scripting.iscript.IRuleScript;
import com.calveria.ecl.pluglet.scripting.iscript.IScript;
import com.calveria.ecl.pluglet.scripting.iscript.IViewScript;
import com.calveria.ecl.pluglet.scripting.iscript.Rule;
import com.calveria.ecl.pluglet.scripting.script.Trace;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * Manage the all scripts defined into a bundle. A bundle can contains several of them.
 *
 */
public class ScriptProvider {

	/**
	 * Contexts of every IAbstractScript accepted here, both registered scripts and the
	 * DefaultRule, DefaultAction and DefaultQuickfix objects built from annotations; each one was
	 * passed to ScriptRunner.initialize before being added.
	 */
	protected List<ScriptContext> scriptContexts = new ArrayList<ScriptContext>();
	/**
	 * Scripts that are not IAbstractScript; they get no context and are kept so duplicates by
	 * class name are skipped and the batch and action-provider getters can find them.
	 */
	protected List<IScript> scriptWithoutContext = new ArrayList<IScript>();
	/** The bundle which contains scripts */
	protected Bundle bundle;
	/**
	 * For each service reference, the registered script plus the scripts generated from its
	 * annotated methods; releaseScript reads this to know what to release, and a second
	 * initializeScript with the same reference replaces the earlier list.
	 */
	protected Map<ServiceReference, List<IScript>> referenceToScript = new HashMap<ServiceReference, List<IScript>>();

	/**
	 * The bundle is later used to look up the workspace project set on every context this provider
	 * creates.
	 */
	public ScriptProvider(Bundle bundle){
		this.bundle = bundle;
	}

	/**
	 * Initializes the given script.
	 *
	 * @param script to initialize
	 * @return the initialized script context
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public ScriptContext initializeScript(ServiceReference serviceReference, IScript script) throws InstantiationException, IllegalAccessException {

		// Still null on every early return, so a duplicate script yields null, and a script that
		// is not an IAbstractScript always yields null.
		ScriptContext scriptContext = null;

		List<IScript> scripts;

		if ( script instanceof IAbstractScript ) {
			IAbstractScript abstractScript = (IAbstractScript) script;
			// Look if there is already a context for this script instance.
			for ( IScriptContext sc : scriptContexts ) {
				// Duplicates are detected by class name, not by instance: a second instance of an
				// already registered class is ignored, and its annotations are not scanned.
				if ( sc.getScript().getClass().getName().equals(script.getClass().getName())){
					return scriptContext;
				}
			}
			// Null when the script implements none of the supported script interfaces; the
			// annotated methods are still processed below in that case.
			scriptContext = internalInitialize(abstractScript);
			
			scripts = processAnnotatedScript( serviceReference, script );
			// The script itself joins its generated scripts so that releasing the reference also
			// releases its own context.
			scripts.add(script);
			referenceToScript.put(serviceReference, scripts);
		}else{
			
			// The same class-name test applies here, against the context-less list instead of the
			// contexts.
			for ( IScript sc : scriptWithoutContext ){
				if ( sc.getClass().getName().equals(script.getClass().getName())){
					return scriptContext;
				}
			}
			scriptWithoutContext.add(script);
			
			scripts = processAnnotatedScript( serviceReference, script );
			scripts.add(script);
			referenceToScript.put(serviceReference, scripts);
		}
		return scriptContext;
	}

	/**
	 * Builds the typed context, lets ScriptRunner initialize it, and only then registers it; an
	 * unsupported script is reported on the error console and yields null with nothing registered.
	 */
	private ScriptContext internalInitialize( IAbstractScript script ) {
		ScriptContext scriptContext = null;
		ScriptContext contextScript = createScriptContext(script);
		if (contextScript != null) {
			scriptContext = contextScript;
			ScriptRunner.getInstance().initialize(scriptContext);
			scriptContexts.add(scriptContext);
		} else {
			Trace.getInstance().newConsoleErrorPrintStream().println(Messages.ScriptProvider_DO_NOT_SUPPORT + script);
		}
		return scriptContext;
	}

	/** Creates and initializes a script for each method annotated with Rule, Action or FixRule. */
	protected List<IScript> processAnnotatedScript( ServiceReference serviceReference, IScript script ) {
		// getMethods returns public methods only, inherited ones included. A method may carry
		// several of the three annotations and get one script for each, but a rejected Rule or
		// Action skips, through continue, the checks that follow it for that method.
		Method[] methods = script.getClass().getMethods();
		List<IScript> annotatedScripts = new ArrayList<IScript>();
		for ( Method method : methods ) {
			Rule ruleAnnotation = method.getAnnotation( Rule.class );
			if ( ruleAnnotation != null ) {
				Class<?>[] parameterTypes = method.getParameterTypes();// if there are two arguments, the second one is RuleScriptContext.
				Class<?> returnType = method.getReturnType();
				// Accepted shapes are exactly one parameter, or two or more where the second is
				// RuleScriptContext or a subclass; zero parameters falls through to the error. The
				// first parameter is always taken as the rule's target type.
				if ( parameterTypes.length != 1) {
					boolean ok =false;
					if ( parameterTypes.length >= 2 ) {
						if ( RuleScriptContext.class.isAssignableFrom( parameterTypes[1] ) ) {
							// avoid to complain because it is a second context
							ok = true;
						}
					}
					if ( !ok ) {
						Trace.getInstance().newConsoleErrorPrintStream().println( "This method '" + method.getName() + "' in class " + script.getClass().getName() + " must have only one argument that is the type of target type for this rule" );
						continue;
					}
				}
				// The return type must be exactly String; Object or any other type is rejected.
				if (returnType != String.class){
					Trace.getInstance().newConsoleErrorPrintStream().println( "This method '" + method.getName() + "' in class " + script.getClass().getName() + " must return a String." );
					continue;
				}
				String ruleId = ruleAnnotation.id();
				if (ruleId == null || ruleId.isEmpty()){
					// Default id, for example method check of class p.Checks taking p.Port gives
					// p.Checks.check.p.Port.
					ruleId = method.getDeclaringClass().getName() + "." + method.getName() +"." + parameterTypes[0].getName();
				}
				ruleId = addAutosarReleaseSignature(ruleId);
				String category = ruleAnnotation.category();
				// Unlike the FixRule branch, the category is not trimmed here, so a blank but
				// non-empty category is kept.
				if (category != null && category.isEmpty() ){
					category = null;
				}
				String description = ruleAnnotation.description();
				if (description == null || description.isEmpty() ){
					description = ruleAnnotation.label();
				}
				// Its context is created and registered right away, so each rule stands on its own
				// next to the script that declares it.
				DefaultRule defaultRule = new DefaultRule(ruleId, ruleAnnotation.label(), description, category, ruleAnnotation.LEVEL(), ruleAnnotation.live(),ruleAnnotation.features(), parameterTypes[0],script,method);
				// And add this to the context list
				internalInitialize(defaultRule);
				annotatedScripts.add(defaultRule);
			}
			Action actionAnnotation = method.getAnnotation( Action.class );
			if ( actionAnnotation != null ) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				// Actions have no return type check, only the single-parameter rule.
				if ( parameterTypes.length != 1 ) {
					Trace.getInstance().newConsoleErrorPrintStream().println( "This method '" + method.getName() + "' in class " + script.getClass().getName() + " must have only one argument that is the type of target type" );
					continue;
				}
				ImageDescriptor descriptor = null;
				// A blank image means no icon; otherwise the path is resolved relative to the
				// declaring class by ImageDescriptor.createFromFile.
				if ( actionAnnotation.image() != null && actionAnnotation.image().trim().length() > 0 ) {
					descriptor = ImageDescriptor.createFromFile( method.getDeclaringClass(), actionAnnotation.image() );
				}
				DefaultAction action = new DefaultAction( actionAnnotation.label(), actionAnnotation.accelerator(), actionAnnotation.category(), parameterTypes[0], script, method, descriptor, actionAnnotation.sort_order() );
				internalInitialize(action);
				annotatedScripts.add(action);
			}

			FixRule quickfixAnnotation = method.getAnnotation( FixRule.class );
			if ( quickfixAnnotation != null ) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				Class<?> returnType = method.getReturnType();
				// Failures here use else-if rather than continue, since FixRule is the last
				// annotation checked for the method.
				if ( parameterTypes.length != 1 ) {
					Trace.getInstance().newConsoleErrorPrintStream().println( "This method '" + method.getName() + "' in class " + script.getClass().getName() + " must have only one argument that is an array of targets or a single target." );
				} else if (returnType != Boolean.class && returnType != boolean.class) {
					Trace.getInstance().newConsoleErrorPrintStream().println( "This method '" + method.getName() + "' in class " + script.getClass().getName() + " must return a boolean." );
				} else {
					String category = quickfixAnnotation.category().trim();
					if (category != null && category.isEmpty() ){
						category = null;
					}
					String description = quickfixAnnotation.description();
					if (description == null || description.isEmpty() ){
						description = quickfixAnnotation.label();
					}
					String ruleId = quickfixAnnotation.id();
					if (ruleId == null || ruleId.isEmpty()){
						// Same default scheme as rules, so a rule and a fix on the same method and
						// parameter get the same id before the suffix is added.
						ruleId = method.getDeclaringClass().getName() + "." + method.getName() +"." + parameterTypes[0].getName();
					}
					ruleId = addAutosarReleaseSignature(ruleId);
					DefaultQuickfix defaultQuickfix = new DefaultQuickfix(ruleId, quickfixAnnotation.label(), description, category, parameterTypes[0],script,method);
					// And add this to the context list
					internalInitialize(defaultQuickfix);
					annotatedScripts.add(defaultQuickfix);
				}
			}

		}
		return annotatedScripts;
	}

	/**
	 * Appends at most one release suffix: the tags 20, 21 and 30 are tried in that order, the
	 * first whose marker appears anywhere in the id wins, and 30 is written as _3x. An id
	 * containing .gce30. becomes id_3x, one containing both autosar20 and autosar21 only gets _20,
	 * and an id with no marker is returned unchanged.
	 */
	private String addAutosarReleaseSignature(String ruleId) {
		for (String ext : new String[]{"20", "21", "30"}) {
			if (ruleId.contains("autosar"+ext) || 
					ruleId.contains(".aat"+ext+".") || 
					ruleId.contains(".gce"+ext+".") ||
					ruleId.contains("simulink"+ext) || 
					ruleId.contains(".rtegen"+ext+".")) {
				if (ext.equals("30")) {ruleId += "_3x";} else {ruleId += "_"+ext;}
				break;
			}
		}
			return ruleId;
	}


	/** Release all instance of this script (forcedly!) */
	public void releaseScript( ServiceReference serviceReference ) {

		// Remove the script instances
		List<IScript> scripts = referenceToScript.remove( serviceReference );
		// Unknown or already released references have nothing recorded and are ignored.
		if ( scripts == null ) {
			return;
		}
		Iterator<ScriptContext> iter = scriptContexts.iterator(); // never reuse it in the loop
		while ( iter.hasNext() ) {
			ScriptContext ctx = iter.next();
			for ( IScript script : scripts ) {
				// Identity comparison: only the exact instances registered under this reference
				// are released, not other instances of the same class.
				if ( ctx.getScript() == script ) {
					ScriptRunner.getInstance().release(ctx);
					iter.remove();
				}
			}
		}

		Iterator<IScript> iterS = scriptWithoutContext.iterator();
		while(iterS.hasNext()){
			// Context-less scripts are matched with contains, that is by equals.
			if(scripts.contains(iterS.next())){
				iterS.remove();
			}
		}
	}

	/**
	 * Creates a script context to manage a script.
	 *
	 * @param script
	 */
	private ScriptContext createScriptContext( IAbstractScript script ) {
		ScriptContext scriptContext = null;
		// The checks are independent ifs, so for a script implementing several of these interfaces
		// the last match wins, in the order quickfix, rule, callback, view, action; a script
		// implementing IActionScript and IRuleScript gets a RuleScriptContext.
		if ( script instanceof IActionScript ) {
			scriptContext = new ActionScriptContext();
		}
		if ( script instanceof IViewScript ) {
			scriptContext = new ViewScriptContext();
		}
		if ( script instanceof ICallbackScript ) {
			scriptContext = new CallbackScriptContext();
		}
		if ( script instanceof IRuleScript ) {
			scriptContext = new RuleScriptContext();
		}
		if ( script instanceof IQuickfixScript ) {
			scriptContext = new QuickfixScriptContext();
		}
		if ( scriptContext != null ) {
			scriptContext.setScript( script );
			// The project comes from DynamicPluginManager for this provider's bundle, so every
			// context created here shares it.
			IProject project = DynamicPluginManager.getInstance().getProject(this.bundle);
			scriptContext.setScriptProject(project);
		}
		return scriptContext;
	}

	/**
	 * Gets all action script contexts.
	 */
	public List<ActionScriptContext> getActionScriptContexts() {
		// Selects by the script's interface, not by the context's class, and builds a new list on
		// each call.
		List<ActionScriptContext> actionScriptContext = new ArrayList<ActionScriptContext>();
		for ( ScriptContext context : this.scriptContexts ) {
			if ( context.getScript() instanceof IActionScript ) {
				actionScriptContext.add( (ActionScriptContext) context );
			}
		}
		return actionScriptContext;
	}

	/**
	 * Gets all callback script contexts.
	 */
	public List<CallbackScriptContext> getCallbackScriptContexts() {
		// Same selection as for actions, keyed on ICallbackScript.
		List<CallbackScriptContext> callbackScriptContext = new ArrayList<CallbackScriptContext>();
		for ( ScriptContext context : this.scriptContexts ) {
			if ( context.getScript() instanceof ICallbackScript ) {
				callbackScriptContext.add( (CallbackScriptContext) context );
			}
		}
		return callbackScriptContext;
	}

	/**
	 * Gets all view script contexts.
	 */
	public List<ViewScriptContext> getViewScriptContexts() {
		// Same selection, keyed on IViewScript.
		List<ViewScriptContext> viewScriptContext = new ArrayList<ViewScriptContext>();
		for ( ScriptContext context : this.scriptContexts ) {
			if ( context.getScript() instanceof IViewScript ) {
				viewScriptContext.add( (ViewScriptContext) context );
			}
		}
		return viewScriptContext;
	}

	/**
	 * Gets all rule script contexts.
	 */
	public List<RuleScriptContext> getRuleScriptContexts() {
		// Same selection, keyed on IRuleScript.
		List<RuleScriptContext> ruleScriptContext = new ArrayList<RuleScriptContext>();
		for ( ScriptContext context : this.scriptContexts ) {
			if ( context.getScript() instanceof IRuleScript ) {
				ruleScriptContext.add( (RuleScriptContext) context );
			}
		}
		return ruleScriptContext;
	}

	public List<QuickfixScriptContext> getQuickfixScriptContexts() {
		// Same selection, keyed on IQuickfixScript.
		List<QuickfixScriptContext>  ret = new ArrayList<QuickfixScriptContext>();
		for ( ScriptContext context : this.scriptContexts ) {
			if ( context.getScript() instanceof IQuickfixScript ) {
				ret.add( (QuickfixScriptContext ) context );
			}
		}
		return ret;
	}
	
	/**
	 * Gets all script contexts.
	 */
	public List<ScriptContext> getScriptContexts() {
		return new ArrayList<ScriptContext>(this.scriptContexts); // a copy: the views iterate it while scripts come and go
	}

	public List<IBatchScript> getBatchScripts() {
		// Context-less scripts come first, then scripts owning a context, each group in
		// registration order.
		List<IBatchScript> batchScripts = new ArrayList<IBatchScript>();
		for( IScript iscript : scriptWithoutContext){
			if(iscript  instanceof IBatchScript){
				batchScripts.add((IBatchScript)iscript);
			}
		}
		for( ScriptContext scriptContext : scriptContexts){
			IAbstractScript iscript = scriptContext.getScript();
			if(iscript instanceof IBatchScript){
				batchScripts.add((IBatchScript) iscript);
			}
		}
		return batchScripts;
	}
	
	public List<IActionScriptProvider> getActionScriptProviders() {
		// Same ordering as getBatchScripts: context-less scripts first, then those owning a
		// context.
		List<IActionScriptProvider> actionScriptProviders = new ArrayList<IActionScriptProvider>();
		for( IScript iscript : scriptWithoutContext){
			if(iscript  instanceof IActionScriptProvider){
				actionScriptProviders.add((IActionScriptProvider)iscript);
			}
		}
		for( ScriptContext scriptContext : scriptContexts){
			IAbstractScript iscript = scriptContext.getScript();
			if(iscript instanceof IActionScriptProvider){
				actionScriptProviders.add((IActionScriptProvider)iscript);
			}
		}
		return actionScriptProviders;
	}

	public List<IScript> getScriptWithoutContext() {
		// Returns the live list, not a copy, so changes made by callers alter this provider's
		// state.
		return scriptWithoutContext;
	}
	
	/**
	 * Gets the bundle of script provider.
	 */
	public Bundle getBundle() {
		return this.bundle;
	}

}
