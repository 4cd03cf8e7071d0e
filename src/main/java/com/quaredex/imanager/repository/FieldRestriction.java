package com.quaredex.imanager.repository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the console treats an entity field: input clean-up, required check, search condition and child
 * entities.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldRestriction {

	/**
	 * Clean-up of the input: 'B' blank to null, 'E' value kept as entered, 'N' none.
	 */
	char unformalize() default 'N';

	/**
	 * Whether the field may stay empty.
	 */
	boolean nullable() default true;

	/**
	 * Search condition on the field: 'k' key, 'I' contains (like), 'E' equals, 'N' none.
	 */
	char where() default 'N';

	/**
	 * Entity class of the children held in the field; Void when the field holds none.
	 */
	Class<?> childClass() default Void.class;
}
