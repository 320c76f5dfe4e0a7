/*
 * Stand-in for the maker's dialog field base (not available): the label and
 * the change listeners shared by the dynamic fields of
 * com.calveria.ab.common.ui.dialogs.fields.
 */
package com.calveria.ab.common.ui.dialogs.fields;

import com.calveria.eclipse.dialogs.IField;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A labelled field telling its listeners when its value changes.
 */
public abstract class DynamicField implements IField {

	/**
	 * Label shown before the widget.
	 */
	protected final String label;

	private final List<Runnable> listeners = new ArrayList<Runnable>();

	/**
	 * @param label
	 *            label shown before the widget
	 */
	protected DynamicField(String label) {
		this.label = label;
	}

	@Override
	public void createControl(Composite parent) {
		Label l = new Label(parent, SWT.NONE);
		l.setText(label);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		Control widget = createWidget(parent);
		if (widget.getLayoutData() == null) {
			widget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
	}

	/**
	 * Creates the widget showing the value.
	 * 
	 * @param parent
	 *            the composite of the dialog
	 * @return the widget
	 */
	protected abstract Control createWidget(Composite parent);

	@Override
	public String validate() {
		return null;
	}

	@Override
	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}

	/**
	 * Tells the listeners that the value changed.
	 */
	protected void fireChanged() {
		for (Runnable listener : new ArrayList<Runnable>(listeners)) {
			listener.run();
		}
	}
}
