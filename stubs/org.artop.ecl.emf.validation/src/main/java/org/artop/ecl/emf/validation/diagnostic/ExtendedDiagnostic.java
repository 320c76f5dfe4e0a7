/*
 * Stand-in for Artop's org.artop.ecl.emf.validation.diagnostic.ExtendedDiagnostic (not
 * served): a diagnostic that knows the EMF Validation constraint which reported it.
 */
package org.artop.ecl.emf.validation.diagnostic;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.validation.model.IModelConstraint;

/**
 * A diagnostic reported by a model constraint.
 */
public class ExtendedDiagnostic extends BasicDiagnostic {

	/**
	 * The constraint that reported the diagnostic.
	 */
	private final IModelConstraint constraint;

	/**
	 * @param severity
	 *            the severity ({@link org.eclipse.emf.common.util.Diagnostic#ERROR}, ...)
	 * @param source
	 *            the id of the plug-in of the constraint
	 * @param constraint
	 *            the constraint that reported the diagnostic
	 * @param code
	 *            the status code of the constraint
	 * @param message
	 *            the message
	 * @param data
	 *            the objects concerned, the validated object first
	 */
	public ExtendedDiagnostic(int severity, String source, IModelConstraint constraint, int code, String message, Object[] data) {
		super(severity, source, code, message, data);
		this.constraint = constraint;
	}

	/**
	 * Returns the constraint that reported the diagnostic.
	 * 
	 * @return the constraint
	 */
	public IModelConstraint getConstraint() {
		return constraint;
	}
}
