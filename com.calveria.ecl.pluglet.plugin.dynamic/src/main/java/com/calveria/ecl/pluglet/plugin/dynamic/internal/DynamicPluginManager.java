/*
 * Tracks bundles installed straight from open workspace projects, keyed by symbolic name, along
 * with a set of those marked stale. Installing a project registers its output folder with the
 * class-path hook service and then installs the project folder by reference. On the framework's
 * STARTED event, installed bundles named like an open project are swapped for project-based ones.
 * Invalidation marks a bundle and notifies listeners, and reloadInvalidatedBundles passes the
 * marked set to BundleControlService. The names of dynamic bundles are saved to workspace
 * preferences and read back by installBundlesFromPreferences.
 */
package com.calveria.ecl.pluglet.plugin.dynamic.internal;

import com.calveria.ecl.pluglet.hookadaptor.IDynamicBundleClassPathSetService;
import com.calveria.ecl.pluglet.plugin.dynamic.Activator;
import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;
import com.calveria.ecl.pluglet.plugin.dynamic.IDynamicPluginListener;
import com.calveria.ecl.pluglet.plugin.dynamic.IDynamicPluginManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.internal.core.PDECore;
import org.eclipse.pde.internal.core.PluginModelManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.service.prefs.BackingStoreException;

public class DynamicPluginManager implements FrameworkListener, IDynamicPluginManager {
	
	static final private String DYNAMIC_BUNDLES_PREF = "dynamicBundles";

	private static DynamicPluginManager instance;
	/**
	 * Maps symbolic name to bundle for each project installed through installBundle. Installing
	 * the same name again replaces the entry.
	 */
	protected Map<String, Bundle> dynamicBundles = new HashMap<String, Bundle>();
	/**
	 * Bundles awaiting reload; BundleControlService.reload removes entries from this same set.
	 */
	protected Set<Bundle> invalidateBundles = new HashSet<Bundle>();

	protected BundleContext bundleContext;
	protected List<IDynamicPluginListener> listeners = new ArrayList<IDynamicPluginListener>();
	private Properties properties;

	private DynamicPluginManager() {

	}

	public static DynamicPluginManager getInstance() {
		if (instance == null) {
			instance = new DynamicPluginManager();
			instance.initialize();
		}
			
		return instance;
	}
	
	protected void initialize(){
		properties = new Properties();
		// The file is looked up relative to this class's package. An IOException while reading is
		// only printed, and the properties stay empty.
		try (InputStream resourceAsStream = getClass().getResourceAsStream("dyn.properties")) {
			properties.load(resourceAsStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Invalidate a hybrid plugin. This can be seen as a refresh of the
	 * corresponding hybrid bundle. The hybrid bundle will get refeshed when the
	 * content of the hybrid project changes.
	 * 
	 * @param project
	 * @throws BundleException
	 * @throws FileNotFoundException
	 */
	public void invalidateDynamicPlugin(IProject project)
			throws BundleException, FileNotFoundException {		

		// Only bundles this manager installed are marked. A project whose symbolic name is not in
		// the map is ignored, and no listener is told.
		String plugletName = BundleUtil.getPDEPluginModel(project).getBundleDescription().getSymbolicName();
		Bundle bundle = dynamicBundles.get(plugletName);
		if (bundle != null){
			invalidateBundles.add(bundle);
			for (IDynamicPluginListener listener : listeners) {
				listener.invalidateBundle(bundle);
			}
		}
	}

	public void reloadInvalidatedBundles() {
		// After the refresh is requested, listeners are sent null instead of a bundle.
		BundleControlService.getInstance().reload(invalidateBundles);
		invalidateBundles.clear();	
		for (IDynamicPluginListener listener : listeners) {
			listener.invalidateBundle(null);
		}
		
	}

	/**
	 * Broadcast a reset event to all listesners
	 */
	public void refreshListeners() {
		for (IDynamicPluginListener listener : listeners) {
			listener.refreshListener();
		}
	}

	protected PackageAdmin getPackageAdmin() {
		return Activator.getDefault().getPackageAdmin();
	}

	public Bundle installDynamicPlugin(IProject project, String bundleName) throws BundleException {
		// uninstall any bundle already installed under bundleName
		Bundle[] bundles  = getPackageAdmin().getBundles(bundleName, null);
		// A null version range matches every version, so each bundle with this symbolic name is
		// uninstalled before the project is installed.
		if (bundles != null){
			for (Bundle b : bundles) 
				b.uninstall();
		}
		return installBundle(project, bundleName);
	}

	protected Bundle installBundle(IProject project, String bundleName) throws BundleException{
		File bundleFolder = project.getLocation().toFile();
		String[] outputLocations = getOutputLocation(project);
		
		IDynamicBundleClassPathSetService dynaBundleService = Activator.getDefault()
				.getDynamicBundleClassPathSetService();
		// Without the hook service nothing is installed and null is returned, so callers can
		// receive a null bundle.
		if (dynaBundleService == null) {
			System.err.println("DynamicBundleClassPathSetService is not available");
			return null;
		}
		// The output folders are stored under the passed name before the install call, so the
		// entry exists when the framework installs the bundle.
		dynaBundleService.getDynamicBundleClassPathSet().put(bundleName, outputLocations);
		
		
		Bundle bundle = bundleContext.installBundle("reference:file:" + bundleFolder.toString());
		dynamicBundles.put(bundle.getSymbolicName(), bundle);
		return bundle;
	}

	protected String[] getOutputLocation(IProject project) {
		return new String[]{"bin"};
	}

	public boolean isDynamicBundle(String bundleId) {
		return dynamicBundles.containsKey(bundleId);
	}
	
	public Bundle getDynamicBundle(String bundleId){
		return dynamicBundles.get(bundleId);
	}

	public BundleContext getBundleContext() {
		return bundleContext;
	}

	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	public Set<Bundle> getInvalidateBundles() {
		return invalidateBundles;
	}

	public boolean addListener(IDynamicPluginListener listener) {
		return listeners.add(listener);
	}

	public boolean removeListener(IDynamicPluginListener listener) {
		return listeners.remove(listener);
	}

	public void frameworkEvent(FrameworkEvent event) {
		int type = event.getType();
		// The STARTED event carries the system bundle, whose context lists every installed bundle.
		if (type == FrameworkEvent.STARTED) {
			Bundle[] bundles = event.getBundle().getBundleContext().getBundles();
			mergeDynamicBundleAndInstalled(bundles);
		}
	}

	/**
	 * For each open project, the first installed bundle whose symbolic name equals the project
	 * name and is not excluded is uninstalled and reinstalled from the project. For example, an
	 * ACTIVE bundle demo.tool matching open project demo.tool is replaced and started, while a
	 * RESOLVED one stays stopped. The inner loop breaks after that match even if reinstalling
	 * failed.
	 */
	public void mergeDynamicBundleAndInstalled(Bundle[] bundles){
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!project.isOpen())
				continue;
			String name = project.getName();
			for (Bundle bundle : bundles) {
				String symbolicName = bundle.getSymbolicName();
				if (symbolicName.equals(name) && !isExcludedBundle(symbolicName)){
					try {						
						int state = bundle.getState();
						bundle.uninstall();
						Bundle installBundle = installBundle(project, name);
						if (state == Bundle.ACTIVE)
							BundleControlService.getInstance().start(installBundle);
					} catch (BundleException e1) {
						e1.printStackTrace();
					}
					break;
				}
			}			
		}
	}

	protected boolean isExcludedBundle(String symbolicName) {
		String value = properties.getProperty("excluded");
		// Names are compared exactly after splitting on commas, so "a, b" excludes "a" and " b"
		// but not "b".
		String[] bundleIds = value.split(",");
		for (String bundleString : bundleIds) {
			if (bundleString.equals(symbolicName))
				return true;
		}
		return false;
	}

	public void doneSaving(ISaveContext context) {
		
	}

	public void prepareToSave(ISaveContext context) throws CoreException {
		
	}

	public void rollback(ISaveContext context) {
		
	}

	protected int lastSaveNumber = -1;
	public void saving(ISaveContext context) throws CoreException {
		int kind = context.getKind();
		// Only full saves and snapshots write state, and only while the Activator exists.
		// lastSaveNumber keeps the number of the latest such save.
		if ((kind == ISaveContext.FULL_SAVE ||
				kind == ISaveContext.SNAPSHOT) && Activator.getDefault() != null) {
			lastSaveNumber = context.getSaveNumber();
			try {
				saveDynamicBundleList();
				Activator.getDefault().saveBundlesState();
			} catch (BackingStoreException e) {
				throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));
			}
		}
		
	}
	protected void saveDynamicBundleList() throws BackingStoreException {
		// Each name is followed by a semicolon, so names a and b are stored as "a;b;" in HashMap
		// order. flush then writes the node to its backing store.
		StringBuffer buffer = new StringBuffer();
		for (Map.Entry<String, Bundle> entry : dynamicBundles.entrySet()) {
			buffer.append(entry.getKey());
			buffer.append(";");
		}
		IEclipsePreferences pref = Activator.getDefault().getWorkspacePreferences();
		pref.put(DYNAMIC_BUNDLES_PREF, buffer.toString());
		pref.flush();
	}
	
	public void installBundlesFromPreferences(){
		IEclipsePreferences pref = Activator.getDefault().getWorkspacePreferences();
		String bundleList = pref.get(DYNAMIC_BUNDLES_PREF, "");
		// Splitting "a;b;" gives a and b, because trailing empty strings are dropped. An empty
		// preference gives one empty name, which the length check skips.
		String[] bundles = bundleList.split(";");
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (String bundleName : bundles) {
			try {
				if (bundleName == null || bundleName.length()==0)
					continue;
				PluginModelManager modelManager = PDECore.getDefault().getModelManager();
				IPluginModelBase model = modelManager.findModel(bundleName);
				if (model==null)
					continue;
				// The PDE model's install location is mapped back to a workspace container. Only
				// an existing, open project is installed; names with no model or outside the
				// workspace are skipped.
				IContainer container = root.getContainerForLocation(new Path(model.getInstallLocation()));
				if (container == null)
					continue;
				if (container.getType() == IResource.PROJECT){
					IProject project = (IProject)container;
					if (project!=null && project.exists() && project.isOpen())
						installDynamicPlugin(project, bundleName);
				}
			} catch (BundleException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void uninstallBundles() {
		// Uninstalling leaves the map unchanged, so a later save still lists these names.
		for (Bundle bundle : dynamicBundles.values()) {
			try {
				bundle.uninstall();
			} catch (BundleException e) {
				e.printStackTrace();
			}
		}
	}

	public Map<String, Bundle> getDynamicBundles() {
		return dynamicBundles;
	}
	
	
	public IProject getProject(Bundle bundle) {
		IProject project = null;
		if (bundle instanceof Bundle){
			File fileLocation = null;
			try {
				fileLocation = FileLocator.getBundleFile(bundle);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (fileLocation != null){
				// The bundle file is resolved to a workspace container. If that is not a project,
				// the fallback takes the workspace project named after the symbolic name, a handle
				// that may not exist.
				IContainer container = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(new Path(fileLocation.toString()));
				if (container != null && container.getType() == IResource.PROJECT)
					project = (IProject)container;
			}
		}
		if (project == null)
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(bundle.getSymbolicName());
		return project;
	}

}
