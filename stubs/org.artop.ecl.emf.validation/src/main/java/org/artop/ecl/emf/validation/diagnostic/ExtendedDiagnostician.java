/*
 * Stand-in for Artop's org.artop.ecl.emf.validation.diagnostic.ExtendedDiagnostician (not
 * served): an EMF diagnostician that validates an object, and its contents to a given
 * depth, against the constraints of the EMF Validation service (batch and live ones),
 * restricted by constraint filters, and reports each failure as an ExtendedDiagnostic.
 */
package org.artop.ecl.emf.validation.diagnostic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.model.IConstraintStatus;
import org.eclipse.emf.validation.service.IBatchValidator;
import org.eclipse.emf.validation.service.IConstraintFilter;
import org.eclipse.emf.validation.service.ITraversalStrategy;
import org.eclipse.emf.validation.service.ModelValidationService;

/**
 * Validates objects with the EMF Validation service.
 */
public class ExtendedDiagnostician extends Diagnostician {

	/**
	 * How far the validation goes under the given object: 0 the object only, 1 the object
	 * and its children, 2 the object and all its contents.
	 */
	protected int depth;

	/**
	 * The filters that a constraint must all accept to be evaluated; <code>null</code> or
	 * empty: all constraints are evaluated.
	 */
	protected List<IConstraintFilter> filters;

	/**
	 * Set when the validation has been canceled (the validating thread was interrupted).
	 */
	protected boolean hasBeenCanceled;

	/**
	 * The object given to {@link #validate(EObject, IConstraintFilter, int)}, whose
	 * contents are walked.
	 */
	private EObject root;

	/**
	 * Validates an object and its contents to the given depth against the constraints
	 * the filter accepts.
	 * 
	 * @param eObject
	 *            the object to validate
	 * @param filter
	 *            the filter of the constraints, <code>null</code> for all constraints
	 * @param depth
	 *            0 the object only, 1 the object and its children, 2 the object and all
	 *            its contents
	 * @return the diagnostic of the object, with a child diagnostic per failure
	 */
	public Diagnostic validate(EObject eObject, IConstraintFilter filter, int depth) {
		this.depth = depth;
		hasBeenCanceled = false;
		root = eObject;
		BasicDiagnostic diagnostic = createDefaultDiagnostic(eObject);
		if (filter != null) {
			setFilter(filter);
		}
		try {
			validate(eObject.eClass(), eObject, diagnostic, createDefaultContext());
		} finally {
			if (filter != null) {
				unsetFilter();
			}
			root = null;
		}
		return diagnostic;
	}

	/**
	 * Validates the object against the constraints of the EMF Validation service that the
	 * filters accept; for the object given to
	 * {@link #validate(EObject, IConstraintFilter, int)}, also validates its contents to
	 * the depth, each by a call of this method.
	 * 
	 * @see org.eclipse.emf.ecore.util.Diagnostician#validate(org.eclipse.emf.ecore.EClass,
	 *      org.eclipse.emf.ecore.EObject, org.eclipse.emf.common.util.DiagnosticChain,
	 *      java.util.Map)
	 */
	@Override
	public boolean validate(EClass eClass, EObject eObject, DiagnosticChain diagnostics, Map<Object, Object> context) {
		IBatchValidator validator = (IBatchValidator) ModelValidationService.getInstance().newValidator(EvaluationMode.BATCH);
		validator.setTraversalStrategy(new ITraversalStrategy.Flat());
		validator.setIncludeLiveConstraints(true);
		if (filters != null) {
			for (IConstraintFilter filter : filters) {
				validator.addConstraintFilter(filter);
			}
		}
		IStatus status = validator.validate(eObject, new NullProgressMonitor());
		addDiagnostics(status, diagnostics);
		boolean result = status.isOK();
		if (eObject == root && depth > 0) {
			Iterator<EObject> contents = depth == 1 ? eObject.eContents().iterator() : eObject.eAllContents();
			while (contents.hasNext()) {
				EObject content = contents.next();
				result &= validate(content.eClass(), content, diagnostics, context);
				if (!progress()) {
					return false;
				}
			}
		}
		return result;
	}

	/**
	 * Adds a diagnostic for each failed constraint of a validation status.
	 * 
	 * @param status
	 *            the status returned by the EMF Validation service
	 * @param diagnostics
	 *            where the diagnostics go
	 */
	private void addDiagnostics(IStatus status, DiagnosticChain diagnostics) {
		if (status.isMultiStatus()) {
			for (IStatus child : status.getChildren()) {
				addDiagnostics(child, diagnostics);
			}
		} else if (!status.isOK() && status instanceof IConstraintStatus) {
			IConstraintStatus constraintStatus = (IConstraintStatus) status;
			diagnostics.add(new ExtendedDiagnostic(status.getSeverity(), status.getPlugin(), constraintStatus.getConstraint(), status.getCode(),
					status.getMessage(), new Object[] { constraintStatus.getTarget() }));
		}
	}

	/**
	 * Adds a filter that the evaluated constraints must accept, until
	 * {@link #unsetFilter()}.
	 * 
	 * @param filter
	 *            the filter
	 */
	public void setFilter(IConstraintFilter filter) {
		if (filters == null) {
			filters = new ArrayList<IConstraintFilter>();
		}
		filters.add(filter);
	}

	/**
	 * Removes the filter added last.
	 */
	public void unsetFilter() {
		filters.remove(filters.size() - 1);
	}

	/**
	 * Notes that one more object was validated.
	 * 
	 * @return <code>false</code> when the validation has been canceled
	 */
	protected boolean progress() {
		hasBeenCanceled |= Thread.currentThread().isInterrupted();
		return !hasBeenCanceled;
	}
}
