/*
 * Sends a request and reads the response over one pooled session, writing the HTTP/1.1 request
 * line, headers and body itself. writeData first has makeRequest build a map of method, uri,
 * query, header and body. The method, URI and content key come from the message, the interface or
 * service metadata, or connector properties, in that order of precedence. makeRequestUrl then
 * encodes the URI and query. readData parses the status line and headers, reads the body and
 * trailer, and returns either the body or the whole map. check sets the testing flag for the
 * duration of a health check, so makeRequest picks the test properties instead of the metadata.
 */
package com.quaredex.igate.session.http;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.http.ServletMessageConverter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.ByteUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.StringUtils;

public class ThinHttpClientSession extends ThinHttpSession {

	public static final String	HEADER_HOST									= "Host";
	public static final String	HEADER_USER_AGENT							= "User-Agent";

	public static final String	HTTP_METHOD									= "http.method";
	public static final String	HTTP_METHOD_DEFAULT							= "POST";
	public static final String	HTTP_SERVICE_URI							= "http.uri";
	public static final String	HTTP_SERVICE_PARAM							= "http.paramkey";
	public static final String	HTTP_RESPONSE_ALWAYS						= "http.response.always";
	public static final String	HTTP_USER_AGENT								= "http.user.agent";
	public static final String	HTTP_TEST_METHOD							= "http.test.method";
	public static final String	HTTP_TEST_URI								= "http.test.uri";
	public static final String	HTTP_TEST_CONTENT							= "http.test.content";
	public static final String	HTTP_TEST_PARAM								= "http.test.paramkey";

	/**
	 * True only while check runs; makeRequest reads it to choose the test method, content key and
	 * content type.
	 */
	protected boolean			testing;

	public ThinHttpClientSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param)
		throws Exception {
		super(connector, sessionPool, param);
	}

	@Override
	public boolean check(AbstractPooledSession.CheckMode checkMode, long timeout, long interval)
		throws IGateConnectorException {
		try {
			// The finally block clears the flag even when the check throws, so later calls made
			// through this session use the normal properties again.
			this.testing = true;
			return super.check(checkMode, timeout, interval);
		} finally {
			this.testing = false;
		}
	}

	@Override
	protected AdapterParameter generateTestAdapterParameter(long currentTimeMillis) throws IGateConnectorException {
		String testUrl = connector.getProperty(HTTP_TEST_URI, null);
		// With no test URI configured this returns null and no test request is built; otherwise an
		// inherited parameter is reused, or a new one with an empty body is made.
		if (null != testUrl) {
			AdapterParameter param = super.generateTestAdapterParameter(currentTimeMillis);
			if (null == param) {
				param = new AdapterParameter();
				param.setRequestData(new byte[] {});
			}
			param.put(HTTP_SERVICE_URI, testUrl);
			return param;
		}
		return null;
	}

	// Receive
	@Override
	protected Object readData(AdapterParameter param) throws Exception {
		ValueObject valueObject = new ValueObject();

		ValueObject header = new ValueObject(false, true);
		ValueObject trailer = new ValueObject(false, true);

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(new String(parseHeader(header), StandardCharsets.ISO_8859_1));

		// Assumes a status line such as "HTTP/1.1 200 OK", where indexes 9 to 12 hold the
		// three-digit code.
		String statusCode = stringBuilder.substring(9, 12);
		// False only for an "HTTP/1.0" line, where index 5 is '1' and index 7 is '0'; "HTTP/1.1"
		// gives true. The flag is passed on to readBody.
		boolean mandatory = '0' != stringBuilder.charAt(7) || '1' != stringBuilder.charAt(5);

		if (!isValidStatusCode(statusCode)) {
			// The body is read here only to hex-dump it in the warning; any failure while doing so
			// is logged at debug and dropped, so the exception below still carries the status
			// line.
			try {
				if (logger.isWarnEnabled()) {
					MessageLog.warn(logger, "WGSO0031",
							"[WGSO0031] Invalid response {2} at the session {1} on the connector {0}\n{3}",
							new Object[] { connector.getId(), getId(), statusCode,
									ByteUtils.hexDump(readBody(header, trailer, mandatory), adapter.getCharset()) });
				}
			} catch (Throwable ignore) {
				if (logger.isDebugEnabled()) {
					logger.debug(ignore.getMessage(), ignore);
				}
			}

			throw new Exception(stringBuilder.toString());
		}

		valueObject.put("status-code", statusCode);
		valueObject.put("header", header);
		valueObject.put("body", readBody(header, trailer, mandatory));

		// The trailer key is added only when the response actually carried trailer fields.
		if (0 != trailer.size()) {
			valueObject.put("trailer", trailer);
		}

		dumpResponse(param, valueObject);

		return makeResponse(param, valueObject);
	}

	// Send
	@Override
	protected void writeData(Object buf, AdapterParameter param) throws Exception {
		// The connection is kept alive whenever the pool reuses sessions or allows test calls.
		this.keepAlive = sessionPool.isSessionReuse() || sessionPool.isAvailableTestCall();

		ValueObject valueObject = makeRequest(buf, param);
		String method = (String) valueObject.get("method");
		byte[] requestUrl = makeRequestUrl(valueObject);
		ValueObject header = (ValueObject) valueObject.get("header");

		// Any caller-supplied Host and User-Agent are removed first, so the remote host and port,
		// and the configured agent, always win.
		ServletMessageConverter.removeHeader(header, HEADER_HOST);
		header.put(HEADER_HOST, getRemoteHostName() + ":" + getRemotePort());
		ServletMessageConverter.removeHeader(header, HEADER_USER_AGENT);
		header.put(HEADER_USER_AGENT, connector.getProperty(HTTP_USER_AGENT, "iGate"));

		// Log
		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGRT0201", "[IGRT0201] The HTTP {2} at the session {1} of the connector {0}",
					new Object[] { connector.getId(), getId(),
							method + ' ' + ServletMessageConverter.getHeader(header, HEADER_HOST)
									+ (String) valueObject.get("uri") });
		}

		ValueObject query = (ValueObject) valueObject.get("query");
		// The URL is decoded back to text with the URI charset, only for the trace log.
		if (null != query && logger.isTraceEnabled()) {
			MessageLog.trace(logger, "TGSO0034",
					"[TGSO0034] Writing query at the session {1} of the connector {0} : {2}",
					new Object[] { connector.getId(), getId(),
							new String(requestUrl, connector.getProperty("http.uri.charset", "UTF-8")) });
		}

		// Method and URI
		byte[] buffer;
		buffer = method.getBytes(StandardCharsets.ISO_8859_1);
		write(buffer, 0, buffer.length, false);
		// Reuses the method's byte array to write a single space, which relies on the method being
		// at least one character long.
		buffer[0] = ' ';
		write(buffer, 0, 1, false);
		write(requestUrl, 0, requestUrl.length, false);
		buffer = " HTTP/1.1".getBytes(StandardCharsets.ISO_8859_1);
		write(buffer, 0, buffer.length, false);
		write(LINE_DELIMITER, 0, LINE_DELIMITER.length, false);

		// Header
		writeHeader(header);

		// Log
		dumpRequest(param, valueObject);

		// Data
		byte[] body = (byte[]) valueObject.get("body");
		// The last write always passes true, with an empty array when GET or DELETE moved the body
		// into the query.
		if (null != body) {
			write(body, 0, body.length, true);
		} else {
			write(new byte[] {}, 0, 0, true); // 0 chunk
		}

	}

	/**
	 * Only "200" is accepted unless the response-always property is set; for example, "201" or
	 * "404" makes readData throw.
	 */
	protected boolean isValidStatusCode(String string) {
		return "200".equals(string) || (connector.getProperty(HTTP_RESPONSE_ALWAYS, false));
	}

	protected Object makeResponse(AdapterParameter param, ValueObject valueObject) throws Exception {
		// By default only the body bytes are returned; turning the property off returns the full
		// map with status code, headers and trailer.
		if (connector.getProperty("http.onlyBody", true)) {
			return valueObject.get("body");
		}

		return valueObject;
	}

	protected void dumpResponse(AdapterParameter param, ValueObject valueObject) {
		byte[] buffer = (byte[]) valueObject.get("body");

		// Trace level dumps the whole body; debug alone dumps only up to the connector's logging
		// length.
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger, "DGRT0092",
						"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
						new Object[] { connector.getId(), getId(), ByteUtils.hexDump(buffer, adapter.getCharset()) });
			} else {
				MessageLog.debug(logger, "DGRT0092",
						"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
						new Object[] { connector.getId(), getId(), ByteUtils.hexDump(buffer, 0,
								connector.getLoggingDumpLength(), adapter.getCharset()) });
			}
		}
	}

	protected ValueObject makeRequest(Object buf, AdapterParameter adapterParameter) throws Exception {
		// Input
		ValueObject valueObject;
		// A plain payload is wrapped so that it becomes the body and the parameter's URI becomes
		// the uri entry.
		if (buf instanceof ValueObject) {
			valueObject = (ValueObject) buf;
		} else {
			valueObject = new ValueObject();
			valueObject.put("uri", adapterParameter.get(HTTP_SERVICE_URI));
			valueObject.put("body", buf);
		}

		Interface interfaceMeta = adapterParameter.getInterface();
		Service service = adapterParameter.getService();

		// Method
		String requestURI = (String) valueObject.get("method");
		if (null == requestURI) {
			if (this.testing) {
				requestURI = connector.getProperty(HTTP_TEST_METHOD, (String) null);
			} else {
				// Reply messages take the method from the interface metadata; requests take it
				// from the service. If neither is set, the connector property is used, then POST.
				requestURI = adapterParameter.isReply()
						? interfaceMeta.getProperty(HTTP_METHOD, (String) null)
						: service.getProperty(HTTP_METHOD, (String) null);
			}

			if (null != requestURI) {
				valueObject.put("method", requestURI);
			} else {
				valueObject.put("method", connector.getProperty(HTTP_METHOD, HTTP_METHOD_DEFAULT));
			}
		}

		// URI
		requestURI = (String) valueObject.get("uri");
		if (null == requestURI) {
			// For replies the parameter's own URI wins over the interface's; if none is found, the
			// connector's URI property, then "/", is used.
			if (adapterParameter.isReply()) {
				requestURI = adapterParameter.getValueString(HTTP_SERVICE_URI);
				if (null == requestURI) {
					requestURI = interfaceMeta.getProperty(HTTP_SERVICE_URI, (String) null);
				}
			} else {
				requestURI = service.getProperty(HTTP_SERVICE_URI, (String) null);
			}

			if (null != requestURI) {
				valueObject.put("uri", requestURI);
			} else {
				valueObject.put("uri", connector.getProperty("http.uri", "/"));
			}
		}

		// Query as is
		int pos;
		requestURI = (String) valueObject.get("uri");
		// A query is split off only when '?' comes after index 0. For example, "/a?x=1&y" becomes
		// uri "/a" with the query x=1 and y (no value).
		if (0 < (pos = requestURI.indexOf('?'))) {
			valueObject.put("uri", (requestURI.substring(0, pos)));
			URLCodec urlCodec = new URLCodec(connector.getProperty("http.uri.charset", "UTF-8"));
			ValueObject query = new ValueObject(false, true);

			for (String queryStr : requestURI.substring(pos + 1).split("&")) {
				if (0 < (pos = queryStr.indexOf('='))) {
					ServletMessageConverter.appendHeader(query, urlCodec.decode(queryStr.substring(0, pos)),
							urlCodec.decode(queryStr.substring(pos + 1)));
				} else {
					ServletMessageConverter.appendHeader(query, urlCodec.decode(queryStr), null);
				}
			}

			// Entries already present under "query" are appended after the ones parsed from the
			// URI, one entry per value in an array. Any value that is neither a string nor an
			// array is appended without a value.
			ValueObject queryAsIs = (ValueObject) valueObject.get("query");
			if (null != queryAsIs) {
				for (String key : queryAsIs.keySet((String) null)) {
					Object value = queryAsIs.get(key);

					if (value instanceof String) {
						ServletMessageConverter.appendHeader(query, key, (String) value);
					} else if (value instanceof ValueArray) {
						for (Object subValue : (ValueArray) value) {
							ServletMessageConverter.appendHeader(query, key, (String) subValue);
						}
					} else {
						ServletMessageConverter.appendHeader(query, key, null);
					}
				}
			}

			valueObject.put("query", query);
		}

		// Content key
		if (this.testing) {
			requestURI = connector.getProperty(HTTP_TEST_PARAM, (String) null);
		} else {
			if (adapterParameter.isReply()) {
				requestURI = adapterParameter.getValueString(HTTP_SERVICE_PARAM);
				if (null == requestURI) {
					requestURI = interfaceMeta.getProperty(HTTP_SERVICE_PARAM, (String) null);
				}
			} else {
				requestURI = service.getProperty(HTTP_SERVICE_PARAM, (String) null);
			}
			if (StringUtils.isBlank(requestURI)) {
				requestURI = connector.getProperty(HTTP_SERVICE_PARAM, (String) null);
			}
		}

		// Header
		ValueObject header = (ValueObject) valueObject.get("header");
		if (null == header) {
			header = new ValueObject(false, true);
			valueObject.put("header", header);
		}

		// Content
		byte[] body = (byte[]) valueObject.get("body");
		if (null != body) {
			// Without a content key the body is sent raw, and a Content-Type is added only when
			// the caller gave none.
			if (StringUtils.isBlank(requestURI)) {
				if (null == ServletMessageConverter.getHeader(header, "Content-Type")) {
					header.put("Content-Type",
							connector.getProperty(this.testing ? HTTP_TEST_CONTENT : "http.content",
									"application/octet-stream"));
				}
			} else {
				// With a content key, GET and DELETE move the body into the query as key=body and
				// drop the body entry; other methods send it form-encoded instead.
				switch ((String) valueObject.get("method")) {
				case "GET":
				case "DELETE":
					// URI
					ValueObject query = (ValueObject) valueObject.get("query");
					if (null == query) {
						query = new ValueObject(false, true);
						valueObject.put("query", query);
					}

					ServletMessageConverter.appendHeader(query, requestURI, new String(body, adapter.getCharset()));
					valueObject.remove("body");
					break;
				default:
					// Body
					String charSet = adapter.getCharset();
					// Builds "key=value" with both parts URL-encoded. For example, key "data" with
					// body "a b" becomes "data=a+b".
					ByteArrayOutputStream bos = new ByteArrayOutputStream(100 + body.length);
					bos.write(URLCodec.encodeUrl(null, requestURI.getBytes(charSet)));
					bos.write("=".getBytes(charSet));
					bos.write(URLCodec.encodeUrl(null, body));

					// Header
					ServletMessageConverter.removeHeader(header, "Content-Type");
					header.put("Content-Type",
							"application/x-www-form-urlencoded; charset=" + charSet);

					valueObject.put("body", bos.toByteArray());
				}
			}
		}

		// Header
		setBodyLength(valueObject);

		return valueObject;
	}

	protected byte[] makeRequestUrl(ValueObject valueObject) throws UnsupportedEncodingException {
		Charset charset = Charset.forName(connector.getProperty("http.uri.charset", "UTF-8"));
		// Only the path is percent-encoded here, using the converter's URI bit set and the
		// configured URI charset.
		byte[] uri = URLCodec.encodeUrl(ServletMessageConverter.URI_BITSET,
				((String) valueObject.get("uri")).getBytes(charset));

		ValueObject query = (ValueObject) valueObject.get("query");
		if (null != query) {
			byte[] queryUrl = ServletMessageConverter.composeUrlEncoded(charset, query);

			// When composeUrlEncoded yields bytes, they are joined to the path with '?'. For
			// example, "/a" (2 bytes) and "x=1" (3 bytes) give the 6-byte "/a?x=1".
			if (null != queryUrl) {
				byte[] url = new byte[uri.length + 1 + queryUrl.length];
				System.arraycopy(uri, 0, url, 0, uri.length);
				url[uri.length] = '?';
				System.arraycopy(queryUrl, 0, url, uri.length + 1, queryUrl.length);
				uri = url;
			}
		}

		return uri;
	}

	protected void dumpRequest(AdapterParameter param, ValueObject valueObject) {
		byte[] buffer = (byte[]) valueObject.get("body");

		// Prints "null" when there is no body, as in the GET/DELETE case, and truncates the dump
		// below trace level.
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger, "DGRT0095",
						"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
						new Object[] { connector.getId(), getId(),
								null != buffer ? ByteUtils.hexDump(buffer, adapter.getCharset()) : "null" });
			} else {
				MessageLog.debug(logger, "DGRT0095",
						"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] {
								connector.getId(), getId(), null != buffer ? ByteUtils.hexDump(buffer, 0,
										connector.getLoggingDumpLength(), adapter.getCharset()) : "null" });
			}
		}
	}

}
