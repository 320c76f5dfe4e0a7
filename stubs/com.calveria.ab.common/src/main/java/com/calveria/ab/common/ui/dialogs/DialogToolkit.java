/*
 * Stand-in for the maker's dialog toolkit (not available):
 * com.calveria.ab.common.ui.dialogs.DialogToolkit, opens a modal dialog
 * showing fields and keeps the values entered in them.
 */
package com.calveria.ab.common.ui.dialogs;

import com.calveria.eclipse.dialogs.IField;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens dialogs asking for the values of fields.
 */
public class DialogToolkit {

	/**
	 * Opens a modal dialog showing the fields one a row. The OK button is
	 * enabled only while every field is valid; the fields hold the values
	 * entered when this method returns.
	 * 
	 * @param style
	 *            SWT style bits added to the dialog shell's style
	 * @param title
	 *            title of the dialog
	 * @param fields
	 *            the fields to show
	 * @throws OperationCanceledException
	 *             if the user cancels the dialog
	 */
	public void openDialog(int style, String title, IField[] fields) {
		FieldDialog dialog = new FieldDialog(Display.getDefault().getActiveShell(), style, title, fields);
		if (dialog.open() != Window.OK) {
			throw new OperationCanceledException();
		}
	}

	/**
	 * The dialog showing the fields and the first error among their values.
	 */
	private static class FieldDialog extends TitleAreaDialog {

		private final String title;

		private final IField[] fields;

		FieldDialog(Shell parentShell, int style, String title, IField[] fields) {
			super(parentShell);
			setShellStyle(getShellStyle() | style);
			this.title = title;
			this.fields = fields;
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(title);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			Composite composite = new Composite(area, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			setTitle(title);
			for (IField field : fields) {
				field.createControl(composite);
				field.addChangeListener(this::validate);
			}
			return area;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			validate();
		}

		/**
		 * Shows the first error message of the fields and enables OK when
		 * there is none.
		 */
		private void validate() {
			Button ok = getButton(IDialogConstants.OK_ID);
			if (ok == null || ok.isDisposed()) {
				return;
			}
			String message = null;
			for (int i = 0; message == null && i < fields.length; i++) {
				message = fields[i].validate();
			}
			setErrorMessage(message);
			ok.setEnabled(message == null);
		}
	}
}
