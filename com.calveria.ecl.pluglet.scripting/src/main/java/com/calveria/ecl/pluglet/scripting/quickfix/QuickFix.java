package com.calveria.ecl.pluglet.scripting.quickfix;

import com.calveria.ecl.pluglet.scripting.ScriptingPlugin;
import com.calveria.ecl.pluglet.scripting.context.QuickfixScriptContext;
import com.calveria.ecl.pluglet.scripting.script.impl.ScriptRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.artop.ecl.emf.util.WorkspaceEditingDomainUtil;
import org.artop.ecl.platform.util.PlatformLogUtil;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;

/**
 * Quick fix wizard implementation 
 */
public class QuickFix extends WorkbenchMarkerResolution {
	private QuickfixScriptContext sc;
	private TransactionalEditingDomain ed;
	private ResourceSet rs;
	

	QuickFix(QuickfixScriptContext sc, IMarker mk) {
		this.sc = sc;
		// Resolved once here, from the marker given at construction. Both run methods look objects
		// up only in this domain's resource set, and when no domain is found they repair nothing.
		ed = getEditingDomain(mk);
		rs = null == ed ? null : ed.getResourceSet();
	}
	
	/**
	 * Get the label of this fix.
	 * @see org.eclipse.ui.IMarkerResolution#getLabel()
	 */
	@Override
	public String getLabel() {
		return sc.getLabel();
	}
	
	/**
	 * Get the image of this fix.
	 * @see org.eclipse.ui.IMarkerResolution#getImage()
	 */
	@Override
	public Image getImage() {
		return null;
	}
	
	/**
	 * Get the description of this fix.
	 * @see org.eclipse.ui.views.markers.WorkbenchMarkerResolution#getDescription()
	 */
	@Override
	public String getDescription() {
		return sc.getDescription();
	}

	/**
	 * Get the editing domain of the given marker (original file where the marker has been inserted)
	 * @param mk
	 * 		Marker
	 * @return Transactional editing domain, <code>null</code> if editing domain was not found.
	 */
	protected TransactionalEditingDomain getEditingDomain(IMarker mk) {
		IResource resource = mk.getResource();
		return null == resource ? null : WorkspaceEditingDomainUtil.getEditingDomain(resource);
	}

	/**
	 * Run quick fix wizard for the given marker.
	 * @see org.eclipse.ui.views.markers.WorkbenchMarkerResolution#run(org.eclipse.core.resources.IMarker)
	 */
	@Override
	public void run(IMarker marker) {
		if (!marker.exists())
			return;
		
		String uri = marker.getAttribute(EValidator.URI_ATTRIBUTE, null);
		if (null != uri) {
			// With loadOnDemand false, the object is found only if its resource is already loaded
			// in the set. A missing resource set or an unloaded resource leaves nothing to repair.
			EObject eobj = null == rs ? null : rs.getEObject(URI.createURI(uri), false);
			if (null != eobj) {
				sc.setSelection(eobj);
				ScriptRunner.getInstance().repair(sc);
			}
		}		
	}

	/**
	 * Find the markers of the same rule that belong to the same editing domain.
	 * @see org.eclipse.ui.views.markers.WorkbenchMarkerResolution#findOtherMarkers(org.eclipse.core.resources.IMarker[])
	 */
	@Override
	public IMarker[] findOtherMarkers(IMarker[] markers) {
		String id = sc.getId();
		if (null == id) {
			id = "";
		}
		
		List<IMarker> selected = new ArrayList<IMarker>();
		for (IMarker m : markers) {
			try {
				// Markers without a rule_id never match. The domain is compared by identity, so
				// when ed is null, markers without a domain match too. A marker whose attribute
				// cannot be read is skipped.
				if (id.equals(m.getAttribute("rule_id")) 
					&& getEditingDomain(m) == ed) {
					selected.add(m);
				}
			} catch (CoreException e) {}
		}
		return selected.toArray(new IMarker[selected.size()]);
	}
	
	/**
	 * Run quick fix wizard
	 * @see org.eclipse.ui.views.markers.WorkbenchMarkerResolution#run(org.eclipse.core.resources.IMarker[], org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void run(IMarker[] markers, IProgressMonitor monitor) {
		// A set, so an object flagged by several markers is selected once and the repair runs a
		// single time for all of them.
		Set<EObject> objs = new HashSet<EObject>();
		for (IMarker mk : markers) {
			if (!mk.exists())
				continue;
			
			String uri = mk.getAttribute(EValidator.URI_ATTRIBUTE, null);
			if (null != uri) {
				EObject eobj = null == rs
					? null
					: rs.getEObject(URI.createURI(uri), false);
				if (null != eobj) {
					objs.add(eobj);
				}
			}		
		}
		
		if (!objs.isEmpty()) {
			sc.setSelection(objs);
			ScriptRunner.getInstance().repair(sc);
		}
	}
	
	/**
	 * Run an operation by returning its status
	 * 
	 * @param operation
	 * 		Operation
	 * @param monitor
	 * 			Progress monitor
	 * @return Operation status
	 */
	public static IStatus runOperation(final AbstractOperation operation, IProgressMonitor monitor) {
		// An array so the anonymous runnable can store the result. It stays CANCEL_STATUS when the
		// operation throws or the workspace run fails.
		final IStatus[] ret = new IStatus[] { Status.CANCEL_STATUS };
		
		final IWorkspaceRunnable workspaceRunnable = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				IOperationHistory operationHistory = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
				try {
					ret[0] = operationHistory.execute(operation, monitor, null);
				} catch (Exception e) {
					ScriptingPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, ScriptingPlugin.PLUGIN_ID, "Unexpected error", e));
				}
			}
		};
		
		try {
			// Runs with the workspace root as scheduling rule and AVOID_UPDATE, so resource change
			// events are batched until the operation ends.
			ResourcesPlugin.getWorkspace().run(workspaceRunnable, ResourcesPlugin.getWorkspace().getRoot(), IWorkspace.AVOID_UPDATE, monitor);
		} catch (CoreException e) {
			PlatformLogUtil.logAsError(ScriptingPlugin.getDefault(), e);
		}
			
		return ret[0];
	}
}
