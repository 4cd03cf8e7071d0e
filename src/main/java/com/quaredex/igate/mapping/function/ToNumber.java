/*
 * Expression function that turns a string into a Number through NumericCodec, passing null through
 * unchanged.
 */
package com.quaredex.igate.mapping.function;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.operator.AbstractExpressionFunction;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.util.NumericCodec;

public class ToNumber extends AbstractExpressionFunction
{
	public ToNumber(final Activity meta)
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
		// A non-null argument must be a String because it is cast before decoding. Any other type
		// raises a ClassCastException.
		return (null!=arguments[0])?NumericCodec.decode(null, (String)arguments[0], true, false).toNumber():null;
	}
}
