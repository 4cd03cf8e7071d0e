/*
 * Branches on whether the transaction's service response is an acknowledgement: returns 0 when it
 * is and 1 when it is not.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class IsInterfaceAck extends AbstractActivity {
	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();
	
	public IsInterfaceAck(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws IGateException {
		if (transactionContextBean.isAckServiceResponse())
			return 0;
		else
			return 1;
	}
}
