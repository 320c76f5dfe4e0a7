/*
 * Finds classes in bundles whose manifest sets the Automatic-Registering-Services header to true.
 * For each concrete, named class, it registers a new instance under every listed interface the
 * class implements, directly or through superclasses and superinterfaces. Scans start from
 * initialize for bundles already active (each on its own thread), from bundleChanged when a bundle
 * starts, and from forceRegisterServices. The bundlesAlreadyScanned set, keyed by symbolic name,
 * stops a bundle from being rescanned until it stops, unresolves or is uninstalled, or until a new
 * interface is added.
 */
package com.calveria.ecl.pluglet.service.auto.internal;

import com.calveria.ecl.pluglet.service.auto.AutomaticServiceRegistration;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Par une convention
 * (une interface) toute classe implementant une, plusieurs ou une hierarchie
 * d'interfaces pourra etre considere comme un service.
 */
public class AutomaticServiceRegistrationImpl implements
		AutomaticServiceRegistration, BundleListener {
	/**
	 * Created lazily by getInstance; Activator uses this one object both as the published service
	 * and as the bundle listener.
	 */
	private static AutomaticServiceRegistrationImpl instance;

	@SuppressWarnings("rawtypes")
	private Set<Class<?>> automaticServices;

	private static final String SERVICE_ID = "SERVICE-ID";

	private static final String BUNDLE_CLASS_PATH = "Bundle-ClassPath";

	/**
	 * Synchronized because initialize starts scans on separate threads while bundle events can
	 * scan at the same time.
	 */
	private Set<String> bundlesAlreadyScanned;

	private AutomaticServiceRegistrationImpl() {
		automaticServices = Collections.synchronizedSet(new HashSet<Class<?>>());
		bundlesAlreadyScanned = Collections.synchronizedSet(new HashSet<String>());
	}

	public static AutomaticServiceRegistrationImpl getInstance() {
		if (instance == null) {
			instance = new AutomaticServiceRegistrationImpl();
		}
		return instance;
	}

	/**
	 * Only bundles that are already ACTIVE are scanned here; bundles that start later are caught
	 * by bundleChanged once the listener is added.
	 */
	public void initialize(BundleContext bundleContext) {
		Bundle[] bundles = bundleContext.getBundles();

		for (Bundle bundle : bundles) {
			if (bundle.getState() == Bundle.ACTIVE
					&& isServiceContainerBundle(bundle)) {
				scanServiceContainersAsync(bundle);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public void addAutomaticService(Class<?> service) {
		if (automaticServices.add(service)) {
			bundlesAlreadyScanned.clear(); // scanned before the interface was known: forceRegisterServices scans again (containsService: once each)
		}
	}

	@SuppressWarnings("rawtypes")
	public void removeAutomaticService(Class<?> service) {
		automaticServices.remove(service);
	}

	protected void scanServiceContainersAsync(final Bundle bundle) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				scanServiceContainers(bundle);
			}
		});

		thread.start();
	}	
	
	protected void scanServiceContainers(final Bundle bundle) {
		// add returns false for a name already present, so each bundle is scanned once until its
		// name is removed.
		if (bundlesAlreadyScanned.add(bundle.getSymbolicName())) {
			Collection<Class<?>> classes = getClasses(bundle);
			for (Class<?> theClass : classes) {
				addServiceContainerIfNecessaryInternal(bundle, theClass, theClass);
			}
		}
	}	
	
	@SuppressWarnings("unchecked")
	protected Collection<Class<?>> getClasses(Bundle bundle) {
		// Builds the directories to search: the non-jar Bundle-ClassPath entries, or the bundle
		// root when the header is absent, with bin always first. A header of lib/a.jar,classes
		// gives [bin, classes], and no header gives [bin, .].
		String bundleClassPathValue = bundle.getHeaders().get(BUNDLE_CLASS_PATH);
		List<String> fromPaths  = new ArrayList<String>(1);
		
		if(bundleClassPathValue!=null){
			String[] bundleClassPathValues = bundleClassPathValue.split(",");
			for(String pathValue : bundleClassPathValues){
				if(!pathValue.endsWith(".jar")){
					fromPaths.add(pathValue);
				}
			}
		}else{
			fromPaths.add(".");
		}
		fromPaths.add(0, "bin");
		
		Collection<Class<?>> classes = new ArrayList<Class<?>>();		
		String fromPath;
		for (String path : fromPaths) {
			fromPath = path;
			if(".".equals(fromPath)){
				fromPath = "/";
			}
			// The root entry . is searched as /. findEntries may return null when nothing matches,
			// which the loop condition tolerates.
			Enumeration<URL> entries = bundle.findEntries(fromPath, "*.class", true);
			while(entries!=null && entries.hasMoreElements()){
				URL classToLoad = entries.nextElement();
				
				// strip the class path prefix and the ".class" extension
				String classname = classToLoad.getPath();
				// For the entry path /bin/com/x/Foo.class and fromPath bin, indexOf finds bin at
				// 1. The substring from 4 to length minus 6 is /com/x/Foo, the slashes become dots
				// and the leading dot is dropped, giving com.x.Foo.
				int endOfName = classname.length() - 6;
				int indexOfPath = classname.indexOf(fromPath);
				classname = classname.substring(indexOfPath + fromPath.length(), endOfName);
				classname = classname.replace('/', '.');				
				while(classname.startsWith(".")){
					classname = classname.substring(1, classname.length());
				}
				
				// Classes that fail to load or link are skipped without notice, so the result
				// holds only what loaded.
				try {
					Class<?> loadedClass = bundle.loadClass(classname);
					classes.add(loadedClass);
				} catch (Throwable e) {
				}			
			}
		}		

		return classes;
	}	
	
	protected boolean isScriptingImplementation(Class<?> clazz) {
		return clazz.getName().startsWith("com.calveria.ecl.pluglet.scripting.script.impl.");
	}

	/**
	 * Recurses through the interfaces of classToCheck and then its superclass chain, stopping
	 * before Object, while classService stays the concrete class to register. Abstract, local,
	 * anonymous and scripting-implementation classes are never registered.
	 */
	protected void addServiceContainerIfNecessaryInternal(final Bundle bundle,
			final Class<?> classToCheck, final Class<?> classService) {
		Class<?>[] interfaces = classToCheck.getInterfaces();
		for (Class<?> intf : interfaces) {
			if (automaticServices.contains(intf)
					&& !Modifier.isAbstract(classService.getModifiers())
					&& !classService.isLocalClass()
					&& !classService.isAnonymousClass()
					&& !isScriptingImplementation(classService)) {
				try {
					// A bundle that is not starting, active or stopping has no context, so nothing
					// is registered for it.
					if (bundle.getBundleContext() != null) {
						ServiceReference[] serviceReferences = bundle
								.getBundleContext().getAllServiceReferences(
										intf.getName(), null);
						String root = intf.getSimpleName();
						// Picks the first SERVICE-ID not yet used by a registration of this
						// interface; if Foo0 and Foo1 exist, the result is Foo2.
						int counter = 0;
						boolean idInUse = true;
						String serviceId = "";
						while (idInUse) {
							serviceId = root + counter++;
							idInUse = containsId(serviceReferences, serviceId);
						}
						
						// Skips registration when this bundle already registered an instance of
						// exactly this class under the interface, so repeated scans do not
						// duplicate services.
						if (!containsService(bundle, serviceReferences, classService)) {
							addService(bundle, intf, serviceId, classService);
						}
					}
				} catch (InvalidSyntaxException e) {
					e.printStackTrace();
				}
			}
			addServiceContainerIfNecessaryInternal(bundle, intf, classService);
		}

		Class<?> superClass = classToCheck.getSuperclass();
		if (superClass != null && superClass != Object.class) {
			addServiceContainerIfNecessaryInternal(bundle, superClass,
					classService);
		}
	}

	protected boolean containsId(ServiceReference[] serviceReferences,
			String serviceId) {
		if (serviceReferences != null) {
			for (ServiceReference sr : serviceReferences) {
				if (serviceId.equals(sr.getProperty(SERVICE_ID))) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	protected boolean containsService(final Bundle bundle,
			ServiceReference[] serviceReferences, Class<?> serviceImpl) {
		if (serviceReferences != null) {
			for (ServiceReference sr : serviceReferences) {
				if (bundle.equals(sr.getBundle())) {
					// The service object is fetched only to compare its runtime class, and the
					// reference is released at once.
					Object service = bundle.getBundleContext().getService(sr);
					bundle.getBundleContext().ungetService(sr);
					if (service != null && service.getClass() == serviceImpl) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	protected void addService(final Bundle bundle,
			Class<?> service, String serviceId, Class<?> serviceImpl) {
		BundleContext bundleContext = bundle.getBundleContext();
		Dictionary<String, String> dict = new Hashtable<String, String>();
		dict.put(SERVICE_ID, serviceId);
		try{			
			// Needs an accessible no-argument constructor. Any failure is printed and only that
			// service is skipped. Registering through the scanned bundle's context makes the
			// service belong to that bundle.
			Object serviceObject = serviceImpl.newInstance();
			bundleContext.registerService(service.getName(), serviceObject,dict);
		}catch (Throwable t){
			t.printStackTrace();
		}		
	}

	public void bundleChanged(BundleEvent bundleEvent) {
	    int eventType = bundleEvent.getType();
		final Bundle bundle = bundleEvent.getBundle();

	    
	    switch (eventType) {
		// Unlike initialize, this scan runs synchronously inside the listener call.
		case BundleEvent.STARTED: {
			if (isServiceContainerBundle(bundle)) {
				scanServiceContainers(bundle);
			}
			
			break;
		}
		case BundleEvent.STOPPED:
		case BundleEvent.UNINSTALLED:
		case BundleEvent.UNRESOLVED:
			// Forgetting the name lets the bundle be scanned again the next time it starts.
			bundlesAlreadyScanned.remove(bundle.getSymbolicName());
			break;
		}		
	}

	protected boolean isServiceContainerBundle(final Bundle bundle) {
		String value = bundle.getHeaders()
				.get(AUTOMATIC_REGISTERING_SERVICES);

		if (value != null) {
			// Boolean.valueOf accepts true in any letter case; any other value means the bundle is
			// not a container.
			Boolean isServiceContainerBundle = Boolean.valueOf(value);
			if (isServiceContainerBundle) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scans even without the manifest header, but does nothing if the bundle's name is already
	 * recorded as scanned.
	 */
	public void forceRegisterServices(Bundle bundle) {
		scanServiceContainers(bundle);
	}

}
