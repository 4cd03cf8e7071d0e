/*
 * Releases the session held by the AdapterParameter, optionally marking a pooled session as
 * closing first, and always returns 0.
 */
package com.quaredex.igate.activity.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.Session;

public class ReleaseSession extends AbstractActivity {
	public ReleaseSession(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... param) throws IGateException {
		AdapterParameter ap = (AdapterParameter) param[0];
		Session session = ap.getSession();

		// With no session in ap, nothing happens.
		if (null != session) {
			// setClosing runs only for an AbstractPooledSession when a second argument exists and
			// is Boolean true. A missing, false or non-Boolean argument leads straight to a plain
			// release.
			if ((session instanceof AbstractPooledSession) && (param.length > 1) && (param[1] instanceof Boolean) && (Boolean) param[1]) {
				((AbstractPooledSession) session).setClosing();
			}

			session.release();
		}

		return 0;
	}
}
