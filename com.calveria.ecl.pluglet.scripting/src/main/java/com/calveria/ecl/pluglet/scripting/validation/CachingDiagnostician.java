package com.calveria.ecl.pluglet.scripting.validation;

import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IRuleScript;
import com.calveria.ecl.pluglet.scripting.script.impl.DefaultRule;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.artop.ecl.emf.validation.diagnostic.ExtendedDiagnostic;
import org.artop.ecl.emf.validation.diagnostic.ExtendedDiagnostician;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.service.IConstraintDescriptor;
import org.eclipse.emf.validation.service.IConstraintFilter;

/**
 * The caching diagnostician is a special kind of diagnostician
 * which has optimized validation time. Only one thread can use
 * the cache mechanism at a time. Also, the validation code is
 * duplicated for efficiency.
 * 
 * The principle of the cache is to avoid rule contexts creation 
 * and removal, and constraint creation and removal
 * again and again for each rule and for each selection.
 * The cache is given to all rule contexts when it is enabled,
 * and removed when the diagnostician is disposed.
 * 
 * After a caching validator was used, it must be disposed
 * to make sure the cache is removed from all script contexts,
 * e.g. in a finally block.
 *
 * The finalize() method removes the cache and throws if the
 * validator was not disposed.
 */
public class CachingDiagnostician extends ExtendedDiagnostician {
	/**
	 * If false, enableCache() does nothing.
	 */
	public static boolean ENABLE_CACHE = true;
	/**
	 * If true the validation runs faster because
	 * a special validation method is used.
	 */
	public static boolean FAST_VALIDATE = true;
	
	public CachingDiagnostician() {}

	/**
	 * Records the calling thread as owner and builds the exception up front, so a later undisposed
	 * or cross-thread use can show where the cache was enabled. Passing null gives every rule
	 * script context this diagnostician, and it throws if any context already reports a cache.
	 */
	public CachingDiagnostician enableCache() {
		if (ENABLE_CACHE) {
			creationThread = Thread.currentThread();
			creationStackTrace = new RuntimeException(getClass().getSimpleName()+
					" is not properly disposed. Please fix.");
			setCacheForScriptContexts(null);
		}
		return this;
	}
	/**
	 * The cache counts as enabled exactly while an owner thread is recorded.
	 */
	public boolean isCacheEnabled() {
		if (creationThread!=null) return true;
		else return false;
	}
	/**
	 * Must run on the enabling thread. Passing the owner Thread is what selects removal: contexts
	 * get the thread as cache and lose their diagnostician. It always returns null, so callers can
	 * write d = d.dispose().
	 */
	public CachingDiagnostician dispose() {
		checkThread();
		if (creationStackTrace!=null) {
			creationStackTrace = null;
		}
		if (creationThread!=null) {
			// serves to invalidate cache
			setCacheForScriptContexts(creationThread);
			creationThread = null;
		}
		return null; // null->garbage immediately
	}
	protected void setCacheForScriptContexts(Object cache) {
		// The argument type selects the mode: null enables and a Thread disables. Contexts are
		// updated in list order, so a throw midway leaves the earlier contexts already switched.
		boolean remove = cache instanceof Thread;
		for (RuleScriptContext rsc : ScriptManager.getInstance().getRuleScriptContexts()) {
			if (cache==null && rsc.hasCache()) {
				throw new RuntimeException("Cache already avaiable for current thread!"+
						" Only one thread can use the cache mechanism at a time."+
						" Please fix.");				
			}
			rsc.setCache(cache);
			
			rsc.setDiagnostician(remove?null:this);
		}
	}
	/**
	 * The stored exception is non-null only when enableCache ran without dispose. Contexts are
	 * cleaned first, then that exception is thrown so its stack shows the enabling call.
	 */
	protected void finalize() {
		if (creationStackTrace!=null) {
			setCacheForScriptContexts(creationThread);
			throw creationStackTrace;
		}
	}
	protected void checkThread() {
		// With no owner the cache is off and any thread may call.
		if (creationThread!=null && creationThread != Thread.currentThread()) {
			throw new RuntimeException("Invalid thread access", creationStackTrace);
		}
	}
	protected RuntimeException creationStackTrace;
	protected Thread creationThread;

	public boolean validate(EClass eClass, EObject eObject,
			DiagnosticChain diagnostics, Map<Object, Object> context) {
		checkThread();
		// The fast path needs FAST_VALIDATE on, depth 2 and no filters. Otherwise the inherited
		// validation runs unchanged.
		if (FAST_VALIDATE 
				&& depth==2
				&& (filters==null || filters.isEmpty())) {
			return fastValidate(eObject.eAllContents(), diagnostics, context);
		} else {		
			return super.validate(eClass, eObject, diagnostics, context);
		}
	}
	
	protected boolean fastValidate(Iterator<EObject> allContents
			, DiagnosticChain diagnostics
			, Map<Object, Object> context) {
		boolean result = true;
		// Rules and the extra filter are built once per diagnostician and then reused, so
		// enablement changes after the first validation are not seen by this instance.
		initConstraints();
		if (extraFilter!=null) {
			// Each object also goes through the inherited validation, limited by the filter to the
			// enabled constraints that are not run as script rules here.
			setFilter(extraFilter);
			while (allContents.hasNext() && !hasBeenCanceled) {
				EObject o = allContents.next();
				result &= fastValidate(o, diagnostics, context);
				result &= super.validate(o.eClass(), o, diagnostics, context);
			}
			unsetFilter();
		} else {
			while (allContents.hasNext() && !hasBeenCanceled) {
				EObject o = allContents.next();
				result &= fastValidate(o, diagnostics, context);
				// A false from progress() stops the walk and reports failure.
				if (!progress()) return false;
			}
		}
		return result;
	}
	protected boolean fastValidate(Object o
			, DiagnosticChain diagnostics
			, Map<Object, Object> context) {
		boolean result = true;
		// Rules are keyed by the object's Java class. The first object of a class decides which
		// DefaultRule scripts are kept, by its isActivable answer; other scripts are always kept
		// and tested per object below.
		List<RuleScriptContext> rules = rulesPerClass.get(o.getClass());
		if (rules==null) {
			rulesPerClass.put(o.getClass(), rules=new ArrayList<>());
			for (RuleScriptContext rsc: ruleScripts) {
				rsc.setSelection(o);
				IRuleScript script = rsc.getScript();
				if (script instanceof DefaultRule) {
					if (!script.isActivable(rsc)) continue;
				}
				rules.add(rsc);
			}
		}
		for (RuleScriptContext rsc: rules) {
			rsc.setSelection(o);
			// DefaultRule entries were filtered once per class, so they run without asking again.
			// Other scripts are asked for every object.
			if (rsc.getScript() instanceof DefaultRule 
					|| rsc.getScript().isActivable(rsc)) {
				String msg = evaluateRule(rsc);
				result &= addDiagnostic(o, diagnostics, msg, rsc);
			}
		}
		return result;
	}
	protected String evaluateRule(RuleScriptContext rsc) {
		return rsc.getScript().check(rsc);
	}
	protected boolean addDiagnostic(Object o, DiagnosticChain diagnostics, String msg, RuleScriptContext rsc) {
		// A null message means the rule passed. The RULE_LABEL marker is replaced by the context
		// label.
		if (msg==null) return true;
		else if (RuleScriptContext.RULE_LABEL.equals(msg)) msg = rsc.getLabel();
		
		IModelConstraint constraint = getConstraint(rsc);
		IConstraintDescriptor desc = constraint.getDescriptor();
		ExtendedDiagnostic diag = new ExtendedDiagnostic(desc.getSeverity().toIStatusSeverity()
				, desc.getPluginId()
				, constraint
				, desc.getStatusCode()
				, msg
				, new Object[] {o}
					);
		diagnostics.add(diag);
		// Any reported diagnostic makes the overall result false.
		return false;
	}
	/**
	 * Enabled rule scripts.
	 */
	protected List<RuleScriptContext> ruleScripts = null;
	/**
	 * Filter that accepts the enabled constraints
	 * outside the rule script set.
	 */
	protected IConstraintFilter extraFilter = null;
	/**
	 * Rules chain per object class.
	 * Serves to optimize.
	 */
	protected Map<Class<?>, List<RuleScriptContext>> rulesPerClass = null;
	/**
	 * Collect the enabled rules and build the filter
	 * for the enabled constraints outside the script set
	 */
	protected void initConstraints() {
		// ruleScripts doubles as the initialized flag.
		if (ruleScripts==null) {
			ruleScripts = new ArrayList<>();
			rulesPerClass = new HashMap<>();
			Set<String> scriptIds = new HashSet<>();
			for (RuleScriptContext rsc:ScriptManager.getInstance().getRuleScriptContexts()) {
				scriptIds.add(rsc.getId());
				// The first call per context creates and registers its constraint, so this loop
				// also registers every script rule.
				IModelConstraint constraint = getConstraint(rsc);
				if (constraint.getDescriptor().isEnabled())
					ruleScripts.add(rsc);
			}
			final Set<String> extraIds = new HashSet<>();
			// Enabled constraints held by the manager whose id matches no current rule script
			// context go into the extra filter.
			for(IModelConstraint constraint:ModelConstraintManager.getInstance().getConstraints()) {
				IConstraintDescriptor desc = constraint.getDescriptor();
				if (desc.isEnabled() && !scriptIds.contains(desc.getId())) {
					extraIds.add(desc.getId());
				}
			}
			if (!extraIds.isEmpty()) {
				extraFilter = new IConstraintFilter() {
					@Override
					public boolean accept(IConstraintDescriptor constraint, EObject target) {
						return extraIds.contains(constraint.getId());
					}
				};
			}
		}
	}
	/**
	 * Get a constraint but can be overridden if caching is
	 * implemented in the manager
	 */
	protected IModelConstraint getConstraint(RuleScriptContext rsc) {
		return ModelConstraintManager.getInstance().createConstraint(rsc);
	}

}
