/*
 * Stand-in for the maker's dialog field interface (not available):
 * com.calveria.eclipse.dialogs.IField, a field shown by a field dialog.
 */
package com.calveria.eclipse.dialogs;

import org.eclipse.swt.widgets.Composite;

/**
 * A field of a dialog: a label and a widget holding a value.
 */
public interface IField {

	/**
	 * Creates the label and the widget of this field.
	 * 
	 * @param parent
	 *            a composite with a two-column grid layout
	 */
	void createControl(Composite parent);

	/**
	 * @return the error message for the value of this field, or
	 *         <code>null</code> when the value is valid
	 */
	String validate();

	/**
	 * @param listener
	 *            run each time the value of this field changes
	 */
	void addChangeListener(Runnable listener);
}
