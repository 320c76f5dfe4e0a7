/*
 * Runtime-retained method annotation that names a fix by a required id and label, with category
 * and description defaulting to empty strings.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FixRule {

	String id();
	
	String label();

	String category() default "";

	String description() default "";
	
}
