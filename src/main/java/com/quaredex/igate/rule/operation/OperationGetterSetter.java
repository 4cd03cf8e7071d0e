/*
 * Immutable pairing of the getter and setter Method objects that BaseOperation invokes for one
 * variable.
 */
package com.quaredex.igate.rule.operation;

import java.lang.reflect.Method;

public class OperationGetterSetter {

	public OperationGetterSetter(Method getter, Method setter) {
		this.getter = getter;
		this.setter = setter;
	}

	public final Method getter;
	public final Method setter;
}
