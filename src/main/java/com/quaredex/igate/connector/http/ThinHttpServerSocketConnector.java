/*
 * Extends the socket server connector so that HTTP OPTIONS requests are answered directly with the
 * allowed-method list, without running the adapter. Every other request goes to the parent's
 * adapter call.
 */
package com.quaredex.igate.connector.http;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.socket.ServerSocketConnector;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;

public class ThinHttpServerSocketConnector extends ServerSocketConnector {
	public static final String HTTP_ALLOW = "http.allow";

	public ThinHttpServerSocketConnector(Connector meta, Adapter adapter) throws Exception {
		super(meta, adapter);
	}

	@Override
	protected void callAdapter(AdapterParameter param) throws IGateException {
		Object req = param.getRequestData();
		if (req instanceof ValueObject) {
			ValueObject valueObject = (ValueObject) req;
			// The request arrives as a ValueObject whose "method" entry holds the HTTP verb, and
			// the comparison is case-sensitive.
			if ("OPTIONS".equals(valueObject.get("method"))) {
				param.setResponseData(onOptions());
				try {
					param.getSession().writeResponse(param);
				} finally {
					// Released in finally so the session is given back even when writing the
					// response fails.
					param.getSession().release();
				}
				return;
			}
		}
		super.callAdapter(param);
	}

	protected ValueObject onOptions() {
		ValueObject res = new ValueObject();
		res.put("status-code", "200"); // HTTP/1.1 200
		ValueObject header = new ValueObject(false, true);
		res.put("header", header);
		// The http.allow property overrides the default "OPTIONS, POST"; the same string is copied
		// into the CORS Access-Control-Allow-Methods header.
		header.put("Allow", getProperty(HTTP_ALLOW, "OPTIONS, POST"));
		header.put("Access-Control-Allow-Methods", header.get("Allow"));
		return res;
	}
}
