/*
 * Expression function that returns a property of the Interface meta held in the transaction
 * context, looked up by its two string arguments.
 */
package com.quaredex.igate.mapping.function;

import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.mapping.operator.AbstractExpressionFunction;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;

public class GetInterfaceProperty extends AbstractExpressionFunction
{
	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();

	public GetInterfaceProperty(final Activity meta)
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
		// The Interface must be stored under this key before the function is evaluated. If the key
		// holds null, the next line throws a NullPointerException.
		final Interface interfaceMeta = (Interface)this.transactionContextBean.getContext("-Activity-GetInterfaceProperty");
		return interfaceMeta.getProperty((String)arguments[0], (String)arguments[1]);
	}
}
