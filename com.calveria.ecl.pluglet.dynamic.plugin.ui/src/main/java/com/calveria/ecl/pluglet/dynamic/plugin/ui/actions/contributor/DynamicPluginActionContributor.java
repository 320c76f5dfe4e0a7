/*
 * Converts the selected projects into pluglets through
 * JavaProjectToPlugletConverter.convertProjectToPluglet. selectionChanged fills the projects list
 * and sets enablement. run then converts each stored project that is not yet a dynamic bundle and
 * refreshes the enablement of related actions through ActionUtil.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.JavaProjectToPlugletConverter;
import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.project.IBundleProjectDescription;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class DynamicPluginActionContributor implements IObjectActionDelegate, IWorkbenchWindowActionDelegate {

	/**
	 * Projects from the last selection. Any non-null project found through adaptation or a direct
	 * cast is kept, whether open or not.
	 */
	private List<IProject> projects = new ArrayList<IProject>();

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {

	}

	public void run(IAction action) {
		// Iterates the stored list directly; closed or deleted projects are skipped here rather
		// than when the selection is taken.
		for (IProject project : projects) {
			if (project != null && project.exists() && project.isOpen()) {
				try {
					if (!Activator.getDefault().getPluginManager().isDynamicBundle(project.getName())) {
						JavaProjectToPlugletConverter.convertProjectToPluglet(project);
					}
				} catch (CoreException e) {
					// A CoreException is only printed, and the loop continues with the next
					// project.
					e.printStackTrace();
				}
			}
		}
		ActionUtil.updateEnablementActions();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// The action starts disabled each time. It turns on if any selected project is an open
		// plug-in project whose symbolic name is not already a dynamic bundle.
		action.setEnabled(false);
		while (this.projects.size() > 0)
			this.projects.remove(0);
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection sselection = (IStructuredSelection) selection;
			Iterator<?> it = sselection.iterator();
			while (it.hasNext()) {
				Object element = it.next();
				IProject project = null;
				if (element instanceof IAdaptable) {
					project = ((IAdaptable) element).getAdapter(IProject.class);
				} else if (element instanceof IProject) {
					project = (IProject) element;
				}
				if (project != null) {
					projects.add(project);
					try {
						// If it's a PDE project
						if (project.isOpen() && project.hasNature(IBundleProjectDescription.PLUGIN_NATURE)) {
							IPluginModelBase pluginModel = BundleUtil.getPDEPluginModel(project);
							if (pluginModel != null) {
								String plugletName = pluginModel.getBundleDescription().getSymbolicName();
								boolean dynamicBundle = Activator.getDefault().getPluginManager().isDynamicBundle(plugletName);
								if (!dynamicBundle) {
									action.setEnabled(true);
								}
							}
						}
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
