/*
 * A view script template whose view, made in createControl, is a wrapping label that
 * selectionChanged fills with the text of the current selection; the other hooks do nothing,
 * returning true where a result is needed.
 */
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IViewScript;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

/**
 * View script: a view that shows the current selection.
 */
public class SampleOfViewScript implements IViewScript {

	protected Label label;

	public void initialize(ViewScriptContext sc) {
		sc.setLabel(getClass().getSimpleName());
		sc.setViewID(getClass().getName());
		sc.setCategory(null);
	}

	public boolean isActivable(ViewScriptContext sc) {
		return true;
	}

	public boolean run(ViewScriptContext sc) {
		return true;
	}

	public void createControl(ViewScriptContext sc) {
		label = new Label(sc.getComposite(), SWT.WRAP);
	}

	public void paint(ViewScriptContext sc) {
	}

	public void selectionChanged(ViewScriptContext sc) {
		// Skips the update before createControl has run or once the label's widget is disposed.
		if (label != null && !label.isDisposed()) {
			label.setText(String.valueOf(sc.getSelection()));
		}
	}

	public void release(ViewScriptContext sc) {
	}

}
