/*
 * Read-only access to a keyed set of entities, resolved by Spring bean name through getInstance,
 * which casts the bean to the caller's generic types without checking them.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;

import java.io.Serializable;
import java.util.Collection;

public abstract class Meta<PK extends Serializable, T extends Serializable> {
	@SuppressWarnings("unchecked")
	public static <PK extends Serializable, T extends Serializable> Meta<PK, T> getInstance(String name) {
		return Context.getApplicationContext().getBean(name, Meta.class);
	}

	public abstract T get(PK key) throws IGateException;

	public abstract Collection<PK> getKeys();

	public abstract boolean contains(PK key) throws IGateException;
}
