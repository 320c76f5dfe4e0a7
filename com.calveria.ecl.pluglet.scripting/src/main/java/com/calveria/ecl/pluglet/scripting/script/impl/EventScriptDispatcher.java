/*
 * Turns events from an Eclipse Common Navigator tree into script executions. partActivated
 * registers this object as key, tree and selection listener on the navigator's tree, and
 * partDeactivated removes it again. widgetSelected unwraps and stores the selected object and its
 * text in lastSelection and selectionText, which keyReleased later passes to scripts and actions
 * whose accelerator matches the released key. Expanding, collapsing and double-clicking tree items
 * forward the affected item and current selection to every started callback context through the
 * ScriptRunner's onOpen, onClose and onDoubleClick hooks.
 */
package com.calveria.ecl.pluglet.scripting.script.impl;

import com.calveria.commons.treeviewer.IDelegateItemProvider;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.context.CallbackScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;
import com.calveria.ecl.pluglet.scripting.view.ScriptView;

import java.util.List;

import org.eclipse.emf.edit.provider.WrapperItemProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.navigator.CommonNavigator;

/**
 * This class is in charge to handle event and execute scripts accordingly.
 */
public class EventScriptDispatcher implements KeyListener, IPartListener, TreeListener, SelectionListener {

	/**
	 * The last selection in the tree
	 */
	private Object lastSelection;
	
	/**
	 * The last selection text in the tree
	 */
	private String selectionText;

	@Override
	public void keyPressed(KeyEvent e) {}

	@Override
	public void keyReleased(KeyEvent e) {
		// Key code and modifier mask are added into one value that is compared with the stored
		// accelerators, so Ctrl+A arrives as SWT.CTRL + 'a'.
		int keyValue = e.keyCode + e.stateMask;
		//ALL SCRIPT CONTEXT
		List<ScriptContext> scriptContexts = ScriptManager.getInstance().getScriptContexts();
		// Each registered script context with an equal accelerator receives the selection recorded
		// by the last widgetSelected, and the script runs only if it reports itself activable for
		// that selection.
		for(ScriptContext scriptContext : scriptContexts){
			Integer accelerator = scriptContext.getAccelerator();
			if(accelerator != null && accelerator.equals(keyValue)){
				scriptContext.setSelection(lastSelection);
				scriptContext.setSelectionText(selectionText);
				if(scriptContext.getScript().isActivable(scriptContext)){
					ScriptRunner.getInstance().run(scriptContext);
					// For view scripts the view is looked up by the context's view id and
					// reinitialized with the context after the run.
					if(scriptContext instanceof ViewScriptContext){
						ViewScriptContext viewScriptContext = (ViewScriptContext)scriptContext;
						ScriptView sv = ScriptView.getView(viewScriptContext.getViewID());
						sv.initScript(viewScriptContext);
					}
				}
			}
		}

		//ACTION
		List<IActionScriptProvider> actionScriptProviders = ScriptManager.getInstance().getActionScriptProviders();
		// A throwaway context carrying the current selection is used only to ask the runner which
		// actions the provider offers for it.
		for(IActionScriptProvider script : actionScriptProviders){
			ActionScriptContext actionScriptContext = new ActionScriptContext();
			actionScriptContext.setSelection(lastSelection);
			actionScriptContext.setSelectionText(selectionText);
			List<IActionScript> actions = ScriptRunner.getInstance().getActions(script, actionScriptContext);
			for(IActionScript actionScript : actions){
				// Each action gets a fresh context, and initialize must run before getAccelerator
				// because the accelerator is only set on the context during initialization, as
				// DefaultAction.initialize does when its accelerator is non-zero.
				actionScriptContext = new ActionScriptContext();
				actionScriptContext.setScript(actionScript);
				ScriptRunner.getInstance().initialize(actionScriptContext);
				Integer accelerator = actionScriptContext.getAccelerator();
				if(accelerator!= null && accelerator.equals(keyValue)){
					// The selection is copied into the action's context only when its accelerator
					// matches, just before the run.
					actionScriptContext.setSelection(lastSelection);

					//TODO check the object context and pay attention to multiple selection problem
					actionScriptContext.setSelectionText(selectionText);
					ScriptRunner.getInstance().run(actionScriptContext);
				}
			}
		}
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
		// Only Common Navigator parts are wired, and their viewer control is cast to a SWT Tree.
		if(part instanceof CommonNavigator){
			CommonNavigator commonNavigator = (CommonNavigator)part;
			Viewer treeViewer = commonNavigator.getCommonViewer();
			((Tree)treeViewer.getControl()).addKeyListener(this);
			((Tree)treeViewer.getControl()).addTreeListener(this);
			((Tree)treeViewer.getControl()).addSelectionListener(this);
		}
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {}

	@Override
	public void partClosed(IWorkbenchPart part) {}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
		// Removes the same three listeners added in partActivated, so events stop reaching this
		// dispatcher while the navigator is inactive.
		if(part instanceof CommonNavigator){
			CommonNavigator commonNavigator = (CommonNavigator)part;
			Viewer treeViewer = commonNavigator.getCommonViewer();
			((Tree)treeViewer.getControl()).removeKeyListener(this);
			((Tree)treeViewer.getControl()).removeTreeListener(this);
			((Tree)treeViewer.getControl()).removeSelectionListener(this);
		}
	}

	@Override
	public void partOpened(IWorkbenchPart part) {}

	@Override
	public void treeCollapsed(TreeEvent e) {
		Tree tree = (Tree)e.getSource();
		TreeItem[] sels = tree.getSelection();
		// Only the first selected item counts, and sel is null when nothing is selected.
		TreeItem sel = (sels.length>0)?sels[0]:null;
		TreeItem tr = (TreeItem)e.item;
		Object openedItem = tr.getData();
		String openedItemText = openedItem.toString();
		// An EMF wrapper is unwrapped once: its text comes from the provider's getText on the
		// wrapped value, and the object becomes that value.
		if(openedItem instanceof WrapperItemProvider) {
			openedItemText = ((WrapperItemProvider)openedItem).getText(((WrapperItemProvider)openedItem).getValue());
			openedItem = ((WrapperItemProvider)openedItem).getValue();
		}
		Object selectedItem = null;
		String selectedItemText = null;
		if(sel!=null) {
			selectedItem = sel.getData();
			selectedItemText = selectedItem.toString();
		}
		// When sel is null, selectedItem is still null here, so this check fails and nothing is
		// unwrapped.
		if(selectedItem instanceof WrapperItemProvider) {
			selectedItemText = ((WrapperItemProvider)selectedItem).getText(((WrapperItemProvider)selectedItem).getValue());
			selectedItem = ((WrapperItemProvider)selectedItem).getValue();
		}
		List<CallbackScriptContext> callbackScriptContexts = ScriptManager.getInstance().getCallbackScriptContexts();
		for(CallbackScriptContext callbackScriptContext : callbackScriptContexts){
			// Only started contexts are notified, and with no selection both selection fields are
			// cleared so the script does not see a value left from an earlier event.
			if(callbackScriptContext.isStarted()){
				if(sel!=null) {
					callbackScriptContext.setSelection(selectedItem);
					callbackScriptContext.setSelectionText(selectedItemText);
				}
				else {
					callbackScriptContext.setSelection(null);
					callbackScriptContext.setSelectionText(null);
				}
				callbackScriptContext.setOpenCloseItem(openedItem);
				callbackScriptContext.setOpenCloseItemText(openedItemText);
				// The collapsed item travels in the open/close fields, separate from the
				// selection.
				ScriptRunner.getInstance().onClose(callbackScriptContext);
			}
		}
	}

	/**
	 * Same gathering and unwrapping as treeCollapsed, but ends in onOpen instead of onClose.
	 */
	@Override
	public void treeExpanded(TreeEvent e) {
		Tree tree = (Tree)e.getSource();
		TreeItem[] sels = tree.getSelection();
		TreeItem sel = (sels.length>0)?sels[0]:null;
		TreeItem tr = (TreeItem)e.item;
		Object openedItem = tr.getData();
		String openedItemText = openedItem.toString();
		if(openedItem instanceof WrapperItemProvider) {
			openedItemText = ((WrapperItemProvider)openedItem).getText(((WrapperItemProvider)openedItem).getValue());
			openedItem = ((WrapperItemProvider)openedItem).getValue();
		}
		Object selectedItem = null;
		String selectedItemText = null;
		if(sel!=null) {
			selectedItem = sel.getData();
			selectedItemText = selectedItem.toString();
		}
		if(selectedItem instanceof WrapperItemProvider) {
			selectedItemText = ((WrapperItemProvider)selectedItem).getText(((WrapperItemProvider)selectedItem).getValue());
			selectedItem = ((WrapperItemProvider)selectedItem).getValue();
		}
		List<CallbackScriptContext> callbackScriptContexts = ScriptManager.getInstance().getCallbackScriptContexts();
		for(CallbackScriptContext callbackScriptContext : callbackScriptContexts){
			if(callbackScriptContext.isStarted()){
				if(sel!=null) {
					callbackScriptContext.setSelection(selectedItem);
					callbackScriptContext.setSelectionText(selectedItemText);
				}
				else {
					callbackScriptContext.setSelection(null);
					callbackScriptContext.setSelectionText(null);
				}
				callbackScriptContext.setOpenCloseItem(openedItem);
				callbackScriptContext.setOpenCloseItemText(openedItemText);
				ScriptRunner.getInstance().onOpen(callbackScriptContext);
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		Tree tree = (Tree)e.getSource();
		TreeItem[] sels = tree.getSelection();
		// A default selection (double-click or Enter) on an empty selection returns before any
		// callback runs.
		if(sels.length < 1){
			return;
		}
		TreeItem sel = sels[0];
		List<CallbackScriptContext> callbackScriptContexts = ScriptManager.getInstance().getCallbackScriptContexts();
		if(sel!=null) {
			Object selectedItem = sel.getData();
			String selectedItemText = selectedItem.toString();
			// Unlike widgetSelected, this path neither records lastSelection nor unwraps
			// IDelegateItemProvider items.
			if(selectedItem instanceof WrapperItemProvider) {
				selectedItemText = ((WrapperItemProvider)selectedItem).getText(((WrapperItemProvider)selectedItem).getValue());
				selectedItem = ((WrapperItemProvider)selectedItem).getValue();
			}
			for(CallbackScriptContext callbackScriptContext : callbackScriptContexts){
				if(callbackScriptContext.isStarted()){
					callbackScriptContext.setSelection(selectedItem);
					callbackScriptContext.setSelectionText(selectedItemText);
					ScriptRunner.getInstance().onDoubleClick(callbackScriptContext);
				}
			}
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Tree tree = (Tree)e.getSource();
		TreeItem[] sels = tree.getSelection();
		TreeItem sel = (sels.length>0)?sels[0]:null;
		List<CallbackScriptContext> callbackScriptContexts = ScriptManager.getInstance().getCallbackScriptContexts();
		if(sel!=null) {
			Object selectedItem = sel.getData();
			String selectedItemText = selectedItem.toString();
			// Nested wrappers are peeled until the value is no longer a WrapperItemProvider, then
			// delegates are peeled the same way, so a wrapper found inside a delegate stays
			// wrapped.
			while(selectedItem instanceof WrapperItemProvider) {
				selectedItemText = ((WrapperItemProvider)selectedItem).getText(((WrapperItemProvider)selectedItem).getValue());
				selectedItem = ((WrapperItemProvider)selectedItem).getValue();
			}
			while(selectedItem instanceof IDelegateItemProvider) {
				selectedItemText = ((IDelegateItemProvider)selectedItem).getText(((IDelegateItemProvider)selectedItem).getWrapped());
				selectedItem = ((IDelegateItemProvider)selectedItem).getWrapped();
			}
			// These two fields are the only selection that keyReleased later gives to accelerator
			// scripts.
			lastSelection = selectedItem;
			selectionText = selectedItemText;
			for(CallbackScriptContext callbackScriptContext : callbackScriptContexts){
				// A context is notified when its selection is a different object by identity, or
				// its text is null or different. onDeselect runs while the old selection is still
				// set, and onSelect runs after the new one is stored. Reselecting the same object
				// with the same text triggers nothing.
				if(callbackScriptContext.isStarted() && (callbackScriptContext.getSelection()!=lastSelection || callbackScriptContext.getSelectionText()==null || !callbackScriptContext.getSelectionText().equals(selectionText))){
					ScriptRunner.getInstance().onDeselect(callbackScriptContext);
					callbackScriptContext.setSelection(selectedItem);
					callbackScriptContext.setSelectionText(selectedItemText);
					ScriptRunner.getInstance().onSelect(callbackScriptContext);
				}
			}
		}
		else {
			// With no tree selection, contexts whose selection and text are both already null are
			// skipped, and the others go through onDeselect, are cleared, then get onSelect with a
			// null selection.
			lastSelection = null;
			selectionText = null;

			for(CallbackScriptContext callbackScriptContext : callbackScriptContexts){
				if(callbackScriptContext.isStarted() && (callbackScriptContext.getSelection()!=null || callbackScriptContext.getSelectionText()!=null)){
					ScriptRunner.getInstance().onDeselect(callbackScriptContext);
					callbackScriptContext.setSelection(null);
					callbackScriptContext.setSelectionText(null);
					ScriptRunner.getInstance().onSelect(callbackScriptContext);
				}
			}
		}
	}
}
