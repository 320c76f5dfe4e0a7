package com.calveria.ecl.pluglet.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scripting command line (006 CLIApplication), its built-in batch scripts, automatic service registration (007),
 * PlugletServer and the script listeners / stopped scripts, run by the launcher on a test pluglet installed from a
 * BundleLocations directory.
 */
public class CommandLineTest {

	static final File DIR = new File(Pluglets.ROOT, "runtime/target/commandline");

	/**
	 * Every generated source starts with HEAD, so the scripts can use the scripting classes
	 * unqualified; its package must match the "t6." class names.
	 */
	static final String PLUGLET = "t6.pluglet", HEAD = "package t6;\nimport com.calveria.ecl.pluglet.scripting.*;\n"
			+ "import com.calveria.ecl.pluglet.scripting.context.*;\nimport com.calveria.ecl.pluglet.scripting.script.impl.*;\n";

	/**
	 * Makes the test pluglet: batch scripts Echo (prints its arguments, logs, ends with -code), Wait (makes project
	 * p6, waits for "Wait -quit"), State (runs Act through ScriptRunner, -stop stops it and saves the workspace),
	 * Reg (registers a batch script as a service and unregisters it), Valid (validates EClasses named by its
	 * arguments), action script Act, rule XRule on EClasses named X..., and Listener contributed to the scripting
	 * extension point.
	 */
	static void pluglet(File locs) throws Exception {
		// After "bin" the arguments come in pairs of class name and source; the returned directory
		// is the pluglet's, whose manifest and plugin.xml are changed below.
		File dir = Pluglets.pluglet(new File(locs, PLUGLET), PLUGLET, "bin",
				"t6.Echo", HEAD + "public class Echo extends CLIApplication.AbstractBatchScript {\n"
						+ "public void main(String[] a) throws Exception { System.out.println(\"ECHO \" + java.util.Arrays.asList(a) + \" name=\" + arg(\"name\", false));\n"
						+ " org.eclipse.core.runtime.Platform.getLog(getClass()).warn(\"ECHO LOG \" + arg(\"code\", false));\n"
						+ " if (arg(\"code\", false) != null) error(\"exit as asked\", Integer.parseInt(arg(\"code\", false))); }\n"
						+ "public void usage() { printUsage(\"[-code <n>]\"); } }",
				"t6.Wait", HEAD + "public class Wait extends CLIApplication.AbstractBatchScript { static volatile boolean quit;\n"
						+ "public void main(String[] a) throws Exception { if (quit = argIsTrue(\"quit\", false)) return;\n"
						+ " createProject(\"p6\", monitor); while (!quit) Thread.sleep(100); }\n"
						+ "public void usage() { } }",
				"t6.State", HEAD + "public class State extends CLIApplication.AbstractBatchScript {\n"
						+ "public void main(String[] a) throws Exception {\n"
						+ " for (ActionScriptContext c : ScriptManager.getInstance().getActionScriptContexts()) if (c.getScript() instanceof Act) {\n"
						+ "  System.out.println(\"STARTED \" + c.isStarted()); c.setSelection(null); c.setSelectedElements(null); ScriptRunner.getInstance().run(c);\n"
						+ "  if (argIsTrue(\"stop\", false)) { c.stop(); org.eclipse.core.resources.ResourcesPlugin.getWorkspace().save(true, null); } } }\n"
						+ "public void usage() { } }",
				"t6.Reg", HEAD + "public class Reg extends CLIApplication.AbstractBatchScript {\n"
						+ "public void main(String[] a) throws Exception { org.osgi.framework.FrameworkUtil.getBundle(getClass()).getBundleContext().registerService(com.calveria.ecl.pluglet.scripting.iscript.IScript.class.getName(),\n"
						+ " new CLIApplication.AbstractBatchScript() { public void main(String[] a) { } public void usage() { } }, null).unregister(); }\n"
						+ "public void usage() { } }",
				"t6.Valid", HEAD + "public class Valid extends CLIApplication.AbstractBatchScript {\n"
						+ "public void main(String[] a) throws Exception { for (String n : a) { org.eclipse.emf.ecore.EClass c = org.eclipse.emf.ecore.EcoreFactory.eINSTANCE.createEClass(); c.setName(n);\n"
						+ " org.eclipse.emf.validation.service.IBatchValidator v = (org.eclipse.emf.validation.service.IBatchValidator) org.eclipse.emf.validation.service.ModelValidationService.getInstance().newValidator(org.eclipse.emf.validation.model.EvaluationMode.BATCH);\n"
						+ " v.setIncludeLiveConstraints(true); System.out.println(n + \" \" + v.validate(c).isOK()); } }\n"
						+ "public void usage() { } }",
				"t6.XRule", HEAD + "public class XRule implements com.calveria.ecl.pluglet.scripting.iscript.IRuleScript {\n"
						+ "public void initialize(RuleScriptContext c) { c.setId(\"t6.x\"); c.setLabel(\"X\"); c.setLevel(RuleScriptContext.LEVEL_ERROR); }\n"
						+ "public boolean isActivable(RuleScriptContext c) { return c.getSelection() instanceof org.eclipse.emf.ecore.EClass && ((org.eclipse.emf.ecore.EClass) c.getSelection()).getName().startsWith(\"X\"); }\n"
						+ "public String check(RuleScriptContext c) { return \"X rule\"; } public void release(RuleScriptContext c) { } }",
				"t6.Act", HEAD + "public class Act implements com.calveria.ecl.pluglet.scripting.iscript.IActionScript {\n"
						+ "public void initialize(ActionScriptContext c) { } public boolean isActivable(ActionScriptContext c) { return true; }\n"
						+ "public void release(ActionScriptContext c) { }\n"
						+ "public boolean run(ActionScriptContext c) { System.out.println(\"ACT on \" + java.util.Arrays.asList(c.getSelectedElements())); return true; } }",
				"t6.Listener", HEAD + "public class Listener implements com.calveria.ecl.pluglet.scripting.script.IScriptListener {\n"
						+ "public void preExecuteMethod(ScriptContext c, String m) { System.out.println(\"PRE \" + m + \" \" + c.getId()); }\n"
						+ "public void postExecuteMethod(ScriptContext c, String m, Object r) { System.out.println(\"POST \" + m + \" \" + c.getId()); } }");
		File mf = new File(dir, "META-INF/MANIFEST.MF");
		// Valid and XRule use EMF Ecore and EMF validation, so both bundles are put first in
		// Require-Bundle; this depends on the generated manifest having a "Require-Bundle: "
		// header.
		Pluglets.write(mf, Pluglets.read(mf).replace("Require-Bundle: ", "Require-Bundle: org.eclipse.emf.ecore,org.eclipse.emf.validation,"));
		// plugin.xml is replaced so that the pluglet contributes Listener; the PRE and POST lines
		// asserted in plugletServer come from it.
		Pluglets.write(new File(dir, "plugin.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugin><extension "
				+ "point=\"com.calveria.ecl.pluglet.scripting.scripting\"><scriptListener class=\"t6.Listener\"/></extension></plugin>\n");
	}

	/** A new workspace in dir whose BundleLocations preference names the test pluglet's directory dir/locs. */
	static File workspace(File dir, String name) throws Exception {
		File ws = new File(dir, name);
		// The preference is written before the workspace is first used, so the runtime finds the
		// pluglets of dir/locs when it starts.
		Pluglets.preference(ws, "com.calveria.ecl.pluglet.plugin.dynamic", "BundleLocations", new File(dir, "locs").getPath());
		return ws;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		if (DIR.exists()) {
			// Deepest paths first, so each directory is already empty when it is deleted; failed
			// deletes are ignored.
			Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// The pluglet is built once for every test; each test takes its own workspace so runs
		// share no state.
		pluglet(new File(DIR, "locs"));
	}

	/** Job 1: -pluglet -script, an argument file with %ENV%, -verbose, -log, and the script's exit code. */
	@Test
	public void commandLine() throws Exception {
		File args = new File(DIR, "args.txt"), log = new File(DIR, "logs/echo.log");
		// The launcher expands %HOME% from the environment and puts the file's arguments in place
		// of -@, which gives the order asserted below.
		Pluglets.write(args, "-name \"%HOME%\" -verbose\n");
		Pluglets.Run run = Pluglets.run("cli", workspace(DIR, "ws1"), "-pluglet", PLUGLET, "-script", "t6.Echo",
				"-@" + args, "-log", log.getPath(), "-code", "7");
		// Echo's error("exit as asked", 7) becomes the process exit code.
		assertEquals(run.toString(), 7, run.exitCode);
		assertTrue(run.output, run.output.contains("ECHO [-name, " + System.getenv("HOME") + ", -verbose, -log, " + log + ", -code, 7] name=" + System.getenv("HOME")));
		assertTrue(run.output, run.output.contains(": Starting Echo."));
		// The platform log warning goes to the file named by -log.
		assertTrue(Pluglets.read(log).contains("ECHO LOG 7"));
	}

	/** The command line's own errors: no -pluglet, and a script the pluglet does not have. */
	@Test
	public void commandLineErrors() throws Exception {
		Pluglets.Run run = Pluglets.run("cli", workspace(DIR, "ws2"), "-script", "t6.Echo");
		assertNotEquals(run.toString(), 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Missing arg for : pluglet"));
		run = Pluglets.run("cli", workspace(DIR, "ws2"), "-pluglet", PLUGLET, "-script", "t6.Nope");
		assertNotEquals(run.toString(), 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Cannot find the script: t6.Nope"));
	}

	/** Job 2: cli.Help from the command line lists the built-in batch scripts (006 registered through 007). */
	@Test
	public void help() throws Exception {
		// The built-in batch scripts belong to the scripting bundle itself, so it is the pluglet
		// named here.
		Pluglets.Run run = Pluglets.run("cli", workspace(DIR, "ws3"), "-pluglet", "com.calveria.ecl.pluglet.scripting",
				"-script", "com.calveria.ecl.pluglet.scripting.cli.Help");
		assertEquals(run.toString(), 0, run.exitCode);
		for (String s : new String[] { "Dir", "Help", "Project", "Workbench", "Workspace" }) {
			assertTrue(run.output, run.output.contains(" - " + s + "\n"));
		}
	}

	/**
	 * Jobs 4, 5 and 8, and the built-in scripts through the AB.exe command line: PlugletServer of a cli run publishes
	 * its port, listens on the loopback address only, runs batch and action scripts for a client and answers errors
	 * with a return code; cli.Help -all lists the pluglet's scripts registered by 007; a rule applies to the objects
	 * it is active on; the listener is called around a script run; a script stopped and saved stays stopped after a
	 * restart.
	 */
	@Test
	public void plugletServer() throws Exception {
		File ws = workspace(DIR, "ws4"), port = new File(DIR, "ws4.port");
		Pluglets.Ide server = new Pluglets.Ide(ws, "cli", "-pluglet", PLUGLET, "-script", "t6.Wait");
		// Waits up to 120 x 0.5 s = 60 s for Wait to create p6; once it has, the port file is
		// there too.
		for (int i = 0; i < 120 && !new File(ws, "p6/.project").exists(); i++) {
			Thread.sleep(500); // the port is published before the application runs Wait
		}
		// m.ecore is written straight to disk; the Workspace refresh below makes it visible, and
		// "autoBuild off" is checked in the saved preferences after exit.
		Pluglets.write(new File(ws, "p6/m.ecore"), "<ecore:EPackage xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" xmi:version=\"2.0\" name=\"m\"><eClassifiers xsi:type=\"ecore:EClass\" name=\"Foo\"/></ecore:EPackage>");
		try {
			server.send("Workspace", "refresh", "autoBuild", "off");
			int p = Integer.parseInt(Pluglets.read(port).trim());
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					// Every non-loopback address must fail within 2 s; a refused connection and a
					// timeout both end in IOException.
					if (!a.isLoopbackAddress()) {
						try (Socket s = new Socket()) {
							s.connect(new InetSocketAddress(a, p), 2000);
							fail("PlugletServer answers on " + a);
						} catch (IOException e) {
							// not reachable: it listens on the loopback address only
						}
					}
				}
			}
			// One run per argument: the project by its path, then the EClass reached by the URI
			// fragment in m.ecore.
			String out = server.send("Act", "/p6", "/p6/m.ecore//@eClassifiers.0");
			assertTrue(out, out.startsWith("ACT on [P/p6]\nACT on [org.eclipse.emf.ecore.impl.EClassImpl@") && out.contains("(name: Foo)"));
			out = server.send("Dir", "-r", "/p6");
			assertTrue(out, out.contains("/p6/.project\n") && out.contains("/p6/m.ecore//Foo\n"));
			server.send("Reg"); // the pluglet's other batch scripts stay when the one Reg registered goes
			String help = server.send("Help", "-all");
			assertTrue(help, help.contains(" - Act (A)\n") && help.contains(" - Echo (B)\n"));
			out = server.send("Valid", "A", "Xb"); // two objects of a class, the rule active on the second only
			assertTrue(out, out.contains("A true\nXb false\n"));
			// -stop stops Act and saves the workspace; the restart at the end checks that the stop
			// was kept.
			out = server.send("State", "-stop");
			assertTrue(out, out.contains("STARTED true\nPRE run t6.Act\nACT on []\nPOST run t6.Act\n"));
			// A script is found by its full name or its short name, and the return code trailer
			// carries Echo's -code.
			out = server.send("t6.Echo", "a", "-name", "x", "-code", "3");
			assertTrue(out, out.contains("ECHO [a, -name, x, -code, 3] name=x") && out.endsWith("AB-Server-Return-Code: 3\n"));
			out = server.send("Echo", "-h");
			assertTrue(out, out.startsWith("Usage:\nAB.exe t6.Echo\n") && out.contains("[-verbose] [-code <n>]"));
			// A script the pluglet does not have answers with return code 255.
			assertTrue(server.send("Nope").endsWith("AB-Server-Return-Code: 255\n"));
			server.send("Project", "-name", "p6", "delete");
		} finally {
			// In finally so that Wait's loop ends even when an assertion fails and the cli process
			// is not left running.
			server.send("Wait", "-quit");
		}
		assertEquals(0, server.waitFor());
		// The port file exists only while the server runs.
		assertFalse(port.exists());
		assertFalse(new File(ws, "p6").exists());
		assertTrue(Pluglets.read(new File(ws, ".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.core.resources.prefs"))
				.contains("description.autobuilding=false"));
		// A new process on the same workspace, so the stopped state must come from what was saved.
		Pluglets.Run run = Pluglets.run("cli", ws, "-pluglet", PLUGLET, "-script", "t6.State");
		assertTrue(run.output, run.output.contains("STARTED false"));
	}

	/**
	 * 007: an automatic interface added after the pluglet was scanned, the pluglet then scanned again: the new
	 * interface's implementation is registered, the scripts registered before are not registered twice.
	 */
	@Test
	public void secondAutomaticInterface() throws Exception {
		// A separate locations directory keeps t7.pluglet out of the workspaces of the other
		// tests.
		File dir = Pluglets.pluglet(new File(DIR, "locs7/t7.pluglet"), "t7.pluglet", "bin",
				"t7.Extra", "package t7;\npublic interface Extra { }",
				"t7.Job", "package t7;\npublic class Job implements Extra { }",
				"t7.Count", "package t7;\nimport org.osgi.framework.*;\nimport com.calveria.ecl.pluglet.service.auto.AutomaticServiceRegistration;\n"
						+ "public class Count extends com.calveria.ecl.pluglet.scripting.CLIApplication.AbstractBatchScript {\n"
						+ "public void main(String[] a) throws Exception { BundleContext c = FrameworkUtil.getBundle(getClass()).getBundleContext();\n"
						+ " int before = c.getBundle().getRegisteredServices().length;\n"
						+ " AutomaticServiceRegistration r = c.getService(c.getServiceReference(AutomaticServiceRegistration.class));\n"
						+ " r.addAutomaticService(Extra.class); r.forceRegisterServices(c.getBundle());\n"
						+ " System.out.println(\"SERVICES \" + before + \" \" + c.getBundle().getRegisteredServices().length); }\n"
						+ "public void usage() { } }");
		File manifest = new File(dir, "META-INF/MANIFEST.MF");
		// Count uses the automatic service package; this depends on the manifest line ending in
		// "pluglet.scripting".
		Pluglets.write(manifest, Pluglets.read(manifest).replace("pluglet.scripting\n", "pluglet.scripting,com.calveria.ecl.pluglet.service.auto\n"));
		File ws = new File(DIR, "ws7");
		Pluglets.preference(ws, "com.calveria.ecl.pluglet.plugin.dynamic", "BundleLocations", new File(DIR, "locs7").getPath());
		Pluglets.Run run = Pluglets.run("cli", ws, "-pluglet", "t7.pluglet", "-script", "t7.Count");
		// Before, only Count is registered (1); after Extra is added, Job joins it (2), and Count
		// is not registered a second time.
		assertTrue(run.toString(), run.output.contains("SERVICES 1 2\n"));
	}
}
