/*
 * Expression function that cuts a substring from a start index and an optional length, returning
 * null for a null source.
 */
package com.quaredex.igate.mapping.function;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.operator.AbstractExpressionFunction;
import com.quaredex.igate.repository.meta.Activity;

public class SubString extends AbstractExpressionFunction
{
	public SubString(final Activity meta)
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
		return 3;
	}

	@Override
	protected Object doExecute(final Object... arguments) throws IGateException
	{
		final String source = (String)arguments[0];
		if(null == source) return null;

		final int s = ((Number)arguments[1]).intValue();
		final Number length = (Number)arguments[2];
		if(null != length)
		{
			// The length becomes an end index. For source "ABCDEF", start 1 and length 3, this
			// gives substring(1, 4) = "BCD"; a null length keeps the rest, "BCDEF". Out-of-range
			// bounds throw StringIndexOutOfBoundsException.
			return source.substring(s, s+length.intValue());
		}
		else
		{
			return source.substring(s);
		}
	}
}
