/*
 * Workbench-window action that lets the user pick one started script from a list dialog and runs
 * it against the last selection seen. selectionChanged records the first selected element and its
 * text. run reloads invalidated scripts, lists the started contexts sorted by label, and on OK
 * copies the stored selection into the chosen context before building and running a matching
 * action. Only action and view script contexts can be run this way; any other kind can be listed
 * but does nothing when chosen.
 */
package com.calveria.ecl.pluglet.scripting.actions.internal;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.script.IScriptManager;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.edit.provider.WrapperItemProvider;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;

public class RunScript implements IWorkbenchWindowActionDelegate {

  @Override
  public void init(IWorkbenchWindow window) {
  }

  @Override
  public void run(IAction action) {
    IScriptManager scmanager = ScriptManager.getInstance();
    // Reloading comes before the list is built, so the dialog and the isStarted checks see the
    // scripts as they are after the reload; 1000 is passed through as the wait bound.
    reloadInvalidatePlugin();
    List<ScriptContext> scriptContexts = new ArrayList<>();
    for (ScriptContext sc : scmanager.getScriptContexts()) {
      if (sc.isStarted()) {
        scriptContexts.add(sc);
      }
    }
    // Labels are compared ignoring case, so "alpha" sorts before "Beta".
    Collections.sort(scriptContexts, new Comparator<ScriptContext>() {
      @Override
      public int compare(ScriptContext o1, ScriptContext o2) {
        return o1.getLabel().compareToIgnoreCase(o2.getLabel());
      }
    });
    Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
    IStructuredContentProvider contentProvider = new ArrayContentProvider();

    ILabelProvider labelProvider = new LabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof ScriptContext) {
          return ((ScriptContext) element).getLabel();
        }
        return super.getText(element);
      }
    };
    ListDialog listDialog = new ListDialog(shell);
    listDialog.setTitle(Messages.getString("RunScript.SELECT_SCRIPT_TO_EXECUTE"));
    listDialog.setContentProvider(contentProvider);
    listDialog.setLabelProvider(labelProvider);
    listDialog.setInput(scriptContexts);
    int result = listDialog.open();
    ScriptContext context = null;
    if (result == Window.OK) {
      Object[] sel = listDialog.getResult();
      // Cancel or an empty choice leaves nothing run.
      if (sel.length > 0) {

        // Get script to execute
        context = (ScriptContext) sel[0];
        // The stored selection is copied in before the action is built, and the target view is
        // fixed to "global".
        updateContext(context);

        // Run script
        IAction scriptAction = null;
        if (context instanceof ActionScriptContext) {
          scriptAction = new ScriptAction((ActionScriptContext) context);
        }
        else if (context instanceof ViewScriptContext) {
          scriptAction = new ViewScriptAction((ViewScriptContext) context);
        }
        // Started and activable are checked again on the chosen context, so a script that changed
        // state while the dialog was open is not run.
        if (scriptAction != null && ScriptRunner.getInstance().isStarted(context)
            && ScriptRunner.getInstance().isActivable(context)) {
          scriptAction.run();
        }
      }
    }
  }

  protected void reloadInvalidatePlugin() {
    IScriptManager scmanager = ScriptManager.getInstance();
    scmanager.reloadInvalidatedScriptsAndWait(1000);
  }

  /**
   * Set by selectionChanged; null when the last selection was not structured or was empty, in
   * which case selectionText keeps its earlier value.
   */
  protected Object selection;
  protected String selectionText;

  private void updateContext(ScriptContext context) {
    context.setSelection(selection);
    context.setSelectionText(selectionText);
    context.setTargetView("global");
  }

  @Override
  public void selectionChanged(IAction action, ISelection iselection) {
    selection = null;
    if (iselection instanceof IStructuredSelection) {
      selection = ((IStructuredSelection) iselection).getFirstElement();
    }
    if (selection != null) {
      selectionText = selection.toString();
      // For an EMF wrapper, the wrapped value is stored and its text comes from the wrapper's
      // getText, so scripts get the model object rather than the tree node.
      if (selection instanceof WrapperItemProvider) {
        WrapperItemProvider item = (WrapperItemProvider) selection;
        selection = item.getValue();
        selectionText = item.getText(selection);
      }
    }
  }

  @Override
  public void dispose() {
  }
}
