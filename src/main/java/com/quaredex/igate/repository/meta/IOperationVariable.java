/*
 * Read-only accessors for a named, typed, described variable and its record id.
 */
package com.quaredex.igate.repository.meta;

public interface IOperationVariable {
	String getVariableName();

	String getVariableType();

	String getVariableDesc();

	String getRecordId();
}
