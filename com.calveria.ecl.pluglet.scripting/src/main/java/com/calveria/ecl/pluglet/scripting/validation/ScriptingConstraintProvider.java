package com.calveria.ecl.pluglet.scripting.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.model.IModelConstraint;
import org.eclipse.emf.validation.service.AbstractConstraintProvider;
import org.eclipse.emf.validation.service.IConstraintDescriptor;

/**
 * Constraint provider for the scripting rules
 * managed by the {@link ModelConstraintManager}.
 */
public class ScriptingConstraintProvider extends AbstractConstraintProvider {
	protected List<IModelConstraint> getConstraints() {
		// Copy so iteration is not disturbed by constraints created or removed meanwhile.
		return new ArrayList<IModelConstraint>(ModelConstraintManager.getInstance().getConstraints());
	}
		
	@Override
	public Collection<IModelConstraint> getLiveConstraints(
			Notification notification, Collection constraints) {
		Collection<IModelConstraint> result = super.getLiveConstraints(notification, constraints);
		// Script constraints are added only when the notifier and the new value are both EObjects.
		// The targeting test uses the new value, not the notifier.
		if (notification.getNotifier() instanceof EObject
				&& notification.getNewValue() instanceof EObject) {
			EObject newValue = (EObject) notification.getNewValue();
			for (IModelConstraint next : getConstraints()) {
				IConstraintDescriptor desc = next.getDescriptor();
				if (desc.isEnabled() 
						&& desc.isLive() 
						&& desc.targetsTypeOf(newValue)
						&& desc.targetsEvent(notification)) {
					result.add(next);
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * A cached result that serves to store previously
	 * found results for a time.
	 *
	 * @param <E> the result type cached.
	 */
	private static class CachedResult<E> {
		/**
		 * Expiry time in milliseconds; value is reused only until then and only for the same
		 * object.
		 */
		long t_out;
		E value;
		EObject object;
	}
	/**
	 * Batch constraints per EClass, of the object last asked for (a rule's activation may depend on the object),
	 * kept for 500 ms.
	 */
	private Map<EClass, CachedResult<Collection<?>>> batchConstraints_cache = new HashMap<EClass, CachedResult<Collection<?>>>();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Collection getBatchConstraints(EObject object, Collection constraints) {
		long now = System.currentTimeMillis();
		CachedResult<Collection<?>> cachedResult = batchConstraints_cache.get(object.eClass());
		if (cachedResult==null) {
			batchConstraints_cache.put(object.eClass(), cachedResult = new CachedResult<Collection<?>>());
			// A new entry is already expired, so the first call always computes.
			cachedResult.t_out = now-1; // force evaluation
		}
		// Recomputes after 500 ms or when another object of the same EClass is asked for, compared
		// by identity. Example: two objects of one EClass asked alternately recompute on every
		// call.
		if (now > cachedResult.t_out || cachedResult.object != object) {
			cachedResult.t_out = now + 500; // set next date
			cachedResult.object = object;
			// null is passed so the cached collection is a fresh one, not the caller's.
			cachedResult.value = super.getBatchConstraints(object, null);
		}
		// The caller's collection is appended to, or a new list when none is given.
		if (constraints==null) constraints = new ArrayList<>();
		constraints.addAll(cachedResult.value);
		return constraints;
	}
}
