/*
 * Adds a validation rule's settings to the shared script context: description, severity level,
 * live flag and feature names. It also keeps per-thread slots for an arbitrary cached value and a
 * CachingDiagnostician. Each slot is a synchronized WeakHashMap keyed by Thread, so concurrent
 * threads keep separate values, and an entry is dropped once its thread is garbage collected.
 */
package com.calveria.ecl.pluglet.scripting.context;

import com.calveria.ecl.pluglet.scripting.iscript.IRuleScript;
import com.calveria.ecl.pluglet.scripting.validation.CachingDiagnostician;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class RuleScriptContext
	extends ScriptContext<IRuleScript>
{


	//--------
	//Constants
	//--------
	public static final int LEVEL_UNDEFINED = -1;
	
	public 	static final int 	LEVEL_INFO 		= 4;

	public 	static final int 	LEVEL_WARNING 	= 3;

	public 	static final int 	LEVEL_ERROR 	= 2;

	public static final String	RULE_LABEL = "--rule-label--";


	
	//--------
	//Attributes
	//--------

	protected String description;

	/**
	 * Starts at 0, which equals none of the LEVEL_ constants until setLevel is called.
	 */
	protected int level;
	
	private boolean live = true;

	private String[] features = new String[0];

	private CachingDiagnostician diagnostician = null;

	@Override
	public String getId() {
		// Unlike ScriptContext.getId, this returns the stored id with no fallback to the script
		// class name, so it can be null.
		return this.id;
	}
	
	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param level
	 */
	public void setLevel(int level) {

		this.level = level;
		
	}

	public int getLevel() {

		return this.level;
	}

	/**
	 * @param live
	 */
	public void setLive(boolean live) {

		this.live = live;
	}

	public boolean isLive() {

		return this.live;
	}

	/**
	 * @param features ignored when null
	 */
	public void setFeatures(String[] features) {
		
		// Null is ignored, so features stays non-null and defaults to an empty array; the array
		// passed in is stored, not copied.
		if (features!=null) {
			
			this.features = features;
		}
	}

	public String[]getFeatures() {
		
		return this.features;
		
	}
	
	/**
	 * @return the cached value of the current thread
	 */
	@SuppressWarnings("unchecked")
	public <E> E getCache() {
		return (E) this.cache.get(Thread.currentThread());
	}
	
	/**
	 * Stores a value for the current thread; passing a thread removes that thread's entry.
	 * 
	 * @param value
	 * @return the previous value
	 */
	@SuppressWarnings({ "unchecked" })
	public <E> E setCache(Object value) {
		// A Thread argument removes that thread's entry instead; for example,
		// setCache(Thread.currentThread()) clears the caller's own value. Storing null still
		// leaves the key in place, so hasCache stays true.
		if (value instanceof Thread)
			return (E) this.cache.remove(value);
		else
			return (E) this.cache.put(Thread.currentThread(), value);
	}
	
	public boolean hasCache() {
		return this.cache.containsKey(Thread.currentThread());
	}

	protected Map<Thread, Object> cache = Collections.synchronizedMap(new WeakHashMap<Thread, Object>(1));

	@SuppressWarnings("unchecked")
	public CachingDiagnostician getDiagnostician() {
		return this.diagCache.get(Thread.currentThread());
	}

	/**
	 * @param diag
	 * @return this context
	 */
	@SuppressWarnings("unchecked")
	public RuleScriptContext setDiagnostician(CachingDiagnostician diag) {
		// Null clears the current thread's diagnostician, so getDiagnostician then returns null on
		// that thread.
		if (diag == null)
			this.diagCache.remove(Thread.currentThread());
		else
			this.diagCache.put(Thread.currentThread(), diag);
		return this;
	}

	protected Map<Thread, CachingDiagnostician> diagCache = Collections.synchronizedMap(new WeakHashMap<Thread, CachingDiagnostician>());

}
