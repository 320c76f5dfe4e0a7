package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.filters.FiltersPlugins;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Action for filtering
 */
public class FilterAction extends Action {
    protected StructuredViewer viewer;

    protected ViewerFilter filter;

    protected FiltersPlugins globalFilter;

    /**
     * Build a filter action
     * @param name
     * 	Name of the button
     * @param globalFilter
     * 	Filter
     * @param viewer
     * 	Given viewer filter
     * @param filter
     * 	Viewer Filter
     */
    public FilterAction(String name, FiltersPlugins globalFilter, StructuredViewer viewer, ViewerFilter filter) {
        // AS_CHECK_BOX makes the action a toggle whose state run() reads through isChecked().
        super(name, IAction.AS_CHECK_BOX);
        this.viewer = viewer;
        this.filter = filter;
        this.globalFilter = globalFilter;
    }

    /**
     * Perform this action
     */
    public void run() {
        // Checking adds this filter to the shared set, and unchecking removes it.
        if (isChecked()) {
            globalFilter.add(filter);
        } else {
            globalFilter.remove(filter);
        }

        // Refresh so the viewer applies the updated filter set.
        viewer.refresh();
    }
}
