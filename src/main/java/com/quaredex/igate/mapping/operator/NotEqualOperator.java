/*
 * Returns a Boolean that is true when the operands differ under equals, with two nulls counting as
 * equal.
 */
package com.quaredex.igate.mapping.operator;

import com.quaredex.igate.exception.IGateException;

public class NotEqualOperator extends MappingOperator
{
	public NotEqualOperator()
	{
		super(25);
	}

	@Override
	protected Object operate(Object op1, Object op2) throws IGateException
	{
		// Integer 1 and Long 1 are unequal under equals, so this yields true for them.
		return new Boolean(null != op1 ? !op1.equals(op2) :
										 null != op2);
	}
}
// end of NotEqualOperator.java
