/*
 * Accepts every object, so the client context it backs applies to all model elements.
 */
package com.calveria.ecl.pluglet.scripting.validation;

import org.eclipse.emf.validation.model.IClientSelector;

public class ClientSelector implements IClientSelector {

	@Override
	public boolean selects(Object object) {
		return true;
	}

}
