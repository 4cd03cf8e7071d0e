/*
 * Serves one HTTP exchange at a time over an accepted socket channel: `readData` parses the start
 * line, headers and body into a request map and hands it, or just its body, to the adapter, and
 * `writeData` sends back a status line, headers and body. The `replied` flag ties these together.
 * `readData` clears it to mark a response as owed. `writeData` or `onExecuteAdapterError` sets it
 * once something has been written. `release` reports an error when a request is left unanswered.
 * OPTIONS requests are answered inside `readData` without reaching the adapter, and the keep-alive
 * limits come from connector properties.
 */
package com.quaredex.igate.session.http;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.http.ServletMessageConverter;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.ByteUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.UnsupportedEncodingException;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.StringUtils;

/**
 * @예시
 * 
 * adapter payload 구성
 * {
 *  "header"    : ...,
 *  "body"      : ...,
 *  "status-code"   : ...,
 *  "trailer"   : ...,
 *  "query" (client only)   : ...
 * }
 *
 */
public class ThinHttpServerSession extends ThinHttpSession {

	/**
	 * Status-code text keyed by the code as a string, filled once in the static block and shared
	 * by every session.
	 */
	private static Map<String, String> reasonPhrase;

	static {
		reasonPhrase = new HashMap<String, String>();
		reasonPhrase.put("100", "Continue");
		reasonPhrase.put("101", "Switching Protocols");
		reasonPhrase.put("200", "OK");
		reasonPhrase.put("201", "Created");
		reasonPhrase.put("202", "Accepted");
		reasonPhrase.put("203", "Non-Authoritative Information");
		reasonPhrase.put("204", "No Content");
		reasonPhrase.put("205", "Reset Content");
		reasonPhrase.put("206", "Partial Content");
		reasonPhrase.put("300", "Multiple Choices");
		reasonPhrase.put("301", "Moved Permanently");
		reasonPhrase.put("302", "Found");
		reasonPhrase.put("303", "See Other");
		reasonPhrase.put("304", "Not Modified");
		reasonPhrase.put("305", "Use Proxy");
		reasonPhrase.put("307", "Temporary Redirect");
		reasonPhrase.put("400", "Bad Request");
		reasonPhrase.put("401", "Unauthorized");
		reasonPhrase.put("402", "Payment Required");
		reasonPhrase.put("403", "Forbidden");
		reasonPhrase.put("404", "Not Found");
		reasonPhrase.put("405", "Method Not Allowed");
		reasonPhrase.put("406", "Not Acceptable");
		reasonPhrase.put("407", "Proxy Authentication Required");
		reasonPhrase.put("408", "Request Time-out");
		reasonPhrase.put("409", "Conflict");
		reasonPhrase.put("410", "Gone");
		reasonPhrase.put("411", "Length Required");
		reasonPhrase.put("412", "Precondition Failed");
		reasonPhrase.put("413", "Request Entity Too Large");
		reasonPhrase.put("414", "Request-URI Too Large");
		reasonPhrase.put("415", "Unsupported Media Type");
		reasonPhrase.put("416", "Requested range not satisfiable");
		reasonPhrase.put("417", "Expectation Failed");
		reasonPhrase.put("500", "Internal Server Error");
		reasonPhrase.put("501", "Not Implemented");
		reasonPhrase.put("502", "Bad Gateway");
		reasonPhrase.put("503", "Service Unavailable");
		reasonPhrase.put("504", "Gateway Time-out");
		reasonPhrase.put("505", "HTTP Version not supported");
	}

	/**
	 * Only sessions bound to an accepted channel are supported, so this constructor always throws
	 * after the superclass has run.
	 */
	public ThinHttpServerSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param) throws Exception {
		super(connector, sessionPool, param);
		// mustn't reach here
		throw new UnsupportedOperationException();
	}

	public ThinHttpServerSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param, SocketChannel channel) throws Exception {
		super(connector, sessionPool, param, channel);

		// A positive `http.keepAlive.timeout` becomes an absolute deadline, e.g. 5000 gives now
		// plus 5 s. The max count falls back to the inherited value when the property is unset.
		long interval = connector.getProperty(HTTP_KEEP_ALIVE_TIMEOUT, 0L);
		if (0L < interval) {
			this.keepAliveTimeout = System.currentTimeMillis() + interval;
		}
		this.keepAliveMax = connector.getProperty(HTTP_KEEP_ALIVE_MAX, keepAliveMax);
	}

	@Override
	public void release() {
		// Only an owned session on an open channel that still owes a response gets the `EGRT0200`
		// error. `onExecuteAdapterError` then answers with 500, since that code is not `EGSO0035`.
		if (isMine() && !replied && isOpenChannel()) {
			IGateConnectorException iGateConnectorException = new IGateConnectorException(connector, adapter, "EGRT0200", "[EGRT0200] There is no response at the session {1} on the connector {0}", new Object[] { connector.getId(), getId() });
			if (logger.isErrorEnabled()) {
				logger.error(iGateConnectorException.getMessage());
			}
			ExceptionManager.handleException(iGateConnectorException);
	
			onExecuteAdapterError(new AdapterParameter(), iGateConnectorException);
		}
		super.release();
	}

	@Override
	protected Object readData(AdapterParameter param) throws Exception {
		ValueObject request = new ValueObject();
		try {
			// `keepAlive` is reset to true for every request. `Integer.MAX_VALUE` means unlimited
			// and is never decremented; otherwise a max of 3 becomes 2 after the first request.
			keepAlive = true; // default is keep-alive
			if (Integer.MAX_VALUE != keepAliveMax) {
				--keepAliveMax;
			}

			ValueObject header = new ValueObject(false, true);
			// `parseHeader` fills the header map and returns the raw start line, which is then
			// scanned byte by byte.
			byte[] start = parseHeader(header);
			if (logger.isInfoEnabled()) {
				MessageLog.info(logger, "IGRT0201", "[IGRT0201] The HTTP {2} at the session {1} of the connector {0}", new Object[] { connector.getId(), getId(), new String(start, StandardCharsets.ISO_8859_1) });
			}

			int pos = 0;
			int end, last;
			final int size = start.length;

			/* ------------------ method ------------------ */
			for (end = pos; size > end && 32 != start[end]; ++end); // 32==' '
			// The method is everything before the first space, e.g. "GET /a?x=1 HTTP/1.1" gives
			// "GET" with end at 3, and the space is skipped to 4.
			final String method = new String(start, pos, end - pos, StandardCharsets.ISO_8859_1);
			request.put("method", method);
			if (size > end) {
				++end;
			}

			/* ------------------ URI ------------------ */
			last = end;
			// `pos` advances to the space after the URI, giving last=4 and pos=10 in the example.
			// With two adjacent spaces the URI part is skipped and end stays at last.
			for (pos = last; size > pos && 32 != start[pos]; ++pos); // 32==' '
			if (pos > last) {
				final Charset urlCharset = getUrlCharset(start, last, pos - last, header);
				
				// `end` stops at the first '?' within the URI, so only the path bytes, "/a" with
				// end=6, are decoded.
				for (end = last; pos > end && 63 != start[end]; ++end); // 63=='?'
				byte[] uri = new byte[end - last];
				System.arraycopy(start, last, uri, 0, uri.length);
				
				String strUri = decodeUrl(uri, urlCharset);
				if (connector.isSSL()) {
					if (strUri.startsWith("https://")) {
						int idx = strUri.indexOf('/', 8);
						strUri = strUri.substring(idx);
					}
				} else {
					if (strUri.startsWith("http://")) {
						int idx = strUri.indexOf('/', 7);
						strUri = strUri.substring(idx);
					}
				}
				request.put("uri", strUri);
				if (size > end) {
					// The query runs from after '?' to the next space, "x=1" in the example, and
					// is parsed as URL-encoded pairs with the same charset as the path.
					if (63 == start[end]) {
						last = end + 1;
						for (end = last; size > end && 32 != start[end]; ++end); // 32==' '
						if (end > last) {
							final ValueObject query = new ValueObject(false, true);
							final byte[] data = new byte[end - last];
							System.arraycopy(start, last, data, 0, data.length);
							ServletMessageConverter.parseUrlEncoded(query, urlCharset, data);
							request.put("query", query);
							if (size > end) {
								++end;
							}
						}
					} else {
						// No '?' was present, so end sits on the space after the URI and is
						// stepped past it.
						end += 1;
					}
				}
			}

			/* ------------------ V (HTTP version) ------------------ */
			requestVersion = new String(start, end, size - end, StandardCharsets.ISO_8859_1);
			// The version is the rest of the start line, e.g. "HTTP/1.1". A 1.0 client turns
			// keep-alive off.
			if (requestVersion.endsWith("/1.0")) {
				keepAlive = false; // client's http version is 1.0
			}

			/* --------------- forwarded --------------- */
			String forwardedString = ServletMessageConverter.getHeader(header, "Forwarded");
			// Only the first comma-separated element and its first `for=` parameter (matched
			// case-insensitively) are used. Quotes are stripped first; then a bracketed IPv6
			// address is taken from inside the brackets, or a trailing ":port" is dropped. For
			// example, `for="[2001:db8::1]:4711"` gives 2001:db8::1.
			if (null != forwardedString) {
				//Forwarded: by=<identifier>; for=<identifier>; host=<host>; proto=<http|https>
				//Forwarded: for=192.0.2.60;proto=http;by=203.0.113.43
				String[] forwardeds = forwardedString.split(",");
				String[] forwarded = forwardeds[0].trim().split(";");
				String remoteAddr = null;
				for (String forwardedelement : forwarded) {
					if (forwardedelement.toLowerCase().startsWith("for=")) {
						remoteAddr = forwardedelement.substring(4);
						break;
					}
				}
				if (null != remoteAddr) {
					int idx0 = remoteAddr.indexOf('"');
					if (0 <= idx0) {
						int idx1 = remoteAddr.lastIndexOf('"');
						if (0 < idx1) {
							remoteAddr = remoteAddr.substring(idx0 +1, idx1);
						} else {
							remoteAddr = remoteAddr.substring(idx0 +1);
						}
					}
					idx0 = remoteAddr.indexOf('[');
					if (0 <= idx0) {
						int idx1 = remoteAddr.lastIndexOf(']');
						if (0 < idx1) {
							remoteAddr = remoteAddr.substring(idx0 +1, idx1);
						} else {
							remoteAddr = remoteAddr.substring(idx0 +1);
						}
					} else {
						idx0 = remoteAddr.indexOf(':');
						if (0 <= idx0) {
							remoteAddr = remoteAddr.substring(0, idx0);
						}
					}
					// A blank result leaves the remote address as it was.
					if (!StringUtils.isBlank(remoteAddr)) {
						param.setRemoteAddr(remoteAddr);
					}
				}
			} else {
				// `X-Forwarded-For` is consulted only when `Forwarded` is absent. Its first entry
				// is taken as is, without port or bracket handling.
				forwardedString = ServletMessageConverter.getHeader(header, "X-Forwarded-For");
				if (null != forwardedString) {
					//X-Forwarded-For: <client>, <proxy1>, <proxy2>
					//X-Forwarded-For: 2001:db8:cafe::17,198.51.100,203.0.113.60
					String[] forwardeds = forwardedString.split(",");
					param.setRemoteAddr(forwardeds[0].trim());
				}
			}
			request.put("header", header);

			// A body is read only for chunked transfer coding or when `Content-Length` is present.
			// A request with neither, e.g. "Transfer-Encoding: gzip" alone, gets no body.
			forwardedString = ServletMessageConverter.getHeader(header, "Transfer-Encoding");
			if (null == forwardedString || 0 != "chunked".compareToIgnoreCase(forwardedString)) {
				forwardedString = ServletMessageConverter.getHeader(header, "Content-Length");
			}
			final ValueObject trailer = new ValueObject(false, true);
			// The trailer is attached only when a body was read and the trailer is non-empty.
			final byte[] body = (null != forwardedString) ? readBody(header, trailer, true) : null;
			if (null != body) {
				request.put("body", body);
				if (trailer.size() > 0) {
					request.put("trailer", trailer);	
				}
			}

			// From here a response is owed. `writeData` and `onExecuteAdapterError` act only while
			// this is false, and `release` reports it if still false.
			replied = false; // not yet replied
			// OPTIONS is answered directly with 200 and the allowed methods, going through
			// `writeData` and so through `makeResponse`, which adds the default Content-Type and
			// the body length.
			if ("OPTIONS".equals(method)) { // NOT call 'makeRequest'
				header = new ValueObject(false, true);
				header.put("Allow", "OPTIONS, POST, GET, DELETE, PUT, PATCH, HEAD, TRACE");
				header.put("Access-Control-Allow-Methods", "OPTIONS, POST, GET, DELETE, PUT, PATCH, HEAD, TRACE");

				request = new ValueObject();
				request.put("status-code", "200");
				request.put("header", header);
				// an empty body, so that the answer carries Content-Length: 0 on the kept-alive connection
				request.put("body", new byte[0]);
				writeData(request, param);

				// answered here: the connector passes no reply on, so the session is given back as after any response
				param.setReply(true);
				// `replied` is already true here, so this `release` reports no missing response.
				// Returning null means nothing goes to the adapter.
				release();
				return null;
			} else {
				return makeRequest(param, request);
			}
		} finally {
			// Runs even when parsing fails, logging whatever body had been read.
			dumpRequest(param, request);
		}
	}

	@Override
	protected void writeData(Object buf, AdapterParameter param) throws Exception {
		// Exactly one response per request: a second call before the next `readData` throws
		// `IllegalStateException`.
		if (!replied) {
			/* -------------------------------------------
			 * adapter payload 구성
			 * -------------------------------------------
			 * {
			 *   "header"        : ...,
			 *   "body"          : ...,
			 *   "status-code"  : ...,
			 *   "trailer"       : ...
			 * }
			 * -------------------------------------------
			 */
			ValueObject response = makeResponse(buf, param);

			/* -----------------------------
			 * status line 생성
			 * -----------------------------
			 * Request-Line := Method SP Request-URI SP HTTP-Version CRLF
			 * Status-Line = HTTP-Version SP Status-Code SP Reason-Phrase CRLF
			 * -----------------------------
			 */
			String status = (String) response.get("status-code");
			// The status line echoes the request's version, e.g. "HTTP/1.1 404 Not Found".
			final StringBuffer sb = new StringBuffer(requestVersion);
			sb.append(' ').append(status).append(' ').append(getReasonPhrase(status));
			status = sb.toString();
			if (logger.isDebugEnabled()) {
				MessageLog.debug(logger, "DGSO0033", "[DGSO0033] Writing header at the session {1} of the connector {0} : {2}", new Object[] { connector.getId(), getId(), status });
			}
			byte[] buffer = status.getBytes(StandardCharsets.ISO_8859_1);
			// Status line, headers and body are written in this order. Only the final body write
			// passes true.
			write(buffer, 0, buffer.length, false);
			write(LINE_DELIMITER, 0, LINE_DELIMITER.length, false);

			writeHeader((ValueObject) response.get("header"));

			// The response is logged after the headers and before the body is sent.
			dumpResponse(param, response);

			buffer = (byte[]) response.get("body");
			if (null != buffer) {
				write(buffer, 0, buffer.length, true);
			} else {
				// A missing body is still written as zero bytes so that the final write with true
				// always happens.
				write(new byte[0], 0, 0, true);
			}
			// Set only after every write succeeded, so a failed write leaves the response still
			// owed.
			replied = true;
		} else {
			throw new IllegalStateException("replied");
		}
	}

	@Override
	protected void executeAdapter(AdapterParameter adapterParameter) throws Exception {
		// Marks the call as response-synchronous before the superclass runs the adapter.
		adapterParameter.setResponseSync(true);
		super.executeAdapter(adapterParameter);
	}

	@Override
	protected void onExecuteAdapterError(AdapterParameter adapterParameter, Throwable th) {
		// The status comes from the error. An `IGateHttpResponseException` supplies its own code
		// and message, falling back to `toString` when the message is blank. Connector error
		// `EGSO0035` gives 400, and anything else gives 500. The message becomes a body encoded in
		// the adapter charset. Its length header is set by `setBodyLength`, but no Content-Type is
		// added, as this bypasses `makeResponse`. Failures while writing are ignored and leave
		// `replied` false. An already answered request or a closed channel goes to the superclass
		// instead.
		if (!replied && isOpenChannel()) {
			try {
				final String status;
				String errorMessage;
				if (th instanceof IGateHttpResponseException) {
					status = Integer.toString(((IGateHttpResponseException)th).getResponseCode());
					errorMessage = ((IGateHttpResponseException)th).getResponseMessage();
					if (StringUtils.isBlank(errorMessage)) {
						errorMessage = th.toString();
					}
				} else if (th instanceof IGateConnectorException && "EGSO0035".equals(((IGateConnectorException)th).code)) {
					status = "400";
					errorMessage = th.toString();
				} else{
					status = "500";
					errorMessage = th.toString();
				}

				String abort = new StringBuffer(requestVersion).append(' ').append(status).append(' ').append(getReasonPhrase(status)).toString();
				if (logger.isDebugEnabled()) {
					MessageLog.debug(logger, "DGSO0033", "[DGSO0033] Writing header at the session {1} of the connector {0} : {2}", new Object[] { connector.getId(), getId(), abort });
				}
				byte[] buffer = abort.getBytes(StandardCharsets.ISO_8859_1);
				write(buffer, 0, buffer.length, false);
				write(LINE_DELIMITER, 0, LINE_DELIMITER.length, false);

				ValueObject response = new ValueObject();
				response.put("header", new ValueObject(false, true));
				response.put("body", errorMessage.getBytes(adapter.getCharset()));

				setBodyLength(response);
				
				writeHeader((ValueObject) response.get("header"));

				buffer = (byte[]) response.get("body");
				write(buffer, 0, buffer.length, true);

				replied = true;
			} catch (Throwable th2) {
				// do nothing
			}
		} else {
			super.onExecuteAdapterError(adapterParameter, th);
		}
	}

	/**
	 * Ignores its arguments and reads `http.uri.charset`, defaulting to UTF-8. Subclasses receive
	 * the raw start-line span and headers if they need them. An unknown charset name makes
	 * `Charset.forName` throw.
	 */
	protected Charset getUrlCharset(byte[] start, int offset, int length, ValueObject header) {
		return Charset.forName(connector.getProperty("http.uri.charset", StandardCharsets.UTF_8.name()));
	}
	
	protected String decodeUrl(byte[] url, Charset charset) throws DecoderException, UnsupportedEncodingException {
		// `URLCodec` turns %XX escapes into bytes and '+' into spaces before the bytes are decoded
		// with the charset.
		return new String(URLCodec.decodeUrl(url), charset);
	}
	
	protected Object makeRequest(AdapterParameter param, ValueObject valueObject) throws Exception {
		// With `http.onlyBody` true, the default, the adapter gets only the body bytes, which are
		// null for a request without a body. Otherwise it gets the full map with method, uri,
		// query, header, body and trailer.
		return connector.getProperty("http.onlyBody", true) ? valueObject.get("body") : valueObject;
	}
	
	/**
	 * A `ValueObject` payload is completed in place, gaining status 200 and an empty header map
	 * when these are missing. Any other payload becomes the body of a new 200 response.
	 */
	protected ValueObject makeResponse(Object buf, AdapterParameter param) throws Exception {
		ValueObject response = null;
		ValueObject responseHeader = null;
		/* ----------------------------------------------------------
		 * response payload 가 header 를 제외한 body 인 경우에는 200 고정
		 * ----------------------------------------------------------
		 */
		if (buf instanceof ValueObject) {
			response = (ValueObject) buf;
			if (!response.contains("status-code")) {
				response.put("status-code", "200"); // default 200
			}
			responseHeader = (ValueObject) response.get("header");
			if (null == responseHeader) {
				responseHeader = new ValueObject(false, true);
				response.put("header", responseHeader);
			}
		} else {
			response = new ValueObject();
			responseHeader = new ValueObject(false, true);
			response.put("status-code", "200"); // default 200
			response.put("header", responseHeader);
			response.put("body", buf);
		}

		if (null == ServletMessageConverter.getHeader(responseHeader, "Content-Type")) {
			/* -----------------------------------------------------------
			 * client 가 처리할 수 있는 content type 이 지정되지 않을 경우 대비함
			 * -----------------------------------------------------------
			 */
			responseHeader.put("Content-Type", connector.getProperty("http.content", "application/octet-stream"));
		}
		
		setBodyLength(response);

		return response;
	}

	/**
	 * Logs only when a body exists and debug is on: the full hex dump at trace, otherwise
	 * truncated to the connector's dump length.
	 */
	protected void dumpRequest(AdapterParameter param, ValueObject valueObject) {
		byte[] buffer = (byte[]) valueObject.get("body");
		if (null != buffer) {
			final boolean trace = logger.isTraceEnabled();
			if (logger.isDebugEnabled()) {
				if (trace) {
					MessageLog.trace(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), ByteUtils.hexDump(buffer, adapter.getCharset()) });
				} else {
					MessageLog.debug(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), ByteUtils.hexDump(buffer, 0, connector.getLoggingDumpLength(), adapter.getCharset()) });
				}
			}
		}
	}

	/**
	 * Unlike the request dump, this logs "null" when there is no body.
	 */
	protected void dumpResponse(AdapterParameter param, ValueObject valueObject) {
		byte[] buffer = (byte[]) valueObject.get("body");
		if (logger.isDebugEnabled()) {
			final boolean trace = logger.isTraceEnabled();
			if (trace) {
				MessageLog.trace(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), null != buffer ? ByteUtils.hexDump(buffer, adapter.getCharset()) : "null" });
			} else {
				MessageLog.debug(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { connector.getId(), getId(), null != buffer ? ByteUtils.hexDump(buffer, 0, connector.getLoggingDumpLength(), adapter.getCharset()) : "null" });
			}
		}
	}

	protected String getReasonPhrase(String status) {
		// Returns null for any code not in the table.
		return reasonPhrase.get(status);
	}

	protected boolean isReplied() {
		return replied;
	}

	/**
	 * Replaced by each parsed request; used in every status line written.
	 */
	protected String requestVersion = "HTTP/1.1";

	/**
	 * Starts true so that a release before any request reports nothing and `writeData` before
	 * `readData` throws.
	 */
	private boolean replied = true;
	
	/**
	 * Connector property keys read by the constructor: the timeout in milliseconds, and the
	 * request count.
	 */
	public static final String HTTP_KEEP_ALIVE_TIMEOUT = "http.keepAlive.timeout";
	public static final String HTTP_KEEP_ALIVE_MAX = "http.keepAlive.max";
}
