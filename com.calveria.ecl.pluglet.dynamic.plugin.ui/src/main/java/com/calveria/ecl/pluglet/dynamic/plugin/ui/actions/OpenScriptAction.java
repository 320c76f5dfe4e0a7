/*
 * Opens the source behind an element selected in a viewer. For a script context, it derives a file
 * name from the simple class name of the script object, searches the script's project recursively
 * for that file, reveals it in the Package Explorer and opens it in an editor. For a bundle or
 * bundle-and-script context, it looks up the bundle's workspace project and only reveals that
 * project in the Package Explorer. Failures to show the view or open the editor are reported
 * through the status manager.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;

public class OpenScriptAction extends Action {

	protected Viewer viewer;
	
	public OpenScriptAction(String text, Viewer v) {
		super(text);
		viewer = v;
	}
	
	public void run() {
		// Only the first selected element is used, so the viewer must hold a non-empty structured
		// selection; get(0) throws on an empty list.
		Object selection = ((IStructuredSelection) viewer.getSelection()).toList().get(0);
		if (selection instanceof ScriptContext) {
			ScriptContext<?> sc = (ScriptContext)((IStructuredSelection) viewer.getSelection()).toList().get(0);
			// Example: a script of class a.b.MyScript splits into [a, b, MyScript], which gives
			// the file name MyScript.java.
			String []classNames = sc.getScript().getClass().getName().split("\\.");
			String filename = classNames[classNames.length - 1] + ".java";
			IProject project = sc.getScriptProject();
			if (project != null) {
				// The first file with that name found by the depth-first search wins, so a
				// same-named file in another folder can be picked instead.
				IFile file = getFile(project, filename);
				if (file != null) {
					IWorkbenchPage activePage = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					// With no active page the action returns without showing any message.
					if (activePage == null) {
						try {
							throw new ExecutionException("no active workbench page");
						} catch (ExecutionException e) {
							return;
						}
					}
					try {
						// Revealing the file in the Package Explorer is best effort: if that fails
						// the error is reported, but the editor is still opened afterwards.
						IViewPart view = activePage.showView("org.eclipse.jdt.ui.PackageExplorer");
						if (view instanceof ISetSelectionTarget) {
							ISelection sel = new StructuredSelection(file);
							((ISetSelectionTarget) view).selectReveal(sel);
						}
					} catch (PartInitException e) {
						try {
							throw new ExecutionException("error showing resource in navigator");
						} catch (ExecutionException ee) {
							StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
						}
					}
					try {
						IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
					} catch (PartInitException e) {
						StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
					}
				}
			}
		}
		
		// For bundles the project comes from the dynamic plugin manager, and only the project is
		// revealed; no editor is opened.
		if (selection instanceof Bundle || selection instanceof BundleAndScriptContext) {
			Bundle bundle = null; 
			if (selection instanceof Bundle) bundle = (Bundle)selection;
			if (selection instanceof BundleAndScriptContext) bundle = ((BundleAndScriptContext)selection).getBundle();
			IProject project = DynamicPluginManager.getInstance().getProject(bundle); 
			if (project != null) {
				IWorkbenchPage activePage = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
				if (activePage == null) {
					try {
						throw new ExecutionException("no active workbench page");
					} catch (ExecutionException e) {
						return;
					}
				}
				try {
					IViewPart view = activePage.showView("org.eclipse.jdt.ui.PackageExplorer");
					if (view instanceof ISetSelectionTarget) {
						ISelection sel = new StructuredSelection(project);
						((ISetSelectionTarget) view).selectReveal(sel);
					}
				} catch (PartInitException e) {
					try {
						throw new ExecutionException("error showing resource in navigator");
					} catch (ExecutionException ee) {
						StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
					}
				}
			}
		}
	}
	

	/**
	 * Searches res and all its descendants depth-first for a file whose name equals filename
	 * exactly, and returns the first match in member order or null. If a container's members
	 * cannot be read, the stack trace is printed and the search returns null for that container's
	 * subtree.
	 */
	protected IFile getFile(IResource res, String filename) {
		if (res instanceof IFile) {
			IFile f = (IFile) res;
			if (f.getName().equals(filename))
				return f;
		}
		if (res instanceof IContainer) {
			IContainer cont = (IContainer) res;
			try {
				IResource[] resources = cont.members();
				for (IResource sub : resources) {
					IFile result = getFile(sub, filename);
					if (result != null)
						return result;
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
			return null;
		}
		return null;
	}
}
