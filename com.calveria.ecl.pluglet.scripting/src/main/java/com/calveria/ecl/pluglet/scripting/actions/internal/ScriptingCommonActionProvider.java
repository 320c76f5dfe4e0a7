/*
 * Contributes script actions to a common navigator. setContext collects the script contexts that
 * apply to the current selection, fillContextMenu turns each into an action placed at its menu
 * path, and fillActionBars picks one "open diagram" style action for a double-click to run.
 * setContext must run before either fill method, since both read currentActions. Action scripts
 * and providers pass through the workbench activity filter, while view and rule contexts do not.
 * Collected contexts are sorted by sort order and menu path, and contexts from providers marked as
 * already sorted are appended afterwards in the order those providers return them.
 */
package com.calveria.ecl.pluglet.scripting.actions.internal;

import com.calveria.commons.treeviewer.IDelegateItemProvider;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;
import com.calveria.ecl.pluglet.scripting.actions.MenuDepthManager;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;
import com.calveria.ecl.pluglet.scripting.script.IScriptActionFactory;
import com.calveria.ecl.pluglet.scripting.script.Trace;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.edit.provider.WrapperItemProvider;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPluginContribution;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.activities.WorkbenchActivityHelper;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonActionConstants;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonMenuConstants;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;

/**
 * Navigator action provider contributing script actions to the context menu.
 * 
 */
public class ScriptingCommonActionProvider extends CommonActionProvider {

    /**
     * fillActionBars matches action text against these labels by exact string equality, so a label
     * that differs in case or punctuation does not become the double-click action.
     */
    public static final String OpenCompositionDiagram = "Open Composition Diagram...";
    public static final String OpenRunnableDiagram = "Open Runnable Diagram";
    public static final String OpenTopologyDiagram = "Open Topology Diagram";
    public static final String OpenSWCTypeDiagram = "Open Software Component Type Diagram";
    public static final String OpenMappingDiagram = "Open Mapping Diagram...";
    public static final String OpenModeManagersEditor = "Open Mode Managers Editor...";

    /**
     * Selection from the previous setContext call, used to skip a rebuild when nothing changed.
     */
    protected Object oldSelection;
    /**
     * Contexts accepted for the current selection, in final menu order; replaced on each
     * setContext that is not skipped.
     */
    protected List<ScriptContext<?>> currentActions;

    /**
     * First action whose text matches a diagram label, or null; set by fillActionBars and run by
     * the double-click listener.
     */
    protected Action openDiagramAction;

    /**
     * The navigator's global open handler, captured so a double-click can disable it before the
     * diagram action runs.
     */
    protected IAction openInEditorAction;

    /**
     * Static, so every instance of this provider shares it; true once fillActionBars has found a
     * diagram action for the current selection.
     */
    static public boolean aDiagramIsAboutToBeShown = false;

    @Override
    public void init(ICommonActionExtensionSite site) {
        super.init(site);
        // The listener is added once per site and reads the action fields when it fires, so it
        // runs whatever the last fillActionBars found.
        site.getStructuredViewer().addDoubleClickListener(doubleClickListener);
    }

    @Override
    public void fillActionBars(IActionBars actionBars) {
        // Cleared first, so a selection with no matching script leaves a double-click with nothing
        // to run.
        openDiagramAction = null;
        openInEditorAction = null;
        aDiagramIsAboutToBeShown = false;
        IScriptActionFactory scriptActionFactory = ScriptActionFactory.getInstance();
        for (ScriptContext<?> scriptContext : currentActions) {
            Action action = scriptActionFactory.createScriptAction(scriptContext);
            if (action != null) {
                // Only the first match in currentActions order is kept.
                if ((action.getText().equals(ScriptingCommonActionProvider.OpenCompositionDiagram))
                        || (action.getText().equals(ScriptingCommonActionProvider.OpenRunnableDiagram))
                        || (action.getText().equals(ScriptingCommonActionProvider.OpenTopologyDiagram))
                        || (action.getText().equals(ScriptingCommonActionProvider.OpenSWCTypeDiagram))
                        || (action.getText().equals(ScriptingCommonActionProvider.OpenMappingDiagram))
                        || (action.getText().equals(ScriptingCommonActionProvider.OpenModeManagersEditor))) {
                    openDiagramAction = action;
                    openInEditorAction = actionBars.getGlobalActionHandler(ICommonActionConstants.OPEN);
                    aDiagramIsAboutToBeShown = true;
                    break;
                }
            }
        }
    }

    @Override
    public void fillContextMenu(IMenuManager menu) {
        MenuDepthManager menuDepthManager = new MenuDepthManager(menu, ICommonMenuConstants.GROUP_EDIT);
        // Inserts the separator label path with no action, ahead of the script entries.
        menuDepthManager.insertMenu(Arrays.asList(new String[] {
            ScriptContext.SEPARATOR_LABEL
        }), null);
        IScriptActionFactory scriptActionFactory = ScriptActionFactory.getInstance();
        for (ScriptContext<?> scriptContext : currentActions) {
            // A new action is built for each context on every menu fill.
            Action action = scriptActionFactory.createScriptAction(scriptContext);
            if (action != null) {
                menuDepthManager.insertMenu(scriptContext.getMenuPath(), action);
            }
        }
    }

    protected IDoubleClickListener doubleClickListener = new IDoubleClickListener() {

        @Override
        public void doubleClick(DoubleClickEvent evt) {
            ISelection selection = evt.getSelection();
            if (selection instanceof IStructuredSelection) {
                // Runs only when a diagram action exists and reports itself enabled; otherwise
                // this listener does nothing.
                if ((openDiagramAction != null) && (openDiagramAction.isEnabled())) {
                    if (openInEditorAction != null) {
                        openInEditorAction.setEnabled(false);
                    }
                    openDiagramAction.run();
                }
            }
        }
    };

    @Override
    public void setContext(ActionContext context) {
        super.setContext(context);

        List<IActionScriptProvider> actionScriptProviders = ScriptManager.getInstance().getActionScriptProviders();

        // Skip update if selection is the same and no action script providers
        if (context != null && (!context.getSelection().equals(oldSelection) || !actionScriptProviders.isEmpty())) {
            // A null context leaves the previous currentActions untouched.
            oldSelection = context.getSelection();

            List<ActionScriptContext> actionScriptContexts = ScriptManager.getInstance().getActionScriptContexts();
            // A new list each time, so contexts from an earlier selection never carry over.
            currentActions = new ArrayList<>();

            //
            // Process action script contexts
            //
            for (ScriptContext<?> scriptContext : actionScriptContexts) {

                // Identifies the script to the activity filter by its project name as plug-in id
                // and its context id as local id.
                IPluginContribution pc = new IPluginContribution() {
                    
					@Override
                    public String getPluginId() {
                        IProject scriptProject = scriptContext.getScriptProject();
                        // The assertion throws when the script has no project, before getName is
                        // reached.
                        Assert.isNotNull(scriptProject);
                        return scriptProject.getName();
                    }
					
					@Override
                    public String getLocalId() {
                        return scriptContext.getId();
                    }
				};

                // filterItem returns true when disabled activities hide the contribution, so only
                // visible scripts go on to the selection checks.
                if (!WorkbenchActivityHelper.filterItem(pc)) {
                    addScriptContextToMenu(context, scriptContext);
                }
            }

            // Process views
            List<ViewScriptContext> viewScriptContexts = ScriptManager.getInstance().getViewScriptContexts();
            // View and rule contexts skip the activity filter and go straight to the selection
            // checks.
            for (ViewScriptContext viewScriptContext : viewScriptContexts) {
                addScriptContextToMenu(context, viewScriptContext);
            }

            for (RuleScriptContext ruleScriptContext : ScriptManager.getInstance().getRuleScriptContexts()) {
                addScriptContextToMenu(context, ruleScriptContext);
            }

            // Populate menu contents
            for (IActionScriptProvider script : actionScriptProviders) {
                // get registered contexts
                if (!script.isAlreadySorted()) {
                    // The provider is queried with a context that holds only the selection. Each
                    // action script it returns gets its own new context, which is initialised
                    // before it is added.
                    ActionScriptContext actionScriptContext = new ActionScriptContext();
                    fillScriptContext(context, actionScriptContext);
                    List<IActionScript> actions = ScriptRunner.getInstance().getActions(script, actionScriptContext);
                    for (IActionScript actionScript : actions) {
                        actionScriptContext = new ActionScriptContext();
                        actionScriptContext.setScript(actionScript);
                        ScriptRunner.getInstance().initialize(actionScriptContext);
                        addScriptContextToMenu(context, actionScriptContext);
                    }
                }
            }

            // Sort scripts
            Collections.sort(currentActions, new Comparator<ScriptContext<?>>() {
                // Lower sort order comes first; ties are broken segment by segment on the menu
                // path, and a path that is a prefix of another sorts first. Example: orders 1.0
                // and 2.5 give -1, while equal orders with paths [A,B] and [A] find "A" equal and
                // return 2 - 1 = 1, placing [A] first.
                @Override
                public int compare(ScriptContext o1, ScriptContext o2) {
                    float f = o1.getSortOrder() - o2.getSortOrder();
                    if (f != 0) {
                        // Only the sign of the float difference is used, because casting a
                        // fractional difference such as 0.5 to int would give 0 and treat
                        // different orders as equal.
                        return f < 0 ? -1 : 1;
                    }
                    List<String> p1 = o1.getMenuPath();
                    List<String> p2 = o2.getMenuPath();
                    int p1_m = p1.size(), p2_m = p2.size();
                    for (int i = 0; i < p1_m && i < p2_m; ++i) {
                        // Segments are compared case-sensitively, so "Zeta" sorts before "alpha".
                        int t = p1.get(i).compareTo(p2.get(i));
                        if (t != 0) {
                            return t;
                        }
                    }
                    return p1_m - p2_m;
                }
            });

            // Add already sorted script providers after the sorted scripts
            for (IActionScriptProvider script : actionScriptProviders) {
                // get registered contexts
                if (script.isAlreadySorted()) {
                    ActionScriptContext actionScriptContext = new ActionScriptContext();
                    fillScriptContext(context, actionScriptContext);
                    
                    // derive the project from the bundle that loaded the script
                    if (script.getClass().getClassLoader() instanceof BundleReference) {
						// For a provider loaded from an OSGi bundle, that bundle's project becomes
						// the script project; otherwise no project is set and the plug-in id below
						// falls back to "unknown".
						Bundle bundle = ((BundleReference) script.getClass().getClassLoader()).getBundle();
						IProject project = DynamicPluginManager.getInstance().getProject(bundle);
						actionScriptContext.setScriptProject(project);
					}

                    // Actions are fetched before the activity check but added only if the provider
                    // passes it.
                    List<IActionScript> actions = ScriptRunner.getInstance().getActions(script, actionScriptContext);
                    
                   final String pluginId = 
                    		actionScriptContext.getScriptProject() == null 
                    		? "unknown" : actionScriptContext.getScriptProject().getName();
					
                    // The provider's class name serves as the local id, so activities filter a
                    // whole provider at once rather than each of its scripts.
                    final String localId = script.getClass().getName();
					if (!WorkbenchActivityHelper.filterItem(new IPluginContribution() {
                    	public String getPluginId() {return pluginId;}
                    	public String getLocalId() {return localId;}
                    })) {
                        // These contexts are appended after the sort, keeping the provider's own
                        // order.
                        for (IActionScript actionScript : actions) {
                            actionScriptContext = new ActionScriptContext();
                            actionScriptContext.setScript(actionScript);
                            ScriptRunner.getInstance().initialize(actionScriptContext);
                            addScriptContextToMenu(context, actionScriptContext);
                        }
                    }
                }
            }

        }
    }

    /**
     * Adds specified context to the menu if selection is StructuredSelection.
     * 
     * @param context
     *            current context.
     * @param scriptContext
     *            script context.
     */
    @SuppressWarnings({
        "unchecked", "rawtypes"
    })
    protected void addScriptContextToMenu(ActionContext context, ScriptContext<?> scriptContext) {
        Object selection = context.getSelection();
        if (selection instanceof IStructuredSelection) {
            // The raw selection is kept as given, while the selected elements unwrap each delegate
            // item to its wrapped object and keep every other element unchanged.
            scriptContext.setRawSelection((IStructuredSelection) selection);

            // set potentially real selection
            List<Object> l = new ArrayList<>();
            for (Object o : ((IStructuredSelection) selection).toArray()) {
                if (o instanceof IDelegateItemProvider) {
                    l.add(((IDelegateItemProvider) o).getWrapped());
                }
                else {
                    l.add(o);
                }
            }
            scriptContext.setSelectedElements(l.toArray());

            // From here on only the first element is used, as the selection and its text.
            selection = ((IStructuredSelection) selection).getFirstElement();
        }
        // An empty structured selection has a null first element, so nothing is added.
        if (selection != null) {
            String selectionText = selection.toString();
            if (selection instanceof WrapperItemProvider) {
                WrapperItemProvider item = (WrapperItemProvider) selection;
                selection = item.getValue();
                selectionText = item.getText(selection);
            }

            String label = scriptContext.getLabel();
            // A context without a label is reported on the error console and left out of
            // currentActions.
            if (label == null || label.length() == 0) {
                Trace.getInstance().newConsoleErrorPrintStream()
                    .println(Messages.getString("MenuContributor.LABEL_MUST_BE_SET") + context);
                return;
            }

            scriptContext.setSelection(selection);
            scriptContext.setSelectionText(selectionText);

            // Only started and activable contexts are listed; the others keep the selection set
            // above but get no menu entry.
            if (ScriptRunner.getInstance().isStarted(scriptContext) 
            		&& ScriptRunner.getInstance().isActivable(scriptContext)) {
                currentActions.add(scriptContext);
            }
        }
    }

    /**
     * Initializes specified context using current selected element.
     * 
     * @param context
     *            current context.
     * @param scriptContext
     *            script context.
     */
    protected void fillScriptContext(ActionContext context, ScriptContext<?> scriptContext) {
        // Unwraps the first element the same way addScriptContextToMenu does, but without raw or
        // selected elements, label or start checks, and without adding to currentActions.
        Object selection = context.getSelection();
        if (selection instanceof IStructuredSelection) {
            selection = ((IStructuredSelection) selection).getFirstElement();
        }
        if (selection != null) {
            String selectionText = selection.toString();
            if (selection instanceof WrapperItemProvider) {
                WrapperItemProvider item = (WrapperItemProvider) selection;
                selection = item.getValue();
                selectionText = item.getText(selection);
            }

            scriptContext.setSelection(selection);
            scriptContext.setSelectionText(selectionText);
        }
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    public void updateActionBars() {
        super.updateActionBars();
    }

}
