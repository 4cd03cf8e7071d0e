/*
 * Returns the logical OR of two Boolean operands. op2 is never cast or read when op1 is true.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;

public class OrOperator extends MappingOperator
{
	public OrOperator()
	{
		super(27);
	}

	@Override
	protected Object operate(Object op1, Object op2) throws IGateException
	{
		return new Boolean(((Boolean)op1).booleanValue() || ((Boolean)op2).booleanValue());
	}
}
// end of OrOperator.java
