package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.Viewer;

/**
 * Action pour afficher si la position du script est affichée dans l'arbre de scripts
 */
public class ShowLocationAction extends Action {

    /**
     * Viewer contenant les scripts.
     */
    protected Viewer viewer;

    /**
     * Constructeur.
     */
    public ShowLocationAction() {
	}

    /**
     * Constructeur.
     * 
     * @param text texte
     * @param v viewer de les scripts
     */
    public ShowLocationAction(String text, Viewer v) {
        super(text);
        viewer = v;
    }

    /**
     * Contructeur.
     * 
     * @param text texte
     * @param image image
     */
    public ShowLocationAction(String text, ImageDescriptor image) {
        super(text, image);
    }

    /**
     * Constructeur.
     * 
     * @param text texte
     */
    public ShowLocationAction(String text, int style) {
        super(text, style);
    }

    /**
     * Constructeur.
     * 
     * @param text text
     */
    public ShowLocationAction(String text) {
        super(text);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        // The location flag is kept in the Activator, so toggling it affects everything that reads
        // it. refresh redraws the script tree with or without locations. run needs a viewer, which
        // only the (text, Viewer) constructor sets.
        Activator.getDefault().toggleShowLocation();
        viewer.refresh();
    }
}
