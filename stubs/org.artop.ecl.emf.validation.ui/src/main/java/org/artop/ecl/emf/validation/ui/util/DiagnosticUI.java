/*
 * Stand-in for Artop's org.artop.ecl.emf.validation.ui.util.DiagnosticUI (not served):
 * shows the diagnostic of a validation as EMF problem markers (type
 * org.eclipse.emf.ecore.diagnostic) on the validated objects' files, with the attributes
 * "uri" (the object's URI) and "rule_id" (the reporting constraint's id) that the
 * scripting quick fixes read, and opens the Problems view.
 */
package org.artop.ecl.emf.validation.ui.util;

import org.artop.ecl.emf.validation.diagnostic.ExtendedDiagnostic;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;

/**
 * Shows validation diagnostics to the user.
 */
public final class DiagnosticUI {

	/**
	 * The marker attribute holding the id of the rule that reported the problem.
	 */
	private static final String RULE_ID_ATTRIBUTE = "rule_id"; //$NON-NLS-1$

	/**
	 * Not to be instantiated.
	 */
	private DiagnosticUI() {
	}

	/**
	 * Shows the diagnostic of the validation of one object: the problem markers of the
	 * validated object are replaced by one marker per child diagnostic, then the Problems
	 * view is opened.
	 * 
	 * @param diagnostic
	 *            the diagnostic, whose data is the validated object and whose children
	 *            are the problems found
	 */
	public static void showDiagnosticSingle(final Diagnostic diagnostic) {
		try {
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					for (Object data : diagnostic.getData()) {
						deleteMarkers(data);
					}
					for (Diagnostic child : diagnostic.getChildren()) {
						createMarker(child);
					}
				}
			}, null);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_PROBLEM_VIEW);
		} catch (CoreException e) {
			Platform.getLog(DiagnosticUI.class).log(e.getStatus());
		}
	}

	/**
	 * Deletes the problem markers of an object.
	 * 
	 * @param object
	 *            the object
	 * @throws CoreException
	 *             if the markers cannot be deleted
	 */
	private static void deleteMarkers(Object object) throws CoreException {
		IFile file = getFile(object);
		if (file == null) {
			return;
		}
		String uri = EcoreUtil.getURI((EObject) object).toString();
		for (IMarker marker : file.findMarkers(EValidator.MARKER, false, IResource.DEPTH_ZERO)) {
			if (uri.equals(marker.getAttribute(EValidator.URI_ATTRIBUTE, null))) {
				marker.delete();
			}
		}
	}

	/**
	 * Creates the problem marker of a diagnostic on the file of the object it concerns.
	 * 
	 * @param diagnostic
	 *            the diagnostic, whose first data is the object
	 * @throws CoreException
	 *             if the marker cannot be created
	 */
	private static void createMarker(Diagnostic diagnostic) throws CoreException {
		Object object = diagnostic.getData().isEmpty() ? null : diagnostic.getData().get(0);
		IFile file = getFile(object);
		if (file == null) {
			return;
		}
		IMarker marker = file.createMarker(EValidator.MARKER);
		marker.setAttribute(IMarker.MESSAGE, diagnostic.getMessage());
		marker.setAttribute(IMarker.SEVERITY, diagnostic.getSeverity() == Diagnostic.ERROR ? IMarker.SEVERITY_ERROR
				: diagnostic.getSeverity() == Diagnostic.WARNING ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO);
		marker.setAttribute(EValidator.URI_ATTRIBUTE, EcoreUtil.getURI((EObject) object).toString());
		if (diagnostic instanceof ExtendedDiagnostic) {
			marker.setAttribute(RULE_ID_ATTRIBUTE, ((ExtendedDiagnostic) diagnostic).getConstraint().getDescriptor().getId());
		}
	}

	/**
	 * Returns the workspace file of an EMF object.
	 * 
	 * @param object
	 *            the object
	 * @return the file, <code>null</code> if the object is no EMF object in a workspace file
	 */
	private static IFile getFile(Object object) {
		if (object instanceof EObject && ((EObject) object).eResource() != null) {
			return WorkspaceSynchronizer.getFile(((EObject) object).eResource());
		}
		return null;
	}
}
