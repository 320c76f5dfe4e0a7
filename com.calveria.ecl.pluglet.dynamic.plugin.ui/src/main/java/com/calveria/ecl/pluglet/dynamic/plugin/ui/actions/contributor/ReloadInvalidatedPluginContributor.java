/*
 * Offers one command that reloads every bundle the plugin manager holds as invalidated, and it is
 * enabled only while there is at least one. The delegate registers itself as a dynamic-plugin
 * listener in init and unregisters in dispose. It remembers the last action it was given so that
 * invalidation callbacks can refresh that action's enablement.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.plugin.dynamic.IDynamicPluginListener;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.osgi.framework.Bundle;

public class ReloadInvalidatedPluginContributor implements IObjectActionDelegate, IWorkbenchWindowActionDelegate, IDynamicPluginListener {

	/**
	 * Null until the workbench passes an action to setActivePart, run or selectionChanged.
	 */
	private IAction currentAction;

	public void dispose() {
		Activator.getDefault().getPluginManager().removeListener(this);
	}

	public void init(IWorkbenchWindow window) {
		Activator.getDefault().getPluginManager().addListener(this);
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		currentAction = action;
		updateEnablement(action);
	}

	public void run(IAction action) {
		currentAction = action;
		Activator.getDefault().getPluginManager().reloadInvalidatedBundles();
		updateEnablement(action);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		currentAction = action;
		updateEnablement(action);
	}

	private void updateEnablement(IAction action) {
		if (Activator.getDefault().getPluginManager().getInvalidateBundles().size() > 0) {
			action.setEnabled(true);
		} else {
			action.setEnabled(false);
		}
	}

	public void invalidateBundle(Bundle bundle) {
		// Before any action is known there is nothing to update, so the callback does nothing.
		if (currentAction != null) {
			updateEnablement(currentAction);
		}
	}

	public void refreshListener() {

	}

}
