/*
 * Eclipse view part that hosts a view script's controls. One SelectionScriptDispatcher serves as
 * both the page selection listener and the paint listener, and it is registered when the part
 * control is created. initScript gives the dispatcher the script context, replaces the content
 * composite, and asks ScriptRunner to build the controls and then handle the current selection.
 * Reloads found through getView go through the same initScript path.
 */
package com.calveria.ecl.pluglet.scripting.view;

import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptRunner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class ScriptView extends ViewPart  {
	private final static String VIEW_ID = "com.calveria.ecl.pluglet.scripting.view.ScriptView";
	protected Composite parent;
	protected Composite composite;
	protected SelectionScriptDispatcher eventScriptDispatcher = new SelectionScriptDispatcher();

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		// No content exists until initScript runs, so dispose checks composite for null before
		// using it.
		composite = null;
		getSite().getPage().addSelectionListener(eventScriptDispatcher);
	}

	@Override
	public void setFocus() {
		parent.setFocus();
	}

	@Override
	public void dispose() {
		getSite().getPage().removeSelectionListener(eventScriptDispatcher);
		eventScriptDispatcher.dispose();
		// The composite may already have been disposed together with its parent, so it is only
		// disposed here while still alive.
		if(composite!=null && !composite.isDisposed()){
			composite.removePaintListener(eventScriptDispatcher);
			composite.dispose();
		}
	}

	Composite createComposite(){
		// Each init discards the previous content composite and detaches the dispatcher from it,
		// so paint events stop coming from the old widgets.
		if(composite!=null){
			composite.removePaintListener(eventScriptDispatcher);
			composite.dispose();
		}
		composite = new Composite(parent,SWT.NONE);
		composite.addPaintListener(eventScriptDispatcher);
		return composite;
	}

	public static ScriptView getView(String localId){
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow[] workbenchWindows = workbench.getWorkbenchWindows();
		for (IWorkbenchWindow iWorkbenchWindow : workbenchWindows) {
			IWorkbenchPage activePage = iWorkbenchWindow.getActivePage();
			try {
				// showView with localId as the secondary id finds or opens one view instance per
				// id. The first window whose active page succeeds is returned, a PartInitException
				// moves on to the next window, and null means no window could show the view.
				return (ScriptView)activePage.showView(VIEW_ID, localId, IWorkbenchPage.VIEW_VISIBLE);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public void setTitle(String title) {
		setPartName(title);
	}
	

	public void initScript(final ViewScriptContext viewScriptContext){
			try {
				viewScriptContext.getScript();
				// Setting the dispatcher context first copies the last accepted selection into the
				// new context before the script builds its controls.
				eventScriptDispatcher.setContext(viewScriptContext);
				Composite compo = createComposite();
				compo.setLayout(new FillLayout());
				viewScriptContext.setScriptView(this);
				viewScriptContext.setComposite(compo);
				ScriptRunner.getInstance().createControl(viewScriptContext);
				// The parent is laid out again after createControl so the new composite, which
				// uses FillLayout, gets its size.
				parent.layout();
				ScriptRunner.getInstance().selectionChanged(viewScriptContext);
			} catch (Throwable e) {
				// errors raised by the script are ignored
			}
	}
	
	/**
	 * Reload the viewScript context into the ScriptView
	 * @param viewScriptContext
	 */
	void reloadScript(final ViewScriptContext viewScriptContext){
		initScript(viewScriptContext);
	}
}
