/*
 * Runtime-retained method annotation that declares a validation rule; only label is required. Its
 * live default of true and empty feature list match RuleScriptContext's own defaults.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import com.calveria.ecl.pluglet.scripting.context.RuleScriptContext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Rule {

	String  id() default "";
	
	String label();

	String category() default "";

	String description() default "";
	
	/**
	 * Takes one of RuleScriptContext's LEVEL_ constants and defaults to LEVEL_ERROR, which is 2.
	 */
	int LEVEL() default RuleScriptContext.LEVEL_ERROR;
	
	boolean live() default true;
	
	String[] features() default{};
	

}
