package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor.ActionUtil;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;
import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.osgi.framework.Bundle;

/**
 * Action de rechargement d'un fardeau dynamique.
 */
public class ReloadBundleAction extends Action implements
		ISelectionChangedListener {

	/** Liste des fardeaux à recharger */
	protected List<Object> selections;

	/**
	 * Constructeur.
	 */
	public ReloadBundleAction() {
	}

	/**
	 * Constructeur.
	 * 
	 * @param text
	 *            texte de l'action
	 * @param image
	 *            image de l'action
	 */
	public ReloadBundleAction(String text, ImageDescriptor image) {
		super(text, image);
	}

	/**
	 * Constructeur.
	 * 
	 * @param text
	 *            texte de l'action
	 */
	public ReloadBundleAction(String text, int style) {
		super(text, style);
	}

	/**
	 * Constructeur.
	 * 
	 * @param text
	 *            texte de l'action
	 */
	public ReloadBundleAction(String text) {
		super(text);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// selections is null until a structured selection arrives, or after a non-structured one;
		// then there is nothing to reload.
		if (selections == null) {
			return;
		}

		// Rechargement des fardeaux et informer toutes les vues.
		for (Object sel : selections) {
			// Entries that are neither a Bundle nor a BundleAndScriptContext stay in the list but
			// are skipped here.
			if (sel instanceof Bundle) {
				Activator.getDefault().getBundleControlService().update(
						(Bundle) sel);
			}
		}

		// Mettre à jour l'activation des actions
		ActionUtil.updateEnablementActions();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	public void selectionChanged(SelectionChangedEvent event) {

		ISelection selection = event.getSelection();
		if (selection instanceof IStructuredSelection) {
			// A new list is built on every event, so run always acts on the latest selection.
			// BundleAndScriptContext entries are replaced by their bundle so that later type
			// checks see a Bundle.
			selections = new ArrayList<Object>();
			for (Object obj : ((IStructuredSelection) selection).toList()) {
				if (obj instanceof BundleAndScriptContext) {
					selections.add(((BundleAndScriptContext) obj).getBundle());
				} else
					selections.add(obj);
			}
		} else {
			selections = null;
		}

		// On vérifie si l'action de rechargement peut être activée.
		updateEnablement();
	}

	/**
	 * Activation ou non de l'action.
	 */
	public void updateEnablement() {
		// Only the first element's type is checked. If the first item is not a Bundle, the action
		// is disabled even when later items are bundles.
		if (selections == null || selections.size() == 0
				|| !(selections.get(0) instanceof Bundle)) {
			setEnabled(false);
			return;
		}

		IProject project = BundleUtil.getProject((Bundle) selections.get(0));

		// Disabled when the first bundle is dynamic and its project exists but is closed. A null
		// project does not disable it.
		if (selections == null || selections.size() == 0
				|| (DynamicPluginManager.getInstance().isDynamicBundle(
						((Bundle) selections.get(0)).getSymbolicName())
						&& project != null && !project.isOpen())) {
			setEnabled(false);
			return;
		}

		// Every selected Bundle must share the first one's state; for example, one ACTIVE and one
		// RESOLVED bundle disable the action. Non-bundle entries are ignored.
		int firstState = ((Bundle) selections.get(0)).getState();

		for (Object sel : selections) {
			if (sel instanceof Bundle) {
				Bundle bundle = (Bundle) sel;
				if (firstState != bundle.getState()) {
					setEnabled(false);
					return;
				}
			}
		}

		// Tous les fardeaux sélectionnés ont le même état : l'action est active
		setEnabled(true);

	}
}
