/*
 * Delivers an asynchronous response to whoever waits on the matching key through the "notice"
 * bean, storing the notice call's result in args[0].
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.NoticeResponseMessage;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.notice.INotice;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.imanager.message.MessageLog;

public class NoticeResponse extends AbstractActivity {
	@SuppressWarnings("unchecked")
	protected final INotice<String> notice = (INotice<String>) Context.getApplicationContext().getBean("notice");
	protected final TransactionContextBean transactionContextBean = TransactionContextBean.getInstance();

	public NoticeResponse(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws IGateException {
		AdapterParameter adapterParameter = (AdapterParameter) args[1];
		String key;

		// Notice-based service responses use the key saved in the transaction context; all others
		// derive the pair key from the adapter's telegram handler, with false passed as its second
		// argument.
		if (transactionContextBean.isNoticeServiceResponse())
			key = (String) transactionContextBean.getContext("-Tran-Service-Notice-Key");
		else
			key = ((TelegramHandler) MessageBeans.SINGLETON.activityManager.getActivity(adapterParameter.getAdapter().getTelegramHandler())).getPairKey(adapterParameter, false);

		if (logger.isDebugEnabled())
			MessageLog.debug(logger, "DGAT0022", "[DGAT0022] Notice the asynchronous response({0})", new Object[] { key });

		// The AdapterParameter is wrapped in a NoticeResponseMessage so the waiting side receives
		// the whole response under this key.
		args[0] = notice.notice(key, new NoticeResponseMessage(adapterParameter));

		return 0;
	}
}
