/*
 * Handles request messages whose adapter defines http.uriPattern; responses are left untouched. It
 * matches the message's "uri" entry against that pattern as a Spring UriTemplate and stores the
 * variable map under "uriMap". Compiled templates are kept in
 * ServletMessageConverter.uriTemplateMap, keyed by pattern string.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.http.ServletMessageConverter;
import com.quaredex.igate.repository.meta.Activity;

import org.springframework.web.util.UriTemplate;

public abstract class UriTelegramHandler extends AbstractTelegramHandler {

	public UriTelegramHandler(Activity activity) {
		super(activity);
	}

	@Override
	protected void analyze(AdapterParameter adapterParam, boolean request) throws IGateException {
		if (request) {
			String uriTemplate = adapterParam.getAdapter().getProperty("http.uriPattern", (String) null);
			if (null != uriTemplate) {
				UriTemplate uriTemplateUtils = (UriTemplate) ServletMessageConverter.uriTemplateMap.get(uriTemplate);
				if (null == uriTemplateUtils) {
					uriTemplateUtils = new UriTemplate(uriTemplate);
					ServletMessageConverter.uriTemplateMap.put(uriTemplate, uriTemplateUtils);
				}

				ValueObject requestMessage = (ValueObject) adapterParam.getRequestData();
				// The request data must be a ValueObject. Example: pattern /orders/{id} with uri
				// /orders/42 gives {id=42}, and a uri that does not match gives an empty map.
				requestMessage.put("uriMap", uriTemplateUtils.match((String) requestMessage.get("uri")));
			}
		}
	}

}
