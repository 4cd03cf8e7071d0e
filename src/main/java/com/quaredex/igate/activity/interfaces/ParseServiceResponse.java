package com.quaredex.igate.activity.interfaces;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.AbstractActivity;

/**
 * This activity parses service response message which is returned from service
 * adapter. The parsed message is returned by the first parameter and will be
 * used by other IGate activities.
 * <p>
 * This activity will read message from input parameter in
 * {@link AdapterParameter}.
 * <p>
 * It will read data from the second parameter; the converted data is used, or
 * the response data if there is none.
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
 * <td><"Service response" message></td>
 * <td>output</td>
 * <td>The first parameter. Parsed message.</td>
 * </tr>
 * </table>
 * 
 */
public class ParseServiceResponse extends AbstractActivity {

	/**
	 * Constructor.
	 * 
	 * @param meta
	 *            the {@link Activity} object
	 */
	public ParseServiceResponse(Activity meta) {
		super(meta);
	}

	/**
	 * Activity is singleton.
	 */
	public boolean isSingleton() {
		return true;
	}

	/**
	 * This activity parses response message which is returned from service
	 * adapter with the message converter of the service adapter; the result is
	 * placed by the first parameter.
	 * 
	 * @param params
	 *            input parameters
	 * 
	 * @see AbstractActivity#execute(java.lang.Object[])
	 */
	public int execute(Object... params) throws IGateException {
		AdapterParameter in = (AdapterParameter) params[1];

		// The service comes from the parameter, and its adapter is then looked up by id rather
		// than taken from the parameter.
		Service serviceMeta = in.getService();

		// Converted data takes precedence; the raw response data is parsed only when no converted
		// form exists.
		Object response = in.getConverted();
		if (null == response) {
			response = in.getResponseData();
		}
		
		// The converter is chosen by the service's adapter so the response is parsed in that
		// adapter's format.
		params[0] = MessageBeans.SINGLETON
				.createMessageConverter(
						MessageBeans.SINGLETON.adapterManager.get(serviceMeta
								.getAdapterId()), response)
				.parseServiceResponse(serviceMeta, logger);
		return 0;
	}
}
