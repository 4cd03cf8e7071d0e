package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Activity;

/**
 * This activity pushes an ack through the adapter, which indicates request is
 * being processed.
 * <p>
 * While pushing, the transaction context value
 * <code>"-Tran-Service-Response"</code> is set to <code>'D'</code> and
 * restored afterwards.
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
public class PushAck extends AbstractReply {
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
	public PushAck(Activity meta) {
		super(meta);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Pushes the ack through the adapter.
	 * 
	 * @param param
	 *            input parameter
	 * 
	 * @see AbstractReply#executeAdapter(com.quaredex.igate.adapter.AdapterParameter)
	 */
	protected void executeAdapter(AdapterParameter param)
			throws IGateException {
		// Marks the service response as 'D' only for the duration of the push; the returned
		// previous value is put back in finally, even if the push throws.
		Object orgResponse = this.transactionContextBean
				.setContext(
						"-Tran-Service-Response",
						Character.valueOf('D'));
		try {
			// Uses the same push mode 4 as PushResponse.
			AdapterManagerBean.push(param, 4);
		} finally {
			this.transactionContextBean
					.setContext(
							"-Tran-Service-Response",
							orgResponse);
		}
	}
}
