package uitest;

import com.calveria.commons.treeviewer.DelegateItemProvider;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;
import com.calveria.ecl.pluglet.scripting.CLIApplication;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.osgi.framework.Bundle;

/**
 * Test driver of PlugletViewTest: <code>-do step -arg value</code> runs one job of the Pluglets view and of the
 * pluglet actions in the IDE, through the Pluglets UI plug-in as plugin.xml contributes it, and prints what it sees.
 * Dialogs opened by the actions are answered by timers of the UI thread.
 */
public class Ui extends CLIApplication.AbstractBatchScript {

	/**
	 * UI ends with a dot so that ids can be appended directly. set strips the dot to get the
	 * bundle's symbolic name.
	 */
	static final String UI = "com.calveria.ecl.pluglet.dynamic.plugin.ui.";

	/** A piece of work for the UI thread. */
	interface Step {
		void run() throws Exception;
	}

	/** What the client reads. */
	static PrintStream out;

	IViewPart view;

	TreeViewer viewer;

	@Override
	public void usage() {
		printUsage("-do <step> [-arg <value>]");
	}

	@Override
	public void main(String[] args) throws Exception {
		out = System.out; // the client's: the first script run in the workbench sends System.out to a console
		// A script may run before the first workbench window opens, and everything below needs
		// page().
		while (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().getWorkbenchWindowCount() == 0) {
			Thread.sleep(200);
		}
		try {
			// -do names a public method taking one String. Exceptions the step throws are printed
			// for the client; an unknown step fails in reflection and propagates.
			getClass().getMethod(arg("do", true), String.class).invoke(this, arg("arg", false));
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace(out);
		}
		out.flush();
	}

	/** Job 1: the tree, show location, show by category, two filters, double-click on a script. */
	public void view(String location) throws Exception {
		ui(() -> viewer());
		tree("tree", "uitest");
		// Each view action runs twice; the second run restores the plain tree for the next
		// listing. The filters below are toggled back the same way.
		ui(() -> action("showLocation").run());
		tree("location", "uitest");
		ui(() -> action("showLocation").run());
		ui(() -> action("showByCategory").run());
		tree("category", "uitest");
		ui(() -> action("showByCategory").run());
		ui(() -> toggle("Show pluglets under '" + location + "' location"));
		tree("not under location", "uitest");
		ui(() -> toggle("Show pluglets under '" + location + "' location"));
		ui(() -> toggle("Show active plug-ins"));
		tree("active", "org.eclipse.ui.ide ");
		ui(() -> toggle("Show active plug-ins"));
		ui(() -> {
			// DefaultSelection is the event a double-click sends. The editor it opens is read back
			// through the active editor.
			Event event = new Event();
			event.item = select("ProjScript");
			viewer.getTree().notifyListeners(SWT.DefaultSelection, event);
		});
		ui(() -> out.println("editor: " + page().getActiveEditor().getTitle()));
	}

	/** Job 2: stop, start, reload a pluglet and stop a script from the view, then from the menus. */
	public void lifecycle(String name) throws Exception {
		ui(() -> viewer());
		Bundle bundle = DynamicPluginManager.getInstance().getDynamicBundle(name);
		for (String action : new String[] { "stopBundleAction", "startBundleAction", "reloadBundleAction" }) {
			// A changed last-modified time means the bundle was updated, and it is printed as "
			// updated".
			long modified = bundle.getLastModified();
			ui(() -> {
				select(name);
				action(action).run();
			});
			// Gives the action a second before the state is read.
			Thread.sleep(1000);
			out.println(action + ": " + state(bundle) + (bundle.getLastModified() != modified ? " updated" : ""));
		}
		// This stops a selected script rather than its bundle. The test then expects the script in
		// stoppedScripts.prefs.
		ui(() -> {
			select("ProjScript");
			action("stopBundleAction").run();
		});
		tree("script stopped", name);
		ui(() -> ResourcesPlugin.getWorkspace().save(true, null));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		ui(() -> DynamicPluginManager.getInstance().invalidateDynamicPlugin(project));
		tree("invalidated", name);
		ui(() -> action("reloadInvalidateBundlesAction").run());
		tree("reloaded", name);
		for (String id : new String[] { "StopPluginContributor", "StartPluginContributor", "ReloadPluginContributor" }) {
			long modified = bundle.getLastModified();
			contribute(id, project);
			Thread.sleep(1000);
			out.println(": " + state(bundle) + (bundle.getLastModified() != modified ? " updated" : ""));
		}
		ui(() -> {
			DynamicPluginManager.getInstance().invalidateDynamicPlugin(project);
			// An action-set delegate gets init with the window before selectionChanged, as the
			// workbench does it. Action is abstract, hence the empty subclass below.
			IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) delegate("org.eclipse.ui.actionSets",
					UI + "ReloadInvalidatedPluginContributor");
			IAction action = new Action() {};
			delegate.init(page().getWorkbenchWindow());
			delegate.selectionChanged(action, StructuredSelection.EMPTY);
			out.print("ReloadInvalidatedPluginContributor enabled=" + action.isEnabled());
			delegate.run(action);
			out.println(": invalidated=" + DynamicPluginManager.getInstance().getInvalidateBundles().size());
		});
	}

	/**
	 * Job 3: a pluglet of each kind from the templates (ComStack from the two module definitions of a model), then a
	 * script of each kind in the Action pluglet.
	 */
	public void create(String unused) throws Exception {
		// The model must exist before the templates run, because the ComStack template is built
		// from its two ModuleDefs, Can and Com.
		IProject model = ResourcesPlugin.getWorkspace().getRoot().getProject("uitest.model");
		model.create(null);
		model.open(null);
		IFile file = model.getFile("m.arxml");
		file.create(new ByteArrayInputStream(("<autosar21:ARPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:autosar21=\"http://autosar.org/2.1\" shortName=\"Pkg\">"
				+ "<elements xsi:type=\"autosar21:ModuleDef\" shortName=\"Can\"/><elements xsi:type=\"autosar21:ModuleDef\" shortName=\"Com\"/>"
				+ "</autosar21:ARPackage>").getBytes()), true, null);
		ui(() -> viewer());
		String[] kinds = { "Action", "Batch", "Callback", "Rule", "FixRule", "View", "ComStack" };
		String[] actions = { "actionScriptCreationAction", "batchScriptCreationAction", "callbackScriptCreationAction",
				"ruleScriptCreationAction", "fixruleScriptCreationAction", "viewScriptCreationAction", "comStackCreationAction" };
		for (String prefix : new String[] { "New", "More" }) {
			// The More round skips the last kind, ComStack.
			for (int i = 0; i < kinds.length - (prefix.equals("New") ? 0 : 1); i++) {
				// Only NewComStack's class lies in package ComStack; the other created scripts are
				// looked up by bare class name.
				String name = prefix + kinds[i], action = actions[i], type = name.equals("NewComStack") ? "ComStack." + name : name;
				ui(() -> {
					if (prefix.equals("New")) {
						// An empty selection creates a new pluglet. Selecting NewAction puts the
						// More scripts into that pluglet.
						viewer.setSelection(StructuredSelection.EMPTY);
					} else {
						select("NewAction");
					}
					// The answer is scheduled before run because run blocks in the modal dialog
					// until it closes; the timer fires inside the dialog's event loop.
					answer(name, "OK");
					action(action).run();
				});
				waitFor(() -> registered(type));
				out.println(name + (registered(type) ? " registered" : " missing"));
			}
		}
		tree("created", "New");
		comStack(file);
	}

	/** The ComStack pluglet's build errors, then its script run from the context menu of the model's package. */
	void comStack(IFile file) throws Exception {
		// Waits for the auto-build so that the problem markers of the generated project exist.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("NewComStack");
		for (IMarker marker : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
			if (marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR) {
				out.println("NewComStack build error: " + marker.getAttribute(IMarker.MESSAGE));
			}
		}
		// This is the first root of the first resource in the file's editing domain, the Pkg
		// package of m.arxml.
		EObject pkg = WorkspaceEditingDomainUtil.getEditingDomain(file).getResourceSet().getResources().get(0).getContents().get(0);
		ui(() -> {
			CommonViewer navigator = ((CommonNavigator) page().showView(IPageLayout.ID_PROJECT_EXPLORER)).getCommonViewer();
			navigator.refresh();
			// The Project Explorer shows model elements wrapped in DelegateItemProvider, so the
			// selection is made the same way.
			navigator.setSelection(new StructuredSelection(new DelegateItemProvider(pkg, null)), true);
			Menu menu = navigator.getTree().getMenu();
			// Show fills the context menu for the selection, so items are read only after it.
			// Every item starting with NewComStack is run.
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem item : menu.getItems()) {
				if (item.getText().startsWith("NewComStack")) {
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
			menu.notifyListeners(SWT.Hide, new Event());
		});
		// Prints what the script put under Pkg, with the ModuleDef each configuration refers to.
		for (EObject element : pkg.eContents()) {
			EStructuralFeature definition = element.eClass().getEStructuralFeature("definition");
			out.println("Pkg holds " + name(element) + (definition == null ? "" : " of " + name((EObject) element.eGet(definition))));
		}
	}

	/** The class and short name of a model element. */
	static String name(EObject element) {
		return element.eClass().getName() + " " + element.eGet(element.eClass().getEStructuralFeature("shortName"));
	}

	/** A bundle's state as the tests read it. */
	static String state(Bundle bundle) {
		// Every state other than ACTIVE, RESOLVED and STARTING included, prints as stopped.
		return bundle.getState() == Bundle.ACTIVE ? "active" : "stopped";
	}

	/** Whether a script of the class is registered. */
	static boolean registered(String type) {
		// Batch scripts are held apart from script contexts, so both are searched.
		for (ScriptContext<?> context : ScriptManager.getInstance().getScriptContexts()) {
			if (context.getScript().getClass().getName().equals(type)) {
				return true;
			}
		}
		for (Object script : ScriptManager.getInstance().getBatchScripts()) {
			if (script.getClass().getName().equals(type)) {
				return true;
			}
		}
		return false;
	}

	/** Job 4: converts a Java/PDE project to a pluglet, adds a PDE project as a dynamic plug-in. */
	public void convert(String names) throws Exception {
		String[] name = names.split(",");
		contribute("DynamicPluginActionContributor", open(name[0]));
		waitFor(() -> registered("uitest.ConvScript"));
		out.println(": " + state(DynamicPluginManager.getInstance().getDynamicBundle(name[0])) + " ConvScript registered="
				+ registered("uitest.ConvScript"));
		contribute("AddDynamicPluginActionContributor", open(name[1]));
		out.println(": " + state(DynamicPluginManager.getInstance().getDynamicBundle(name[1])));
	}

	/** Job 5: imports the pluglets of a directory, imports a selected installed pluglet, exports one. */
	public void importExport(String args) throws Exception {
		String[] arg = args.split(",");
		// Setting the static last-directory field makes the import open in IMP, and acceptFolder
		// then accepts that folder.
		ui(() -> viewer());
		set("actions.PlugletImportAction", "lastImportedPlugletDirectory", arg[0]);
		// This is started after the field is set and before the import, so the import finds the
		// workspace held.
		busy();
		ui(() -> {
			// Both answers are queued before the action runs: the folder chooser first, then the
			// dialog that lists the pluglets found.
			acceptFolder();
			answer(null, "Select All", "OK");
			menu("Import existing pluglets").run();
		});
		imported(arg[1]);
		busy();
		ui(() -> {
			select(arg[2]);
			action("importSelectedBundleAction").run();
		});
		imported(arg[2]);
		set("actions.PlugletExportAction", "lastExportedPlugletDirectory", arg[3]);
		ui(() -> {
			select(arg[4]);
			acceptFolder();
			action("exportBundleAction").run();
		});
		waitFor(() -> new File(arg[3], arg[4] + "_1.0.0.jar").exists());
		out.println("exported: " + String.join(" ", new File(arg[3]).list()));
	}

	/** A workspace operation, as a build is, that holds the workspace for four seconds: the imports wait for it. */
	static void busy() {
		Job job = new WorkspaceJob("busy workspace") {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					// ends sooner
				}
				return Status.OK_STATUS;
			}
		};
		// The workspace root rule is what makes other workspace operations wait for this job.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
	}

	/**
	 * Job 6: the Description and Pluglets views closed, then a selection in the Project Explorer and the events of a
	 * pluglet stopped and started; prints what was logged meanwhile and whether the closed views were let go.
	 */
	public void closeViews(String name) throws Exception {
		ILogListener log = (status, plugin) -> out.println("logged: " + status + " " + status.getException());
		Platform.addLogListener(log);
		@SuppressWarnings("unchecked")
		WeakReference<IViewPart>[] closed = new WeakReference[2];
		ui(() -> {
			for (String id : new String[] { UI + "docview.DescrView", UI + "views.PluginView" }) {
				IViewPart part = page().showView(id);
				// Slot 0 gets the description view, slot 1 the Pluglets view.
				closed[closed[0] == null ? 0 : 1] = new WeakReference<>(part);
				page().hideView(part);
			}
			// This driver's own fields would otherwise keep the Pluglets view reachable.
			view = null;
			viewer = null;
			CommonViewer navigator = ((CommonNavigator) page().showView(IPageLayout.ID_PROJECT_EXPLORER)).getCommonViewer();
			navigator.setSelection(new StructuredSelection(ResourcesPlugin.getWorkspace().getRoot().getProject(name)), true);
		});
		Bundle bundle = DynamicPluginManager.getInstance().getDynamicBundle(name);
		// Stopping and starting off the UI thread fires bundle events that the closed views must
		// no longer handle.
		bundle.stop();
		bundle.start();
		// Up to 20 × 250 ms = 5 s of collections for both views to be let go.
		for (int i = 0; i < 20 && (closed[0].get() != null || closed[1].get() != null); i++) {
			System.gc();
			Thread.sleep(250);
		}
		Platform.removeLogListener(log);
		out.println("closed views let go: " + (closed[0].get() == null) + " " + (closed[1].get() == null));
	}

	/** Prints whether a project of the name exists and is a dynamic pluglet. */
	void imported(String name) throws Exception {
		waitFor(() -> DynamicPluginManager.getInstance().isDynamicBundle(name));
		out.println("imported " + name + ": project=" + ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists()
				+ " dynamic=" + DynamicPluginManager.getInstance().isDynamicBundle(name));
	}

	/** Fixture: the PDE project folder of the workspace as a started dynamic pluglet. */
	public void setup(String name) throws Exception {
		// open creates the project from its .project and fails if the project already exists, so
		// setup works once per workspace.
		Bundle bundle = DynamicPluginManager.getInstance().installDynamicPlugin(open(name), name);
		bundle.start();
		out.println("setup " + name + ": " + state(bundle));
	}

	/** Creates and opens the project of a folder of the workspace. */
	static IProject open(String name) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject(name);
		project.create(workspace.loadProjectDescription(new Path(workspace.getRoot().getLocation() + "/" + name + "/.project")), null);
		project.open(null);
		return project;
	}

	/**
	 * Runs the step on the UI thread and waits. An Exception the step throws, runtime or checked,
	 * is rethrown in the calling thread.
	 */
	static void ui(Step step) throws Exception {
		Exception[] failure = new Exception[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				step.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Polls up to 180 × 0.5 s = 90 s and returns silently on timeout, so callers print the
	 * condition again. A RuntimeException counts as not yet true.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 180; i++) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (RuntimeException e) {
				// the scripts change meanwhile
			}
			Thread.sleep(500);
		}
	}

	static IWorkbenchPage page() {
		// Always the first window's active page.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	void viewer() throws Exception {
		view = page().showView(UI + "views.PluginView");
		viewer = (TreeViewer) field(view, "viewer");
	}

	IAction action(String field) throws Exception {
		return (IAction) field(view, field);
	}

	static Object field(Object object, String name) throws Exception {
		// Walks up to Object so that private fields of superclasses are found. The
		// NoSuchFieldException from Object is thrown.
		for (Class<?> c = object.getClass();; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				if (c == Object.class) {
					throw e;
				}
			}
		}
	}

	/** Sets a static field of a class of the UI plug-in. */
	static void set(String type, String name, Object value) throws Exception {
		Field field = Platform.getBundle(UI.substring(0, UI.length() - 1)).loadClass(UI + type).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the action of a popup menu of plugin.xml on the selection, as the workbench does. */
	static void contribute(String id, Object selection) throws Exception {
		ui(() -> {
			IObjectActionDelegate delegate = (IObjectActionDelegate) delegate("org.eclipse.ui.popupMenus", UI + id);
			IAction action = new Action() {};
			delegate.selectionChanged(action, new StructuredSelection(selection));
			out.print(id + " enabled=" + action.isEnabled());
			delegate.run(action);
		});
	}

	/** The delegate of an action of plugin.xml, made as the workbench makes it. */
	static Object delegate(String point, String id) throws Exception {
		// Searches every contribution to the extension point for an action element with that id.
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
			for (IConfigurationElement action : contribution.getChildren("action")) {
				if (id.equals(action.getAttribute("id"))) {
					return action.createExecutableExtension("class");
				}
			}
		}
		throw new IllegalArgumentException(id);
	}

	IAction menu(String text) {
		for (IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems()) {
			// Matches the exact label, and only on plain action items of the view menu.
			if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction().getText().equals(text)) {
				return ((ActionContributionItem) item).getAction();
			}
		}
		throw new IllegalArgumentException(text);
	}

	/** Checks or unchecks a filter of the view's menu, as a click does. */
	void toggle(String text) {
		IAction action = menu(text);
		// The checked state flips before run, as a click on a check item does.
		action.setChecked(!action.isChecked());
		action.run();
	}

	/** Selects the first element whose label starts with the text. */
	TreeItem select(String text) {
		// expandAll comes first so that nested items exist to be found. A missing label leaves
		// item null and fails on getData.
		viewer.expandAll();
		TreeItem item = find(viewer.getTree().getItems(), text);
		viewer.setSelection(new StructuredSelection(item.getData()));
		return item;
	}

	static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			// Depth-first search: the first label starting with the text wins.
			TreeItem found = item.getText().startsWith(text) ? item : find(item.getItems(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Prints the categories, the bundles whose label starts with the prefix and their scripts; an image with an
	 * overlay shows as {overlay}.
	 */
	void tree(String title, String prefix) throws Exception {
		ui(() -> {
			viewer.refresh();
			viewer.expandAll();
		});
		// Gives the decorations time to be applied before the images are compared.
		Thread.sleep(1500);
		ui(() -> {
			out.println("== " + title + " (" + viewer.getTree().getItemCount() + " items)");
			print(viewer.getTree().getItems(), "", prefix);
		});
	}

	void print(TreeItem[] items, String indent, String prefix) {
		// The undecorated image of the same element; any image that differs from it is printed as
		// {overlay}.
		ILabelProvider plain = ((DecoratingLabelProvider) viewer.getLabelProvider()).getLabelProvider();
		for (TreeItem item : items) {
			Object data = item.getData();
			// Prints only scripts, categories and labels with the prefix, and descends only under
			// printed items.
			if (data instanceof ScriptContext || data != null && data.getClass().getSimpleName().endsWith("Category")
					|| item.getText().startsWith(prefix)) {
				out.println(indent + item.getText() + (item.getImage() != plain.getImage(data) ? " {overlay}" : ""));
				print(item.getItems(), indent + "  ", prefix);
			}
		}
	}

	/** Answers the next dialog: types the text in its first entry, selects all of its list, then presses the buttons. */
	static void answer(String text, String... buttons) {
		Display display = Display.getCurrent();
		// Polls every 300 ms until a visible dialog shell appears, then answers it once.
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof Dialog) {
						if (text != null) {
							((Text) find(shell, Text.class, null)).setText(text);
						}
						List list = (List) find(shell, List.class, null);
						if (list != null) {
							list.selectAll();
							// selectAll alone sends no event, so Selection is notified for the
							// dialog to see the choice.
							list.notifyListeners(SWT.Selection, new Event());
						}
						for (String button : buttons) {
							// Buttons are matched by label with the '&' mnemonic removed, e.g.
							// "&OK" matches "OK". An unknown label fails on null.
							find(shell, Button.class, button).notifyListeners(SWT.Selection, new Event());
						}
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
	}

	static Control find(Composite parent, Class<?> type, String label) {
		for (Control control : parent.getChildren()) {
			// Without a label this returns the first matching control, skipping read-only Text.
			// With a label the control is treated as a Button.
			if (type.isInstance(control) && (label == null ? !(control instanceof Text) || ((Text) control).getEditable()
					: ((Button) control).getText().replace("&", "").equals(label))) {
				return control;
			}
			Control found = control instanceof Composite ? find((Composite) control, type, label) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Accepts the next native folder chooser: the folder it opens in is the answer. */
	static void acceptFolder() {
		Display display = Display.getCurrent();
		display.timerExec(500, new Runnable() {
			public void run() {
				// GTK only: walks the toplevel windows for a visible native file chooser and
				// activates its default button. Retried every 500 ms until one is found.
				for (long list = GTK.gtk_window_list_toplevels(); list != 0; list = OS.g_list_next(list)) {
					long window = OS.g_list_data(list), type = OS.G_OBJECT_TYPE_NAME(window);
					// The type name is a C string; its bytes are copied out to compare it.
					byte[] name = new byte[C.strlen(type)];
					C.memmove(name, type, name.length);
					if (new String(name).equals("GtkFileChooserDialog") && GTK.gtk_widget_get_visible(window)
							&& GTK3.gtk_window_activate_default(window)) {
						return;
					}
				}
				display.timerExec(500, this);
			}
		});
	}
}
