package com.quaredex.imanager.repository;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.springframework.beans.BeanUtils;

/**
 * A column of a composite key: its property name and the getter that reads it from a key.
 */
public class EmbeddedIdColumn {

	/**
	 * Property name of the column in the key class.
	 */
	public final String name;

	/**
	 * Getter of the property on the key class.
	 */
	public final Method getter;

	/**
	 * @param pkClass
	 *            the key class
	 * @param field
	 *            the column's field of the key class
	 * @throws NullPointerException
	 *             when the key class has no such property
	 */
	public EmbeddedIdColumn(Class<Serializable> pkClass, Field field) {
		// The key class must have a bean property named like the field.
		this.name = field.getName();
		// A property without a getter leaves getter null, which fails at the first read of a key.
		this.getter = BeanUtils.getPropertyDescriptor(pkClass, name).getReadMethod();
	}
}
