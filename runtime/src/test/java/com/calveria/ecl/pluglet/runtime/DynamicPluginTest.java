package com.calveria.ecl.pluglet.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Test;

/**
 * The dynamic plug-in manager (005) with its class path hook (004): a workspace project installed as a dynamic bundle
 * and followed by ProjectChangeListener, the bundles of the BundleLocations directories and their control service,
 * driven by batch scripts of a pluglet found in such a directory.
 */
public class DynamicPluginTest {

	static final File DIR = new File(Pluglets.ROOT, "runtime/target/dynamic");

	/**
	 * The driver: "one loc.a project v2class" makes the project, changes its class and its manifest, then starts,
	 * reloads, updates and stops loc.a (again, should the update's refresh restart it), and saves the workspace; "two loc.a" runs the reinstalled project's script and
	 * deletes the project.
	 */
	static final String DRIVER = "package drv;\nimport com.calveria.ecl.pluglet.plugin.dynamic.*;\n"
			+ "import com.calveria.ecl.pluglet.scripting.*;\nimport com.calveria.ecl.pluglet.scripting.script.IScriptManager;\n"
			+ "import java.io.*;\nimport java.util.concurrent.*;\nimport org.eclipse.core.resources.*;\nimport org.osgi.framework.*;\n"
			+ "public class Drive extends CLIApplication.AbstractBatchScript {\n"
			+ "BundleContext ctx = FrameworkUtil.getBundle(Drive.class).getBundleContext(); IWorkspace ws = ResourcesPlugin.getWorkspace();\n"
			+ "public void usage() { }\n"
			+ "Object service(Class<?> c) { return ctx.getService(ctx.getServiceReference(c.getName())); }\n"
			+ "void say(Object o) { System.out.println(\"DRV \" + o); }\n"
			+ "void hello() throws Exception { ScriptingPlugin.getDefault().forceStarting(\"dyn.p\");\n"
			+ " ((IScriptManager) service(IScriptManager.class)).getBatchScript(\"dyn.p\", \"dyn.Hello\").run(java.util.Collections.singletonMap(CLIApplication.UNPARSED_ARGS, new String[0])); }\n"
			+ "void refreshing(Callable<?> action) throws Exception { CountDownLatch done = new CountDownLatch(1);\n"
			+ " FrameworkListener l = e -> { if (e.getType() == FrameworkEvent.PACKAGES_REFRESHED) done.countDown(); };\n"
			+ " ctx.addFrameworkListener(l); action.call(); ws.checkpoint(false);\n"
			+ " say(\"refreshed \" + done.await(30, TimeUnit.SECONDS)); ctx.removeFrameworkListener(l); }\n"
			+ "public void main(String[] a) throws Exception {\n"
			+ " IDynamicPluginManager m = (IDynamicPluginManager) service(IDynamicPluginManager.class);\n"
			+ " IBundleControlService c = (IBundleControlService) service(IBundleControlService.class);\n"
			+ " IBundleLocationService l = (IBundleLocationService) service(IBundleLocationService.class);\n"
			+ " IProject p = ws.getRoot().getProject(\"dyn.p\"); Bundle x = ctx.getBundle(\"reference:file:\" + a[1]);\n"
			+ " if (a[0].equals(\"one\")) {\n"
			+ "  say(\"located \" + (l.getBundles().contains(x) && l.getBundles().contains(ctx.getBundle())));\n"
			+ "  p.create(ws.loadProjectDescription(new org.eclipse.core.runtime.Path(a[2] + \"/.project\")), null); p.open(null);\n"
			+ "  IFile cls = p.getFile(\"bin/dyn/Hello.class\"), mf = p.getFile(\"META-INF/MANIFEST.MF\");\n"
			+ "  p.getFile(\"src/dyn/Hello.java\").touch(null); ws.checkpoint(false);\n"
			+ "  Bundle b = m.getDynamicBundle(\"dyn.p\"); say(\"installed \" + b.getLocation()); hello();\n"
			+ "  refreshing(() -> { cls.setContents(new FileInputStream(a[3]), true, false, null); return null; });\n"
			+ "  refreshing(() -> { ((IScriptManager) service(IScriptManager.class)).reloadInvalidatedScriptsAndWait(5000); return null; }); hello();\n"
			+ "  refreshing(() -> { mf.appendContents(new ByteArrayInputStream(\"Bundle-Name: v2\\n\".getBytes()), true, false, null); return null; });\n"
			+ "  say(\"dyn.p \" + b.getHeaders().get(\"Bundle-Name\") + \" \" + b.getState());\n"
			+ "  c.start(x); say(\"started \" + x.getState()); Class<?> old = x.loadClass(\"a.A\");\n"
			+ "  refreshing(() -> { c.reload(x); return null; }); boolean r = false;\n"
			+ "  for (int i = 0; i < 100 && !r; i++) { Thread.sleep(100); try { r = x.loadClass(\"a.A\") != old; } catch (Exception e) { } }\n"
			+ "  say(\"reloaded \" + r);\n"
			+ "  try (FileWriter w = new FileWriter(a[1] + \"/META-INF/MANIFEST.MF\", true)) { w.write(\"Bundle-Name: v2\\n\"); }\n"
			+ "  refreshing(() -> { c.update(x); return null; }); say(\"loc.a \" + x.getHeaders().get(\"Bundle-Name\") + \" \" + x.getState());\n"
			+ "  c.stop(x); say(\"stopped \" + (x.getState() != Bundle.ACTIVE));\n"
			+ "  for (int i = 0; i < 20; i++) { Thread.sleep(100); if (x.getState() == Bundle.ACTIVE) c.stop(x); } ws.save(true, null);\n"
			+ " } else {\n"
			+ "  for (int i = 0; i < 100 && (m.getDynamicBundle(\"dyn.p\") == null || m.getDynamicBundle(\"dyn.p\").getState() != Bundle.ACTIVE); i++) Thread.sleep(100);\n"
			+ "  Bundle b = m.getDynamicBundle(\"dyn.p\"); say(\"reinstalled \" + b.getLocation() + \" \" + b.getState() + \" \" + (x.getState() != Bundle.ACTIVE)); hello();\n"
			+ "  p.delete(false, true, null); say(\"deleted \" + m.getDynamicBundle(\"dyn.p\") + \" \" + b.getState());\n"
			+ " } } }\n";

	/**
	 * "V" is replaced by 1 or 2, so HELLO 1 or HELLO 2 shows which class file the script was
	 * loaded from.
	 */
	static final String HELLO = "package dyn;\npublic class Hello extends com.calveria.ecl.pluglet.scripting.CLIApplication.AbstractBatchScript {\n"
			+ "public void main(String[] a) { System.out.println(\"HELLO V\"); }\npublic void usage() { } }\n";

	/**
	 * Start 1: the project dyn.p (natures of the templates, Automatic-Registering-Services, Bundle-ClassPath "." and
	 * its class in bin/ only) is installed from its folder when it changes, and its script runs through the 004 hook;
	 * a new class file reloads it (the new script runs), a manifest change updates it. The bundles of the
	 * BundleLocations directory are installed, a regular file listed with them is passed over; the control service
	 * starts, reloads (new class loader), updates (new manifest) and stops loc.a. Start 2: dyn.p is installed again
	 * from the preferences, past a saved pluglet that is no longer a workspace project, and started, loc.a, saved as
	 * stopped, is not; deleting the project uninstalls it; the workspace's last save no longer fails.
	 */
	@Test
	public void dynamicProjectAndBundleLocations() throws Exception {
		if (DIR.exists()) {
			Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		File locs = new File(DIR, "locs"), project = new File(DIR, "dyn.p"), ws = new File(DIR, "ws");
		File locA = Pluglets.pluglet(new File(locs, "loc.a"), "loc.a", "bin", "a.A", "package a; public class A { }");
		File driver = new File(Pluglets.pluglet(new File(locs, "drv"), "drv", "bin", "drv.Drive", DRIVER), "META-INF/MANIFEST.MF");
		// The driver needs the dynamic plug-in services; this depends on the manifest line ending
		// in "scripting".
		Pluglets.write(driver, Pluglets.read(driver).replace("scripting\n", "scripting,com.calveria.ecl.pluglet.plugin.dynamic\n"));
		Pluglets.pluglet(project, "dyn.p", "bin", "dyn.Hello", HELLO.replace("V", "1"));
		// Bundle-ClassPath is "." while the classes are only under bin/, so loading them depends
		// on the class path hook.
		Pluglets.write(new File(project, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: dyn.p;singleton:=true\nBundle-Version: 1.0.0\nBundle-ClassPath: .\n"
				+ "Require-Bundle: com.calveria.ecl.pluglet.scripting\nAutomatic-Registering-Services: true\n");
		Pluglets.write(new File(project, ".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription>"
				+ "<name>dyn.p</name><natures><nature>org.eclipse.pde.PluginNature</nature>"
				+ "<nature>org.eclipse.jdt.core.javanature</nature></natures></projectDescription>\n");
		// v2 is built only for its Hello.class, which the driver copies over dyn.p's class to
		// cause the reload.
		File v2 = new File(Pluglets.pluglet(new File(DIR, "v2"), "v2", "bin", "dyn.Hello", HELLO.replace("V", "2")), "bin/dyn/Hello.class");
		File notes = new File(DIR, "notes.txt");
		Pluglets.write(notes, "not a bundle directory\n");
		// Entries are separated by ";"; the regular file comes first, so it must be passed over
		// before locs is read.
		Pluglets.preference(ws, "com.calveria.ecl.pluglet.plugin.dynamic", "BundleLocations", notes.getPath() + ";" + locs.getPath());

		Pluglets.Run one = Pluglets.run("cli", ws, "-pluglet", "drv", "-script", "drv.Drive", "one", locA.getPath(),
				project.getPath(), v2.getPath());
		// State 32 is Bundle.ACTIVE.
		assertTrue(one.toString(), one.exitCode == 0 && one.output.contains("DRV located true\n")
				&& one.output.contains("DRV installed reference:file:" + project + "\nHELLO 1\nDRV refreshed true\nDRV refreshed true\nHELLO 2\n"
						+ "DRV refreshed true\nDRV dyn.p v2 32\n")
				&& one.output.contains("DRV started 32\nDRV refreshed true\nDRV reloaded true\nDRV refreshed true\n"
						+ "DRV loc.a v2 32\nDRV stopped true\n"));

		File prefs = new File(ws, ".metadata/.plugins/org.eclipse.core.runtime/.settings/com.calveria.ecl.pluglet.plugin.dynamic.prefs");
		// Puts the scripting bundle, which is not a workspace project, into the saved list of
		// dynamic bundles, so start two has to pass over it.
		Pluglets.write(prefs, Pluglets.read(prefs).replace("dynamicBundles=", "dynamicBundles=com.calveria.ecl.pluglet.scripting;"));

		Pluglets.Run two = Pluglets.run("cli", ws, "-pluglet", "drv", "-script", "drv.Drive", "two", locA.getPath());
		// "null" means the manager no longer has dyn.p, and state 1 is Bundle.UNINSTALLED.
		assertTrue(two.toString(), two.exitCode == 0 && two.output.contains("DRV reinstalled reference:file:" + project
				+ " 32 true\nHELLO 2\nDRV deleted null 1\n"));
		// The workspace's last save must not report an error about the manager's save file.
		assertFalse(two.toString(), two.output.contains("DynamicPluginManager.sav"));
	}
}
