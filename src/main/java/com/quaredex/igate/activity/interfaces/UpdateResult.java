package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * This activity writes a response, made of the given response data and
 * exception, to the session of the adapter parameter.
 * 
 */
public class UpdateResult extends AbstractActivity {

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            the {@link Activity} object
	 */
	public UpdateResult(Activity activity) {
		super(activity);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Writes the response to the session.
	 * 
	 * @param params
	 *            input parameters
	 * @return result code
	 * 
	 * @see AbstractActivity#execute(java.lang.Object[])
	 */
	public int execute(Object... params) throws Exception {
		AdapterParameter in = (AdapterParameter) params[0];
		Object realData = params[1];
		Throwable exception = (Throwable) params[2];

		// The session gets a copy carrying the new response and exception, so the caller's
		// parameter keeps its own values.
		AdapterParameter realParam = new AdapterParameter(in);
		realParam.setResponseData(realData);
		realParam.setException(exception);

		// The response is written even when both data and exception are null.
		in.getSession().writeResponse(realParam);
		return 0;
	}
}
