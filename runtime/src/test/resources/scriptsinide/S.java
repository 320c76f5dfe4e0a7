/*
 * Holds one test script of each kind plus Drive, a batch script that runs one named job in the
 * running workbench and prints what it sees. Act, Prov, Rules, View, Calls and NoLabel report
 * their calls through log into the static seen buffer, which Drive prints after each job. Drive
 * does all widget work on the display thread through ui. It imitates user input by sending SWT
 * events to menus, trees and dialogs, then reads back console text, markers and widget texts. The
 * other jobs read project p and the files a.txt and m.arxml that setup creates.
 */
package t;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;

import autosar21.ecucparameterdef.ModuleDef;

import com.calveria.commons.treeviewer.DelegateItemProvider;
import com.calveria.ecl.pluglet.scripting.CLIApplication;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.context.CallbackScriptContext;
import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.context.ViewScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.FixRule;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;
import com.calveria.ecl.pluglet.scripting.iscript.ICallbackScript;
import com.calveria.ecl.pluglet.scripting.iscript.IRuleScript;
import com.calveria.ecl.pluglet.scripting.iscript.IViewScript;
import com.calveria.ecl.pluglet.scripting.iscript.Rule;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptRunner;

/** The scripts of each kind under test, and Drive, the batch script that drives the IDE (argument: the job). */
public class S {
	/**
	 * Shared by every script instance and by Drive, so a job can print which callbacks fired;
	 * Drive clears it before each job and again midway through menu.
	 */
	static StringBuilder seen = new StringBuilder();

	/**
	 * Returns true so that run and on* methods can hand the call straight back as their success
	 * result.
	 */
	static boolean log(String s) {
		seen.append(s).append('\n');
		System.out.println(s);
		return true;
	}

	/** Action script in a category and a sub-menu, with an accelerator. */
	public static class Act implements IActionScript {
		/**
		 * The menu job reaches this action by clicking Tests, then Sub, then Hello, and the
		 * callbacks job sends a CTRL-modified KeyUp of 'h' that matches this accelerator.
		 */
		public void initialize(ActionScriptContext sc) {
			sc.setLabel("Sub/Hello");
			sc.setCategory("Tests");
			sc.setAccelerator(SWT.CTRL + 'h');
		}
		/**
		 * Only workspace resources activate the action, which is what lets run cast the selection
		 * to IResource.
		 */
		public boolean isActivable(ActionScriptContext sc) {
			return sc.getSelection() instanceof IResource;
		}
		public boolean run(ActionScriptContext sc) {
			return log("Hello ran on " + ((IResource) sc.getSelection()).getName());
		}
		public void release(ActionScriptContext sc) {
		}
	}

	/** Action script provider: one action named after the selection. */
	public static class Prov extends IActionScriptProvider.Abstract {
		/**
		 * Builds a fresh action on each call, labelled from the selection passed to getActions
		 * (ctx), not from the one given to initialize; for a.txt the label is "Provided a.txt",
		 * which the menu job clicks, and a non-resource selection gives "Provided ?".
		 */
		public List<IActionScript> getActions(final ActionScriptContext ctx) {
			return Collections.<IActionScript>singletonList(new IActionScript() {
				public void initialize(ActionScriptContext sc) {
					sc.setLabel("Provided " + (ctx.getSelection() instanceof IResource ? ((IResource) ctx.getSelection()).getName() : "?"));
				}
				public boolean isActivable(ActionScriptContext sc) {
					return true;
				}
				public boolean run(ActionScriptContext sc) {
					return log("Provided ran on " + sc.getSelection());
				}
				public void release(ActionScriptContext sc) {
				}
			});
		}
	}

	/** Rule on module definitions, with its fix rule. */
	public static class Rules implements IRuleScript {
		public void initialize(RuleScriptContext sc) {
			sc.setId("t.upper");
			sc.setLabel("Upper case");
			sc.setLevel(RuleScriptContext.LEVEL_ERROR);
		}
		public boolean isActivable(RuleScriptContext sc) {
			return sc.getSelection() instanceof ModuleDef;
		}
		/**
		 * Null means the element passes; with setup's module named "can", 'c' is not upper case,
		 * so the result is "can must start upper case". The name needs at least one character, or
		 * charAt(0) throws.
		 */
		public String check(RuleScriptContext sc) {
			String name = ((ModuleDef) sc.getSelection()).getShortName();
			return Character.isUpperCase(name.charAt(0)) ? null : name + " must start upper case";
		}
		/**
		 * Shares the rule's id, so it is offered as the resolution of that rule's markers; for
		 * "can" it stores "Can" and reports success.
		 */
		@FixRule(id = "t.upper", label = "Capitalise")
		public boolean fix(EObject o) {
			EStructuralFeature f = o.eClass().getEStructuralFeature("shortName");
			String name = (String) o.eGet(f);
			o.eSet(f, Character.toUpperCase(name.charAt(0)) + name.substring(1));
			return true;
		}
		public void release(RuleScriptContext sc) {
		}
	}

	/** View script showing the selection. */
	public static class View implements IViewScript {
		/**
		 * Created by createControl; selectionChanged writes into it, so it relies on createControl
		 * having run first.
		 */
		Label label;
		public void initialize(ViewScriptContext sc) {
			sc.setLabel("Show selection");
			// The view job finds the opened view by this string as the secondary id of the script
			// view.
			sc.setViewID("t.view");
		}
		public boolean isActivable(ViewScriptContext sc) {
			return true;
		}
		public boolean run(ViewScriptContext sc) {
			return true;
		}
		public void createControl(ViewScriptContext sc) {
			label = new Label(sc.getComposite(), SWT.NONE);
		}
		public void paint(ViewScriptContext sc) {
		}
		public void selectionChanged(ViewScriptContext sc) {
			label.setText("selected " + sc.getSelectionText());
		}
		public void release(ViewScriptContext sc) {
		}
	}

	/** Callback script logging the navigator's events. */
	public static class Calls implements ICallbackScript {
		public void initialize(CallbackScriptContext sc) {
			sc.setLabel("Calls");
		}
		public boolean isActivable(CallbackScriptContext sc) {
			return true;
		}
		public boolean onSelect(CallbackScriptContext sc) {
			return log("select " + sc.getSelectionText());
		}
		public boolean onDeselect(CallbackScriptContext sc) {
			return log("deselect " + sc.getSelectionText());
		}
		public boolean onOpen(CallbackScriptContext sc) {
			return log("open " + sc.getOpenCloseItemText());
		}
		public boolean onClose(CallbackScriptContext sc) {
			return log("close " + sc.getOpenCloseItemText());
		}
		public boolean onDoubleClick(CallbackScriptContext sc) {
			return log("double click " + sc.getSelectionText());
		}
		public void release(CallbackScriptContext sc) {
		}
	}

	/** Action script with an empty label and a rule method that does not return a String: errors for the console. */
	public static class NoLabel extends Act {
		public void initialize(ActionScriptContext sc) {
			sc.setLabel("");
		}
		@Rule(label = "Bad")
		public boolean bad(EObject o) {
			return true;
		}
	}

	/** Runs the job named by its first argument in the IDE and prints what it sees. */
	public static class Drive extends CLIApplication.AbstractBatchScript {
		PrintStream out;
		String[] args;

		public void usage() {
		}

		/**
		 * Runs in the workbench as a batch script; each job is a public no-argument method of this
		 * class, and any exception it throws reaches the caller wrapped by reflection.
		 */
		public void main(String[] args) throws Exception {
			out = System.out; // scripts run later may redirect System.out to the trace console
			this.args = args;
			// Polls every 300 ms until window 0 has an active page, since page() and every job
			// depend on it.
			while (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().getWorkbenchWindowCount() == 0
					|| page() == null)
				Thread.sleep(300);
			seen.setLength(0);
			// The remaining arguments stay in this.args for jobs that need them, as prefs reads
			// args[1].
			getClass().getMethod(args[0]).invoke(this);
			out.print("seen:\n" + seen);
			out.flush();
		}

		@SuppressWarnings("unchecked")
		static <T> T ui(final Callable<T> c) throws Exception {
			// Slot 0 holds the result and slot 1 any Throwable; syncExec blocks until the callable
			// has run on the display thread, and a caught Throwable is rethrown here wrapped in an
			// Exception.
			final Object[] r = new Object[2];
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
				try {
					r[0] = c.call();
				} catch (Throwable t) {
					r[1] = t;
				}
			});
			if (r[1] != null)
				throw new Exception((Throwable) r[1]);
			return (T) r[0];
		}

		/**
		 * The path is relative to the workspace root, e.g. "p/a.txt" is file a.txt in project p.
		 */
		static IFile file(String path) {
			return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path));
		}

		static IWorkbenchPage page() {
			return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
		}

		/** Selects a file (its path) or a model element in the Project Explorer. */
		static CommonNavigator select(Object element) throws Exception {
			// Refreshes first so files created by setup show; a String is taken as a file path,
			// any other object is wrapped as a model element, and null only opens and refreshes
			// the explorer.
			CommonNavigator nav = (CommonNavigator) page().showView(IPageLayout.ID_PROJECT_EXPLORER);
			nav.getCommonViewer().refresh();
			if (element != null)
				nav.getCommonViewer().setSelection(new StructuredSelection(element instanceof String ? file((String) element)
						: new DelegateItemProvider(element, null)), true);
			return nav;
		}

		static EObject module() {
			// Root 0 of the loaded m.arxml is the package and its first child is the module
			// definition that setup wrote, named "can".
			TransactionalEditingDomain ed = WorkspaceEditingDomainUtil.getEditingDomain(file("p/m.arxml"));
			return resource(ed).getContents().get(0).eContents().get(0);
		}

		static Resource resource(TransactionalEditingDomain ed) {
			// Asks for the resource without loading it, so it relies on the editing domain already
			// holding it.
			return ed.getResourceSet().getResource(URI.createPlatformResourceURI("/p/m.arxml", true), false);
		}

		static String label(MenuItem item) {
			// Strips mnemonic ampersands and everything from the first tab on, so "&Hello\tCtrl+H"
			// becomes "Hello".
			return item.getText().replace("&", "").replaceAll("\t.*", "");
		}

		/** Shows a menu as when it pops up; its items' texts, sub-menus indented, go to sb. */
		static void show(Menu menu, String indent, StringBuilder sb) {
			// The Show event lets listeners fill menus built on demand before their items are
			// read; each sub-menu level adds two spaces of indent.
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem item : menu.getItems()) {
				sb.append(indent).append(label(item)).append('\n');
				if (item.getMenu() != null)
					show(item.getMenu(), indent + "  ", sb);
			}
		}

		/**
		 * Walks the path one level at a time through sub-menus, taking the first item whose label
		 * matches; only the last item gets a Selection event, and a missing label throws with that
		 * label.
		 */
		static void click(Menu menu, String... path) {
			for (MenuItem item : menu.getItems())
				if (label(item).equals(path[0])) {
					if (path.length == 1)
						item.notifyListeners(SWT.Selection, new Event());
					else
						click(item.getMenu(), Arrays.copyOfRange(path, 1, path.length));
					return;
				}
			throw new IllegalArgumentException(path[0]);
		}

		/** Presses a dialog's button. */
		static void press(Composite c, int id) {
			// Matches buttons by the id JFace stores as their data; it keeps searching after a
			// match, so every such button below c is pressed.
			for (Control child : c.getChildren())
				if (child instanceof Button && Integer.valueOf(id).equals(child.getData()))
					child.notifyListeners(SWT.Selection, new Event());
				else if (child instanceof Composite)
					press((Composite) child, id);
		}

		/** The texts of the labels, lists and browsers under a control. */
		static void texts(Control c, StringBuilder sb) {
			// A Browser is a Composite too, so its own text is added and then its children are
			// searched.
			if (c instanceof Browser)
				sb.append(((Browser) c).getText()).append('\n');
			if (c instanceof Label)
				sb.append(((Label) c).getText()).append('\n');
			if (c instanceof org.eclipse.swt.widgets.List)
				sb.append(String.join("\n", ((org.eclipse.swt.widgets.List) c).getItems())).append('\n');
			if (c instanceof Composite)
				for (Control child : ((Composite) c).getChildren())
					texts(child, sb);
		}

		static org.eclipse.swt.widgets.List list(Control c) {
			if (c instanceof org.eclipse.swt.widgets.List)
				return (org.eclipse.swt.widgets.List) c;
			for (Control child : c instanceof Composite ? ((Composite) c).getChildren() : new Control[0])
				if (list(child) != null)
					return list(child);
			return null;
		}

		/**
		 * A key of 0 sends an event with no key and no modifier; any other key is sent with CTRL
		 * held, as the accelerator needs.
		 */
		static void send(Tree tree, int type, TreeItem item, int key) {
			Event e = new Event();
			e.item = item;
			e.keyCode = key;
			e.stateMask = key == 0 ? 0 : SWT.CTRL;
			tree.notifyListeners(type, e);
		}

		/** The trace console's name and text, lines joined by '|', once it holds the given text (ten seconds at most). */
		static String console(String until) throws Exception {
			// Polls every 250 ms, up to 40 times or ten seconds, reading the first TextConsole;
			// once time runs out it returns the last text read, whether or not it holds the
			// target.
			String console = "";
			for (int i = 0; i < 40 && !console.contains(until); i++) {
				Thread.sleep(250);
				console = ui(() -> {
					for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles())
						if (c instanceof TextConsole)
							return c.getName() + ": " + ((TextConsole) c).getDocument().get().replace('\n', '|');
					return "";
				});
			}
			return console;
		}

		public void setup() throws Exception {
			// The module definition's short name starts lower case so the rule reports it, and its
			// description text is what prefs waits for.
			IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
			p.create(null);
			p.open(null);
			file("p/a.txt").create(new ByteArrayInputStream("a".getBytes()), true, null);
			file("p/m.arxml").create(new ByteArrayInputStream(("<autosar21:ARPackage xmi:version=\"2.0\""
					+ " xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xmlns:autosar21=\"http://autosar.org/2.1\" shortName=\"Pkg\"><elements xsi:type=\"autosar21:ModuleDef\""
					+ " shortName=\"can\"><desc><l2s l=\"EN\" text=\"CAN &amp; driver\"/></desc></elements></autosar21:ARPackage>")
					.getBytes()), true, null);
			out.println("setup done");
		}

		/** The first selection in the Project Explorer, the part active since the start, until a callback hears it. */
		public void first() throws Exception {
			// Retries every 500 ms, up to 20 times, until some callback has logged; the explicit
			// Selection event is needed because setSelection alone sends no SWT Selection event.
			for (int i = 0; i < 20 && seen.length() == 0; i++, Thread.sleep(500))
				ui(() -> {
					CommonNavigator nav = (CommonNavigator) page().getActivePart();
					nav.getCommonViewer().refresh();
					nav.getCommonViewer().setSelection(new StructuredSelection(file("p/a.txt").getProject()), true);
					Tree tree = nav.getCommonViewer().getTree();
					send(tree, SWT.Selection, tree.getSelection()[0], 0);
					return null;
				});
		}

		/** The context menu of a file in the Project Explorer, its actions run; then Scripts > Run Script... */
		public void menu() throws Exception {
			// The menu is shown before clicking so items built on show exist, and hidden
			// afterwards.
			out.print(ui(() -> {
				Menu menu = select("p/a.txt").getCommonViewer().getTree().getMenu();
				StringBuilder sb = new StringBuilder();
				show(menu, "", sb);
				click(menu, "Tests", "Sub", "Hello");
				click(menu, "Provided a.txt");
				menu.notifyListeners(SWT.Hide, new Event());
				return sb.toString();
			}));
			// Waits up to ten seconds for the console to contain this text, then prints whatever
			// it holds.
			out.println(console("must be set"));
			out.print("seen:\n" + seen);
			seen.setLength(0);
			// The timer is armed before the click so it can answer the Run Script dialog while the
			// click is still inside it; it checks every 100 ms for up to about 100 retries, lists
			// the script labels, selects Hello and presses OK.
			out.print(ui(() -> {
				final Display d = Display.getCurrent();
				final StringBuilder sb = new StringBuilder();
				d.timerExec(100, new Runnable() {
					int n;
					public void run() {
						for (Shell s : d.getShells())
							if (s.getData() instanceof ListDialog) {
								ListDialog ld = (ListDialog) s.getData();
								sb.append(s.getText()).append('\n');
								for (Object o : (List<?>) ld.getTableViewer().getInput()) {
									sb.append("  ").append(((ScriptContext<?>) o).getLabel()).append('\n');
									if ("Hello".equals(((ScriptContext<?>) o).getLabel()))
										ld.getTableViewer().setSelection(new StructuredSelection(o));
								}
								press(s, IDialogConstants.OK_ID);
								return;
							}
						if (n++ < 100)
							d.timerExec(100, this);
					}
				});
				click(page().getWorkbenchWindow().getShell().getMenuBar(), "Scripts", "Run Script...");
				return sb.toString();
			}));
		}

		/** The rule's action on a module definition selected in the Project Explorer, then its marker's quick fix; the model is saved. */
		public void validate() throws Exception {
			// Fetched off the display thread, before any UI work.
			final EObject module = module();
			out.print(ui(() -> {
				Tree tree = select(module).getCommonViewer().getTree();
				// Shows the menu so its dynamic Validation sub-menus exist before the click.
				show(tree.getMenu(), "", new StringBuilder());
				click(tree.getMenu(), "Validation", "Evaluate Rules Individually", "Upper case");
				tree.getMenu().notifyListeners(SWT.Hide, new Event());
				return "selected " + tree.getSelection()[0].getText() + "\n";
			}));
			// Only markers of exactly the EMF validation type on the file itself are read, not
			// subtypes or children; each resolution found is printed and run.
			for (final IMarker m : file("p/m.arxml").findMarkers(EValidator.MARKER, false, 0)) {
				out.println("marker " + m.getAttribute(IMarker.MESSAGE) + " " + m.getAttribute("rule_id"));
				out.print(ui(() -> {
					StringBuilder sb = new StringBuilder();
					for (IMarkerResolution res : IDE.getMarkerHelpRegistry().getResolutions(m)) {
						sb.append("fix ").append(res.getLabel()).append('\n');
						res.run(m);
					}
					return sb.toString();
				}));
			}
			// Saves under runExclusive so the transactional domain grants exclusive access; the
			// IOException is wrapped because the Runnable cannot throw it.
			final TransactionalEditingDomain ed = WorkspaceEditingDomainUtil.getEditingDomain(module);
			ed.runExclusive(() -> {
				try {
					resource(ed).save(null);
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
			});
		}

		/** The view script opened from the context menu, then another file selected. */
		public void view() throws Exception {
			out.print(ui(() -> {
				Menu menu = select("p/a.txt").getCommonViewer().getTree().getMenu();
				show(menu, "", new StringBuilder());
				click(menu, "Show selection");
				menu.notifyListeners(SWT.Hide, new Event());
				IViewPart v = page().findViewReference("com.calveria.ecl.pluglet.scripting.view.ScriptView", "t.view").getView(false);
				StringBuilder sb = new StringBuilder(v.getClass().getName() + "\n");
				// Takes the first view script context, which is View's here; its texts are read
				// before and after m.arxml is selected to show selectionChanged updating the
				// label.
				ViewScriptContext vc = ScriptManager.getInstance().getViewScriptContexts().get(0);
				texts(vc.getComposite(), sb);
				select("p/m.arxml");
				texts(vc.getComposite(), sb);
				return sb.toString();
			}));
		}

		/** Tree events of the Project Explorer; script output goes to the trace console. */
		public void callbacks() throws Exception {
			// Sends script output to the trace console for this job only; finally restores it even
			// when an event fails.
			ScriptRunner.USE_OWN_STDIO = true;
			try {
				ui(() -> {
					CommonNavigator nav = select("p/a.txt");
					Tree tree = nav.getCommonViewer().getTree();
					// Item 0 is project p; the events imitate selecting its first child, pressing
					// CTRL+h, collapsing and expanding p, then selecting and double-clicking it.
					TreeItem p = tree.getItem(0);
					send(tree, SWT.Selection, p.getItem(0), 0);
					send(tree, SWT.KeyUp, null, 'h');
					send(tree, SWT.Collapse, p, 0);
					send(tree, SWT.Expand, p, 0);
					tree.setSelection(p);
					send(tree, SWT.Selection, p, 0);
					send(tree, SWT.DefaultSelection, p, 0);
					return null;
				});
			} finally {
				ScriptRunner.USE_OWN_STDIO = false;
			}
			// Double click is the last event sent, so seeing it means the earlier callbacks have
			// been written.
			out.println(console("double click"));
		}

		/** The pluglet-directories preference page: a directory added; then the description view. */
		public void prefs() throws Exception {
			out.print(ui(() -> {
				PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(page().getWorkbenchWindow().getShell(),
						"com.calveria.ecl.pluglet.plugin.dynamic.preferences.PreferencePage", null, null);
				// Opened without blocking so this code can read the page, add args[1] to its list
				// and press OK itself.
				d.setBlockOnOpen(false);
				d.open();
				StringBuilder sb = new StringBuilder();
				Control page = ((DialogPage) d.getSelectedPage()).getControl();
				texts(page, sb);
				list(page).add(args[1]);
				press(d.getShell(), IDialogConstants.OK_ID);
				return sb.toString();
			}));
			// Shows what the OK press stored under the plug-in's instance preferences.
			out.println("BundleLocations=" + InstanceScope.INSTANCE.getNode("com.calveria.ecl.pluglet.plugin.dynamic").get("BundleLocations", null));
			final EObject module = module();
			ui(() -> {
				page().showView("com.calveria.ecl.pluglet.dynamic.plugin.ui.docview.DescrView");
				return select(module);
			});
			// Polls every 250 ms, up to 40 times, for HTML holding the module's description; on
			// the last pass it prints anyway, from "<body>" on, or all of it when no body tag is
			// found.
			for (int i = 0; i < 40; i++) {
				Thread.sleep(250);
				String html = ui(() -> {
					StringBuilder sb = new StringBuilder();
					texts(page().getWorkbenchWindow().getShell(), sb);
					return sb.toString();
				});
				if (html.contains("driver") || i == 39) {
					out.print(html.substring(Math.max(0, html.indexOf("<body>"))));
					break;
				}
			}
		}
	}
}
