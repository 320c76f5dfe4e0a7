package com.calveria.ecl.pluglet.hookadaptor.internal;

import com.calveria.ecl.pluglet.hookadaptor.IDynamicBundleClassPathSetService;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.eclipse.osgi.internal.hookregistry.ActivatorHookFactory;
import org.eclipse.osgi.internal.hookregistry.ClassLoaderHook;
import org.eclipse.osgi.internal.hookregistry.HookConfigurator;
import org.eclipse.osgi.internal.hookregistry.HookRegistry;
import org.eclipse.osgi.internal.loader.classpath.ClasspathEntry;
import org.eclipse.osgi.internal.loader.classpath.ClasspathManager;
import org.eclipse.osgi.storage.BundleInfo.Generation;
import org.eclipse.osgi.storage.bundlefile.BundleEntry;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.eclipse.osgi.framework.util.KeyedElement;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Needed for the raw Hashtable passed when registering the service.
 */
@SuppressWarnings("unchecked")
public class DynamicPluginClassLoadingHook extends ClassLoaderHook implements ActivatorHookFactory, BundleActivator, HookConfigurator, KeyedElement {

	/** The unique identifier of this hook implementation. */
	public static final String KEY = DynamicPluginClassLoadingHook.class.getName();

	/** The hashcode cache of the {@link #KEY} constant. */
	public static final int HASHCODE = KEY.hashCode();

	/**
	 * Set at construction, so addClassPathEntry does not depend on frameworkStart having run.
	 */
	protected IDynamicBundleClassPathSetService dynaBundleSet = DynamicBundleClassPathSetService.getInstance();

	/** 
	 * Self registers as an adaptor hook and a classloading hook.
	 * @param hooks
	 */
	public void addHooks(HookRegistry hooks) {
		// Registered in both roles; createActivator returning this routes framework start and stop
		// to frameworkStart and frameworkStop.
		hooks.addClassLoaderHook(this);
		hooks.addActivatorHookFactory(this);
	}

	/**
	 * Gives the activator started and stopped with the framework: this hook.
	 */
	public BundleActivator createActivator() {
		return this;
	}

	/**
	 * Registers the classpath extension service when the framework starts.
	 */
	public void start(BundleContext context) throws BundleException {
		frameworkStart(context);
	}

	/**
	 * Notification that the framework stops.
	 */
	public void stop(BundleContext context) throws BundleException {
		frameworkStop(context);
	}
    
	/**
	 * Registers the classpath extension service as an OSGi service.
	 */
	public void frameworkStart(BundleContext context) throws BundleException {
        dynaBundleSet = DynamicBundleClassPathSetService.getInstance();
        // Published under the interface name with no properties; the dynamic plug-in activator
        // looks it up by this name and logs an error when it is absent.
        context.registerService(IDynamicBundleClassPathSetService.class.getName(), dynaBundleSet, new Hashtable());
	}

	/**
	 * Gets the parent classloader for the bundle classloader.
	 */
	public ClassLoader getBundleClassLoaderParent() {
		return null;
	}
	
	/**
	 * Processes the classloading of a class.
	 */
	public byte[] processClass(String name, byte[] classbytes, ClasspathEntry classpathEntry, BundleEntry entry, ClasspathManager manager) {
		// Nothing to do...
		return null;
	}

	/**
	 * Adds some default classloading configuration parameters
	 */
	public void addProperties(Properties properties) {
		// Nothing to do...
	}

	/**
	 * Allows to optionnally create a FrameworkLog.
	 */
	public FrameworkLog createFrameworkLog() {
		return null;
	}

	/**
	 * Notification that this adaptor hook has been notified
	 * that the framework has stopped.
	 */
	public void frameworkStop(BundleContext context) throws BundleException {
		// Nothing to do...
	}

	/**
	 * Notification that this adaptor hook has been notified
	 * that the framework is stopping.
	 */
	public void frameworkStopping(BundleContext context) {
		// Nothing to do...
	}

	/**
	 * Notification that an unhandled error has occured.
	 */
	public void handleRuntimeError(Throwable error) {
		// Nothing to do...
	}

	/**
	 * Adds a class path entry to the classpath manager.
	 */
	public boolean addClassPathEntry(ArrayList<ClasspathEntry> cpEntries, String cp, ClasspathManager hostmanager, Generation sourceGeneration) {
	
		/////////////////////////////////////////////////////////////////////
		/////////////////////////////////////////////////////////////////////
		///////////////////// C L A S S P A T H  E X T E N D E R ////////////
		/////////////////////////////////////////////////////////////////////
		/////////////////////////////////////////////////////////////////////

		String bundleName = sourceGeneration.getRevision().getSymbolicName() ;		
		// Extra class paths are keyed by bundle symbolic name; null when none were registered for
		// this bundle.
		String[] classPaths = this.dynaBundleSet.getDynamicBundleClassPathSet().get(bundleName) ;
		
		// if this hook already added the extension
		// then:
		//   we will just return and allow a different hooks to handle it if necessary
		if(
			(cpEntries.size() > 0) &&
			(cpEntries.get(0).getUserObject(KEY) != null)
		) {
			// The first entry carries this hook under KEY once the extension has been added, so
			// returning here keeps the paths from being added twice.
			return false ;
		}
		
		boolean result = false;
		if (classPaths != null && classPaths.length > 0) {					
			for (String classPath : classPaths) {
				// A path is first tried inside the bundle, then as an external path; a path that
				// resolves neither way is skipped without notice.
				if (ClasspathManager.addStandardClassPathEntry(cpEntries, classPath, hostmanager, sourceGeneration)) {
					// True as soon as at least one path has been added.
					result = true;
				} else {
					ClasspathEntry classpathEntry = hostmanager.getExternalClassPath(classPath, sourceGeneration);
					if (classpathEntry != null) {
						cpEntries.add(classpathEntry);
						result = true;
					}
				}
			}
		}
		
		if(result && cpEntries.size()>0) {
			// Marks the first entry, which may be one that was there before this call, as the
			// already-extended flag checked above.
			cpEntries.get(0).addUserObject(this);
		}
		
		//////////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////
		////// E N D //////////////////// C L A S S P A T H  EXTENDER ///////
		//////////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////

		return result;
	}

	public URLConnection mapLocationToURLConnection(String location) throws IOException {
		return null;
	}

	public boolean compare(KeyedElement other) {
		// Identity comparison works because getKey always returns the same KEY instance; an equal
		// but distinct string does not match.
		return other.getKey() == KEY;
	}
	
	public Object getKey() {
		return KEY;
	}
	
	public int getKeyHashCode() {
		return HASHCODE;
	}

	public boolean matchDNChain(String pattern, String[] dnChain) {
		return false;
	}
}
