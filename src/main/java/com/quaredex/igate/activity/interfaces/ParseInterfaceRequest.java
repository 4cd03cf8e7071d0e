package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * This activity parses interface request message which is received by the
 * interface adapter. The parsed message is returned by the first parameter and
 * will be used by other IGate activities.
 * <p>
 * If the adapter parameter is a reply, the target message is read from the
 * transaction context with key <code>"-Tran-Interface-Request-Data"</code>.
 * Otherwise the converted data, or the request data if there is none, of the
 * adapter parameter is parsed.
 * <p>
 * For async reply and ack reply interfaces, the request adapter, address,
 * session, data and timestamp are stored in the transaction context.
 * 
 * <p>
 * <u>Used Value</u><br>
 * <table BORDER CELLPADDING=3 CELLSPACING=0>
 * <tr>
 * <th>Key</th>
 * <th>Source</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>{@link com.quaredex.igate.adapter.AdapterParameter}</td>
 * <td>input</td>
 * <td>The second parameter.</td>
 * </tr>
 * <tr>
 * <td>request</td>
 * <td>context</td>
 * <td>Used when the adapter parameter is a reply, and stored for ack or async
 * reply interface.</td>
 * </tr>
 * <tr>
 * <td><"Interface request" message></td>
 * <td>output</td>
 * <td>The first parameter. Parsed message.</td>
 * </tr>
 * </table>
 * 
 */
public class ParseInterfaceRequest extends AbstractActivity {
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
	public ParseInterfaceRequest(Activity meta) {
		super(meta);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * This activity parses request message with the message converter of the
	 * interface adapter; the result is placed by the first parameter.
	 * 
	 * @param params
	 *            input parameters
	 * 
	 * @see AbstractActivity#execute(java.lang.Object[])
	 */
	public int execute(Object... params) throws IGateException {
		AdapterParameter in = (AdapterParameter) params[1];

		Interface interfaceMeta = in.getInterface();

		Object request;

		// A reply carries no request of its own, so the request saved by the earlier non-reply
		// pass under "-Tran-Interface-Request-Data" is parsed instead.
		if (in.isReply()) {
			request = this.transactionContextBean
					.getContext("-Tran-Interface-Request-Data");
		} else {
			// Converted data wins over the raw request data; the raw data is used only when
			// nothing was converted.
			request = in.getConverted();
			if (null == request) {
				request = in.getRequestData();
			}
			// These entries let a later async or ack reply reach the original requester; the raw
			// request data, not the converted one, is stored for re-parsing.
			if (this.transactionContextBean.isAsyncReplyInterface()
					|| this.transactionContextBean.isAckReplyInterface()) {
				this.transactionContextBean.setContext(
						"-Tran-Interface-Request-Adapter",
						in.getAdapterId());
				this.transactionContextBean
						.setContext(
								"-Tran-Interface-Request-Address",
								in.getRemoteAddr());
				this.transactionContextBean
						.setContext(
								"-Tran-Interface-Request-Session",
								in.getSessionId());
				this.transactionContextBean
						.setContext(
								"-Tran-Interface-Request-Data",
								in.getRequestData());
				this.transactionContextBean
						.setContext(
								"-Tran-Interface-Request-Timestamp",
								in.getRequestEndTimestamp());
			}
		}
		// Always parsed with the interface adapter's own converter, whichever source the request
		// came from.
		params[0] = MessageBeans.SINGLETON
				.createMessageConverter(in.getAdapter(), request)
				.parseInterfaceRequest(interfaceMeta, logger);

		return 0;
	}
}
