/*
 * Decides whether the current message should be treated as an asynchronous reply and returns 0
 * when it should, 1 otherwise.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class IsAsyncInterface extends AbstractActivity {
	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();

	public IsAsyncInterface(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws IGateException {
		AdapterParameter adapterParameter = (AdapterParameter) args[0];
		boolean async;

		// A reply is async when the service response is not notice-based and the interface uses
		// async or ack replies; a request is async only for async-reply interfaces whose service
		// expects a response.
		if (adapterParameter.isReply())
			async = !transactionContextBean.isNoticeServiceResponse() && (transactionContextBean.isAsyncReplyInterface() || transactionContextBean.isAckReplyInterface());
		else if (transactionContextBean.isNoServiceResponse())
			async = false;
		else if (transactionContextBean.isAsyncReplyInterface())
			async = true;
		else
			async = false;

		// Marking the parameter as a non-synchronous reply changes how later activities route it;
		// nothing is modified when 1 is returned.
		if (async) {
			adapterParameter.setReply(true);
			adapterParameter.setResponseSync(false);

			return 0;
		} else
			return 1;
	}
}
