package com.calveria.ecl.pluglet.scripting.context;

import com.calveria.ecl.pluglet.scripting.iscript.IViewScript;
import com.calveria.ecl.pluglet.scripting.view.ScriptView;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Context for view scripts. It bundles the script view, the SWT composite and the current paint
 * event.
 */
public class ViewScriptContext extends ScriptContext<IViewScript> {

	/** <code>viewID</code> ViewScriptContext is static to one view */
	protected String viewID;
	
	/** <code>scriptView</code> */
	protected ScriptView scriptView;
	
	/** <code>composite</code> composite win which the SWT object view is set */
	protected Composite composite;

	/** <code>event</code>  */
	protected PaintEvent event;

	/**
	 * @return the composite
	 */
	public Composite getComposite() {
		return composite;
	}

	/**
	 * @param composite
	 *            the composite to set
	 */
	public void setComposite(Composite composite) {
		// The composite is stored as given. Nothing here creates it or disposes of it.
		this.composite = composite;
	}

	/**
	 * @return the event
	 */
	public PaintEvent getEvent() {
		return event;
	}

	/**
	 * @param event
	 *            the event to set
	 */
	public void setEvent(PaintEvent event) {
		// Holds only the latest paint event; each call replaces the one before.
		this.event = event;
	}

	/**
	 * @return the scriptView
	 */
	public ScriptView getScriptView() {
		return scriptView;
	}

	/**
	 * @param view
	 *            the scriptView to set
	 */
	public void setScriptView(ScriptView view) {
		this.scriptView = view;
	}

	/**
	 * @return the viewID
	 */
	public String getViewID() {
		return viewID;
	}
	
	/**
	 * @param viewID
	 *            the viewID to set
	 */
	public void setViewID(String viewID) {
		this.viewID = viewID;
	}
}
