import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

/**
 * Action script: an entry of the contextual menus that prints the selection.
 */
public class SampleOfActionScript implements IActionScript {

	public void initialize(ActionScriptContext sc) {
		// With this label, run prints for example "SampleOfActionScript: <selection>".
		sc.setLabel(getClass().getSimpleName());
		sc.setCategory(null);
	}

	public boolean isActivable(ActionScriptContext sc) {
		// Always activable, whatever the selection.
		return true;
	}

	public boolean run(ActionScriptContext sc) {
		System.out.println(sc.getLabel() + ": " + sc.getSelection());
		return true;
	}

	public void release(ActionScriptContext sc) {
	}

}
