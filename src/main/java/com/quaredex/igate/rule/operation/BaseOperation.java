/*
 * Base for rule operations whose variables, parameters, script nodes and conditions are reached by
 * name through reflection. Callers inject four maps of Method objects through the setters. Each
 * accessor then looks up a Method by name or index and invokes it on this instance. So the maps
 * must be set before any lookup, and they must hold methods that can be invoked on the concrete
 * subclass. toString renders values for trace output.
 */
package com.quaredex.igate.rule.operation;

import com.quaredex.igate.util.ByteUtils;
import com.quaredex.imanager.marshaller.JsonMarshaller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Map;

import javax.persistence.Embeddable;
import javax.persistence.Entity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseOperation {

	protected final Log log = LogFactory.getLog(getClass());
	
	public static final String PACKAGE = "com.quaredex.igate.operation";

	/**
	 * Byte arrays become a hex dump that uses the platform default charset name, and JPA entity or
	 * embeddable objects are dumped as JSON. Anything else uses its own toString, and null yields
	 * null.
	 */
	protected String toString(Object o) {
		if (o instanceof byte[]) {
			return "Hex dump\n" + ByteUtils.hexDump((byte[]) o, Charset.defaultCharset().name());
		} else if (null != o) {
			Class<?> c = o.getClass();
			if (c.isAnnotationPresent(Entity.class) 
			|| c.isAnnotationPresent(Embeddable.class)) {
				return JsonMarshaller.dumpObject(o);
			} else {
				return o.toString();
			}
		}
		return null;
	}
	
	protected abstract String getTraceMessage();

	private Map<String, OperationGetterSetter> getterSetters;
	private Map<String, Method> parameters;
	private Map<String, Method> scriptNodes;
	private Map<String, Method> conditions;

	public void setGetterSetters(Map<String, OperationGetterSetter> getterSetters) {
		this.getterSetters = getterSetters;
	}
	public void setParameters(Map<String, Method> parameters) {
		this.parameters = parameters;
	}
	public void setScriptNodes(Map<String, Method> scriptNodes) {
		this.scriptNodes = scriptNodes;
	}
	public void setConditions(Map<String, Method> conditions) {
		this.conditions = conditions;
	}

	/**
	 * True only if a getter/setter pair was registered under the name.
	 */
	public boolean hasVariable(String name) {
		return null != getterSetters.get(name);
	}

	/**
	 * An unknown name finds no pair and ends in a NullPointerException; the lookups below behave
	 * the same way for unknown keys.
	 */
	public Object getVariableValue(String name) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return getterSetters.get(name).getter.invoke(this);
	}
	public void setVariableValue(String name, Object value) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		getterSetters.get(name).setter.invoke(this, value);
	}
	public Object getParameterValue(String fullIndex, int parameterIndex) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Parameters are keyed by the node index, an underscore and the parameter position, so
		// index n1 with position 2 looks up n1_2.
		return parameters.get(fullIndex + '_' + parameterIndex).invoke(this);
	}
	public int executeScriptNode(String fullIndex) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// The invoked method must return an Integer; a null result fails on unboxing.
		return (Integer) scriptNodes.get(fullIndex).invoke(this);
	}
	public boolean checkCondition(String fullIndex) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return (Boolean) conditions.get(fullIndex).invoke(this);
	}

	public String[] getVariableNames() {
		return getterSetters.keySet().toArray(new String[0]);
	}

	/**
	 * Returns the registered getter/setter pair, not the variable's value; getVariableValue is the
	 * call that invokes the getter.
	 */
	public Object getVariable(String name) {
		return getterSetters.get(name);
	}
}
