/*
 * Stand-in for the maker's text field (not available):
 * com.calveria.ab.common.ui.dialogs.fields.DynamicTextField, a text entry
 * checked by a value validator.
 */
package com.calveria.ab.common.ui.dialogs.fields;

import com.calveria.eclipse.dialogs.validators.ValueValidator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A field holding a text.
 */
public abstract class DynamicTextField extends DynamicField {

	private String value;

	private ValueValidator<String> validator;

	/**
	 * @param label
	 *            label shown before the text entry
	 */
	public DynamicTextField(String label) {
		super(label);
	}

	/**
	 * @return the text shown when the entry is created
	 */
	protected abstract String getDynamicValue();

	/**
	 * @return the text entered
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the new text
	 */
	public void setValue(String value) {
		this.value = value;
		fireChanged();
	}

	/**
	 * @param validator
	 *            checks the text entered
	 */
	public void setValidator(ValueValidator<String> validator) {
		this.validator = validator;
	}

	@Override
	public String validate() {
		if (validator == null || validator.isValid(value)) {
			return null;
		}
		return validator.getDefaultMessage();
	}

	@Override
	protected Control createWidget(Composite parent) {
		final Text text = new Text(parent, SWT.BORDER);
		text.addModifyListener(e -> setValue(text.getText()));
		String initial = getDynamicValue();
		text.setText(initial == null ? "" : initial); //$NON-NLS-1$
		return text;
	}
}
