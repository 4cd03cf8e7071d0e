/*
 * Builds an error response: reads the AdapterParameter from args[1] and the failure from args[2].
 * It logs and reports the failure unless it is an IGateException coded EGAT0031 or EGAT0032. It
 * then asks the adapter's telegram handler, if one is configured, to build a response into
 * args[0].
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class MakeResponse extends AbstractActivity {
	public MakeResponse(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... args) throws Exception {
		AdapterParameter adapterParameter = (AdapterParameter) args[1];
		Throwable throwable = (Throwable) args[2];
		boolean isRestrictedException;

		// Only the two listed codes count as restricted; any other IGateException and every other
		// Throwable is logged and passed to ExceptionManager.
		if (throwable instanceof IGateException) {
			switch (((IGateException) throwable).code) {
			case "EGAT0031":
			case "EGAT0032":
				isRestrictedException = true;
				break;
			default:
				isRestrictedException = false;
			}
		} else
			isRestrictedException = false;

		if (!isRestrictedException) {
			if (logger.isErrorEnabled())
				logger.error(throwable.getMessage(), throwable);

			ExceptionManager.handleException(throwable);
		}

		try {
			// Without a configured telegram handler args[0] is left unchanged; failures while
			// building the response are logged and reported but never thrown, so the method always
			// returns 0.
			final String telegramHandler = MessageBeans.SINGLETON.adapterManager.get(adapterParameter.getAdapterId()).getTelegramHandler();

			if (null != telegramHandler)
				args[0] = ((TelegramHandler) MessageBeans.SINGLETON.activityManager.getActivity(telegramHandler)).makeResponse(adapterParameter, ExceptionManager.unwrapException(throwable));
		} catch (Throwable th) {
			if (logger.isErrorEnabled())
				logger.error(th.getMessage(), th);

			ExceptionManager.handleException(th);
		}

		return 0;
	}
}
