/*
 * Sends a response asynchronously through the current connector and always returns 0.
 */
package com.quaredex.igate.activity.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.connector.testing.TestingConnector;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class WriteAsyncResponse extends AbstractActivity {
	public WriteAsyncResponse(Activity meta) {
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

		// A testing connector writes through ap's session directly, which must then be non-null.
		// Any other connector must be an IOutBoundConnector and replies through asyncReply.
		if (connector instanceof TestingConnector) {
			ap.getSession().writeResponse(ap);
		} else {
			((IOutBoundConnector) connector).asyncReply(ap);
		}

		return 0;
	}
}
