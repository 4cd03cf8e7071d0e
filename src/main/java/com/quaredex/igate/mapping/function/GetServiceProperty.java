/*
 * Expression function that returns a property of the Service meta held in the transaction context,
 * looked up by its two string arguments.
 */
package com.quaredex.igate.mapping.function;

import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.operator.AbstractExpressionFunction;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Service;

public class GetServiceProperty extends AbstractExpressionFunction
{
	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();

	public GetServiceProperty(final Activity meta)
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
		// The Service must be stored under this key before evaluation. A null entry makes the next
		// line throw a NullPointerException.
		final Service service = (Service)this.transactionContextBean.getContext("-Activity-GetServiceProperty");
		return service.getProperty((String)arguments[0], (String)arguments[1]);
	}
}
