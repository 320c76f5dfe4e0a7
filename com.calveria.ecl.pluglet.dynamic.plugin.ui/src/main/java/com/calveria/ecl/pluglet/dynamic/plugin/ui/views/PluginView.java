/*
 * Shows the framework's bundles and their scripts in a tree, and wires start, stop, reload, open,
 * create, import, export and filter actions to it. The tree's input is the activator bundle's
 * BundleContext. createPartControl builds the viewer and registers the view as a dynamic plug-in
 * listener and as an OSGi bundle listener. It then calls createToolBar, which fills the view menu
 * and toolbar in a first pass and the context menu in a second pass. Every listener callback ends
 * in refresh, which defers viewer.refresh to the UI thread, and dispose removes both listeners
 * again.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.views;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.ActionScriptCreationAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.BatchScriptCreationAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.CallbackScriptCreationAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.ComStackCreationAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.FilterAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.FixRuleScriptCreationAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.OpenScriptAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.PlugletExportAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.PlugletImportAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.PlugletImportSelectedAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.ReloadBundleAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.ReloadInvalidatedBundlesAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.RuleScriptCreationAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.ShowByCategoryAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.ShowLocationAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.StartBundleAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.StopBundleAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.ViewScriptCreationAction;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.filters.FilterActivePlugin;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.filters.FilterAdditionalPlugin;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.filters.FilterDynamicPlugin;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.filters.FilterInActivePlugin;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.filters.FilterWorkspaceDevPlugin;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.filters.FiltersPlugins;
import com.calveria.ecl.pluglet.plugin.dynamic.IBundleLocationService;
import com.calveria.ecl.pluglet.plugin.dynamic.IDynamicPluginListener;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;

import java.io.File;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Acts as its own listener for three sources: the plug-in manager (invalidateBundle,
 * refreshListener), the OSGi framework (bundleChanged) and the context menu (menuAboutToShow).
 */
public class PluginView extends ViewPart implements IDynamicPluginListener, BundleListener, IMenuListener {

    /**
     * Tree viewer showing the bundles and their scripts
     */
    protected TreeViewer viewer;
    /**
     * Holds the filters that start checked. It is created only in contributeFilters, so it stays
     * null until the first fillMenuManager pass has run.
     */
    protected FiltersPlugins filtersPlugin;
    /**
     * Created once by the first fillMenuManager pass and shared by the view menu and the context
     * menu. Its enablement is set only in updateActionEnablement, not by a selection listener.
     */
    protected OpenScriptAction openScriptAction;
    /**
     * The start, stop and reload actions are created once and shared by both menus and the
     * toolbar. They also listen to the viewer's selection.
     */
    protected StartBundleAction startBundleAction;
    protected StopBundleAction stopBundleAction;
    protected ReloadBundleAction reloadBundleAction;
    /**
     * The view menu and the context menu each get their own export instance: the toolbar pass
     * fills this field and the popup pass fills the ForPopUp field. updateActionEnablement
     * dereferences all four export and import fields, so both passes must have run before it is
     * called.
     */
    protected PlugletExportAction exportBundleAction;
    protected PlugletExportAction exportBundleActionForPopUp;
    protected PlugletImportSelectedAction importSelectedBundleAction;
    protected PlugletImportSelectedAction importSelectedBundleActionForPopUp;
    /**
     * Recreated on each fillMenuManager pass, so the field ends up holding the context menu's
     * instance.
     */
    protected ReloadInvalidatedBundlesAction reloadInvalidateBundlesAction;
    /**
     * Created once. updateActionEnablement switches their labels between plug-let and script and
     * sets their enablement from the selected element.
     */
    protected ActionScriptCreationAction actionScriptCreationAction;
    protected ComStackCreationAction comStackCreationAction;
    protected CallbackScriptCreationAction callbackScriptCreationAction;
    protected RuleScriptCreationAction ruleScriptCreationAction;
    protected ViewScriptCreationAction viewScriptCreationAction;
    protected BatchScriptCreationAction batchScriptCreationAction;
    /**
     * Toggle actions created only with the view menu. Their initial checked state comes from the
     * activator's showLocation and showByCategory values.
     */
    protected ShowLocationAction showLocation;
    protected ShowByCategoryAction showByCategory;
    protected FixRuleScriptCreationAction fixruleScriptCreationAction;

    @Override
    public void createPartControl(final Composite parent) {

        viewer = new TreeViewer(parent);
        // The same BundleContentProvider is used as the label provider below, so it must implement
        // ILabelProvider or the cast fails with a ClassCastException.
        viewer.setContentProvider(new BundleContentProvider());

        // Wraps the provider with the workbench's label decorator so that lightweight decorators
        // such as overlays can be applied to each tree item.
        DecoratingLabelProvider decoratingLabelProvider = new DecoratingLabelProvider(
                (ILabelProvider) viewer.getContentProvider(), PlatformUI.getWorkbench()
                        .getDecoratorManager().getLabelDecorator());

        viewer.setLabelProvider(decoratingLabelProvider);
        Activator activator = Activator.getDefault();
        // The BundleContext is the root element handed to the content provider.
        viewer.setInput(activator.getBundle().getBundleContext());
        // Both listeners make plug-in manager and framework events reach refresh; dispose
        // unregisters the pair.
        activator.getPluginManager().addListener(this);

        activator.getBundle().getBundleContext().addBundleListener(this);

        // Any selection change recomputes the enablement and labels of the actions that
        // updateActionEnablement manages.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateActionEnablement();
            }
        });

        viewer.addDoubleClickListener(new IDoubleClickListener() {
                    
            public void doubleClick(DoubleClickEvent event) {
                // Each selected element is checked in turn, so openScriptAction.run() is called
                // once per openable element in a multi-selection. Elements of other types are
                // ignored.
                for (Object sel : ((TreeSelection)event.getSelection()).toList()) {
                	if (sel instanceof ScriptContext || sel instanceof Bundle || sel instanceof BundleAndScriptContext) {
                    if (sel instanceof ScriptContext) {
                        ScriptContext<?> sc = (ScriptContext<?>)sel;
                        // A script is opened only when its project exists and has a location;
                        // IProject.getLocation can return null, for example when the project does
                        // not exist.
                        if (sc.getScriptProject() != null && sc.getScriptProject().getLocation() != null) {
                        	openScriptAction.run();
                        }
                    } else {
            			// A Bundle and a BundleAndScriptContext both resolve to a Bundle, whose
            			// workspace project is looked up through the DynamicPluginManager
            			// singleton. Nothing opens when there is no project or the project has no
            			// location.
            			Bundle bundle = null;
                        if (sel instanceof Bundle) {
                        	bundle = (Bundle)sel;                    		
                        } else {
                        	bundle = ((BundleAndScriptContext)sel).getBundle();
                        }
                        IProject project = DynamicPluginManager.getInstance().getProject(bundle);
                        if (project != null && project.getLocation() != null) {
                              openScriptAction.run();
                          }
                    }
                	}
                }
            }
        });

        // Must come after the viewer exists, because the menus attach to its control and actions
        // register as its selection listeners.
        createToolBar();
    }

    /**
     * Creates and contributes the toolbar 
     */
	protected void createToolBar() {
        // First pass: the view's pull-down menu and toolbar. The filters and show toggles are
        // added only in this pass, because toolBarManager is non-null.
        IActionBars actionBars = getViewSite().getActionBars();
        IMenuManager menuManager = actionBars.getMenuManager();
        IToolBarManager toolBarManager = actionBars.getToolBarManager();
        fillMenuManager(menuManager, toolBarManager);

        // Second pass with a null toolbar builds the context menu. It reuses the lazily created
        // actions and creates the popup-only export and import instances.
        MenuManager popManager = new MenuManager();
        Menu menu = popManager.createContextMenu(viewer.getControl());
        fillMenuManager(popManager, null);
        viewer.getControl().setMenu(menu);
        // The view listens to the popup so that action enablement is recomputed just before the
        // menu opens.
        popManager.addMenuListener(this);
        
        // Runs last because updateActionEnablement needs the actions from both passes, including
        // the popup-only export and import ones.
        updateActionEnablement();
	}

    /**
     * Adds the action layout to menuManager and, when toolBarManager is non-null, the start, stop
     * and reload actions to the toolbar. A null toolBarManager marks the context menu pass. That
     * pass skips the toolbar, filters and show toggles, and fills the ForPopUp export and import
     * fields instead of the toolbar ones.
     */
    protected void fillMenuManager(IMenuManager menuManager, IToolBarManager toolBarManager) {
    	// Open
        if (openScriptAction == null) {
      	  openScriptAction = new OpenScriptAction("Open", viewer);
        }
      	menuManager.add(openScriptAction);
        menuManager.add(new Separator("Advanced"));
    	// Start
        if (startBundleAction == null) {
            // The label and the icon path both come from Messages keys. The icon path is then
            // resolved through the activator.
            startBundleAction = new StartBundleAction(Messages.getString("PluginView.START"),//$NON-NLS-1$ 
            		getImageDescriptor(Messages.getString("PluginView.ICON_START"))); //$NON-NLS-1$
        }
        menuManager.add(startBundleAction); 
        if (toolBarManager != null) {
            toolBarManager.add(startBundleAction);        	
        }
        // Start, stop and reload register as selection listeners on every pass, besides the
        // explicit updateEnablement calls made by the view.
        viewer.addSelectionChangedListener(startBundleAction);
        // Stop
        if (stopBundleAction == null) {
            stopBundleAction = new StopBundleAction(Messages.getString("PluginView.STOP"),//$NON-NLS-1$ 
            		getImageDescriptor(Messages.getString("PluginView.ICON_STOP"))); //$NON-NLS-1$
        }
        menuManager.add(stopBundleAction); 
        if (toolBarManager != null) {
            toolBarManager.add(stopBundleAction);        	
        }
        viewer.addSelectionChangedListener(stopBundleAction);
        // Reload
        if (reloadBundleAction == null) {
            reloadBundleAction = new ReloadBundleAction(Messages.getString("PluginView.RELOAD"),//$NON-NLS-1$ 
            		getImageDescriptor(Messages.getString("PluginView.ICON_RELOAD"))); //$NON-NLS-1$
        }
        menuManager.add(reloadBundleAction); 
        if (toolBarManager != null) {
            toolBarManager.add(reloadBundleAction);        	
        }
        viewer.addSelectionChangedListener(reloadBundleAction);
        
        reloadInvalidateBundlesAction = new ReloadInvalidatedBundlesAction(Messages.getString("PluginView.RELOAD_UNSYNCHRONIZED_PLUGLETS")); //$NON-NLS-1$
        menuManager.add(reloadInvalidateBundlesAction); 
        if (toolBarManager !=  null) {
            contributeFilters(menuManager);
        }

        menuManager.add(new Separator("Advanced"));

        // The creation actions are built only on the first pass. They are added to the menu in a
        // different order from their creation, with the configuration assistant action last.
        if (actionScriptCreationAction == null) {
        	actionScriptCreationAction = new ActionScriptCreationAction("Create a new Action plug-let",viewer);
       }
        if (comStackCreationAction == null) {
        	comStackCreationAction = new ComStackCreationAction("Create a new Configuration Assistant plug-let",viewer);
       }
        if (callbackScriptCreationAction == null) {
        	callbackScriptCreationAction = new CallbackScriptCreationAction("Create a new Callback plug-let",viewer);
       }
        if (ruleScriptCreationAction == null) {
        	ruleScriptCreationAction = new RuleScriptCreationAction("Create a new Rule plug-let",viewer);
       }
        if (fixruleScriptCreationAction == null) {
        	fixruleScriptCreationAction = new FixRuleScriptCreationAction("Create a new Rule && QuickFix plug-let",viewer);
       }
        if (viewScriptCreationAction == null) {
        	viewScriptCreationAction = new ViewScriptCreationAction("Create a new View plug-let",viewer);
       }
        if (batchScriptCreationAction == null) {
        	batchScriptCreationAction = new BatchScriptCreationAction("Create a new Batch plug-let",viewer);
       }
        menuManager.add(actionScriptCreationAction);
        menuManager.add(callbackScriptCreationAction);
        menuManager.add(ruleScriptCreationAction);
        menuManager.add(fixruleScriptCreationAction);
        menuManager.add(viewScriptCreationAction);
        menuManager.add(batchScriptCreationAction);
        menuManager.add(comStackCreationAction);

        menuManager.add(new Separator("Advanced"));
        // A new import action is created on each pass and kept in no field, so
        // updateActionEnablement never touches it.
        menuManager.add(new PlugletImportAction("Import existing pluglets", viewer)); //$NON-NLS-1$


        menuManager.add(new Separator("Advanced"));

        if (toolBarManager != null) {
            exportBundleAction = new PlugletExportAction("Export selected pluglets", viewer); //$NON-NLS-1$
            menuManager.add(exportBundleAction);
            viewer.addSelectionChangedListener(exportBundleAction);        
        } else {
            exportBundleActionForPopUp = new PlugletExportAction("Export selected pluglets", viewer); //$NON-NLS-1$
            menuManager.add(exportBundleActionForPopUp);
            viewer.addSelectionChangedListener(exportBundleActionForPopUp);                	
        	
        }
        
        if (toolBarManager != null) {
            importSelectedBundleAction = new PlugletImportSelectedAction("Import selected pluglets", viewer); //$NON-NLS-1$
            menuManager.add(importSelectedBundleAction);
            viewer.addSelectionChangedListener(importSelectedBundleAction);        
        } else {
            importSelectedBundleActionForPopUp = new PlugletImportSelectedAction("Import selected pluglets", viewer); //$NON-NLS-1$
            menuManager.add(importSelectedBundleActionForPopUp);
            viewer.addSelectionChangedListener(importSelectedBundleActionForPopUp);                	
        	
        }
    }

    /**
	 * Creation of the filters. Filters displayed include
	 * - the dynamic plug-ins in the workspace,
	 * - the plug-ins found under each additional location
	 * - development workspace plug-ins
	 * - the active plug-ins
	 * - the inactive plug-ins
     * @param menuManager
     */
    protected void contributeFilters(IMenuManager menuManager) {
        // Installed on the viewer only after every filter has been added.
        filtersPlugin = new FiltersPlugins();

    	// New dynamic plug-ins
        ViewerFilter filter = new FilterDynamicPlugin();
        addFilter(Messages.getString("PluginView.SHOW_PLUGLETS_WORKSPACE"), menuManager, filter, true); //$NON-NLS-1$

        // One filter item is added for each additional location reported by the bundle location
        // service, labelled with the location's file name between two message strings. An empty
        // set adds no items.
        IBundleLocationService bundleLocationService = Activator.getDefault().getBundleLocationService();
        Set<File> locations = bundleLocationService.getLocations();
        for (File file : locations) {
            filter = new FilterAdditionalPlugin(file);

            addFilter(Messages.getString("PluginView.SHOW_PLUGLETS_UNDER") + file.getName() //$NON-NLS-1$
            		+ Messages.getString("PluginView.UNDER_LOCATION"), menuManager, filter, true); //$NON-NLS-1$
        }

        menuManager.add(new Separator("Advanced"));

        // The workspace development, active and inactive filters start unchecked, so they are not
        // added to filtersPlugin at startup.
        filter = new FilterWorkspaceDevPlugin();
        addFilter(Messages.getString("PluginView.SHOW_WORKSPACE_DEVELOPMENT_PLUGINS"), menuManager, filter, false); //$NON-NLS-1$
        
    	// New Active plugins
        filter = new FilterActivePlugin();
        addFilter(Messages.getString("PluginView.SHOW_ACTIVE_PLUGINS"), menuManager, filter, false); //$NON-NLS-1$

    	// New InActive plugins
        filter = new FilterInActivePlugin();
        addFilter(Messages.getString("PluginView.SHOW_INACTIVE_PLUGINS"), menuManager, filter, false); //$NON-NLS-1$
        
        viewer.addFilter(filtersPlugin);
        
        menuManager.add(new Separator("Advanced"));
        
        // Show location
        showLocation = new ShowLocationAction(
              Messages.getString("PluginView.SHOW_LOCATION"), viewer); //$NON-NLS-1$
        showLocation.setChecked(Activator.getDefault().showLocation());
        menuManager.add(showLocation);

        // Display Bundle Category
        showByCategory = new ShowByCategoryAction(
              Messages.getString("PluginView.SHOW_BYCATEGORY"), viewer); //$NON-NLS-1$
        showByCategory.setChecked(Activator.getDefault().showByCategory());
        menuManager.add(showByCategory);
    }


    /**
     * Creates a menu toggle bound to filtersPlugin and the viewer. The show flag decides both
     * whether the filter is active at startup and whether the toggle starts checked, which keeps
     * the two in step.
     */
    protected void addFilter(String name, IMenuManager menuManager, ViewerFilter filter, boolean show) {
        FilterAction filterAction = new FilterAction(name, filtersPlugin, viewer, filter);
        if (show) {
            filtersPlugin.add(filter);
        }
        filterAction.setChecked(show);
        menuManager.add(filterAction);
    }

    /**
     * Recomputes enablement and labels for the managed actions. Only the first element of the
     * selection decides the open and creation actions, so a multi-selection is judged by whichever
     * element the viewer lists first.
     */
    public void updateActionEnablement() {
        startBundleAction.updateEnablement();
        stopBundleAction.updateEnablement();
        reloadBundleAction.updateEnablement();
        
        // These four fields are set only by the two fillMenuManager passes.
        exportBundleAction.updateEnablement();
        exportBundleActionForPopUp.updateEnablement();
        importSelectedBundleAction.updateEnablement();
        importSelectedBundleActionForPopUp.updateEnablement();
        
        // Open is enabled only when the first selected element is a ScriptContext whose project
        // has a location. This matches the double-click rule for scripts.
        if (!viewer.getSelection().isEmpty() && (((IStructuredSelection)viewer.getSelection()).toList().get(0) instanceof ScriptContext)) {
            ScriptContext<?> sc = (ScriptContext<?>)((IStructuredSelection)viewer.getSelection()).toList().get(0);
            if (sc.getScriptProject() != null && sc.getScriptProject().getLocation() != null) {
            	openScriptAction.setEnabled(true);
            } else {
            	openScriptAction.setEnabled(false);
            }
        } else {
        	openScriptAction.setEnabled(false);
        }
        
        // Two cases. If the first element is a Bundle, ScriptCategory or BundleAndScriptContext,
        // labels say script, and the actions are enabled only for a dynamic bundle, with the
        // configuration assistant always disabled. Otherwise, including an empty selection, labels
        // say plug-let and all actions are enabled. For example, selecting a dynamic bundle
        // enables the six script actions and disables the configuration assistant one.
        if (!viewer.getSelection().isEmpty() && (((IStructuredSelection)viewer.getSelection()).toList().get(0) instanceof Bundle || 
        		((IStructuredSelection)viewer.getSelection()).toList().get(0) instanceof ScriptCategory || 
        		((IStructuredSelection)viewer.getSelection()).toList().get(0) instanceof BundleAndScriptContext)) {
    		// Whichever of the three types the first element is, bundle ends up as the Bundle it
    		// represents.
    		Bundle bundle = null;
            if (((IStructuredSelection)viewer.getSelection()).toList().get(0) instanceof BundleAndScriptContext) {
            	bundle = ((BundleAndScriptContext)((IStructuredSelection)viewer.getSelection()).toList().get(0)).getBundle();     
            }
            if (((IStructuredSelection)viewer.getSelection()).toList().get(0) instanceof ScriptCategory) {
            	bundle = ((ScriptCategory)((IStructuredSelection)viewer.getSelection()).toList().get(0)).getBundle();      
            }
            if (((IStructuredSelection)viewer.getSelection()).toList().get(0) instanceof Bundle) {
            	bundle = (Bundle)((IStructuredSelection)viewer.getSelection()).toList().get(0);     
            }
        	// The configuration assistant label is left unchanged in this branch; only its
        	// enablement changes.
        	actionScriptCreationAction.setText("Create a new Action script"); 
        	callbackScriptCreationAction.setText("Create a new Callback script"); 
        	ruleScriptCreationAction.setText("Create a new Rule script"); 
        	fixruleScriptCreationAction.setText("Create a new Rule && QuickFix script"); 
        	viewScriptCreationAction.setText("Create a new View script"); 
        	batchScriptCreationAction.setText("Create a new Batch script"); 
        	if (DynamicPluginManager.getInstance().isDynamicBundle(bundle.getSymbolicName())) {
            	actionScriptCreationAction.setEnabled(true);
            	callbackScriptCreationAction.setEnabled(true);
            	ruleScriptCreationAction.setEnabled(true);
            	fixruleScriptCreationAction.setEnabled(true);
            	viewScriptCreationAction.setEnabled(true);
            	batchScriptCreationAction.setEnabled(true);
            	comStackCreationAction.setEnabled(false);
        	} else {
            	actionScriptCreationAction.setEnabled(false);
            	callbackScriptCreationAction.setEnabled(false);
            	ruleScriptCreationAction.setEnabled(false);
            	fixruleScriptCreationAction.setEnabled(false);
            	viewScriptCreationAction.setEnabled(false);
            	batchScriptCreationAction.setEnabled(false);
            	comStackCreationAction.setEnabled(false);
        	}
        } else {
        	// With no container element selected, the actions create new plug-lets rather than
        	// scripts inside an existing one.
        	actionScriptCreationAction.setEnabled(true);
        	callbackScriptCreationAction.setEnabled(true);
        	ruleScriptCreationAction.setEnabled(true);
        	fixruleScriptCreationAction.setEnabled(true);
        	viewScriptCreationAction.setEnabled(true);
        	batchScriptCreationAction.setEnabled(true);
        	comStackCreationAction.setEnabled(true);
        	actionScriptCreationAction.setText("Create a new Action plug-let"); 
        	callbackScriptCreationAction.setText("Create a new Callback plug-let"); 
        	ruleScriptCreationAction.setText("Create a new Rule plug-let"); 
        	fixruleScriptCreationAction.setText("Create a new Rule && Quickfix plug-let"); 
        	viewScriptCreationAction.setText("Create a new View plug-let"); 
        	batchScriptCreationAction.setText("Create a new Batch plug-let"); 
        	comStackCreationAction.setText("Create a new Configuration Assistant plug-let"); 
        }
    }

    /**
     * Resolves an icon path through the activator; used here for the start, stop and reload icons.
     */
    protected ImageDescriptor getImageDescriptor(String imagePath) {
        return Activator.getImageDescriptor(imagePath);
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        // Unregisters the two listeners added in createPartControl before the part itself is
        // disposed.
        Activator.getDefault().getPluginManager().removeListener(this);
        Activator.getDefault().getBundle().getBundleContext().removeBundleListener(this);
        super.dispose();
    }

    /**
     * The bundle argument is not used; any invalidation triggers a full tree refresh.
     */
    public void invalidateBundle(Bundle bundle) {
        refresh();
    }

    /**
     * OSGi delivers bundle events on a framework thread, which is why refresh does not touch the
     * viewer directly.
     */
    public void bundleChanged(BundleEvent event) {
        refresh();
    }

    /**
     * Can be called from any thread. It posts viewer.refresh to the UI thread with asyncExec and
     * returns without waiting.
     */
    public void refresh() {
        Control control = viewer.getControl();
        // A disposed control means the view is closed. Returning here also avoids calling
        // getDisplay on a disposed widget, which SWT rejects.
        if (control.isDisposed()) {
            return;
        }
        Display display = control.getDisplay();
        if (display != null && !display.isDisposed()) {
            display.asyncExec(new Runnable() {
                public void run() {
                    // Checked again inside the runnable, because the view may be closed between
                    // posting and running.
                    if (!viewer.getControl().isDisposed()) {
                        viewer.refresh();
                    }
                }
            });
        }
    }

    /**
     * Called by the context menu manager just before the popup is shown.
     */
    public void menuAboutToShow(IMenuManager manager) {
        updateActionEnablement();
    }

    /**
     * Plug-in manager callback that triggers the same full refresh as invalidateBundle.
     */
    public void refreshListener() {
        refresh();
    }

}
