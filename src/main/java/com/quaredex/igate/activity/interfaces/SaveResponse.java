package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * This activity saves the interface response through the adapter with the
 * <code>"response.write"</code> event.
 * <p>
 * The response data is null and the given exception is set to the
 * {@link AdapterParameter}. Failures of the adapter are logged and handed to
 * the exception manager. The interface end is always recorded by the
 * monitoring manager.
 * 
 * <table BORDER CELLPADDING=3 CELLSPACING=0>
 * <tr>
 * <th>Key</th>
 * <th>Source</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>{@link AdapterParameter}</td>
 * <td>input</td>
 * <td>The first parameter.</td>
 * </tr>
 * <tr>
 * <td>exception</td>
 * <td>input</td>
 * <td>The second parameter.</td>
 * </tr>
 * </table>
 * 
 */
public class SaveResponse extends AbstractActivity {

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            the {@link Activity} object
	 */
	public SaveResponse(Activity activity) {
		super(activity);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Saves the response through the adapter and records the interface end.
	 * 
	 * @param params
	 *            input parameters
	 * 
	 * @see AbstractActivity#execute(java.lang.Object[])
	 */
	public int execute(Object... params) throws Exception {
		AdapterParameter in = (AdapterParameter) params[0];
		Throwable exception = (Throwable) params[1];
		
		// The adapter save interface exception to AdapterParameter

		in.setAdapterEvent("response.write");
		// The response start is taken from the request end, since no response was actually
		// received.
		in.setResponseStartTimestamp(in.getRequestEndTimestamp());
		in.setResponseData(null);
		in.setResponseSave(true);
		in.setException(exception);
		// A null exception counts as success; instanceof on null is false, so timeout is false
		// too.
		boolean err = null != exception;
		boolean timeout = exception instanceof IGateException
				&& ((IGateException) exception).timeout;
		try {
			try {
				// Adapter failures are logged and handed on, but never rethrown, so this activity
				// always returns 0.
				AdapterManagerBean.onEvent(in);
			} catch (Throwable t) {
				if (logger.isErrorEnabled()) {
					logger.error(t.getMessage(), t);
				}
				ExceptionManager.handleException(t);
			}
		} finally {
			//logging monitor event,statistics
			MonitoringManager.interfaceEnd(in,  err, timeout);
		}
		return 0;
	}
}
