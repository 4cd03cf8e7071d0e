/*
 * Activity that stores one value in the shared transaction context, under a key that the caller
 * supplies.
 */
package com.quaredex.igate.activity.context;

import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class SetTransactionContext extends AbstractActivity {

	protected final TransactionContextBean transactionContextBean;
	
	public SetTransactionContext(Activity meta) {
		super(meta);
		
		transactionContextBean = TransactionContextBean.getInstance();
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws IGateException {
		
		// args[0] must be a String key and args[1] the value, or the cast throws
		// ClassCastException; the method always returns 0.
		transactionContextBean.setValue((String)args[0], args[1]);
		
		return 0;
	}
}
