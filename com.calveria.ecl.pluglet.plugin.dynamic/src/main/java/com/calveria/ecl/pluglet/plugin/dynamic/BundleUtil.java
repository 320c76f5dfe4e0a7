package com.calveria.ecl.pluglet.plugin.dynamic;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.pde.internal.core.bundle.BundlePluginModel;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * The BundleUtil provides a set of helper method to handle bundle registered in
 * the OSGi launcher.
 */
@SuppressWarnings("restriction")
public class BundleUtil {

   /**
    * @param project
    * @return Plugin model from a given project.
    */
   public static IPluginModelBase getPDEPluginModel(IProject project) {
      // With the workbench running, exceptions from the lookup reach the caller. Without it, any
      // exception is turned into a null model.
      if (PlatformUI.isWorkbenchRunning()) {
         return i_getPDEPluginModel(project);
      }

      try {
         return i_getPDEPluginModel(project);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * @param project
    * @return Plugin model from a given project.
    */
   protected static IPluginModelBase i_getPDEPluginModel(IProject project) {
      // Null is returned as is for a project PDE does not know. Only manifest-based models get the
      // lazy header load below.
      IPluginModelBase model = PluginRegistry.findModel(project);
      if (model instanceof BundlePluginModel) {
         BundlePluginModel bundleModel = (BundlePluginModel) model;
         try {
            if (!bundleModel.getBundleModel().isLoaded()) // a reload hides the change from PDE, which compares with the loaded headers
               bundleModel.getBundleModel().load();
         } catch (CoreException cex) {
            // A load failure is only logged. The model is still returned, possibly with unloaded
            // headers.
            Activator.getDefault().getLog()
               .log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unexpected error", cex));
         }
      }
      return model;
   }

   /**
    * @param bundle
    * @return An IProject containing the given bundle or null if the bundle is not
    *         part of the workspace.
    */
   public static IProject getProject(Bundle bundle) {
      // bundle must not be null, since its symbolic name is read directly.
      return getProject(bundle.getSymbolicName());
   }

   /**
    * @param symbolicName
    * @return An IProject containing a bundle identified by its symbolic name.
    */
   public static IProject getProject(String symbolicName) {
      // Returns null when no model has this symbolic name, when its install location lies outside
      // the workspace or is not a project root, or when that project is missing or closed.
      IPluginModelBase model = PluginRegistry.findModel(symbolicName);
      IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
      if (model != null) {
         IContainer container = root.getContainerForLocation(new Path(model.getInstallLocation()));
         if (container == null) {
            return null;
         }
         if (container.getType() == IResource.PROJECT) {
            IProject project = (IProject) container;
            if (project != null && project.exists() && project.isOpen()) {
               return project;
            }
         }
      }
      return null;
   }

}
