package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor.ActionUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Action permettant de redemarrer uniquement les bundles invalides.
 * 
 */
public class ReloadInvalidatedBundlesAction extends Action {

	/**
	 * Constructeur
	 */
	public ReloadInvalidatedBundlesAction() {
		super();
	}

	/**
	 * Constructeur
	 * 
	 * @param text
	 *            text
	 * @param image
	 *            image
	 */
	public ReloadInvalidatedBundlesAction(String text, ImageDescriptor image) {
		super(text, image);
	}

	/**
	 * Constructeur
	 * 
	 * @param text
	 *            text
	 */
	public ReloadInvalidatedBundlesAction(String text, int style) {
		super(text, style);
	}

	/**
	 * Constructeur
	 * 
	 * @param text
	 *            text
	 */
	public ReloadInvalidatedBundlesAction(String text) {
		super(text);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// Only bundles that the plugin manager holds as invalidated are restarted. Enablement of
		// all actions is refreshed afterwards, since bundle states may have changed.
		Activator.getDefault().getPluginManager().reloadInvalidatedBundles();
		
		// Mettre à jour l'activation des actions
		ActionUtil.updateEnablementActions();
	}
}
