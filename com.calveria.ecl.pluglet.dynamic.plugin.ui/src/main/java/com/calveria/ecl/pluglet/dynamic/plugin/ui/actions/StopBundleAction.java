/*
 * Stops the selected OSGi bundles or script contexts and keeps its enabled state in step with a
 * viewer's selection. selectionChanged() rebuilds the selections list and calls
 * updateEnablement(). run() walks that same list, stopping bundles through the bundle control
 * service and script contexts directly, then asks ActionUtil to update the enablement of the
 * actions. It mirrors the start action with the final test inverted: enabled only when the
 * elements of the first element's kind are all running.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor.ActionUtil;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;
import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Action d'arrêt d'un fardeau.
 */
public class StopBundleAction extends Action implements
		ISelectionChangedListener {

	/** Liste des bundles à arrêter */
	protected List<Object> selections;

	/**
	 * Constructeur par défaut.
	 */
	public StopBundleAction() {
	}

	/**
	 * Constructeur.
	 * 
	 * @param text
	 *            texte
	 * @param image
	 *            image
	 */
	public StopBundleAction(String text, ImageDescriptor image) {
		super(text, image);
	}

	/**
	 * Constructeur.
	 * 
	 * @param text
	 *            texte
	 */
	public StopBundleAction(String text, int style) {
		super(text, style);
	}

	/**
	 * Constructeur.
	 * 
	 * @param text
	 *            texte
	 */
	public StopBundleAction(String text) {
		super(text);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// selections is null before any selection event and after a non-structured selection, so
		// run() does nothing then.
		if (selections == null)
			return;

		// On stop les fardeaux et on informe toutes les vues.
		for (Object sel : selections) {
			if (sel instanceof Bundle) {
				Bundle bundle = (Bundle) sel;
				try {
					Activator.getDefault().getBundleControlService().stop(
							bundle);
				} catch (BundleException e) {
					// A failed stop is shown to the user, and the remaining elements are still
					// processed.
					StatusManager.getManager().handle(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e), StatusManager.SHOW);
				}
			}

			// Script contexts are stopped directly, with one listener refresh per script. Elements
			// of other types are ignored.
			if (sel instanceof ScriptContext) {
				ScriptContext sc = (ScriptContext) sel;
				sc.stop();
				DynamicPluginManager.getInstance().refreshListeners();
			}
		}

		// Mettre à jour l'activation des actions
		ActionUtil.updateEnablementActions();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		ISelection currentSelection = event.getSelection();
		if (currentSelection instanceof IStructuredSelection) {
			selections = new ArrayList<Object>();
			for (Object obj : ((IStructuredSelection) currentSelection)
					.toList()) {
				// A BundleAndScriptContext is replaced by its bundle, so the action acts on the
				// bundle rather than the context.
				if (obj instanceof BundleAndScriptContext) {
					selections.add(((BundleAndScriptContext) obj).getBundle());
				} else
					selections.add(obj);
			}
		} else {
			// A non-structured selection clears the list, which disables the action.
			selections = null;
		}

		// On vérifie si l'action d'arrêt peut être activée
		updateEnablement();
	}

	/**
	 * Activation ou non de l'action.
	 */
	public void updateEnablement() {
		// The type of the first element picks the branch. An empty list, or a first element of
		// another type, disables the action.
		if (selections == null
				|| selections.size() == 0
				|| !((selections.get(0) instanceof Bundle) || selections.get(0) instanceof ScriptContext)) {
			setEnabled(false);
			return;
		}

		if (selections.get(0) instanceof Bundle) {
			Bundle selection = (Bundle) selections.get(0);

			IProject project = BundleUtil.getProject(selection);

			// A dynamic bundle whose project exists but is closed leaves the action disabled.
			if (DynamicPluginManager.getInstance().isDynamicBundle(
					selection.getSymbolicName())
					&& project != null && !project.isOpen()) {
				setEnabled(false);
				return;
			}

			int firstState = ((Bundle) selections.get(0)).getState();

			// Every bundle in the list must share the first one's state. For example, two ACTIVE
			// bundles enable the action, while one ACTIVE and one RESOLVED disable it. Script
			// contexts in the list are not compared in this branch.
			for (Object sel : selections) {
				if (sel instanceof Bundle) {
					Bundle bundle = (Bundle) sel;
					if (firstState != bundle.getState()) {
						setEnabled(false);
						return;
					}
				}
			}

			// check for stopping just if the state of the bundle is ACTIVE
			if (firstState == Bundle.ACTIVE) {
				setEnabled(true);
			} else {
				setEnabled(false);
			}
		}

		// Not an else: with a Bundle first this test fails, so only one branch decides.
		if (selections.get(0) instanceof ScriptContext) {
			ScriptContext selection = (ScriptContext) selections.get(0);

			boolean firstState = selection.isStarted();

			for (Object sel : selections) {
				if (sel instanceof ScriptContext) {
					ScriptContext sc = (ScriptContext) sel;
					// A mix of started and stopped scripts disables the action.
					if (firstState != sc.isStarted()) {
						setEnabled(false);
						return;
					}
				}
			}

			// check for stopping just if the state of the script is started
			if (firstState) {
				setEnabled(true);
			} else {
				setEnabled(false);
			}
		}
	}
}
