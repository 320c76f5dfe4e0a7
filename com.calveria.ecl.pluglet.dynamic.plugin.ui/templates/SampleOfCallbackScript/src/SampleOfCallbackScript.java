/*
 * A callback script template: initialize names it after its class with no category, isActivable
 * keeps it active in every context, and each event handler prints the context's selection to
 * standard output and returns true.
 */
import com.calveria.ecl.pluglet.scripting.context.CallbackScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.ICallbackScript;

/**
 * Callback script: called on the events of the editors, it prints them.
 */
public class SampleOfCallbackScript implements ICallbackScript {

	public void initialize(CallbackScriptContext sc) {
		sc.setLabel(getClass().getSimpleName());
		sc.setCategory(null);
	}

	public boolean isActivable(CallbackScriptContext sc) {
		return true;
	}

	public boolean onSelect(CallbackScriptContext sc) {
		System.out.println("select: " + sc.getSelection());
		return true;
	}

	public boolean onDeselect(CallbackScriptContext sc) {
		System.out.println("deselect: " + sc.getSelection());
		return true;
	}

	/**
	 * Open and close events print the item's text instead of the selection.
	 */
	public boolean onOpen(CallbackScriptContext sc) {
		System.out.println("open: " + sc.getOpenCloseItemText());
		return true;
	}

	public boolean onClose(CallbackScriptContext sc) {
		System.out.println("close: " + sc.getOpenCloseItemText());
		return true;
	}

	public boolean onDoubleClick(CallbackScriptContext sc) {
		System.out.println("double click: " + sc.getSelection());
		return true;
	}

	public void release(CallbackScriptContext sc) {
	}

}
