/*
 * Stand-in for the maker's choice field (not available):
 * com.calveria.ab.common.ui.dialogs.fields.DynamicChoiceField, a drop-down
 * list of elements computed by the caller.
 */
package com.calveria.ab.common.ui.dialogs.fields;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A field holding one element chosen among a range.
 * 
 * @param <T>
 *            type of the elements
 */
public abstract class DynamicChoiceField<T> extends DynamicField {

	private T value;

	private List<T> range = new ArrayList<T>();

	private Combo combo;

	/**
	 * @param label
	 *            label shown before the drop-down list
	 */
	public DynamicChoiceField(String label) {
		super(label);
	}

	/**
	 * @return the elements to choose from
	 */
	protected abstract List<T> getDynamicValueRange();

	/**
	 * @param element
	 *            an element of the range
	 * @return the text shown for the element
	 */
	public String getText(T element) {
		return String.valueOf(element);
	}

	/**
	 * @return the element chosen
	 */
	public T getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the element to choose
	 */
	public void setValue(T value) {
		this.value = value;
		fireChanged();
	}

	/**
	 * Computes the range again and shows it.
	 */
	public void refreshDynamicValueRange() {
		range = new ArrayList<T>(getDynamicValueRange());
		if (combo != null && !combo.isDisposed()) {
			fill();
		}
	}

	private void fill() {
		combo.removeAll();
		for (T element : range) {
			combo.add(getText(element));
		}
		combo.select(range.indexOf(value));
	}

	@Override
	protected Control createWidget(Composite parent) {
		combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		refreshDynamicValueRange();
		combo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> setValue(range.get(combo.getSelectionIndex()))));
		return combo;
	}
}
