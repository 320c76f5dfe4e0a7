package com.calveria.ecl.pluglet.runtime;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scripts in the IDE started by the launcher (com.calveria.ecl.pluglet.scripting, with 003's description view and 005's preference page):
 * a pluglet in a bundle location holds an action script, an action script provider, a rule with its fix rule, a view
 * script, a callback script and the batch script t.S$Drive (resource scriptsinide/S.java) that drives the workbench
 * through PlugletServer and prints what it sees. One IDE for the four jobs.
 */
public class ScriptsInIdeTest {

	static final File DIR = new File(Pluglets.ROOT, "runtime/target/scriptsinide"), WS = new File(DIR, "ws");

	static Pluglets.Ide ide;

	static String first;

	@BeforeClass
	public static void start() throws Exception {
		PlugletViewTest.delete(DIR);
		String source = new String(Files.readAllBytes(Paths.get(ScriptsInIdeTest.class.getResource("/scriptsinide/S.java").toURI())), "UTF-8");
		// t gets the default Require-Bundle line of Pluglets.pluglet. The replace puts the UI, EMF
		// and AUTOSAR bundles that S.java needs at its front.
		File mf = new File(Pluglets.pluglet(new File(DIR, "locs/t"), "t", "bin", "t.S", source), "META-INF/MANIFEST.MF");
		Pluglets.write(mf, Pluglets.read(mf).replace("Require-Bundle: ", "Require-Bundle: org.eclipse.ui,org.eclipse.ui.ide,"
				+ "org.eclipse.ui.navigator,org.eclipse.ui.console,org.eclipse.jface.text,org.eclipse.emf.ecore,org.eclipse.emf.edit,"
				+ "org.eclipse.emf.transaction,org.artop.ecl.emf,autosar21,com.calveria.commons.treeviewer,"));
		Pluglets.preference(WS, "com.calveria.ecl.pluglet.plugin.dynamic", "BundleLocations", new File(DIR, "locs").getPath());
		ide = new Pluglets.Ide(WS);
		String out = "";
		// Up to 60 tries a second apart. The sleep also runs after the successful try.
		for (int i = 0; i < 60 && !out.contains("setup done"); i++, Thread.sleep(1000)) {
			out = ide.send("t.S$Drive", "setup"); // until the pluglet's scripts are registered
		}
		assertTrue(out, out.contains("setup done"));
		// This is taken right after setup, before any job touches the Project Explorer, so
		// firstSelection holds whatever order JUnit runs the tests in.
		first = ide.send("t.S$Drive", "first");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (ide != null) {
			ide.close();
		}
	}

	/** Callback scripts hear the first selection in the Project Explorer, the part active since the start. */
	@Test
	public void firstSelection() throws Exception {
		assertTrue(first, first.contains("seen:\n") && first.contains("select P/p\n"));
	}

	/**
	 * Job 6: the Project Explorer's context menu holds the action script in its category and sub-menu and the
	 * provider's action; both run on the selected file; the script without a label is reported in the console, though
	 * an error was printed before the workbench ran. Scripts > Run Script... lists the scripts and runs the chosen one
	 * on the selection.
	 */
	@Test
	public void actionScripts() throws Exception {
		String out = ide.send("t.S$Drive", "menu");
		// The indentation shows the nesting: category, then sub-menu, then script.
		assertTrue(out, out.contains("\nTests\n  Sub\n    Hello\n") && out.contains("\nProvided a.txt\n"));
		assertTrue(out, out.contains("\nHello ran on a.txt\nProvided ran on L/p/a.txt\n"));
		assertTrue(out, out.contains("Pluglet Scripts Console: ") && out.contains("The label of the script must be set"));
		// endsWith checks that the script chosen in the dialog ran last.
		assertTrue(out, out.contains("Select the script to execute\n  \n  Calls\n") && out.endsWith("seen:\nHello ran on a.txt\n"));
	}

	/**
	 * Job 7: the rule's action on a module definition, shown under its model file in the Project Explorer, validates
	 * it through EMF Validation and marks the file; the marker's quick fix (the fix rule) repairs the model.
	 */
	@Test
	public void ruleAndFixRule() throws Exception {
		String out = ide.send("t.S$Drive", "validate");
		assertTrue(out, out.contains("selected Module Def can\nmarker can must start upper case t.upper\nfix Capitalise\n"));
		String model = Pluglets.read(new File(WS, "p/m.arxml"));
		assertTrue(model, model.contains("shortName=\"Can\""));
	}

	/**
	 * Job 8: the view script shows in a ScriptView and follows the selection; the callback script gets the
	 * navigator's events and the action script its accelerator; their output is in the trace console.
	 */
	@Test
	public void viewAndCallbackScripts() throws Exception {
		String out = ide.send("t.S$Drive", "view");
		assertTrue(out, out.contains("view.ScriptView\nselected L/p/a.txt\nselected L/p/m.arxml\n"));
		// Drops each "label must be set" message up to its '|' so that the event sequence reads as
		// one contiguous run.
		out = ide.send("t.S$Drive", "callbacks").replaceAll("The label of the script must be set: [^|]*\\|", "");
		assertTrue(out, out.contains("Pluglet Scripts Console: ") && out.contains("|select L/p/a.txt|Hello ran on a.txt|"
				+ "close P/p|open P/p|deselect L/p/a.txt|select P/p|double click P/p|"));
	}

	/**
	 * Job 9: the pluglet-directories preference page shows BundleLocations and stores an added directory; the
	 * description view shows the description of the AUTOSAR element selected in the Project Explorer.
	 */
	@Test
	public void preferencePageAndDescription() throws Exception {
		File more = new File(DIR, "more");
		String out = ide.send("t.S$Drive", "prefs", more.getPath());
		// The configured location must appear on its own line in the page's list.
		assertTrue(out, out.contains("Pluglets directories preferences\n") && out.contains("\n" + new File(DIR, "locs") + "\n"));
		String prefs = Pluglets.read(new File(WS, ".metadata/.plugins/org.eclipse.core.runtime/.settings/com.calveria.ecl.pluglet.plugin.dynamic.prefs"));
		assertTrue(prefs, prefs.contains(more.getPath()));
		assertTrue(out, out.contains("<b>Module Def ") && out.contains("CAN &amp; driver"));
	}
}
