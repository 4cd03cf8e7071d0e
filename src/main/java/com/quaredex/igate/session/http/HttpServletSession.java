/*
 * Adapts one servlet request and response pair to the inbound session lifecycle. The constructor
 * takes both servlet objects from the adapter parameter. doReadRequest turns the request into
 * adapter input: with http.onlyBody true, the default, the adapter gets only the body bytes;
 * otherwise it gets a ValueObject holding method, uri, decoded query, headers and body.
 * doWriteResponse passes the adapter result through makeResponse and writes status, headers and
 * body to the servlet response. readBody enforces the configured size limits, and release sends a
 * 500 when the response was never committed.
 */
package com.quaredex.igate.session.http;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.http.ServletMessageConverter;
import com.quaredex.igate.session.AbstractInboundSession;
import com.quaredex.igate.session.tcp.SocketSession;
import com.quaredex.igate.util.ByteUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.net.URLCodec;

/**
 * HTTP Servlet 요청을 처리하는 Inbound Session이다.
 */
public class HttpServletSession extends AbstractInboundSession {

	/**
	 * Computed once when the class loads and shared by every session; isActivated returns it.
	 */
	private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.Http");

	/**
	 * Chunk size for reading a body of unknown length; it reuses the socket receive-buffer
	 * property and defaults to the TCP session capacity.
	 */
	protected final int bufferSize;
	/**
	 * Inclusive body-length bounds in bytes, taken from the socket.* properties. The defaults, 0
	 * and Integer.MAX_VALUE, impose no limit.
	 */
	protected final int dataMin;
	protected final int dataMax;

	protected final HttpServletRequest httpServletRequest;
	protected final HttpServletResponse httpServletResponse;

	public HttpServletSession(InBoundConnector connector, AdapterParameter adapterParameter) {
		super(connector, adapterParameter);
		this.bufferSize = connector.getProperty("socket.buffer.recv", SocketSession.tcpBufferCapacity);
		this.dataMin = connector.getProperty("socket.data.min", 0);
		this.dataMax = connector.getProperty("socket.data.max", Integer.MAX_VALUE);
		this.httpServletRequest = (HttpServletRequest) adapterParameter.getRequestData();
		this.httpServletResponse = (HttpServletResponse) adapterParameter.getResponseData();
		// Clearing the slot keeps the servlet response only in this session and leaves the slot
		// free for the adapter's result, which doWriteResponse later reads with getResponseData.
		adapterParameter.setResponseData(null);
	}

	@Override
	protected String identifyId() {
		return new StringBuffer(getRemoteAddr()).append(':').append(this.httpServletRequest.getRemotePort()).toString();
	}

	@Override
	protected final boolean isActivated() {
		return activated;
	}

	/**
	 * Nothing to release here; the connection itself is handled by the servlet container.
	 */
	@Override
	public void close() throws Exception {
	}

	@Override
	public void release() {
		// An uncommitted response at release means the client has received nothing. The client
		// gets a 500, and EGRT0200 is logged and handed to ExceptionManager. A failure in
		// sendError is only logged as a warning, so the error report still happens.
		if (!this.httpServletResponse.isCommitted()) {
			try {
				this.httpServletResponse.sendError(500);
			} catch (Throwable t) {
				if (this.logger.isWarnEnabled()) {
					this.logger.warn(t.getMessage(), t);
				}
			}
			IGateConnectorException exception = new IGateConnectorException(this.connector, this.adapter,
					"EGRT0200",
					"[EGRT0200] There is no response at the session {1} on the connector {0}",
					this.connector.getId(), getId());
			if (this.logger.isErrorEnabled()) {
				this.logger.error(exception.getMessage());
			}
			ExceptionManager.handleException(exception);
		}
	}

	@Override
	protected void doReadRequest(AdapterParameter adapterParameter) throws Exception {
		ValueObject valueObject = new ValueObject();
		try {
			String method = this.httpServletRequest.getMethod();
			String requestURI = this.httpServletRequest.getRequestURI();
			String queryString = this.httpServletRequest.getQueryString();
			if (this.logger.isInfoEnabled()) {
				MessageLog.info(this.logger, "IGRT0201",
						"[IGRT0201] The HTTP {2} at the session {1} of the connector {0}",
						this.connector.getId(), getId(), method + " " + requestURI + (null != queryString ? '?' + queryString : ""));
			}
			// When false, the full request structure is built; when true, the default, only the
			// raw body goes to the adapter.
			boolean onlyBody = this.connector.getProperty("http.onlyBody", true);
			if (!onlyBody) {
				ValueObject header = new ValueObject(false, true);
				String name;
				for (Enumeration<String> headerNames = this.httpServletRequest.getHeaderNames(); headerNames.hasMoreElements();) {
					name = headerNames.nextElement();
					// Every value of every header name is passed to appendHeader, so a header
					// repeated in the request contributes each of its values.
					for (Enumeration<String> values = this.httpServletRequest.getHeaders(name); values.hasMoreElements();) {
						String value = values.nextElement();
						if (this.logger.isDebugEnabled()) {
							MessageLog.debug(this.logger, "DGSO0032",
									"[DGSO0032] Readed header at the session {1} of the connector {0} : {2}",
									this.connector.getId(), getId(), name + ": " + value);
						}
						ServletMessageConverter.appendHeader(header, name, value);
					}
				}
				valueObject.put("method", method);
				valueObject.put("uri", requestURI);
				if (null != queryString) {
					ValueObject query = new ValueObject(false, true);
					URLCodec urlCodec = new URLCodec(getUrlCharset());
					// Splitting happens before decoding, so an encoded %26 or %3D stays inside its
					// key or value. For example, "a=x%20y&b" gives key a with value "x y" and key
					// b with a null value.
					String entries[] = queryString.split("&");
					for (String entry : entries) {
						int pos = entry.indexOf('=');
						if (0 <= pos) {
							String key = urlCodec.decode(entry.substring(0, pos));
							String value = urlCodec.decode(entry.substring(pos + 1));
							ServletMessageConverter.appendHeader(query, key, value);
						} else {
							String key = urlCodec.decode(entry);
							ServletMessageConverter.appendHeader(query, key, null);
						}
					}
					// The query and header entries are added only when non-empty, so a consumer
					// must allow them to be absent.
					if (0 < query.size()) {
						valueObject.put("query", query);
					}
				}
				if (0 < header.size()) {
					valueObject.put("header", header);
				}
				// The body entry may be null when readBody finds no body.
				valueObject.put("body", readBody());
				adapterParameter.setRequestData(valueObject);
			} else {
				byte[] body = readBody();
				valueObject.put("body", body);
				// The adapter gets the raw array here; valueObject exists only so dumpRequest can
				// log it.
				adapterParameter.setRequestData(body);
			}
		} finally {
			// Runs even on failure, but it logs only when a body entry was stored, so a failed
			// read logs nothing.
			dumpRequest(adapterParameter, valueObject);
		}
	}

	@Override
	protected void doWriteResponse(AdapterParameter adapterParameter) throws Exception {
		ValueObject valueObject = makeResponse(adapterParameter.getResponseData(), adapterParameter);
		// status-code must be a numeric string; another value fails in parseInt before any header
		// is set.
		String statusCode = (String) valueObject.get("status-code");
		if (this.logger.isDebugEnabled()) {
			MessageLog.debug(this.logger, "DGSO0033",
					"[DGSO0033] Writing header at the session {1} of the connector {0} : {2}",
					this.connector.getId(), getId(), statusCode);
		}
		// Status and headers are set before the body is written, because writing to the output
		// stream can commit the response.
		this.httpServletResponse.setStatus(Integer.parseInt(statusCode));
		ValueObject header = (ValueObject) valueObject.get("header");
		// Each header value is either a String, added once, or a ValueArray, added once per
		// element.
		for (String key : header.keySet(null)) {
			Object value = header.get(key);
			if (value instanceof String) {
				if (this.logger.isDebugEnabled()) {
					MessageLog.debug(this.logger, "DGSO0033",
							"[DGSO0033] Writing header at the session {1} of the connector {0} : {2}",
							this.connector.getId(), getId(), key + ": " + value);
				}
				this.httpServletResponse.addHeader(key, (String) value);
			} else {
				for (Object multiValue : (ValueArray) value) {
					if (this.logger.isDebugEnabled()) {
						MessageLog.debug(this.logger, "DGSO0033",
								"[DGSO0033] Writing header at the session {1} of the connector {0} : {2}",
								this.connector.getId(), getId(), key + ": " + multiValue);
					}
					this.httpServletResponse.addHeader(key, (String) multiValue);
				}
			}
		}
		dumpResponse(adapterParameter, valueObject);
		// The body must be a byte array. When it is null, no Content-Length is set and nothing is
		// written.
		byte[] body = (byte[]) valueObject.get("body");
		if (null != body) {
			this.httpServletResponse.setContentLength(body.length);
			this.httpServletResponse.getOutputStream().write(body);
		}
	}

	protected String getUrlCharset() {
		return this.connector.getProperty("http.uri.charset", "UTF-8");
	}

	/**
	 * Returns null when there is no length, no available bytes and no Transfer-Encoding header. A
	 * negative content length means unknown, which selects the chunked path below.
	 */
	protected byte[] readBody() throws IOException, IGateConnectorException {
		int len = this.httpServletRequest.getContentLength();
		InputStream is = this.httpServletRequest.getInputStream();
		byte[] buffer = null;
		if (0 <= len) {
			if (this.dataMax < len) {
				throw new IGateConnectorException(this.connector, this.adapter,
						"EGSO0017",
						"[EGSO0017] Too large packet at the session {1} of the connector {0}",
						this.connector.getId(), getId());
			}
			if (this.dataMin > len) {
				throw new IGateConnectorException(this.connector, this.adapter,
						"EGSO0018",
						"[EGSO0018] Too small packet at the session {1} of the connector {0}",
						this.connector.getId(), getId());
			}
			// With a known length, the limits are checked before allocating, so an oversized
			// request fails without being read.
			buffer = new byte[len];
			// len is reused as the count of the last read. For length 10, a first read of 6 bytes
			// is followed by a request for the remaining 4. End-of-stream before 10 bytes raises
			// EOFException.
			for (int offset = 0; buffer.length > offset; offset += len) {
				len = is.read(buffer, offset, buffer.length - offset);
				if (0 > len) {
					throw new EOFException("ContentLength=" + buffer.length + ", Readed=" + offset);
				}
			}
		} else if (0 < is.available() || null != this.httpServletRequest.getHeader("Transfer-Encoding")) {
			// The body is read until end of stream in bufferSize chunks.
			buffer = new byte[this.bufferSize];
			ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer.length);
			for (;;) {
				len = is.read(buffer);
				if (0 > len) {
					break; // EOF
				}
				bos.write(buffer, 0, len);
				// The maximum is checked after each chunk, so up to one buffer past dataMax may be
				// held before the exception.
				if (this.dataMax < bos.size()) {
					throw new IGateConnectorException(this.connector, this.adapter,
							"EGSO0017",
							"[EGSO0017] Too large packet at the session {1} of the connector {0}",
							this.connector.getId(), getId());
				}
			}
			// The minimum can be checked only after end of stream, once the total size is known.
			if (this.dataMin > bos.size()) {
				throw new IGateConnectorException(this.connector, this.adapter,
						"EGSO0018",
						"[EGSO0018] Too small packet at the session {1} of the connector {0}",
						this.connector.getId(), getId());
			}
			buffer = bos.toByteArray();
		}
		return buffer;
	}

	/**
	 * At trace level the whole body is hex-dumped. At debug level only the first
	 * getLoggingDumpLength bytes are dumped.
	 */
	protected void dumpRequest(AdapterParameter adapterParameter, ValueObject valueObject) {
		byte[] buffer = (byte[]) valueObject.get("body");
		if (null != buffer && this.logger.isDebugEnabled()) {
			if (this.logger.isTraceEnabled()) {
				MessageLog.trace(this.logger, "DGRT0092",
						"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
						this.connector.getId(), getId(), ByteUtils.hexDump(buffer, this.adapter.getCharset()));
			} else {
				MessageLog.debug(this.logger, "DGRT0092",
						"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
						this.connector.getId(), getId(), ByteUtils.hexDump(buffer, 0,
								this.connector.getLoggingDumpLength(), this.adapter.getCharset()));
			}
		}
	}

	/**
	 * A ValueObject result is used as given, with status "200" and an empty header added when
	 * missing. Any other result becomes the body, so returned bytes give status 200 and that body.
	 * In both cases Content-Type falls back to http.content, default application/octet-stream,
	 * only when the header lacks one.
	 */
	protected ValueObject makeResponse(Object obj, AdapterParameter adapterParameter) throws Exception {
		ValueObject valueObject;
		ValueObject header;
		if (obj instanceof ValueObject) {
			valueObject = (ValueObject) obj;
			if (!valueObject.contains("status-code")) {
				valueObject.put("status-code", "200");
			}
			header = (ValueObject) valueObject.get("header");
			if (null == header) {
				header = new ValueObject(false, true);
				valueObject.put("header", header);
			}
		} else {
			valueObject = new ValueObject();
			header = new ValueObject(false, true);
			valueObject.put("status-code", "200");
			valueObject.put("header", header);
			valueObject.put("body", obj);
		}
		if (null == ServletMessageConverter.getHeader(header, "Content-Type")) {
			header.put("Content-Type", this.connector.getProperty("http.content", "application/octet-stream"));
		}
		return valueObject;
	}

	/**
	 * Unlike dumpRequest, this also logs when there is no body, printing "null".
	 */
	protected void dumpResponse(AdapterParameter adapterParameter, ValueObject valueObject) {
		byte[] buffer = (byte[]) valueObject.get("body");
		if (this.logger.isDebugEnabled()) {
			if (this.logger.isTraceEnabled()) {
				MessageLog.trace(this.logger, "DGRT0095",
						"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
						this.connector.getId(), getId(), null != buffer ?
								ByteUtils.hexDump(buffer, this.adapter.getCharset()) : "null");
			} else {
				MessageLog.debug(this.logger, "DGRT0095",
						"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
						this.connector.getId(), getId(), null != buffer ?
								ByteUtils.hexDump(buffer, 0,
										this.connector.getLoggingDumpLength(), this.adapter.getCharset()) : "null");
			}
		}
	}

}
