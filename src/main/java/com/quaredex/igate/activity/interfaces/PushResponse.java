package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.testing.TestingConnector;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.repository.meta.Activity;

/**
 * This activity pushes the response through the adapter.
 * <p>
 * For a testing connector the response is written directly and the interface
 * end is recorded by the monitoring manager; errors of the write are only
 * recorded there.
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
 * <td>The adapter parameter to push.</td>
 * </tr>
 * </table>
 * 
 */
public class PushResponse extends AbstractReply {

	/**
	 * Constructor.
	 * 
	 * @param meta
	 *            the {@link Activity} object
	 */
	public PushResponse(Activity meta) {
		super(meta);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Pushes through adapter, which indicates response is being sent to target
	 * system.
	 * 
	 * @param param
	 *            input parameter
	 * 
	 * @see AbstractReply#executeAdapter(com.quaredex.igate.adapter.AdapterParameter)
	 */
	protected void executeAdapter(AdapterParameter param)
			throws IGateException {
		// A testing connector writes the response directly through onEvent instead of pushing.
		if (param.getConnector() instanceof TestingConnector) {
			boolean err = false;
			boolean timeout = false;
			// An exception already on the parameter decides err and timeout; a later write failure
			// cannot override it.
			if (null != param.getException()) {
				err = true;
				timeout = param.getException() instanceof IGateException
						&& ((IGateException) param.getException()).timeout;
			}
			try {
				// Failures here are swallowed and only show up in the monitoring record.
				AdapterManagerBean.onEvent(param);
			} catch (Throwable t) {
				// the failure is only reported to monitoring
				if (!err) {
					err = true;
					// Only reached when no earlier exception was set, so the timeout comes from
					// the write failure.
					timeout |= t instanceof IGateException
							&& ((IGateException) t).timeout;
				}
			} finally {
				MonitoringManager.interfaceEnd(param, err, timeout);
			}
		} else {
			AdapterManagerBean.push(param, 4);
		}
	}
}
