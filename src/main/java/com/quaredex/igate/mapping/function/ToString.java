/*
 * Expression function that returns its single argument's toString() result, or null when the
 * argument is null.
 */
package com.quaredex.igate.mapping.function;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.operator.AbstractExpressionFunction;
import com.quaredex.igate.repository.meta.Activity;

public class ToString extends AbstractExpressionFunction
{
	public ToString(final Activity meta)
	{
		super(meta);
	}

	@Override
	public boolean isSingleton()
	{
		return true;
	}

	@Override
	public int getArgumentCount()
	{
		return 1;
	}

	@Override
	protected Object doExecute(final Object... arguments) throws IGateException
	{
		// No cast is made here, so an argument of any object type is accepted.
		return (null!=arguments[0])?arguments[0].toString():null;
	}
}
