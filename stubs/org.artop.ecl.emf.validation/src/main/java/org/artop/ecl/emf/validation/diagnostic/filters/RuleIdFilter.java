/*
 * Stand-in for Artop's org.artop.ecl.emf.validation.diagnostic.filters.RuleIdFilter (not
 * served): lets through the one constraint with a given id.
 */
package org.artop.ecl.emf.validation.diagnostic.filters;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.service.IConstraintDescriptor;
import org.eclipse.emf.validation.service.IConstraintFilter;

/**
 * Accepts the constraint whose id is the given rule id.
 */
public class RuleIdFilter implements IConstraintFilter {

	/**
	 * The id of the accepted constraint.
	 */
	private final String ruleId;

	/**
	 * @param ruleId
	 *            the id of the accepted constraint
	 */
	public RuleIdFilter(String ruleId) {
		this.ruleId = ruleId;
	}

	@Override
	public boolean accept(IConstraintDescriptor constraint, EObject target) {
		return constraint.getId().equals(ruleId);
	}
}
