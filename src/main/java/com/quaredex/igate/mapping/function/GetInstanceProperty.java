/*
 * Expression function that returns a property from the process-wide IGateInstance, looked up by
 * its two string arguments.
 */
package com.quaredex.igate.mapping.function;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.operator.AbstractExpressionFunction;
import com.quaredex.igate.repository.meta.Activity;

public class GetInstanceProperty extends AbstractExpressionFunction
{
	/**
	 * Fetched once at construction and reused on every call, so this singleton function holds no
	 * per-call state.
	 */
	protected final IGateInstance iGateInstance = IGateInstance.getInstance();

	public GetInstanceProperty(final Activity meta)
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
		return this.iGateInstance.getProperty((String)arguments[0], (String)arguments[1]);
	}
}
