/*
 * Logs the throwable passed in params[0] at error level, then hands it to ExceptionManager;
 * execute returns 0 when handling completes.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class SaveException extends AbstractActivity {

	public SaveException(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... params) throws Exception {
		Throwable e = (Throwable) params[0];
		if (logger.isErrorEnabled()) {
			logger.error(e.getMessage(), e);
		}

		ExceptionManager.handleException(e);
		return 0;
	}

}
