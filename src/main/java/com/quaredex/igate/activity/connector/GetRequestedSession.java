/*
 * Asks the connector already set on the AdapterParameter for a session, rather than choosing among
 * the adapter's registered connectors, and always returns 0.
 */
package com.quaredex.igate.activity.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.connector.testing.TestingConnector;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class GetRequestedSession extends AbstractActivity {
	public GetRequestedSession(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... param) throws IGateException {
		AdapterParameter ap = (AdapterParameter) param[0];
		Connector connector = ap.getConnector();

		// Testing connectors are skipped, so no session is obtained. Every other connector must be
		// an IOutBoundConnector or the cast fails.
		if (false == connector instanceof TestingConnector) {
			((IOutBoundConnector) connector).getSession(ap);
		}

		return 0;
	}
}
