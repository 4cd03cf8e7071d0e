/*
 * Has the current outbound connector send the request held in the AdapterParameter, and always
 * returns 0.
 */
package com.quaredex.igate.activity.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.IOutBoundConnector;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

public class WriteRequest extends AbstractActivity {
	public WriteRequest(Activity meta) {
		super(meta);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... param) throws IGateException {
		// The connector on ap must be an IOutBoundConnector, otherwise the cast throws
		// ClassCastException.
		AdapterParameter ap = (AdapterParameter) param[0];
		((IOutBoundConnector) ap.getConnector()).callService(ap);
		return 0;
	}
}
