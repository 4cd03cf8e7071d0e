/*
 * Sends one adapter request as a single HTTP call through the pool's shared Apache HttpClient and
 * turns the reply into status code, headers and body. The constructor fixes the target host and
 * port once per session. doWriteRequest builds the request with makeRequest, logs it and executes
 * it, keeping the response in a field that doReadResponse then consumes, so the two must run in
 * that order on the same session. check either probes a plain TCP connection or, when a test URI
 * is configured, raises the testing flag so makeRequest picks the test method, param key and
 * content type.
 */
package com.quaredex.igate.session.http;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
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

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.HttpRoute;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;

public class HttpComponentsSession extends AbstractPooledSession {
	
	public static final String HTTP_RETRY = "http.retry";
	
	public static final String HTTP_PROTOCOL = "http.protocol";
	
	public static final String HTTPS_UNTRUSTED_CERTS = "https.untrustedCerts";

    /**
     * Read once when the class loads and shared by every instance; isActivated only returns it.
     */
    private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.Http");
    
    protected HttpComponentsSessionPool sessionPool;
    
    protected final String remoteAddress;
    
    protected final int remotePort;
    
    /**
     * True only while check runs the inherited test exchange; makeRequest reads it to switch to
     * the http.test.* connector properties.
     */
    protected boolean testing;
    
    /**
     * Set by doWriteRequest and read by the following doReadResponse on the same session.
     */
    private CloseableHttpResponse closeableHttpResponse;

	public HttpComponentsSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) {
		super(connector, sessionPool, adapterParameter);
		this.sessionPool = (HttpComponentsSessionPool) sessionPool;
		// With a connector address, the connector port wins only when positive (then fixed is
		// true), else a positive adapter port is used, else it stays -1; e.g. address set, no port
		// property, adapter port 8080 gives 8080 and no debug log. Without a connector address,
		// both come from the adapter parameter, though a connector port property still overrides
		// the port.
		boolean fixed = false;
		String remoteAddress = connector.getProperty("socket.remote.address", (String) null);
		int remotePort;
		if (null == remoteAddress) {
			remoteAddress = adapterParameter.getRemoteAddr();
			remotePort = connector.getProperty("socket.remote.port", adapterParameter.getRemotePort());
		} else {
			remotePort = connector.getProperty("socket.remote.port", -1);
			if (0 < remotePort) {
				fixed = true;
			} else if (null != adapterParameter && 0 < adapterParameter.getRemotePort()) {
				remotePort = adapterParameter.getRemotePort();
			}
		}
		this.remoteAddress = remoteAddress;
		this.remotePort = remotePort;
		if (fixed && logger.isDebugEnabled()) {
			MessageLog.debug(logger, "DGRT0105", "[DGRT0105] Connecting to {1} on the connector {0}", new Object[]{connector.getId(), remoteAddress + ":" + remotePort});
		}
	}
	
	@Override
	protected String identifyRemoteAddress() {
		return this.remoteAddress;
	}
	
	@Override
	protected String identifyId() {
		// The identity hash written in base 36, e.g. a hash of 1000 gives "rs".
		return Integer.toString(this.hashCode(), 36);
	}
	
	@Override
	protected final boolean isActivated() {
		return activated;
	}

	@Override
	public void close() throws Exception {}
	
	@Override
	public boolean hasWriteAck() { return true; }
	
	/**
	 * Returns false unconditionally.
	 */
	@Override
	public boolean isOpen() { return false; }

	@Override
	public boolean check(CheckMode checkMode, long timeout, long waitTimeout)
			throws IGateConnectorException {
		String testUrl = this.connector.getProperty("http.test.uri", null);
		if (null == testUrl) {
			// Without a test URI, only check that a TCP connection can be opened
			try (Socket socket = new Socket()) {
				InetSocketAddress localAddress = null;
				// Looks for a route the connection manager already knows with the same host name
				// and port, so the probe binds to the same local address as real traffic; with no
				// match the socket keeps its default local binding.
				for (HttpRoute httpRoute : this.sessionPool.connectionManager.getRoutes()) {
					if (Objects.equals(this.remoteAddress, httpRoute.getTargetHost().getHostName()) && this.remotePort == httpRoute.getTargetHost().getPort()) {
						localAddress = httpRoute.getLocalSocketAddress();
						break;
					}
				}
				if (null != localAddress) {
					socket.bind(localAddress);
				}
				// The connector's connect timeout is cast to int for Socket.connect; any failure,
				// including bind, is wrapped as EGRT0099.
				socket.connect(new InetSocketAddress(this.remoteAddress, this.remotePort), (int) this.connector.getConnectTimeout());
				return true;
			} catch (Throwable e) {
				throw new IGateConnectorException(this.connector, adapter, e, "EGRT0099", "[EGRT0099] Fail to check the session {1} of the connector {0} : {2}", new Object[]{this.connector.getId(), getId(), e.getMessage()});
			}
		}
		try {
			// Reset in finally so a failed test cannot leave later real requests using test
			// settings.
			this.testing = true;
			return super.check(checkMode, timeout, waitTimeout);
		} finally {
			this.testing = false;
		}
	}

	@Override
	protected AdapterParameter generateTestAdapterParameter(long timeout)
			throws IGateConnectorException {
		// Without a test URI no test parameter is made. If the parent supplies none, an empty-body
		// parameter is created; the http.uri entry becomes the uri in makeRequest's raw-data
		// branch.
		String testUrl = this.connector.getProperty("http.test.uri", null);
		if (null != testUrl) {
			AdapterParameter adapterParameter = super.generateTestAdapterParameter(timeout);
			if (null == adapterParameter) {
				adapterParameter = new AdapterParameter();
				adapterParameter.setRequestData(new byte[0]);
			}
			adapterParameter.put("http.uri", testUrl);
			return adapterParameter;
		}
		return null;
	}

	@Override
	protected void doWriteRequest(AdapterParameter adapterParameter, long timeout) throws Exception {
		// The connection request timeout bounds the wait for a pooled connection and uses the
		// pool's session wait timeout; the response timeout is the caller's timeout.
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
			.setConnectionRequestTimeout(this.sessionPool.getSessionWaitTimeout(), TimeUnit.MILLISECONDS)
			.setConnectTimeout(this.connector.getConnectTimeout(), TimeUnit.MILLISECONDS)
			.setResponseTimeout(timeout, TimeUnit.MILLISECONDS);
		HttpUriRequestBase httpRequestBase = makeRequest(adapterParameter, requestConfigBuilder);
		if (this.logger.isInfoEnabled()) {
			MessageLog.info(this.logger, "IGRT0201", "[IGRT0201] The HTTP {2} at the session {1} of the connector {0}", new Object[]{this.connector.getId(), getId(), httpRequestBase.getMethod() + " " + httpRequestBase.getUri().getHost() + httpRequestBase.getUri().getPath()});
		}
		if (this.logger.isTraceEnabled()) {
			String query = httpRequestBase.getUri().getQuery();
			if (null != query) {
				MessageLog.trace(this.logger, "TGSO0034", "[TGSO0034] Writing query at the session {1} of the connector {0} : {2}", new Object[]{this.connector.getId(), getId(), query});
			}
		}
		if (this.logger.isDebugEnabled()) {
			Header[] headers = httpRequestBase.getHeaders();
			for (Header header : headers) {
				MessageLog.debug(this.logger, "DGSO0033", "[DGSO0033] Writing header at the session {1} of the connector {0} : {2}", new Object[]{this.connector.getId(), getId(), header.toString()});
			}
		}
		dumpRequest(adapterParameter, httpRequestBase);
		// Runs on the pool's shared client, so I/O retries follow the pool's retryRequest.
		this.closeableHttpResponse = this.sessionPool.httpClient.execute(httpRequestBase);
	}

	@Override
	protected void doReadResponse(AdapterParameter adapterParameter,
			long timeout) throws Exception {
		HttpEntity entity = this.closeableHttpResponse.getEntity();
		// The whole body is read into memory before the status check so the warning can dump it; a
		// response without an entity yields an empty array.
		byte[] buffer = null == entity ? new byte[0] : IOUtils.toByteArray(entity.getContent());
		if (!isValidStatusCode(this.closeableHttpResponse.getCode())) {
			if (this.logger.isWarnEnabled()) {
				MessageLog.warn(this.logger, "WGSO0031", "[WGSO0031] Invalid response {2} at the session {1} on the connector {0}\n{3}", new Object[]{this.connector.getId(), getId(), Integer.toString(this.closeableHttpResponse.getCode()), ByteUtils.hexDump(buffer, this.adapter.getCharset())});
			}
			// Any status rejected by isValidStatusCode throws with code and reason phrase, e.g.
			// "404 Not Found".
			throw new Exception(Integer.toString(this.closeableHttpResponse.getCode()) + " " + this.closeableHttpResponse.getReasonPhrase());
		}
		ValueObject valueObject = new ValueObject();
		ValueObject headers = new ValueObject(false, true);
		valueObject.put("status-code", Integer.toString(this.closeableHttpResponse.getCode()));
		valueObject.put("header", headers);
		Header[] httpResponeHeaders = this.closeableHttpResponse.getHeaders();
		for (Header header : httpResponeHeaders) {
			// Each response header is appended to the header object in the order received.
			ServletMessageConverter.appendHeader(headers, header.getName(), header.getValue());
			if (this.logger.isDebugEnabled()) {
				MessageLog.debug(this.logger, "DGSO0032", "[DGSO0032] Readed header at the session {1} of the connector {0} : {2}", new Object[]{this.connector.getId(), getId(), header.getName() + ": " + header.getValue()});
			}
		}
		valueObject.put("body", buffer);
		dumpResponse(adapterParameter, valueObject);
		makeResponse(adapterParameter, valueObject);
	}
	
	/**
	 * Request data is either a ValueObject with optional uri, query, method, header and body keys,
	 * or raw bytes wrapped as body with uri taken from the parameter's http.uri entry.
	 */
	protected HttpUriRequestBase makeRequest(AdapterParameter adapterParameter, RequestConfig.Builder requestConfigBuilder) throws Exception {
		ValueObject valueObject;
		if (adapterParameter.getRequestData() instanceof ValueObject)
			valueObject = (ValueObject) adapterParameter.getRequestData();
		else {
			valueObject = new ValueObject();
			valueObject.put("uri", adapterParameter.get("http.uri"));
			valueObject.put("body", adapterParameter.getRequestData());
		}
		Interface interfaceMeta = adapterParameter.getInterface();
		Service service = adapterParameter.getService();
		String requestURI = (String) valueObject.get("uri");
		// URI precedence: the value object's uri; for replies the parameter's http.uri then the
		// interface property; otherwise the service property; finally the connector's http.uri,
		// defaulting to "/".
		if (null == requestURI) {
			if (adapterParameter.isReply()) {
				requestURI = adapterParameter.getValueString("http.uri");
				if (null == requestURI) {
					requestURI = interfaceMeta.getProperty("http.uri", (String) null);
				}
			} else {
				requestURI = service.getProperty("http.uri", (String) null);
			}
			if (null == requestURI) {
				requestURI = this.connector.getProperty("http.uri", "/");
			}
		}
		URIBuilder uriBuilder = new URIBuilder();
		uriBuilder.setCharset(Charset.forName(this.connector.getProperty("http.uri.charset", "UTF-8")));
		uriBuilder.setScheme(this.connector.getProperty(HTTP_PROTOCOL, "http"));
		uriBuilder.setHost(this.remoteAddress);
		uriBuilder.setPort(this.remotePort);
		// Pairs are URL-decoded and re-added so URIBuilder encodes them with the configured
		// charset. A URI starting with '?' is kept whole as the path, and pairs without '=' or
		// with an empty name are dropped; e.g. "/api/x?a=1&b&c=%20" gives path /api/x with a=1 and
		// c=" ".
		int pos = requestURI.indexOf('?');
		if (0 < pos) {
			uriBuilder.setPath(requestURI.substring(0, pos));
			URLCodec urlCodec = new URLCodec(uriBuilder.getCharset().name());
			for (String queryStr : requestURI.substring(pos + 1).split("&")) {
				pos = queryStr.indexOf('=');
				if (0 < pos) {
					uriBuilder.addParameter(urlCodec.decode(queryStr.substring(0, pos)), urlCodec.decode(queryStr.substring(pos + 1)));
				}
			}
		} else {
			uriBuilder.setPath(requestURI);
		}
		@SuppressWarnings("unchecked")
		ValueObject query = (ValueObject) valueObject.get("query");
		if (null != query) {
			// Added after the URI's own parameters: a null value gives an empty parameter, a
			// String one parameter, a ValueArray one parameter per element; other value types are
			// skipped.
			for (String key : query.keySet(null)) {
				Object value = query.get(key);
				if (null == value) {
					uriBuilder.addParameter(key, "");
				} else if (value instanceof String) {
					uriBuilder.addParameter(key, (String) value);
				} else if (value instanceof ValueArray) {
					for (Object subValue : (ValueArray) value) {
						uriBuilder.addParameter(key, (String) subValue);
					}
				}
			}
		}
		// Method precedence: the value object's method; while testing the connector's
		// http.test.method; otherwise the interface (reply) or service http.method; then the
		// connector's http.method, default POST. Matching is case-sensitive, and any name outside
		// the six cases throws UnsupportedOperationException.
		String method = (String) valueObject.get("method");
		if (null == method) {
			if (this.testing) {
				method = this.connector.getProperty("http.test.method", (String) null);
			} else {
				method = adapterParameter.isReply() ? interfaceMeta.getProperty("http.method", (String) null) : service.getProperty("http.method", (String) null);
			}
			if (null == method) {
				method = this.connector.getProperty("http.method", "POST");
			}
		}
		HttpUriRequestBase httpRequest;
		switch (method) {
		case "POST" :
			httpRequest = new HttpPost(uriBuilder.build());
			break;
		case "GET" :
			httpRequest = new HttpGet(uriBuilder.build());
			break;
		case "DELETE" :
			httpRequest = new HttpDelete(uriBuilder.build());
			break;
		case "PUT" :
			httpRequest = new HttpPut(uriBuilder.build());
			break;
		case "PATCH" :
			httpRequest = new HttpPatch(uriBuilder.build());
			break;
		case "HEAD" :
			httpRequest = new HttpHead(uriBuilder.build());
			break;
		default :
			throw new UnsupportedOperationException(method);
		}
		@SuppressWarnings("unchecked")
		ValueObject headers = (ValueObject) valueObject.get("header");
		if (null != headers) {
			// Caller-supplied Host and User-Agent are discarded: Host follows the URI's host and
			// port, and User-Agent is set below from the connector.
			ServletMessageConverter.removeHeader(headers, "Host");
			ServletMessageConverter.removeHeader(headers, "User-Agent");
			for (String key : headers.keySet(null)) {
				Object value = headers.get(key);
				if (value instanceof String) {
					httpRequest.addHeader(key, (String) value);
				} else if (value instanceof ValueArray) {
					for (Object multiValue : (ValueArray) value) {
						httpRequest.addHeader(key, (String) multiValue);
					}
				}
			}
		}
		httpRequest.addHeader("User-Agent", this.connector.getProperty("http.user.agent", "iGate"));
		// Param key precedence mirrors the URI lookup; whitespace-only keys count as unset. While
		// testing only http.test.paramkey is consulted, with no fallback.
		String paramKey;
		if (this.testing) {
			paramKey = this.connector.getProperty("http.test.paramkey", (String) null);
		} else {
			if (adapterParameter.isReply()) {
				paramKey = adapterParameter.getValueString("http.paramkey");
				if (null == paramKey) {
					paramKey = interfaceMeta.getProperty("http.paramkey", (String) null);
				}
			} else {
				paramKey = service.getProperty("http.paramkey", (String) null);
			}
			if (StringUtils.isBlank(paramKey)) {
				paramKey = this.connector.getProperty("http.paramkey", (String) null);
			}
		}
		byte[] body = (byte[]) valueObject.get("body");
		if (null != body) {
			// Raw body: an existing Content-Type header is kept, otherwise the connector's
			// http.content (http.test.content while testing), default application/octet-stream, is
			// added and parsed for the entity.
			if (StringUtils.isBlank(paramKey)) {
				Header contentTypeHeader = httpRequest.getFirstHeader("Content-Type");
				String contentType;
				if (null == contentTypeHeader) {
					contentType = this.connector.getProperty(this.testing ? "http.test.content" : "http.content", "application/octet-stream");
					httpRequest.addHeader("Content-Type", contentType);
				} else {
					contentType = contentTypeHeader.getValue();
				}
				httpRequest.setEntity(new ByteArrayEntity(body, ContentType.parse(contentType)));
			} else {
				// Send the body URL-encoded as a single form parameter named by the param key
				httpRequest.removeHeaders("Content-Type");
				// The adapter charset decodes the body bytes to text and encodes the form; e.g.
				// key "data" and body "a b" send "data=a+b". Without a body no entity is set and
				// headers stay as given.
				Charset charSet = Charset.forName(this.adapter.getCharset());
				httpRequest.addHeader("Content-Type", ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), charSet));
				List<NameValuePair> nameValues = new ArrayList<>(1);
				nameValues.add(new BasicNameValuePair(paramKey, new String(body, charSet)));
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValues, charSet));
			}
		}
		// Applied last so the timeouts from doWriteRequest govern this request.
		httpRequest.setConfig(requestConfigBuilder.build());
		return httpRequest;
	}
	
	/**
	 * Trace dumps the whole entity, debug only its first logging-dump-length bytes. Any failure
	 * reading the entity is logged as a warning and only the dump is skipped; the request is still
	 * executed.
	 */
	protected void dumpRequest(AdapterParameter adapterParameter, HttpUriRequestBase httpRequest) {
        if (this.logger.isDebugEnabled()) {
        	if (this.logger.isTraceEnabled()) {
				byte[] buffer;
				try {
					buffer = IOUtils.toByteArray(httpRequest.getEntity().getContent());
				} catch (Throwable t) {
					this.logger.warn(t.getMessage(), t);
					return;
				}
				MessageLog.trace(this.logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[]{this.connector.getId(), getId(), ByteUtils.hexDump(buffer, this.adapter.getCharset())});
        	} else {
				byte[] buffer;
				int len;
				try {
					buffer = new byte[this.connector.getLoggingDumpLength()];
					len = IOUtils.read(httpRequest.getEntity().getContent(), buffer);
				} catch (Throwable t) {
					this.logger.warn(t.getMessage(), t);
					return;
				}
				MessageLog.debug(this.logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[]{this.connector.getId(), getId(), ByteUtils.hexDump(buffer, 0, len, this.adapter.getCharset())});
			}
        }
	}
	
	protected boolean isValidStatusCode(int statusCode) {
		// Only 200 passes unless http.response.always is true, which accepts every status; e.g.
		// 201 is rejected by default.
		return 200 == statusCode || this.connector.getProperty("http.response.always", false);
	}
	
	protected void dumpResponse(AdapterParameter adapterParameter, ValueObject valueObject) {
		// Trace dumps the whole body; debug passes the logging dump length as the bound.
		byte[] buffer = (byte[]) valueObject.get("body");
		if (this.logger.isDebugEnabled()) {
        	if (this.logger.isTraceEnabled()) {
        		MessageLog.trace(this.logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[]{this.connector.getId(), getId(), ByteUtils.hexDump(buffer, this.adapter.getCharset())});
        	} else {
        		MessageLog.debug(this.logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[]{this.connector.getId(), getId(), ByteUtils.hexDump(buffer, 0, this.connector.getLoggingDumpLength(), this.adapter.getCharset())});
        	}
		}
	}
	
	protected void makeResponse(AdapterParameter adapterParameter, ValueObject responseObject) throws Exception {
		// With http.onlyBody (default true) the response is the body bytes alone; otherwise the
		// whole object with status-code, header and body.
		adapterParameter.setResponseData(this.connector.getProperty("http.onlyBody", true) ? responseObject.get("body") : responseObject);
		adapterParameter.setRemotePort(this.remotePort);
	}

}
