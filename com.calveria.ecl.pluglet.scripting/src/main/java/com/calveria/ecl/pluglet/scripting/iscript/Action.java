/*
 * Runtime-retained method annotation that gives an action's menu label and category, with an
 * optional accelerator, image string and sort order defaulting to 0, empty and 0.0.
 */
package com.calveria.ecl.pluglet.scripting.iscript;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Action {

	String label();

	String category();

	int accelerator() default 0;

	String image() default "";

	float sort_order() default 0.0F;
	
}
