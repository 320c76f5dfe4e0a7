/*
 * Converts selected workspace projects into pluglets through
 * JavaProjectToPlugletConverter.addToPluglet. The workbench calls selectionChanged first. That
 * call rebuilds the projects list from the selection and decides whether the action is enabled.
 * run later works from that stored list, then calls ActionUtil.updateEnablementActions so related
 * actions reflect the new state. A selection may hold projects, objects that adapt to projects, or
 * required-bundle specifications, which are mapped back to workspace projects by their location.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.JavaProjectToPlugletConverter;
import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.service.resolver.BaseDescription;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.project.IBundleProjectDescription;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.statushandlers.StatusManager;

public class AddDynamicPluginActionContributor implements IObjectActionDelegate, IWorkbenchWindowActionDelegate {

	/**
	 * Projects captured by the last selectionChanged call. Only existing, open projects are added,
	 * and the list is emptied at the start of each selection change.
	 */
	private List<IProject> projects = new ArrayList<IProject>();

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {

	}

	public void run(IAction action) {
		// Iterates over a copy, so the stored list can be cleared or refilled by a selection
		// change during conversion without breaking the loop.
		for (IProject project : new ArrayList<IProject>(projects)) {
			if (project != null && project.exists() && project.isOpen()) {
				try {
					// Projects whose name the plugin manager already knows as a dynamic bundle are
					// skipped.
					if (!Activator.getDefault().getPluginManager().isDynamicBundle(project.getName())) {
						JavaProjectToPlugletConverter.addToPluglet(project);
					}
				} catch (Exception e) {
					// A failure is shown to the user, and the loop goes on to the next project.
					StatusManager.getManager().handle(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e), StatusManager.SHOW);
				}
			}
		}
		ActionUtil.updateEnablementActions();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// The action stays disabled unless at least one selected project qualifies below; one
		// qualifying project is enough.
		action.setEnabled(false);
		while (this.projects.size() > 0)
			this.projects.remove(0);
		if (selection instanceof IStructuredSelection) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot workspaceRoot = workspace.getRoot();
			IStructuredSelection sselection = (IStructuredSelection) selection;
			Iterator<?> it = sselection.iterator();
			while (it.hasNext()) {
				Object element = it.next();
				IProject project = null;
				if (element instanceof IAdaptable) {
					project = ((IAdaptable) element).getAdapter(IProject.class);
				} else if (element instanceof IProject) {
					project = (IProject) element;
				} else if (element instanceof BundleSpecification) {
					// A required bundle: resolve the workspace project from its location
					BundleSpecification bundleSpec = (BundleSpecification) element;
					BaseDescription bundleDesc = bundleSpec.getSupplier();
					if (bundleDesc instanceof BundleDescription) {
						String location = ((BundleDescription) bundleDesc).getLocation();
						// The last path segment of the bundle location is used as the project
						// name, e.g. a location of /work/com.example.lib gives the project
						// com.example.lib.
						project = workspaceRoot.getProject(new File(location).getName());
					}
				}
				if (project != null && project.exists() && project.isOpen()) {
					// Any existing, open project is kept for run, even one that does not enable
					// the action.
					this.projects.add(project);
					try {
						// If it's a PDE project
						if (project.isOpen() && project.hasNature(IBundleProjectDescription.PLUGIN_NATURE)) {
							IPluginModelBase pluginModel = BundleUtil.getPDEPluginModel(project);
							if (pluginModel != null) {
								String plugletName = pluginModel.getBundleDescription().getSymbolicName();
								// Here the bundle symbolic name from the PDE model is checked,
								// while run checks the project name.
								boolean dynamicBundle = Activator.getDefault().getPluginManager().isDynamicBundle(plugletName);
								if (!dynamicBundle) {
									action.setEnabled(true);
								}
							}
						}
					} catch (CoreException e) {
						// A failed nature or model lookup is only printed; the project stays in
						// the list and enablement is left as it was.
						e.printStackTrace();
					}
				}
			}
		}
	}

}
