package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;

/**
 * This activity writes response message to indicate request is being processed.
 * <p>
 * While writing, the transaction context value
 * <code>"-Tran-Service-Response"</code> is set to <code>'D'</code> and
 * restored afterwards. After writing, the response is no longer synchronous.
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
 * <td>The adapter parameter to write.</td>
 * </tr>
 * </table>
 * 
 */
public class SendAck extends AbstractReply {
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
	public SendAck(Activity meta) {
		super(meta);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Writes the ack through the adapter.
	 * 
	 * @param param
	 *            input parameter
	 * 
	 * @see AbstractReply#executeAdapter(com.quaredex.igate.adapter.AdapterParameter)
	 */
	protected void executeAdapter(AdapterParameter param) throws IGateException {
		// The service response is 'D' only while writing; the previous value is restored even if
		// onEvent throws.
		Object orgResponse = this.transactionContextBean
				.setContext(
						"-Tran-Service-Response",
						Character.valueOf('D'));
		try {
			AdapterManagerBean.onEvent(param);
			// Reached only when the write succeeded, so a failed ack leaves the response
			// synchronous.
			param.setResponseSync(false);
		} finally {
			this.transactionContextBean
					.setContext(
							"-Tran-Service-Response",
							orgResponse);
		}
	}
}
