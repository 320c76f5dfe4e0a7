/*
 * Builds one IDE for a run of tests: start writes pluglets, PDE projects and preferences under
 * DIR, launches the IDE and polls the uitest.Ui batch script until its setup reports uitest.proj
 * active. Each job sends one "-do" command to that script through PlugletServer and checks the
 * text it printed, and sometimes files it left in the workspace or export folder. The methods run
 * in name order against the one IDE held in the static ide field, so each job sees the workspace
 * as the earlier jobs left it; stop closes the IDE after the last job.
 */
package com.calveria.ecl.pluglet.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Pluglets view and the pluglet actions (com.calveria.ecl.pluglet.dynamic.plugin.ui) in the IDE started by the launcher: a batch script of a test
 * pluglet (resource plugletview/Ui.java) drives them in the UI thread through PlugletServer and prints what it sees.
 * One IDE for the six jobs, run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlugletViewTest {

	/**
	 * WS is the workspace, LOCS the bundle location that holds the driver and the sample, IMP
	 * holds a pluglet to import and EXP receives exported jars; prepare deletes all of DIR first.
	 */
	static final File DIR = new File(Pluglets.ROOT, "runtime/target/plugletview"), WS = new File(DIR, "ws"),
			LOCS = new File(DIR, "locs"), IMP = new File(DIR, "imp"), EXP = new File(DIR, "exp");

	/**
	 * Stays null if prepare or the Ide constructor throws, which is why stop checks it before
	 * closing.
	 */
	static Pluglets.Ide ide;

	@BeforeClass
	public static void start() throws Exception {
		prepare();
		ide = new Pluglets.Ide(WS);
		String out;
		// send runs before the bound check, so the loop sends at most 61 times with 60 one-second
		// sleeps; whatever the last reply was, assertHas below decides.
		for (int i = 0; (out = ide.send("uitest.Ui", "-do", "setup", "-arg", "uitest.proj")).contains("not found") && i < 60; i++) {
			Thread.sleep(1000); // the driver is registered after the server's start
		}
		assertHas(out, "setup uitest.proj: active");
	}

	/** The driver and a sample pluglet in a bundle location, PDE projects in the workspace, a pluglet to import. */
	static void prepare() throws Exception {
		delete(DIR);
		String driver = new String(Files.readAllBytes(Paths.get(PlugletViewTest.class.getResource("/plugletview/Ui.java").toURI())), "UTF-8");
		Pluglets.pluglet(new File(LOCS, "uitest.driver"), "uitest.driver", "bin", "uitest.Ui", driver);
		// pluglet() compiles against every jar of the runtime, so this rewrite does not affect
		// compiling; it replaces the generated manifest that the runtime resolves, dropping the
		// singleton directive, setting the class path to bin and requiring the UI, EMF and tree
		// viewer bundles.
		Pluglets.write(new File(LOCS, "uitest.driver/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: uitest.driver\nBundle-Version: 1.0.0\nBundle-ClassPath: bin\nAutomatic-Registering-Services: true\n"
				+ "Require-Bundle: org.eclipse.core.runtime,org.eclipse.core.resources,org.eclipse.ui,org.eclipse.jface,org.eclipse.swt,\n"
				+ " com.calveria.ecl.pluglet.scripting,com.calveria.ecl.pluglet.plugin.dynamic,org.eclipse.ui.navigator,org.eclipse.emf.ecore,\n"
				+ " org.eclipse.emf.transaction,org.artop.ecl.emf,com.calveria.commons.treeviewer\n");
		// The category is pasted in as Java text: "\"Cat\"" gives SampleA the category Cat, while
		// null gives SampleB none, and job1 expects it to be listed as UNCLASSIFIED.
		Pluglets.pluglet(new File(LOCS, "uitest.sample"), "uitest.sample", "bin", "uitest.SampleA", script("SampleA", "\"Cat\""),
				"uitest.SampleB", script("SampleB", null));
		// uitest.proj is a compiled pluglet plus PDE project files without the Java nature, placed
		// directly in the workspace folder rather than in a bundle location.
		File manifest = new File(project(Pluglets.pluglet(new File(WS, "uitest.proj"), "uitest.proj", "bin", "uitest.ProjScript",
				script("ProjScript", null)), false), "META-INF/MANIFEST.MF");
		// Appended after the manifest written by pluglet(), so every generated header is kept.
		Pluglets.write(manifest, Pluglets.read(manifest) + "Bundle-RequiredExecutionEnvironment: JavaSE-17\n"); // exported with this JRE
		Pluglets.pluglet(new File(IMP, "uitest.imp"), "uitest.imp", "bin", "uitest.ImpScript", script("ImpScript", null));
		// uitest.conv has a Java nature and a source but no compiled class, and uitest.add is a
		// plain PDE project; both get a manifest without Automatic-Registering-Services or the
		// scripting bundle, which is what job4 checks the conversion against.
		File conv = project(new File(WS, "uitest.conv"), true);
		Pluglets.write(new File(conv, "src/uitest/ConvScript.java"), script("ConvScript", null));
		for (File dir : new File[] { conv, project(new File(WS, "uitest.add"), false) }) {
			Pluglets.write(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
					+ "Bundle-SymbolicName: " + dir.getName() + "\nBundle-Version: 1.0.0\nRequire-Bundle: org.eclipse.core.runtime\n");
		}
		EXP.mkdirs();
		Pluglets.preference(WS, "com.calveria.ecl.pluglet.plugin.dynamic", "BundleLocations", LOCS.getPath());
		// Marks SampleB as stopped before the IDE starts, which job1 expects to see as SampleB
		// {overlay}.
		Pluglets.preference(WS, "stoppedScripts", "stoppedScripts", "uitest.sample/uitest.SampleB;");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (ide != null) {
			ide.close();
		}
	}

	@Test
	public void job1PlugletView() throws Exception {
		String out = ide.send("uitest.Ui", "-do", "view", "-arg", "locs");
		assertHas(out, "uitest.proj [dynamic]\n  ProjScript\nuitest.sample  {overlay}\n  SampleB {overlay}\n  Cat\n    SampleA\n",
				"uitest.sample  (reference:file:" + LOCS + "/uitest.sample) {overlay}\n",
				"== category (2 items)\nCat\n  uitest.sample \n    SampleA\nUNCLASSIFIED {overlay}\n", "  uitest.sample  {overlay}\n    SampleB {overlay}\n",
				"== not under location (1 items)\nuitest.proj [dynamic]\n", "\norg.eclipse.ui.ide \n", "editor: ProjScript.java\n");
	}

	@Test
	public void job2StartStopReload() throws Exception {
		String out = ide.send("uitest.Ui", "-do", "lifecycle", "-arg", "uitest.proj");
		assertHas(out, "stopBundleAction: stopped updated\nstartBundleAction: active\nreloadBundleAction: active updated\n",
				"== script stopped (3 items)\nuitest.proj [dynamic] {overlay}\n  ProjScript {overlay}\n", "uitest.proj [not synchronized]",
				"== reloaded (3 items)\nuitest.proj [dynamic]", "StopPluginContributor enabled=true: stopped updated\n"
						+ "StartPluginContributor enabled=true: active\nReloadPluginContributor enabled=true: active updated\n",
				"ReloadInvalidatedPluginContributor enabled=true: invalidated=0\n");
		// The lifecycle job must leave ProjScript recorded as stopped in the stoppedScripts
		// preference file.
		assertHas(Pluglets.read(new File(WS, ".metadata/.plugins/org.eclipse.core.runtime/.settings/stoppedScripts.prefs")),
				"uitest.proj/uitest.ProjScript;");
	}

	@Test
	public void job3CreateFromTemplates() throws Exception {
		String out = ide.send("uitest.Ui", "-do", "create");
		// For each of the six template kinds, the create command must register both the New and
		// the More variant.
		for (String kind : new String[] { "Action", "Batch", "Callback", "Rule", "FixRule", "View" }) {
			assertHas(out, "New" + kind + " registered\n", "More" + kind + " registered\n");
		}
		assertHas(out, "NewComStack registered\n", "NewView [dynamic]\n  NewView\n", "\n  MoreView\n",
				"NewComStack [dynamic]\n  NewComStack Configuration Assistant\n", "Pkg holds ModuleDef Com\n"
						+ "Pkg holds ModuleConfiguration Can of ModuleDef Can\nPkg holds ModuleConfiguration Com of ModuleDef Com\n");
		assertFalse(out, out.contains("NewComStack build error"));
		assertHas(Pluglets.read(new File(WS, "NewComStack/src/ComStack/NewComStack.java")), "import Pkg.Can;\nimport Pkg.Com;\n");
	}

	@Test
	public void job4ConvertAndAdd() throws Exception {
		String out = ide.send("uitest.Ui", "-do", "convert", "-arg", "uitest.conv,uitest.add");
		assertHas(out, "DynamicPluginActionContributor enabled=true", ": active ConvScript registered=true\n",
				"AddDynamicPluginActionContributor enabled=true: active\n");
		assertHas(Pluglets.read(new File(WS, "uitest.conv/META-INF/MANIFEST.MF")), "Automatic-Registering-Services: true",
				" com.calveria.ecl.pluglet.scripting,");
		assertFalse(Pluglets.read(new File(WS, "uitest.add/META-INF/MANIFEST.MF")).contains("Automatic-Registering-Services"));
	}

	@Test
	public void job5ImportExport() throws Exception {
		// The comma-joined argument is: the import folder, the two pluglets to import, the export
		// folder and the project to export.
		String out = ide.send("uitest.Ui", "-do", "importExport", "-arg",
				String.join(",", IMP.getPath(), "uitest.imp", "uitest.sample", EXP.getPath(), "uitest.proj"));
		assertHas(out, "imported uitest.imp: project=true dynamic=true\n", "imported uitest.sample: project=true dynamic=true\n");
		for (String name : new String[] { "uitest.imp", "uitest.sample" }) { // converted once the import (waiting for the workspace) ends
			assertHas(Pluglets.read(new File(WS, name + "/META-INF/MANIFEST.MF")), " com.calveria.ab.gce21.bswconfigapigen.java");
		}
		// The export is named after the symbolic name and version; both the compiled class and its
		// source must be inside.
		try (ZipFile jar = new ZipFile(new File(EXP, "uitest.proj_1.0.0.jar"))) {
			assertTrue(out, jar.getEntry("uitest/ProjScript.class") != null && jar.getEntry("src/uitest/ProjScript.java") != null);
		}
	}

	@Test
	public void job6CloseViews() throws Exception {
		String out = ide.send("uitest.Ui", "-do", "closeViews", "-arg", "uitest.proj");
		assertHas(out, "closed views let go: true true\n");
		assertFalse(out, out.contains("Widget is disposed"));
	}

	/**
	 * Each part is searched for separately, so their order in the output is not checked; a failure
	 * names the missing part and shows the whole output.
	 */
	static void assertHas(String out, String... parts) {
		for (String part : parts) {
			assertTrue("expected <" + part + "> in:\n" + out, out.contains(part));
		}
	}

	/** An action script labelled with its class name. */
	static String script(String name, String category) {
		// The source of an action script whose label is its own class name; a null category is
		// written as the null literal.
		return "package uitest;\nimport com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;\n"
				+ "public class " + name + " implements com.calveria.ecl.pluglet.scripting.iscript.IActionScript {\n"
				+ "public void initialize(ActionScriptContext sc) { sc.setLabel(\"" + name + "\"); sc.setCategory(" + category + "); }\n"
				+ "public boolean isActivable(ActionScriptContext sc) { return true; }\n"
				+ "public boolean run(ActionScriptContext sc) { return true; }\n"
				+ "public void release(ActionScriptContext sc) { }\n}\n";
	}

	/** Writes the PDE (and Java) project files of a plug-in folder. */
	static File project(File dir, boolean java) throws IOException {
		// The shared prefix forms both org.eclipse.jdt.core.javabuilder and
		// org.eclipse.jdt.core.javanature; it is null only when java is false, and it is then
		// never used.
		String jdt = java ? "org.eclipse.jdt.core.java" : null;
		Pluglets.write(new File(dir, ".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>"
				+ dir.getName() + "</name><comment></comment><projects></projects><buildSpec>"
				+ (java ? "<buildCommand><name>" + jdt + "builder</name><arguments></arguments></buildCommand>"
						+ "<buildCommand><name>org.eclipse.pde.ManifestBuilder</name><arguments></arguments></buildCommand>" : "")
				+ "</buildSpec><natures><nature>org.eclipse.pde.PluginNature</nature>" + (java ? "<nature>" + jdt + "nature</nature>" : "")
				+ "</natures></projectDescription>\n");
		// The same source and output folders for every project, with the manifest folder and the
		// class root in the binary build.
		Pluglets.write(new File(dir, "build.properties"), "source.. = src/\noutput.. = bin/\nbin.includes = META-INF/,.\n");
		if (java) {
			Pluglets.write(new File(dir, ".classpath"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>"
					+ "<classpathentry kind=\"src\" path=\"src\"/><classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>"
					+ "<classpathentry kind=\"con\" path=\"org.eclipse.pde.core.requiredPlugins\"/><classpathentry kind=\"output\" path=\"bin\"/></classpath>\n");
		}
		return dir;
	}

	/**
	 * Depth-first: children are deleted before their folder. A regular file or a missing path
	 * gives a null listFiles, so the loop is skipped and only the final delete runs.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
