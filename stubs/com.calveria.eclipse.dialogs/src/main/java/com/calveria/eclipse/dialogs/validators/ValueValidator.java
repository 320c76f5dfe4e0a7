/*
 * Stand-in for the maker's value validator (not available):
 * com.calveria.eclipse.dialogs.validators.ValueValidator, checks the value of
 * a dialog field.
 */
package com.calveria.eclipse.dialogs.validators;

/**
 * Checks the value of a field.
 * 
 * @param <T>
 *            type of the value
 */
public interface ValueValidator<T> {

	/**
	 * @param value
	 *            value entered
	 * @return <code>true</code> if the value is accepted
	 */
	boolean isValid(T value);

	/**
	 * @return the message shown when the value is not accepted
	 */
	String getDefaultMessage();
}
