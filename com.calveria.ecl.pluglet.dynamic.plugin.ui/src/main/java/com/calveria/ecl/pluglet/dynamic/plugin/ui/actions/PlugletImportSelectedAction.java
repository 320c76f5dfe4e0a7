package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.JavaProjectToPlugletConverter;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.actions.contributor.ActionUtil;
import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;
import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.internal.core.PDEState;
import org.eclipse.pde.internal.core.PluginPathFinder;
import org.eclipse.pde.internal.ui.wizards.imports.PluginImportOperation;
import org.eclipse.pde.internal.ui.wizards.imports.PluginImportWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;

/**
 * Imports the selected non-dynamic bundles as source projects and converts each one into a
 * pluglet.
 */
public class PlugletImportSelectedAction extends Action implements ISelectionChangedListener {

	static String lastImportedPlugletDirectory = null;
	protected Viewer viewer;

	
	public PlugletImportSelectedAction(String text, Viewer v) {
		super(text);
		viewer = v;
	}

	public void run() {
		List<IPluginModelBase> models = new ArrayList<IPluginModelBase>();
		IPluginModelBase[] result = null;
		Iterator<?> it = ((TreeSelection) viewer.getSelection()).iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof Bundle || o instanceof BundleAndScriptContext) {
				Bundle bh = null;
				if (o instanceof Bundle) 
					bh = (Bundle)o;
				else
					bh = ((BundleAndScriptContext)o).getBundle();
				// Only bundles that are not dynamic are imported; this is the opposite of the
				// filter in the export action.
				if (!DynamicPluginManager.getInstance().isDynamicBundle(bh.getSymbolicName())) {
					File fileLocation = null;
					try {
						// A bundle whose file location cannot be resolved is skipped.
						fileLocation = FileLocator.getBundleFile(bh);
					} catch (IOException e) {
						e.printStackTrace();
						continue;
					}
						File []files = new File[1];
						files[0] = fileLocation;
						// The bundle location itself comes first, followed by the plug-in
						// locations found under it. If its URL cannot be built, only the scanned
						// locations are used.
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
						PDEState state = new PDEState(uris,false,false,new NullProgressMonitor());
						result = state.getTargetModels();
						// Only the first model found at each bundle location is imported.
						if (result.length > 0)
							models.add(result[0]);
				}
			}
		}
		if (models.size() == 0) return;
		
		PluginImportWizard.doImportOperation(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
				PluginImportOperation.IMPORT_WITH_SOURCE,
				models.toArray(new IPluginModelBase[models.size()]),
				true);

		// wait for the import job before looking up the imported projects
		 try {
				// Waits for every PluginImportOperation job, not only this one. A failure while
				// waiting is printed and the conversion still runs.
				PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InterruptedException {
						for (Job job : Job.getJobManager().find(null))
							if (job instanceof PluginImportOperation) job.join();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		 // Closed, missing or unknown projects are not converted. Action enablement is refreshed
		 // for every project found.
		 for (int i = 0; i < models.size(); i++) {
			 IProject project = BundleUtil.getProject(models.get(i).getBundleDescription().getSymbolicName());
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
	
	public void selectionChanged(SelectionChangedEvent event) {
		updateEnablement();
	}
	
	/**
	 * Enabled as soon as one selected element is, or wraps, a non-dynamic bundle.
	 */
	public void updateEnablement() {
		setEnabled(false);
		Iterator<?> it = ((TreeSelection) viewer.getSelection()).iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof Bundle || o instanceof BundleAndScriptContext) {
				Bundle bh;
				if (o instanceof Bundle) bh = (Bundle)o;
				else bh = ((BundleAndScriptContext)o).getBundle();
				if (!DynamicPluginManager.getInstance().isDynamicBundle(bh.getSymbolicName())) {
					setEnabled(true);
					break;
				}
			}
		}
	}
}
