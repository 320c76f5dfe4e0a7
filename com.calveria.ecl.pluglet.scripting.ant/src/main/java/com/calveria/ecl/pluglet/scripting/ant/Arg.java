package com.calveria.ecl.pluglet.scripting.ant;

/**
 * A nested argument of the ant task: &lt;arg name="..." value="..."/&gt;
 */
public class Arg {

	/** The name of the argument */
	protected String name;

	/** The value of the argument */
	protected String value;

	/**
	 * Get the argument name
	 * @return The argument name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the argument name
	 * @param name	The argument name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the argument value
	 * @return The argument value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set the argument value
	 * @param value	The argument value
	 */
	public void setValue(String value) {
		// BatchTask sends a null value as an empty string, so the argument then reaches the script
		// as a bare "-name" switch.
		this.value = value;
	}
}
