/*
 * Stand-in for the maker's list field (not available):
 * com.calveria.ab.common.ui.dialogs.fields.DynamicListField, a list of
 * elements computed by the caller, from which the user selects some.
 */
package com.calveria.ab.common.ui.dialogs.fields;

import com.calveria.eclipse.dialogs.IField;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A field holding the elements selected in a list.
 * 
 * @param <T>
 *            type of the elements
 */
public abstract class DynamicListField<T> extends DynamicField {

	/**
	 * The elements selected.
	 */
	protected List<T> selections = new ArrayList<T>();

	private List<T> items = new ArrayList<T>();

	private int numLines = 5;

	private boolean multiple;

	private org.eclipse.swt.widgets.List list;

	/**
	 * @param label
	 *            label shown before the list
	 */
	public DynamicListField(String label) {
		super(label);
	}

	/**
	 * @return the elements shown in the list
	 */
	protected abstract List<T> getDynamicValue();

	/**
	 * @param element
	 *            an element of the list
	 * @return the text shown for the element
	 */
	public String getText(T element) {
		return String.valueOf(element);
	}

	/**
	 * @return the elements selected
	 */
	public List<T> getSelections() {
		return selections;
	}

	/**
	 * @param value
	 *            the elements to select
	 */
	public void setSelections(List<T> value) {
		selections = new ArrayList<T>(value);
	}

	/**
	 * @param numLines
	 *            number of lines the list shows
	 */
	public void setNumLines(int numLines) {
		this.numLines = numLines;
	}

	/**
	 * @param multiple
	 *            <code>true</code> to allow selecting several elements
	 */
	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	/**
	 * Computes the elements of the list again each time the value of a field
	 * changes.
	 * 
	 * @param field
	 *            the field the elements depend on
	 */
	public void refreshFor(IField field) {
		field.addChangeListener(this::refresh);
	}

	private void refresh() {
		items = new ArrayList<T>(getDynamicValue());
		List<T> kept = new ArrayList<T>(selections);
		kept.retainAll(items);
		setSelections(kept);
		if (list != null && !list.isDisposed()) {
			fill();
		}
		fireChanged();
	}

	private void fill() {
		list.removeAll();
		for (T element : items) {
			list.add(getText(element));
		}
		for (T element : selections) {
			list.select(items.indexOf(element));
		}
	}

	@Override
	protected Control createWidget(Composite parent) {
		list = new org.eclipse.swt.widgets.List(parent, SWT.BORDER | SWT.V_SCROLL | (multiple ? SWT.MULTI : SWT.SINGLE));
		items = new ArrayList<T>(getDynamicValue());
		fill();
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = numLines * list.getItemHeight();
		list.setLayoutData(data);
		list.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			List<T> selected = new ArrayList<T>();
			for (int index : list.getSelectionIndices()) {
				selected.add(items.get(index));
			}
			setSelections(selected);
			fireChanged();
		}));
		return list;
	}
}
