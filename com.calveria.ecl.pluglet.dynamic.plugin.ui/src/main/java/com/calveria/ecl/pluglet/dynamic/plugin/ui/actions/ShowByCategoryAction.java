package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.Viewer;

/**
 * Action permettant l'affichage des scripts placés dans des catégories.
 */
public class ShowByCategoryAction extends Action {

	/** Vue sur laquelle les scripts sont affichés */
	protected Viewer viewer;

	/**
	 * Constructeur.
	 */
	public ShowByCategoryAction() {
	}

	/**
	 * Constructeur.
	 * 
	 * @param text
	 *            texte
	 * @param v
	 *            viewer de l'action
	 */
	public ShowByCategoryAction(String text, Viewer v) {
		super(text);
		viewer = v;
	}

	/**
	 * Constructeur.
	 * 
	 * @param text
	 *            texte
	 * @param image
	 *            image
	 */
	public ShowByCategoryAction(String text, ImageDescriptor image) {
		super(text, image);
	}

	/**
	 * Constructeur.
	 * 
	 * @param text
	 *            texte
	 */
	public ShowByCategoryAction(String text, int style) {
		super(text, style);
	}

	/**
	 * Constructeur.
	 * 
	 * @param text
	 *            text
	 */
	public ShowByCategoryAction(String text) {
		super(text);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// The show-by-category flag lives in the Activator and is shared by every user of it. The
		// viewer must be refreshed so its content is redrawn with the new grouping. run needs a
		// viewer, which only the (text, Viewer) constructor sets.
		Activator.getDefault().toggleShowByCategory();
		viewer.refresh();
	}
}
