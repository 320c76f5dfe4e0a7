/*
 * Keeps one ScriptProvider per OSGi bundle and answers every script query by merging what those
 * providers hold. serviceChanged feeds the providers: script services registering from a bundle
 * get a context through that bundle's provider, and unregistering ones are released. Script
 * listeners come from the extension point plus those added at runtime, and the fire methods call
 * each of them around script method execution. The provider map is guarded by this singleton's
 * monitor, and the static stoppedScriptContexts set decides which newly registered contexts start
 * out stopped. As a save participant it writes the scripts' state on snapshot and full saves.
 */
package com.calveria.ecl.pluglet.scripting.script.impl;

import com.calveria.ecl.pluglet.plugin.dynamic.IDynamicPluginManager;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;
import com.calveria.ecl.pluglet.scripting.ScriptingPlugin;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.context.CallbackScriptContext;
import com.calveria.ecl.pluglet.scripting.context.QuickfixScriptContext;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;
import com.calveria.ecl.pluglet.scripting.iscript.IBatchScript;
import com.calveria.ecl.pluglet.scripting.iscript.IScript;
import com.calveria.ecl.pluglet.scripting.script.IScriptListener;
import com.calveria.ecl.pluglet.scripting.script.IScriptManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.prefs.BackingStoreException;

public class ScriptManager implements ServiceListener, IScriptManager, ISaveParticipant, IRegistryChangeListener {

	/**
	 * Read when the class loads, so ScriptingPlugin.getDefault() must already return an instance
	 * at that point, or class initialization fails with a NullPointerException.
	 */
	static final String pluginId = ScriptingPlugin.getDefault().getBundle().getSymbolicName();

	static final String extensionPointId = "scripting";

	/**
	 * Compared with equalsIgnoreCase in registerScriptListeners, so any letter case in the
	 * contribution matches.
	 */
	static final String scriptListenerElementName = "scriptListener";
	
	/*
	 * Ids des contextes de script arrêtés
	 */
	public static HashSet<String> stoppedScriptContexts = new HashSet<String>();

	/**
	 * Attribute passed to createExecutableExtension to instantiate a contributed listener.
	 */
	static final String scriptListenerClassName = "class";
	
	/**
	 * Created lazily in getInstance.
	 */
	private static ScriptManager scriptManager;

	/**
	 * Filled only through getScriptProvider, and every access to this plain HashMap in this class
	 * happens inside a synchronized method.
	 */
	protected Map<Bundle, ScriptProvider> scriptProviders = new HashMap<Bundle, ScriptProvider>();

	/**
	 * Copy-on-write, so the unsynchronized fire methods iterate a snapshot while listeners are
	 * added or removed; registerScriptListeners replaces the whole list at once.
	 */
	protected List<IScriptListener> scriptListeners = new CopyOnWriteArrayList<IScriptListener>();

	/** The listeners added through addScriptListener, kept when the contributed ones are read again */
	protected List<IScriptListener> addedScriptListeners = new ArrayList<IScriptListener>();

	protected int lastSaveNumber = -1;

	private ScriptManager() {
	}

	private void initialize() {
	}

	/**
	 * Synchronized on the class, so only one instance is ever built and initialize runs once.
	 */
	public static synchronized ScriptManager getInstance() {
		if (scriptManager == null) {
			scriptManager = new ScriptManager();
			scriptManager.initialize();
		}
		return scriptManager;
	}

	/**
	 * Order across bundles follows HashMap iteration and is therefore unspecified; the returned
	 * list is a new one each call.
	 */
	public synchronized List<ScriptContext> getScriptContexts() {
		List<ScriptContext> scriptContexts = new ArrayList<ScriptContext>();
		for (ScriptProvider scriptProvider : scriptProviders.values()) {
			scriptContexts.addAll(scriptProvider.getScriptContexts());
		}
		return scriptContexts;
	}
	public synchronized List<ActionScriptContext> getActionScriptContexts() {
		List<ActionScriptContext> scriptContexts = new ArrayList<ActionScriptContext>();
		// Iterates a copy of the providers, so the loop is not broken if the map changes while a
		// provider is queried.
		for (ScriptProvider scriptProvider : new ArrayList<ScriptProvider>(scriptProviders.values())) {
			scriptContexts.addAll(scriptProvider.getActionScriptContexts());
		}
		return scriptContexts;
	}
	public synchronized List<CallbackScriptContext> getCallbackScriptContexts() {
		List<CallbackScriptContext> scriptContexts = new ArrayList<CallbackScriptContext>();
		for (ScriptProvider scriptProvider : scriptProviders.values()) {
			scriptContexts.addAll(scriptProvider.getCallbackScriptContexts());
		}
		return scriptContexts;
	}
	public synchronized List<ViewScriptContext> getViewScriptContexts() {
		List<ViewScriptContext> scriptContexts = new ArrayList<ViewScriptContext>();
		for (ScriptProvider scriptProvider : scriptProviders.values()) {
			scriptContexts.addAll(scriptProvider.getViewScriptContexts());
		}
		return scriptContexts;
	}
	public synchronized List<RuleScriptContext> getRuleScriptContexts() {
		List<RuleScriptContext> scriptContexts = new ArrayList<RuleScriptContext>();
		for (ScriptProvider scriptProvider : scriptProviders.values()) {
			scriptContexts.addAll(scriptProvider.getRuleScriptContexts());
		}
		return scriptContexts;
	}
	public synchronized List<QuickfixScriptContext> getQuickfixScriptContexts() {
		List<QuickfixScriptContext> scriptContexts = new ArrayList<QuickfixScriptContext>();
		for (ScriptProvider scriptProvider : scriptProviders.values()) {
			scriptContexts.addAll(scriptProvider.getQuickfixScriptContexts());
		}
		return scriptContexts;
	}
	
	public synchronized List<IBatchScript> getBatchScripts() {
		List<IBatchScript> scripts = new ArrayList<IBatchScript>();
		for (ScriptProvider scriptProvider : scriptProviders.values()) {
			scripts.addAll(scriptProvider.getBatchScripts());
		}
		return scripts;
	}
	public synchronized List<IActionScriptProvider> getActionScriptProviders() {
		List<IActionScriptProvider> scripts = new ArrayList<IActionScriptProvider>();
		for (ScriptProvider scriptProvider : scriptProviders.values()) {
			scripts.addAll(scriptProvider.getActionScriptProviders());
		}
		return scripts;
	}

	/**
	 * 
	 * Get the script object with associated project name and script id
	 * 
	 * 
	 * @param project The script project name
	 * @param scriptId The script id
	 * 
	 * @return The script
	 */
	public IBatchScript getBatchScript(String project, String scriptId) {
		// Up to three attempts with a 10 second wait before the second and third, so a missing
		// script fails after about 20 seconds. This method is not synchronized, so the manager's
		// lock is free during the waits and serviceChanged can register the script meanwhile.
		NoSuchElementException ex = null;
		int i=0;
		final int MAX_RETRIES = 3; // TODO : Gerer cette valeur en parametre  
		while( i<MAX_RETRIES ) {
			try {
				if( i>0 ) {
					// TODO : Gerer cette valeur en parametre
					try {
						// On attend un peu avant d'essayer à nouveau
						Thread.sleep(10000);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						// Restores the interrupt flag; ex already holds the previous failure, so
						// it is thrown below.
						break; // interrupted: no more retries
					}
				}
				return internalGetBatchScript(project,scriptId);
			}
			catch (NoSuchElementException e) {
				ex = e;
			}
			i++;
		}
		// ex is set whenever at least one attempt ran, so null is returned only if MAX_RETRIES
		// were zero or less.
		if( ex!=null ) {
			throw ex;
		}
		return null;		
	}
	/**
	 * The first provider whose bundle symbolic name equals project decides: if the script class
	 * name is not among its batch scripts the search stops there with a "script" message, while no
	 * matching bundle gives the "pluglet" message. A null project or scriptId throws
	 * NullPointerException.
	 */
	protected synchronized IBatchScript internalGetBatchScript(String project, String scriptId) {
		Iterator<ScriptProvider> iterator = scriptProviders.values().iterator();
		while (iterator.hasNext()) {
			ScriptProvider scriptProvider = iterator.next();
			if (project.equals(scriptProvider.getBundle().getSymbolicName())) {
				List<IBatchScript> batchScripts = scriptProvider.getBatchScripts();
				Iterator<IBatchScript> iterator_sys = batchScripts.iterator();
				while (iterator_sys.hasNext()) {
					IBatchScript script = iterator_sys.next();
					if (scriptId.equals(script.getClass().getName())) {
						return script;
					}
				}
				throw new NoSuchElementException(Messages.ScriptManager_CANNOT_FIND_SCRIPT + scriptId);		
			}
		}
		throw new NoSuchElementException(Messages.ScriptManager_CANNOT_FIND_PLUGLET + project);		
	}

	/**
	 * Starts from the runtime-added listeners, then adds a new instance of each contributed one;
	 * results that are not IScriptListener are dropped and a CoreException only skips that
	 * element. Publishing the finished list in one assignment means fire methods see the old set
	 * or the new one, never a partial list.
	 */
	public synchronized List<IScriptListener> registerScriptListeners() {
		List<IScriptListener> scriptListeners = new CopyOnWriteArrayList<IScriptListener>(addedScriptListeners); // filled, then published
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IExtensionPoint ep = reg.getExtensionPoint(pluginId,extensionPointId);
		IExtension[] extensions = ep.getExtensions();
		for (IExtension extension : extensions) {
			// Get the config elements
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();
			for (IConfigurationElement element : configurationElements) {
				if (scriptListenerElementName.equalsIgnoreCase(element.getName())) {
					try {
						Object obj = element
								.createExecutableExtension(scriptListenerClassName);
						if( obj instanceof IScriptListener ) {
							scriptListeners.add((IScriptListener) obj);
						}
					} catch (CoreException e) {
						System.err.println(Messages.ScriptManager_ERROR_WHEN_LOADING);
						e.printStackTrace();
					}
				}
			}
		}
		this.scriptListeners = scriptListeners;
		return scriptListeners;
	}

	/**
	 * Stored in both lists so the listener survives registerScriptListeners; no duplicate check,
	 * so adding twice means two notifications.
	 */
	public synchronized boolean addScriptListener(IScriptListener listener) {
		addedScriptListeners.add(listener);
		return scriptListeners.add(listener);
	}

	/**
	 * Removes one occurrence from each list; the result reflects only the active list.
	 */
	public synchronized boolean removeScriptListener(IScriptListener listener) {
		addedScriptListeners.remove(listener);
		return scriptListeners.remove(listener);
	}

	/*
	 * Read the listeners again when pluglets resolved after the start (e.g. those installed by the dynamic plug-in
	 * manager) contribute to the extension point
	 */
	public void registryChanged(IRegistryChangeEvent event) {
		// Re-reads only when the change touches this plug-in's scripting extension point.
		if (event.getExtensionDeltas(pluginId, extensionPointId).length > 0) {
			registerScriptListeners();
		}
	}

	/*
	 * Fire notification to registered listeners
	 */
	public void fireNotifyPreExecuteMethod(ScriptContext scriptContext,String methodName) {
		// An Exception from one listener is printed and the others still run; an Error is not
		// caught and stops the loop.
		for (IScriptListener scriptListener : scriptListeners) {
			try {
				scriptListener.preExecuteMethod(scriptContext,methodName);
			} catch (Exception e) {
				System.err.println(e);
			}
		}
	}
	/*
	 * Fire notification to registered listeners
	 */
	public void fireNotifyPostExecuteMethod(ScriptContext scriptContext,String methodName,Object result) {
		for (IScriptListener scriptListener : scriptListeners) {
			try {
				scriptListener.postExecuteMethod(scriptContext,methodName,result);
			} catch (Exception e) {
				System.err.println(e);
			}
		}
	}

	/**
	 * Search for a given script. The first instance of the script is used if we have different contexts for the same
	 * script
	 * 
	 * @param scriptClass
	 *            The script class object to be found
	 * 
	 * @return the instance of the given script object
	 */
	@SuppressWarnings("unchecked")
	public synchronized <E> E getScript(Class<E> scriptClass) {
		Iterator<ScriptProvider> iterator = scriptProviders.values().iterator();
		while (iterator.hasNext()) {
			ScriptProvider scriptProvider = iterator.next();
			List<ScriptContext> scriptContexts = scriptProvider.getScriptContexts();
			Iterator<ScriptContext> iterator2 = scriptContexts.iterator();
			while (iterator2.hasNext()) {
				ScriptContext scriptContext = iterator2.next();
				if (scriptContext.getScript().getClass().equals(scriptClass)) {
					return (E) scriptContext.getScript();
				}
			}

			List<IScript> scriptWithoutContext = scriptProvider.getScriptWithoutContext();
			Iterator<IScript> iterator3 = scriptWithoutContext.iterator();
			while (iterator3.hasNext()) {
				IScript script = iterator3.next();
				if (script.getClass().equals(scriptClass)) {
					return (E) script;
				}
			}
		}
		throw new NoSuchElementException(scriptClass.toString());
	}

	public void serviceChanged(ServiceEvent event) {
		int type = event.getType();
		ServiceReference serviceReference = event.getServiceReference();
		Bundle bundle = serviceReference.getBundle();
		// The provider is created here even for an event whose bundle had none yet.
		ScriptProvider scriptProvider = getScriptProvider(bundle);
		switch (type) {
		case ServiceEvent.REGISTERED:
			try {
				Object service = bundle.getBundleContext().getService(serviceReference);
				if (service instanceof IScript) {
					IScript script = (IScript) service;
					ScriptContext scriptContext = scriptProvider.initializeScript(serviceReference,script);
					// A context whose absolute name was recorded as stopped is stopped right after
					// registration, so the stopped state outlives the service being re-registered.
					if (scriptContext!=null && stoppedScriptContexts.contains(scriptContext.getAbsoluteName())) {
						scriptContext.stop();
					}
					// Called only for IScript services, after the context is set up.
					DynamicPluginManager.getInstance().refreshListeners();
				}
			} catch (InstantiationException e) {
				// A failure while initializing the script is printed and the event is otherwise
				// ignored.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			break;
		case ServiceEvent.UNREGISTERING:
			// Releases what the provider built for this reference, then refreshes the dynamic
			// plug-in manager's listeners.
			scriptProvider.releaseScript(serviceReference);
			DynamicPluginManager.getInstance().refreshListeners();
			break;
		// Property changes are ignored.
		case ServiceEvent.MODIFIED:
		}
	}

	public synchronized ScriptProvider getScriptProvider(Bundle bundle) {
		ScriptProvider scriptProvider = scriptProviders.get(bundle);
		if (scriptProvider == null) {
			scriptProvider = new ScriptProvider(bundle);
			scriptProviders.put(bundle, scriptProvider);

		}
		return scriptProvider;
	}

	/**
	 * Counts contexts, asks the dynamic plug-in manager to reload invalidated bundles, then polls
	 * every 100 ms until the count is back to at least its former value or timeout milliseconds
	 * have passed. With timeout 1000 the loop runs while timeWaiting is 0 through 1000, so at most
	 * 11 sleeps, about 1.1 s; a negative timeout skips waiting. Nothing tells the caller which way
	 * the wait ended.
	 */
	public void reloadInvalidatedScriptsAndWait(int timeout) {
		
		int nbScriptsBefore = getScriptContexts().size();
		IDynamicPluginManager dynaPluginManager = ScriptingPlugin.getDefault().getPluginManager();
		dynaPluginManager.reloadInvalidatedBundles();

		int nbScriptsAfter = getScriptContexts().size();
		int timeWaiting = 0;
		int timeUnit = 100;
		while( (nbScriptsBefore>nbScriptsAfter) && (timeout>=timeWaiting) ) {
			// Soit le timeout est dépassé, soit une exception est détectée lors de l'attente
			try {
				timeWaiting += timeUnit;
				Thread.sleep(timeUnit);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			finally {
				// In finally so the count is refreshed even when the sleep is interrupted.
				nbScriptsAfter = getScriptContexts().size();
			}
		}
	}

	public void doneSaving(ISaveContext context) {
	}

	public void prepareToSave(ISaveContext context) throws CoreException {
	}

	public void rollback(ISaveContext context) {
	}

	/**
	 * Project saves are ignored; only workspace snapshots and full saves store the scripts' state,
	 * and a BackingStoreException is rethrown as an ERROR CoreException for this plug-in.
	 */
	public void saving(ISaveContext context) throws CoreException {
		int kind = context.getKind();
		if( (kind==ISaveContext.SNAPSHOT) || (kind==ISaveContext.FULL_SAVE) ) {
			try {
				if( ScriptingPlugin.getDefault()!=null ) {
					ScriptingPlugin.getDefault().saveScriptsState();
				}
			} catch (BackingStoreException e) {
				throw new CoreException(new Status(IStatus.ERROR, pluginId, e.getMessage(), e));
			}
		}
	}

}
