/*
 * Creates a sample callback script, with the target taken from the first element of the viewer's
 * selection. If the selection is empty, or its first element is neither a Bundle, a ScriptCategory
 * nor a BundleAndScriptContext, ActionUtil creates a new pluglet of the callback sample type.
 * Otherwise a bundle and, for the two context types, a category are read from that element.
 * BundleUtil then gives the bundle's workspace project, where ActionUtil creates the script under
 * the same type name. Each run reads the live selection, so one instance serves every selection.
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

/**
 * Action for script creation
 */
public class CallbackScriptCreationAction extends Action {

    /**
     * Queried at each run; the cast in run requires that its selection be an IStructuredSelection.
     */
    protected Viewer viewer;

    /**
     * @param text
     * @param v
     */
    public CallbackScriptCreationAction(String text, Viewer v) {
        super(text);
        this.viewer = v;
    }

    /**
     * Perform this action
     */
    @Override
    public void run() {
        /* if a Bundle, a category a BundleAndScriptContext act according to their own cases */
        if (viewer.getSelection().isEmpty()
                || (!(((IStructuredSelection) viewer.getSelection()).toList().get(0) instanceof Bundle)
                        && !(((IStructuredSelection) viewer.getSelection()).toList().get(0) instanceof ScriptCategory) && !(((IStructuredSelection) viewer
                        .getSelection()).toList().get(0) instanceof BundleAndScriptContext))) {

            // Any other first element, or none at all, leads to a standalone pluglet of the
            // callback sample type.
            ActionUtil.createPlugletOfType("SampleOfCallbackScript");

        } else {
            // Only the first element of a multiple selection is examined; selecting a Bundle alone
            // leaves category null for the creation call.
            Bundle bundle = null;
            String category = null;
            if (((IStructuredSelection) viewer.getSelection()).toList().get(0) instanceof BundleAndScriptContext) {
                category = ((BundleAndScriptContext) ((IStructuredSelection) viewer.getSelection()).toList().get(0))
                        .getCategory();
                bundle = ((BundleAndScriptContext) ((IStructuredSelection) viewer.getSelection()).toList().get(0))
                        .getBundle();
            }
            if (((IStructuredSelection) viewer.getSelection()).toList().get(0) instanceof ScriptCategory) {
                category = ((ScriptCategory) ((IStructuredSelection) viewer.getSelection()).toList().get(0))
                        .getCategory();
                bundle = ((ScriptCategory) ((IStructuredSelection) viewer.getSelection()).toList().get(0)).getBundle();
            }
            if (((IStructuredSelection) viewer.getSelection()).toList().get(0) instanceof Bundle) {
                bundle = (Bundle) ((IStructuredSelection) viewer.getSelection()).toList().get(0);
            }
            // For example, a ScriptCategory gives its bundle and category, so the callback script
            // goes into that bundle's project within that category.
            IProject project = BundleUtil.getProject(bundle);
            ActionUtil.createScriptOfType("SampleOfCallbackScript", project, category);
        }
    }
}
