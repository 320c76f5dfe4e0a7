package com.calveria.ecl.pluglet.dynamic.plugin.ui;

import com.calveria.ecl.pluglet.plugin.dynamic.BundleUtil;

import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.pde.core.plugin.IPluginImport;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.internal.core.bundle.BundlePluginModel;
import org.eclipse.pde.internal.core.bundle.WorkspaceBundleModel;
import org.eclipse.pde.internal.core.ibundle.IBundle;
import org.eclipse.pde.internal.core.ibundle.IBundleModel;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * This class allows the conversion of a Java project to a pluglet project
 */
public class JavaProjectToPlugletConverter {
    

    /**
     * Required bundles
     */
    public static String[] REQUIRED_BUNDLES = {"com.calveria.ab.gce30.bswconfigapigen.java",
        "com.calveria.ab.gce21.bswconfigapigen.java", "com.calveria.ecl.pluglet.scripting", "org.eclipse.core.resources"};

    /** To delete */
    public static String UNUSED_NATURE = "com.calveria.pluglet.core.PlugletNature";

    /** To delete */
    public static String UNUSED_BUILDER = "com.calveria.pluglet.core.PlugletBuilder";

    /**
     * Convert a Java project to a pluglet project
     * @param project
     * 	Project to be converted
     */
    public static void convertProjectToPluglet(final IProject project) throws CoreException {
	// Order matters: manifest edits and nature removal run in one workspace operation, then a full
	// build, then install and start.
	final String[] result = new String[1];
	IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
	    public void run(IProgressMonitor monitor) throws CoreException {
		try {
		    String plugletName = ""; //$NON-NLS-1$
		    IPluginModelBase model = BundleUtil.getPDEPluginModel(project);
		    // A null model only prints a message here, and the name falls back to the project
		    // name.
		    JavaProjectToPlugletConverter.addNecessaryManifestInformation(model);

		    JavaProjectToPlugletConverter.removeUnusedNatureAndBuilder(project, monitor);

		    if (model != null) {
			plugletName = model.getBundleDescription().getName();
		    } else {
			plugletName = project.getName();
		    }
		    result[0] = plugletName;
		} catch (CoreException e) {
		    e.printStackTrace();
		    throw e;

		}

	    }
	};
	IWorkspace workSpace = ResourcesPlugin.getWorkspace();
	// The workspace root is the scheduling rule. AVOID_UPDATE batches resource change events until
	// the operation ends.
	workSpace.run(runnable, workSpace.getRoot(), IWorkspace.AVOID_UPDATE, new NullProgressMonitor());
	// Built after the manifest edits are in place, so the install sees compiled classes.
	waitEndOfBuild(project);
	addToPluglet(project);
    }

    /**
     * Install pluglet into the plugin manager
     * @param project
     * 	Project to be converted
     */
    public static void addToPluglet(final IProject project) throws CoreException {
	IPluginModelBase model = BundleUtil.getPDEPluginModel(project);
	IWorkspace workSpace = ResourcesPlugin.getWorkspace();
	final String[] result = new String[1];
	String plugletName = ""; //$NON-NLS-1$
	if (model != null) {
	    plugletName = model.getBundleDescription().getName();
	} else {
	    plugletName = project.getName();
	}
	result[0] = plugletName;
	IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
	    public void run(IProgressMonitor monitor) throws CoreException {
		try {
		    // Installed under the bundle name, then started. A BundleException from either step is
		    // rethrown as a CoreException carrying this plug-in's id.
		    Bundle b = Activator.getDefault().getPluginManager().installDynamicPlugin(project, result[0]);
		    Activator.getDefault().getBundleControlService().start(b);

		} catch (BundleException e) {
		    e.printStackTrace();
		    throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage(), e));

		}

	    }
	};
	workSpace.run(runnable, workSpace.getRoot(), IWorkspace.AVOID_UPDATE, new NullProgressMonitor());
    }

    /**
     * Wait end of build
     * @param project
     */
    public static void waitEndOfBuild(final IProject project) throws CoreException {
	IWorkspaceRunnable operation = new IWorkspaceRunnable() {
	    public void run(IProgressMonitor monitor) throws CoreException {
		// A full build, not an incremental one.
		project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);

	    }
	};
	IWorkspace workSpace = ResourcesPlugin.getWorkspace();

	try {
	    workSpace.run(operation, workSpace.getRoot(), IWorkspace.AVOID_UPDATE, new NullProgressMonitor());
	} catch (CoreException e) {
	    e.printStackTrace();
	    throw e;
	}

    }

    /**
     * Removes the unused pluglet nature and builder when the project has that nature
     */
    public static void removeUnusedNatureAndBuilder(IProject project, IProgressMonitor monitor) throws CoreException {
	// Only projects with the old nature are changed, and its builder is removed in the same
	// description.
	if (project.hasNature(UNUSED_NATURE)) {
	    IProjectDescription description = project.getDescription();
	    removeUnusedNature(description);
	    removeUnusedBuilder(description);
	    project.setDescription(description, monitor);
	}
    }

    /**
     * remove natures not used
     * @param description
     */
    protected static void removeUnusedNature(IProjectDescription description) {
	String[] ids = description.getNatureIds();
	// Sized for exactly one removal; hasNature confirmed the id is present, and nature ids are
	// unique.
	String[] newIds = new String[ids.length - 1];
	int ptr = 0;
	for (String id : ids) {
	    if (!UNUSED_NATURE.equals(id)) {
		newIds[ptr++] = id;
	    }
	}
	description.setNatureIds(newIds);
    }

    /**
     * remove builder not used
     * @param description
     */
    protected static void removeUnusedBuilder(IProjectDescription description) {
	ICommand[] commands = description.getBuildSpec();
	// Sized for all commands and trimmed to the kept count, so any number of matches works; 3
	// commands with 1 match give 2.
	ICommand[] newCommands = new ICommand[commands.length];
	int ptr = 0;
	for (ICommand command : commands) {
	    if (!UNUSED_BUILDER.equals(command.getBuilderName())) {
		newCommands[ptr++] = command;
	    }
	}
	description.setBuildSpec(Arrays.copyOf(newCommands, ptr));
    }

    /**
     * retrieve the add some necessary entries in Manifest file
     * @param model
     * 	Pluglet
     */
    public static void addNecessaryManifestInformation(IPluginModelBase model) throws CoreException {
	if (model != null) {
	    // Only bundle-based models are edited; other model kinds are left unchanged.
	    if (model instanceof BundlePluginModel) {
		BundlePluginModel bundleModel = new BundlePluginModel(); // an editable copy: the model manager's models are read-only
		// Reloaded from the manifest file, so edits start from what is on disk.
		WorkspaceBundleModel manifest = new WorkspaceBundleModel((IFile) ((BundlePluginModel) model).getBundleModel().getUnderlyingResource());
		manifest.load();
		bundleModel.setBundleModel(manifest);
		JavaProjectToPlugletConverter.addAutomaticRegisteringServices(bundleModel);
		JavaProjectToPlugletConverter.addNecessaryRequiredImports(bundleModel);

		// Saved only when something was added, so a complete manifest is not rewritten.
		if (bundleModel.isDirty()) {
		    // bundle model changed and needs to be saved
		    bundleModel.save();
		}
	    }
	} else {
	    System.err.println("Plugin model not found");
	}
    }

    /**
     * add necessary imports to Pluglet
     * @param bundleModel
     */
    public static void addNecessaryRequiredImports(BundlePluginModel bundleModel) throws CoreException {
	// Adds each missing required bundle by id, with no version. Existing entries are left as they
	// are.
	for (String requiredBundle : REQUIRED_BUNDLES) {
	    boolean importFound = false;
	    for (IPluginImport pluginImport : bundleModel.getPlugin().getImports()) {
		if (requiredBundle.equals(pluginImport.getId())) {
		    importFound = true;
		    break;
		}
	    }
	    if (importFound == false) {
		System.out.println("Add import: " + requiredBundle);
		IPluginImport pluginImport = bundleModel.createImport(requiredBundle);
		try {
		    bundleModel.getPlugin().add(pluginImport);
		} catch (CoreException e) {
		    e.printStackTrace();
		    throw e;
		}
	    }

	}
    }

    /**
     * The bundle manifest can contain an option that indicates that the
     * services specified in this file have to be auto registered
     * @param bundleModel
     */
    public static void addAutomaticRegisteringServices(BundlePluginModel bundleModel) {
	IBundleModel b = bundleModel.getBundleModel();
	IBundle iBundle = b.getBundle();
	String value = iBundle.getHeader("Automatic-Registering-Services");
	// An absent or empty header is set to true; any other value, including false, is kept.
	if ((value == null) || (value.length() == 0)) {
	    iBundle.setHeader("Automatic-Registering-Services", "true");
	}
    }

}
