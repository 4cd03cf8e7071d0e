/*
 * Writes the response through ap's session and then releases that session, always returning 0.
 */
package com.quaredex.igate.activity.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.session.Session;

public class WriteSyncResponse extends AbstractActivity {
	public WriteSyncResponse(Activity meta) {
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

		// The release sits in finally so the session is released even when writeResponse throws.
		// ap must hold a non-null session.
		try {
			session.writeResponse(ap);
		} finally {
			session.release();
		}

		return 0;
	}
}
