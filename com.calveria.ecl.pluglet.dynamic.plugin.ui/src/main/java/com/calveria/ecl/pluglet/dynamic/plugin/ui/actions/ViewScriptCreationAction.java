/*
 * Creates a new view script placed according to the viewer's current selection. When run() sees a
 * bundle, a script category or a bundle-and-script context as the first selected element, it takes
 * a bundle and a category from it and asks ActionUtil to create a "SampleOfViewScript" script in
 * that bundle's project. Any other selection creates a pluglet of that type without context.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor.ActionUtil;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.ScriptCategory;
import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.osgi.framework.Bundle;

public class ViewScriptCreationAction extends Action {

	/** Viewer dont la sélection détermine le projet et la catégorie du script. */
	protected Viewer viewer;

	/**
	 * The viewer is kept, and run() reads its selection afresh on each call.
	 */
	public ViewScriptCreationAction(String text, Viewer v) {
		super(text);
		this.viewer = v;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// Only the first selected element matters, and further elements are ignored. The selection
		// is cast to IStructuredSelection, so the viewer is expected to supply one.
		if (viewer.getSelection().isEmpty() == false
				&& (((IStructuredSelection) viewer.getSelection()).toList()
						.get(0) instanceof Bundle
						|| ((IStructuredSelection) viewer.getSelection())
								.toList().get(0) instanceof ScriptCategory || ((IStructuredSelection) viewer
						.getSelection()).toList().get(0) instanceof BundleAndScriptContext)) {
			// Both values stay null unless set below. A bare Bundle sets only the bundle, leaving
			// the category null.
			String category = null;
			Bundle bundle = null;

			// recuperer les informations du fardeau
			if (((IStructuredSelection) viewer.getSelection()).toList().get(0) instanceof BundleAndScriptContext) {
				category = ((BundleAndScriptContext) ((IStructuredSelection) viewer
						.getSelection()).toList().get(0)).getCategory();

				bundle = ((BundleAndScriptContext) ((IStructuredSelection) viewer
						.getSelection()).toList().get(0)).getBundle();
			}

			// recuperer les informations de la categorie
			if (((IStructuredSelection) viewer.getSelection()).toList().get(0) instanceof ScriptCategory) {
				category = ((ScriptCategory) ((IStructuredSelection) viewer
						.getSelection()).toList().get(0)).getCategory();

				bundle = ((ScriptCategory) ((IStructuredSelection) viewer
						.getSelection()).toList().get(0)).getBundle();
			}

			// recuperer les informations du fardeau
			if (((IStructuredSelection) viewer.getSelection()).toList().get(0) instanceof Bundle) {
				bundle = (Bundle) ((IStructuredSelection) viewer.getSelection())
						.toList().get(0);
			}

			// recuperer le project
			IProject project = BundleUtil.getProject(bundle);

			// creer approprier script si the neccessary information is available
			ActionUtil.createScriptOfType("SampleOfViewScript", project,
					category);
		} else {
			// This branch is reached on an empty selection or when the first element is of another
			// type.
			ActionUtil.createPlugletOfType("SampleOfViewScript");
		}
	}
}
