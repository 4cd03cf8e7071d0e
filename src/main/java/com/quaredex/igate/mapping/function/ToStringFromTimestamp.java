/*
 * Expression function that formats a Timestamp with a SimpleDateFormat pattern given as the second
 * argument, returning null for a null timestamp.
 */
package com.quaredex.igate.mapping.function;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.operator.AbstractExpressionFunction;
import com.quaredex.igate.repository.meta.Activity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ToStringFromTimestamp extends AbstractExpressionFunction
{
	public ToStringFromTimestamp(final Activity meta)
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
		final Timestamp timestamp = (Timestamp)arguments[0];
		if(null == timestamp) return null;

		// A new formatter is built on each call, so this singleton shares no SimpleDateFormat,
		// which is not thread-safe. The pattern "HH:mm" yields text such as "09:30".
		return (new SimpleDateFormat((String)arguments[1])).format(timestamp);
	}
}
