/*
 * Decorates elements of the plug-in tree: a stopped ScriptContext gets a light grey background and
 * a stop overlay. A Bundle, BundleAndScriptContext, BundleCategory or ScriptCategory gets a
 * warning overlay when at least one script it contains is not started. All overlays go to the
 * bottom-left corner. Any exception during decoration is swallowed, so the element keeps only what
 * was applied before it.
 */
package com.calveria.ecl.pluglet.dynamic.plugin.ui.views;

import com.calveria.ecl.pluglet.dynamic.plugin.ui.Activator;
import com.calveria.ecl.pluglet.scripting.context.ScriptContext;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptManager;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.graphics.Color;
import org.osgi.framework.Bundle;

/**
 * Adds overlays for stopped pluglets and for elements containing stopped pluglets.
 */
public class PlugletDecorator implements ILightweightLabelDecorator {

  /**
   * Icons are loaded once, when the class is initialized, and shared by every decorator instance.
   */
  private static ImageDescriptor stopIcon = Activator.getImageDescriptor("/icons/full/stopped.gif"); //$NON-NLS-1$

  private static ImageDescriptor warningIcon = Activator.getImageDescriptor("/icons/full/warning.gif"); //$NON-NLS-1$

  public void decorate(Object element, IDecoration decoration) {      
	try {
	  int position = IDecoration.BOTTOM_LEFT;

	  // Overlay issued when the pluglet is stopped.
      if (element instanceof ScriptContext && !((ScriptContext)element).isStarted()) {
          // The colour is built with a null device, so SWT uses the default display.
          decoration.setBackgroundColor(new Color(null, 220, 220, 220));
          decoration.addOverlay(stopIcon, position);
      }
      
      // Warning overlay when one of the bundle's pluglets is stopped
      if (element instanceof Bundle) {
    	  Bundle bundle = (Bundle) element;
    	  // A plain Bundle's scripts come from its ScriptProvider in the ScriptManager singleton.
    	  // If the lookup yields null, the exception is caught below and the bundle gets no
    	  // warning.
    	  ScriptProvider sp = ScriptManager.getInstance().getScriptProvider(bundle);
		  // The break stops at the first stopped script, since one overlay is enough.
		  for (ScriptContext asc : sp.getScriptContexts()) {
			  if (!asc.isStarted()) {
		          decoration.addOverlay(warningIcon, position);
		          break;
			  }
		  }
      }

      // Warning overlay when one of the bundle's pluglets is stopped
      if (element instanceof BundleAndScriptContext) {
    	  BundleAndScriptContext bsc = (BundleAndScriptContext) element;
		  for (ScriptContext asc : bsc.getSciptContexts()) {
			  if (!asc.isStarted()) {
		          decoration.addOverlay(warningIcon, position);
		          break;
			  }
		  }
      }

      if (element instanceof BundleCategory) {
    	  BundleCategory bc = (BundleCategory) element;
    	  // Looks through every script of every bundle in the category.
    	  for (BundleAndScriptContext bsc : bc.getBundleAndScriptContexts()) {
    		  for (ScriptContext sc : bsc.getSciptContexts()) {
    			  if (!sc.isStarted()) {
    		          decoration.addOverlay(warningIcon, position);
        			  break;
    			  }
    		  }
    	  }
      }

      if (element instanceof ScriptCategory) {
    	  ScriptCategory sca = (ScriptCategory) element;
		  for (ScriptContext sc : sca.getScriptContexts()) {
			  if (!sc.isStarted()) {
		          decoration.addOverlay(warningIcon, position);
		          break;
			  }
		  }
      }
	} catch(Exception e) {
		// For example, when the context cannot be obtained, there would be an NPE.
	}
  }

  /**
   * No listeners are kept, so this decorator never sends label change events itself.
   */
  public void addListener(ILabelProviderListener listener) {
  }

  public void dispose() {
  }

  /**
   * Returning false means no property change makes the workbench decorate an element again through
   * this decorator. Decorations are renewed when the viewer refreshes its labels.
   */
  public boolean isLabelProperty(Object element, String property) {
    return false;
  }

  public void removeListener(ILabelProviderListener listener) {
  }
}
