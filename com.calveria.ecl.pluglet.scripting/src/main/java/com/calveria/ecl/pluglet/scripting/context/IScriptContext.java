/*
 * Defines what a script can read from its context: the script itself, the selection and its text,
 * the viewer and the accelerator. It also lets the script set a label, request a refresh, and test
 * the selection type or the view name.
 */
package com.calveria.ecl.pluglet.scripting.context;

import com.calveria.ecl.pluglet.scripting.iscript.IAbstractScript;

import org.eclipse.jface.viewers.Viewer;

public interface IScriptContext<T extends IAbstractScript> {

	public Integer getAccelerator();

	public void setAccelerator(Integer accelerator);

	public T getScript();

	public Object getSelection();

	public String getSelectionText();

	public Viewer getViewer();

	/**
	 * @deprecated uses views part names instead
	 */
	@Deprecated
	public String getViewType();

	public void setLabel(String label);

	void refresh();

	void refresh(boolean requireSave);

	public <E> boolean selectionMatches( Class<E> selectionType );

	/**
	 * ScriptContext builds a regular expression from viewName and matches it anywhere inside
	 * targetView.
	 */
	public boolean viewMatches( String viewName );

}
