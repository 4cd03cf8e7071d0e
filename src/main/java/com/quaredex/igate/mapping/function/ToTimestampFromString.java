/*
 * Expression function that parses a string into a Timestamp with a SimpleDateFormat pattern from
 * the second argument, returning null for a null string.
 */
package com.quaredex.igate.mapping.function;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.operator.AbstractExpressionFunction;
import com.quaredex.igate.repository.meta.Activity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ToTimestampFromString extends AbstractExpressionFunction
{
	public ToTimestampFromString(final Activity meta)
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
		return 2;
	}

	@Override
	protected Object doExecute(final Object... arguments) throws IGateException
	{
		try
		{
			final String source = (String)arguments[0];
			if(null == source) return null;
	
			return new Timestamp((new SimpleDateFormat((String)arguments[1])).parse(source).getTime());
		}
		catch(final Throwable t)
		{
			// Any failure is wrapped as IGateException EGAT0010, carrying this function's id and
			// the cause's text. Examples are unparseable text, a bad pattern or a wrong argument
			// type.
			throw new IGateException(t, "EGAT0010", "[EGAT0010] Error on the function {0} : {1}", new Object[]{this.getId(), t.toString()});
		}
	}
}
