/*
 * Stops the dynamic bundle of the first selected project through the bundle control service.
 * selectionChanged looks up the bundle by project name and enables the action only when that
 * bundle is ACTIVE. run stops the stored bundle, then calls ActionUtil.updateEnablementActions so
 * related actions pick up the new state.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class StopPluginContributor implements IObjectActionDelegate, IWorkbenchWindowActionDelegate {

	/**
	 * Bundle found by the last selectionChanged call for an open project. It keeps its old value
	 * when a later selection is empty or is not a project.
	 */
	private Bundle dynamicBundle;

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {

	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {

	}

	public void run(IAction action) {
		if (dynamicBundle != null) {
			try {
				Activator.getDefault().getBundleControlService().stop(dynamicBundle);
			} catch (BundleException e) {
				// A failed stop is reported to the user as an error status rather than only
				// printed.
				StatusManager.getManager().handle(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e), StatusManager.SHOW);
			}
			// Called after success or failure, so dependent actions re-read the bundle state.
			ActionUtil.updateEnablementActions();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection sselection = (IStructuredSelection) selection;
			if (sselection.toList().size() == 0) {
				action.setEnabled(false);
			} else {
				Object firstElement = sselection.getFirstElement();
				IProject project = null;
				if (firstElement instanceof IAdaptable) {
					project = ((IAdaptable) firstElement).getAdapter(IProject.class);
				} else if (firstElement instanceof IProject) {
					project = (IProject) firstElement;
				}
				if (project != null && project.isOpen()) {
					dynamicBundle = Activator.getDefault().getPluginManager().getDynamicBundle(project.getName());
					// Only an ACTIVE bundle can be stopped; a bundle in the STARTING or RESOLVED
					// state leaves the action disabled.
					if (dynamicBundle != null && dynamicBundle.getState() == Bundle.ACTIVE) {
						action.setEnabled(true);
					} else {
						action.setEnabled(false);
					}
				} else {
					action.setEnabled(false);
				}
			}
		} else {
			action.setEnabled(false);
		}
	}

}
