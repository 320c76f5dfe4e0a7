package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.JavaProjectToPlugletConverter;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor.ActionUtil;
import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.BundleLocationService;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.internal.core.PDEState;
import org.eclipse.pde.internal.core.PluginPathFinder;
import org.eclipse.pde.internal.core.plugin.ExternalFragmentModel;
import org.eclipse.pde.internal.core.plugin.ExternalPluginModel;
import org.eclipse.pde.internal.ui.wizards.imports.PluginImportOperation;
import org.eclipse.pde.internal.ui.wizards.imports.PluginImportWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Imports plug-ins from a directory the user picks as source projects, then converts each imported
 * project into a pluglet.
 */
public class PlugletImportAction extends Action {

	/**
	 * Static, so the last import directory is remembered for the session across instances. It is
	 * separate from the export directory.
	 */
	static String lastImportedPlugletDirectory = null;
	protected Viewer viewer;

	
	public PlugletImportAction(String text, Viewer v) {
		super(text);
		viewer = v;
	}
	
	public void run() {
		// On first use the dialog starts at the first bundles location, made canonical. If that
		// fails, the raw string is kept.
		if (lastImportedPlugletDirectory == null) {
			String[] locationsString = BundleLocationService.getBundlesLocation();
			lastImportedPlugletDirectory = locationsString[0];
			try { 
				lastImportedPlugletDirectory = new File(lastImportedPlugletDirectory).getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		DirectoryDialog ds = new DirectoryDialog(viewer.getControl().getShell(), SWT.OPEN);
		ds.setText("Select pluglets directory...");
		if (lastImportedPlugletDirectory != null)
			ds.setFilterPath(lastImportedPlugletDirectory);
		// Cancelling stores null, so the next import starts again from the bundles location.
		lastImportedPlugletDirectory = ds.open();
		if (lastImportedPlugletDirectory == null) return;
        File []files = new File[1];
    	files[0] = new File(lastImportedPlugletDirectory);
    	// The chosen directory itself comes first, followed by the plug-in locations found under
    	// it. If its URL cannot be built, only the scanned locations are used.
    	URL []urls = PluginPathFinder.scanLocations(files);
    	URL []all = new URL[urls.length + 1];
    	try {
			all[0] = new URL("file:"+files[0].getAbsolutePath());
			System.arraycopy(urls,0,all,1,urls.length);
		} catch (MalformedURLException e) {
			all = urls;
		}
    	URI []uris = new URI[all.length];
    	for (int i = 0; i < all.length; i++)
    		uris[i] = new File(all[i].getPath()).toURI();
    	// A target state built from those locations supplies the plug-ins and fragments offered
    	// for selection.
    	PDEState state = new PDEState(uris,false,false,new NullProgressMonitor());
    	IPluginModelBase[] models = state.getTargetModels();
		if (models.length == 0) return;

		// Anything that is not an ExternalPluginModel is treated as a fragment. Labels read "name
		// version", with " (fragment)" added for fragments, e.g. "a.b  1.0.0 (fragment)".
		LabelProvider labelProvider = new LabelProvider() {
			public String getText(Object o) {
				if (o instanceof ExternalPluginModel) {
					ExternalPluginModel epm = (ExternalPluginModel)o;
					return epm.getBundleDescription().getSymbolicName() + "  " + epm.getPlugin().getVersion();
				} else {
					ExternalFragmentModel efm = (ExternalFragmentModel)o; 
					return efm.getBundleDescription().getSymbolicName() + "  " + efm.getPluginBase().getVersion() + " (fragment)";
				}
			}
		};
		ArrayContentProvider defaultArrayContentProvider = new ArrayContentProvider() {
			public IPluginModelBase[] getElements(IPluginModelBase[] content) {
				return content;
			}
		};
		ListSelectionDialog dlg = new 
				ListSelectionDialog(viewer.getControl().getShell(), 
						models, 
						defaultArrayContentProvider, 
						labelProvider, 
						"Select the pluglets:");
		dlg.setTitle("Pluglets selection...");
		// Cancelling, or confirming with nothing checked, ends the action before any import.
		if (dlg.open() == Window.CANCEL) return;
		if (dlg.getResult().length == 0) return;
		// The dialog returns Object[], so the result is copied into a typed array for the import.
		models = new IPluginModelBase[dlg.getResult().length];
		System.arraycopy(dlg.getResult(), 0, models, 0, models.length);
		PluginImportWizard.doImportOperation(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
				PluginImportOperation.IMPORT_WITH_SOURCE,
				models,
				true);
		// wait for the import job before looking up the imported projects
		 try {
			// Waits, under a busy cursor, for every PluginImportOperation job, not only the one
			// just started. A failure while waiting is printed and the conversion still runs.
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InterruptedException {
					for (Job job : Job.getJobManager().find(null))
						if (job instanceof PluginImportOperation) job.join();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		 // Projects that are not found, do not exist or are closed are not converted. Action
		 // enablement is refreshed for every project found.
		 for (IPluginModelBase element:models) {
			 IProject project = BundleUtil.getProject(element.getBundleDescription().getSymbolicName());
			 if (project != null) {
				 if (project != null && project.exists() && project.isOpen()) {
					 try {
						JavaProjectToPlugletConverter.convertProjectToPluglet(project);
					} catch (CoreException e) {StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);}
				 }
				 ActionUtil.updateEnablementActions();
			 }
		 }
	}
}
