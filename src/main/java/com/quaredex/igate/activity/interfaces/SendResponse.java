package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.monitoring.MonitoringManager;
import com.quaredex.igate.repository.meta.Activity;

/**
 * This activity writes response message to target system through the adapter.
 * <p>
 * Afterwards the monitoring manager records an interface reply for an ack
 * service response, or the interface end otherwise.
 * <p>
 * <u>Used Value</u><br>
 * <table border="1" cellspacing="0">
 * <tr>
 * <th>Key</th>
 * <th>Source</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>{@link com.quaredex.igate.adapter.AdapterParameter}</td>
 * <td>input</td>
 * <td>The adapter parameter to write.</td>
 * </tr>
 * </table>
 * 
 */
public class SendResponse extends AbstractReply {
	/**
	 * reference of TransactionContextBean.
	 */
	protected final TransactionContextBean transactionContextBean = TransactionContextBean
			.getInstance();

	/**
	 * Constructor.
	 * 
	 * @param meta
	 *            the {@link Activity} object
	 */
	public SendResponse(Activity meta) {
		super(meta);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * 이 {@link Activity}를 실행하여 {@link AdapterParameter}의
	 * Adapter를 사용하여 대상시스템에 Interface응답을 전송(AdapterManagerBean.onEvent(param) 호출)한다.
	 * 
	 * @param param
	 *            input parameter
	 * 
	 * @see AbstractReply#executeAdapter(com.quaredex.igate.adapter.AdapterParameter)
	 */
	protected void executeAdapter(AdapterParameter param)
			throws IGateException {
		boolean err = false;
		boolean timeout = false;
		// A pre-set exception fixes the status; a write failure only sets it when none was
		// recorded.
		if (null != param.getException()) {
			err = true;
			timeout = param.getException() instanceof IGateException
					&& ((IGateException) param.getException()).timeout;
		}
		
		//Adapter를 이용하여 대상시스템으로 Interface 응답정보를 전송한다
		
		try {
			AdapterManagerBean.onEvent(param);
		} catch (Throwable t) {
			if (!err) {
				err = true;
				timeout |= t instanceof IGateException
						&& ((IGateException) t).timeout;
			}
			// Unlike PushResponse, the write failure is rethrown after being recorded.
			throw t;
		} finally {
			// An ack service response records only a reply, with err and timeout merged into one
			// flag; otherwise the interface end is recorded.
			if (this.transactionContextBean.isAckServiceResponse()) {
				MonitoringManager.interfaceReply(param, err || timeout);
			} else {
				MonitoringManager.interfaceEnd(param, err, timeout);
			}
		}
	}
}
