/*
 * Keeps the dynamic bundles held by DynamicPluginManager in step with workspace plug-in projects
 * by reacting to resource-change events. For POST_CHANGE it walks each changed project under the
 * workspace root, resolves its bundle symbolic name through BundleUtil, and chooses an action:
 * start or stop on open and close, queue a bundle update on a manifest or plugin.xml change,
 * invalidate on a class file change, or install a not-yet-known bundle. PRE_CLOSE stops the
 * project's bundle, and PRE_DELETE stops it, uninstalls it and drops it from the manager's map.
 * Invalidated bundles are reloaded, and queued updates applied, only after every project delta has
 * been handled.
 */
package com.calveria.ecl.pluglet.plugin.dynamic.internal;

import com.calveria.ecl.pluglet.plugin.dynamic.Activator;
import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.project.IBundleProjectDescription;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Listen to workspace project changes to reload bundle.
 */
public class ProjectChangeListener implements IResourceChangeListener {

	/** Bundle manager */
	protected DynamicPluginManager manager;

	/**
	 * Constructor.
	 */
	public ProjectChangeListener() {
		super();
		// The manager is obtained through getInstance, so this listener works on the manager
		// instance that getInstance returns.
		manager = DynamicPluginManager.getInstance();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
	 */
	public void resourceChanged(IResourceChangeEvent event) {

		// Manifest-driven updates are collected here and applied at the end of the method, after
		// any reload of invalidated bundles.
		List<IProject> projectsToUpdate = new ArrayList<IProject>();

		// A single flag means reloadInvalidatedBundles runs at most once per event, even when
		// several projects were invalidated.
		boolean plugletInvalidated = false;
		if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
			// Only deltas rooted at the workspace root are handled, so their direct children are
			// projects and the IProject cast below holds.
			if (event.getDelta() != null && event.getDelta().getResource() != null
					&& event.getDelta().getResource().getType() == IResource.ROOT) {

				// Only CHANGED children are visited; projects that were added or removed in this
				// delta are not handled by this loop.
				for (IResourceDelta projectDelta : event.getDelta().getAffectedChildren(IResourceDelta.CHANGED)) {

					IProject plugletProject = (IProject) projectDelta.getResource();
					String plugletName;
					IPluginModelBase plugletModel = BundleUtil.getPDEPluginModel(plugletProject);
					// Projects without a PDE model or bundle description are skipped, since no
					// symbolic name can be derived for them.
					if (plugletModel != null && plugletModel.getBundleDescription() != null) {
						plugletName = plugletModel.getBundleDescription().getSymbolicName();
					} else {
						continue;
					}

					// The switch compares the whole flag value, so the OPEN case is taken only
					// when OPEN is the sole flag; for example OPEN combined with CONTENT falls to
					// the default branch.
					switch (projectDelta.getFlags()) {
						case IResourceDelta.OPEN:
							// The OPEN flag only says the open state changed; the project's
							// current state tells which direction it went.
							if (plugletProject.isOpen()) {
								activatePluglet(plugletName);
							} else {
								desactivatePluglet(plugletName);
							}
							break;
						default:
							// For a bundle the manager already knows, a manifest change takes
							// precedence: class changes in the same delta do not invalidate,
							// because the queued update covers them.
							if (manager.getDynamicBundle(plugletName) != null) {
								try {
									if (isManifestChanged(projectDelta)) {
										projectsToUpdate.add(plugletProject);
									} else {

										if (isClassFileChanged(projectDelta)) {
											manager.invalidateDynamicPlugin(plugletProject);
											plugletInvalidated = true;
										}

									}
								} catch (BundleException e) {
									e.printStackTrace();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}

							} else {
								// Check the Automatic-Registering-Services property into the Manifest file.
								try {
									// An unknown bundle is installed only for a plug-in project
									// whose manifest declares a non-empty
									// Automatic-Registering-Services value.
									if(plugletProject.hasNature(IBundleProjectDescription.PLUGIN_NATURE)) {
										
										final IFile plugletFileManifest = plugletProject.getFile(JarFile.MANIFEST_NAME);
										// getContents fails on a file that is out of sync with the
										// file system, so synchronization is checked before
										// reading.
										final boolean isManifestExists = plugletFileManifest.isAccessible() 
												&& plugletFileManifest.exists() 
												&& plugletFileManifest.isSynchronized(IResource.DEPTH_ONE );
										
										if(isManifestExists) {
											
											final InputStream inputStream = plugletFileManifest.getContents();
											final Manifest manifest;
											// The finally block closes the stream even when
											// manifest parsing throws.
											try {
												manifest = new Manifest(inputStream);
											} finally {
												inputStream.close();
											}
											
											String automaticRegisteringServices = manifest.getMainAttributes() 
													.getValue("Automatic-Registering-Services"); //$NON-NLS-1$
										
											// The attribute's content is not inspected; any
											// non-empty value triggers installation.
											if(automaticRegisteringServices != null && automaticRegisteringServices.length() > 0) {

												manager.installBundle(plugletProject, plugletName);
												manager.refreshListeners();
											}
										}
									}
								} catch (CoreException e) {
									e.printStackTrace();
								} catch (BundleException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
					}

				}
			}
		}

		// PRE_CLOSE and PRE_DELETE events carry the project directly in getResource rather than in
		// a delta.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			if (event.getResource() instanceof IProject) {
				IProject plugletProject = (IProject) event.getResource();
				IPluginModelBase plugletModel = BundleUtil.getPDEPluginModel(plugletProject);
				if (plugletModel != null && plugletModel.getBundleDescription() != null) {
					String plugletName = plugletModel.getBundleDescription().getSymbolicName();
					desactivatePluglet(plugletName);
				}
			}
		}

		if (event.getType() == IResourceChangeEvent.PRE_DELETE) {

			if (event.getResource() instanceof IProject) {

				IProject plugletProject = (IProject) event.getResource();

				IPluginModelBase plugletModel = BundleUtil.getPDEPluginModel(plugletProject);
				if (plugletModel != null && plugletModel.getBundleDescription() != null) {
					String plugletName = plugletModel.getBundleDescription().getSymbolicName();
					Bundle bundle = manager.getDynamicBundle(plugletName);
					if (bundle != null) {
						try {
							Activator.getDefault().getBundleControlService().stop(bundle);
							bundle.uninstall();
							// Removing the entry makes getDynamicBundle return null for this name
							// afterwards.
							manager.getDynamicBundles().remove(plugletName);
						} catch (BundleException bex) {

							Activator.getDefault().getLog().log(
								new Status(
									Status.ERROR,
									Activator.PLUGIN_ID,
									"Unexpected error", //$NON-NLS-1$
									bex));

						}
					}
				}
			}

		}

		if (plugletInvalidated) {
			manager.reloadInvalidatedBundles();
		}

		for (IProject plugletProject : projectsToUpdate) {
			IPluginModelBase plugletModel = BundleUtil.getPDEPluginModel(plugletProject);
			if (plugletModel != null) {
				String plugletName = plugletModel.getBundleDescription().getSymbolicName();
				Activator.getDefault().getBundleControlService().update(manager.getDynamicBundle(plugletName));
			}
		}

	}

	/**
	 * Visit project selected resources to search a change in class file content
	 * 
	 * @param resourceDelta
	 * @return true if a change is detected in a class file
	 */
	private boolean isClassFileChanged(IResourceDelta resourceDelta) {
		// A one-element array lets the anonymous visitor report its result, because captured
		// locals must be final.
		final boolean[] isClassFileChanged = new boolean[1];
		IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
			public boolean visit(IResourceDelta resourceDelta) throws CoreException {
				String fileExtension = resourceDelta.getResource().getFileExtension();
				// Matching is by extension on any delta kind the visitor is given, so a class file
				// that was added, removed or changed all count.
				if (fileExtension != null && fileExtension.equals("class")) { //$NON-NLS-1$
					isClassFileChanged[0] = true;
					// Returning false stops descent below this node only; siblings are still
					// visited, but the flag stays true once set.
					return false;
				}
				return true;
			}
		};
		try {
			resourceDelta.accept(visitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return isClassFileChanged[0];

	}

	/**
	 * Visit project selected resources to search a change in dependency resources (eg MANIFEST.MF)
	 * 
	 * @param resourceDelta
	 * @return true if change is detected in manifest
	 */
	private boolean isManifestChanged(IResourceDelta resourceDelta) {
		final boolean[] isManifestChanged = new boolean[1];
		IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() {
			public boolean visit(IResourceDelta resourceDelta) throws CoreException {
				String resourceName = resourceDelta.getResource().getName();
				// Names are matched anywhere in the project tree, so for example a plugin.xml
				// inside a subfolder also counts as a manifest change.
				if (resourceName != null && (resourceName.equals("MANIFEST.MF") || resourceName.equals("plugin.xml"))) { //$NON-NLS-1$ //$NON-NLS-2$
					isManifestChanged[0] = true;
					return false;
				}
				return true;
			}
		};
		try {
			resourceDelta.accept(visitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		return isManifestChanged[0];
	}

	/**
	 * Activate the plugin "plugletName"
	 * 
	 * @param plugletName
	 */
	private void activatePluglet(String plugletName) {
		Bundle dynamiqueBundle = manager.getDynamicBundle(plugletName);
		// Names with no dynamic bundle are ignored.
		if (dynamiqueBundle != null) {
			try {
				Activator.getDefault().getBundleControlService().start(dynamiqueBundle);
			} catch (BundleException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Desactivate the plugin "plugletName"
	 * 
	 * @param plugletName
	 */
	private void desactivatePluglet(String plugletName) {
		Bundle dynamiqueBundle = manager.getDynamicBundle(plugletName);
		if (dynamiqueBundle != null) {
			// Only ACTIVE bundles are stopped; bundles in any other state are left as they are.
			if (dynamiqueBundle.getState() == Bundle.ACTIVE) {
				try {
					Activator.getDefault().getBundleControlService().stop(dynamiqueBundle);
				} catch (BundleException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
