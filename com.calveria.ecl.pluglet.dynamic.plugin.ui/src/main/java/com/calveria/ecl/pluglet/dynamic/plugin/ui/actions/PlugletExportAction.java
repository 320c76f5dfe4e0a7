package com.calveria.ecl.pluglet.dynamic.plugin.ui.actions;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.views.BundleAndScriptContext;
import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.BundleLocationService;
import com.calveria.ecl.pluglet.plugin.dynamic.internal.DynamicPluginManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.pde.internal.core.bundle.BundlePluginModel;
import org.eclipse.pde.internal.core.exports.FeatureExportInfo;
import org.eclipse.pde.internal.core.exports.PluginExportOperation;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.pde.internal.ui.PDEUIMessages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.progress.IProgressConstants;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;

/**
 * Exports the workspace projects of the selected dynamic bundles into a directory the user picks.
 * They are written as jarred plug-ins with sources.
 */
public class PlugletExportAction extends Action implements ISelectionChangedListener {

	protected Viewer viewer;
	/**
	 * Static, so every instance reopens the dialog at the last export directory for the rest of
	 * the session.
	 */
	static String lastExportedPlugletDirectory = null; 

	
	public PlugletExportAction(String text, Viewer v) {
		super(text);
		viewer = v;
	}

	public void run() {
		List<IProject> projs = new ArrayList<IProject>();
		Iterator<?> it = ((TreeSelection) viewer.getSelection()).iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof Bundle || o instanceof BundleAndScriptContext) {
				Bundle bh = null;
				if (o instanceof Bundle) 
					bh = (Bundle)o;
				else
					bh = ((BundleAndScriptContext)o).getBundle();
				// Only dynamic bundles are exported; other selected bundles are skipped.
				if (DynamicPluginManager.getInstance().isDynamicBundle(bh.getSymbolicName())) {
					IProject project = BundleUtil.getProject(bh);
					projs.add(project);
				}
			}
		}
		if (projs.size() == 0) return;
		// On first use the dialog starts at the first bundles location, made canonical. If that
		// fails, the raw location string is kept.
		if (lastExportedPlugletDirectory == null) {
			String[] locationsString = BundleLocationService.getBundlesLocation();
			lastExportedPlugletDirectory = locationsString[0];
			try { 
				lastExportedPlugletDirectory = new File(lastExportedPlugletDirectory).getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		DirectoryDialog fd = new DirectoryDialog(viewer.getControl().getShell(), SWT.OPEN);
		fd.setText("Select pluglet directory...");
		if (lastExportedPlugletDirectory != null)
			fd.setFilterPath(lastExportedPlugletDirectory);
		// Cancelling stores null, so the next export starts again from the bundles location.
		lastExportedPlugletDirectory = fd.open();
		if (lastExportedPlugletDirectory == null) return;
		BundlePluginModel[] bpms = new BundlePluginModel[projs.size()];
		int i = 0;
		// Projects without a plug-in model are dropped. i counts the kept models, and info.items
		// is trimmed to that count; for example three projects with one unmodelled give two items.
		for (IProject proj:projs) {
			BundlePluginModel bpm = (BundlePluginModel) PluginRegistry.findModel(proj);
			if (bpm != null)
				bpms[i++] = (BundlePluginModel) PluginRegistry.findModel(proj);
		}
		// None of the projects has a plug-in model, so there is nothing to export.
		if (i == 0) return;
		FeatureExportInfo info = new FeatureExportInfo();
		info.toDirectory = true;
		info.useJarFormat = true;
		info.exportSource = true;
		info.allowBinaryCycles = true; // as the export wizard by default: the served target platform has cycles
		info.destinationDirectory = lastExportedPlugletDirectory;
		info.zipFileName = null;
		info.items = Arrays.copyOf(bpms, i);
		info.signingInfo = null;
		info.qualifier = null;
		PluginExportOperation job = new PluginExportOperation(
				info, 
				PDEUIMessages.PluginExportJob_name);
		job.setUser(true);
		job.setProperty(IProgressConstants.ICON_PROPERTY, PDEPluginImages.DESC_PLUGIN_OBJ);
		job.addJobChangeListener(new IJobChangeListener() {			
			public void sleeping(IJobChangeEvent event) {}
			public void scheduled(IJobChangeEvent event) {}
			public void running(IJobChangeEvent event) {}
			// The export writes into a "plugins" subfolder. Its contents are then copied up into
			// the chosen directory and the subfolder deleted, so the jars sit directly in it. This
			// runs whether or not the export succeeded, and it reads the static directory at
			// completion time.
			public void done(IJobChangeEvent event) {
				IFileSystem fileSystem = EFS.getLocalFileSystem();
			    String plugletLocation = lastExportedPlugletDirectory + "/plugins"; 
				IFileStore homeDir = fileSystem.getStore(new Path(plugletLocation));
				IFileStore backupDir = fileSystem.getStore(new Path(lastExportedPlugletDirectory));
				try {
					homeDir.copy(backupDir, EFS.OVERWRITE, null);
					homeDir.delete(EFS.NONE, new NullProgressMonitor());
				} catch (CoreException e) {
					StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW);
				}
			}
			public void awake(IJobChangeEvent event) {}
			public void aboutToRun(IJobChangeEvent event) {}
		});
		job.schedule();
	}
	
	public void selectionChanged(SelectionChangedEvent event) {
		updateEnablement();
	}
	
	/**
	 * Enabled as soon as one selected element is, or wraps, a dynamic bundle.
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
				if (DynamicPluginManager.getInstance().isDynamicBundle(bh.getSymbolicName())) {
					setEnabled(true);
					break;
				}
			}
		}
	}
}
