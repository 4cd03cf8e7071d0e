/*
 * Sends each request through the Apache HttpClient owned by the session pool and turns the reply
 * into adapter response data. doWriteRequest builds the request from the adapter parameter
 * (method, URI, query, headers, body), logs it, executes it and stores the response in a field.
 * doReadResponse then drains that response's entity, rejects status codes it does not accept, and
 * packs the status, headers and body into a ValueObject. The remote host and port are fixed in the
 * constructor. A health check either opens a plain socket to that host and port or, when a test
 * URI is configured, runs a real request with the testing flag set so that the test properties
 * supply the method, parameter key and content type.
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

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;

public class HttpComponents4Session extends AbstractPooledSession {
    /**
     * Evaluated once when the class loads; isActivated returns this cached value for every
     * instance.
     */
    private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.Http");

    protected HttpComponents4SessionPool sessionPool;
    protected final String remoteAddress;
    protected final int remotePort;
    /**
     * True only while check runs a test request through the superclass; makeRequest reads it to
     * choose the test method, parameter key and content type.
     */
    protected boolean testing;

    /**
     * Written by doWriteRequest and read by doReadResponse, so the two must run in that order on
     * the same session, before the next write replaces it.
     */
    private CloseableHttpResponse closeableHttpResponse;

    public HttpComponents4Session(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) {
        super(connector, sessionPool, adapterParameter);
        this.sessionPool = (HttpComponents4SessionPool) sessionPool;

        // A connector-level socket.remote.address wins. Without it, the adapter parameter's remote
        // address is used, and the connector port defaults to the parameter's port. fixed marks an
        // address and port that are both configured, and it only controls the debug log below.
        boolean fixed = false;
        String remoteAddress = connector.getProperty("socket.remote.address", (String) null);
        int remotePort;
        if (null == remoteAddress) {
            remoteAddress = adapterParameter.getRemoteAddr();
            remotePort = connector.getProperty("socket.remote.port", adapterParameter.getRemotePort());
        } else {
            // With a configured address but no positive configured port, the parameter's port is
            // used when it is positive, otherwise the non-positive value stays. For example,
            // address set, port property absent and parameter port 8080 gives 8080 with fixed
            // false.
            remotePort = connector.getProperty("socket.remote.port", -1);
            if (0 < remotePort) {
                fixed = true;
            } else {
                if (null != adapterParameter && 0 < adapterParameter.getRemotePort()) {
                    remotePort = adapterParameter.getRemotePort();
                }
            }
        }
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;

        if (fixed && logger.isDebugEnabled()) {
            MessageLog.debug(logger, "DGRT0105", "[DGRT0105] Connecting to {1} on the connector {0}", connector
                    .getId(), remoteAddress + ':' + remotePort);
        }
    }

    protected String identifyRemoteAddress() {
        return remoteAddress;
    }

    protected String identifyId() {
        // Renders the hash code in base 36; for example, hash 1295 gives "zz".
        return Integer.toString(hashCode(), Character.MAX_RADIX);
    }

    protected final boolean isActivated() {
        return activated;
    }

    /**
     * Without http.test.uri the check is only a TCP connect to the remote host and port within the
     * connector's connect timeout, and no HTTP traffic is sent. Any failure, including a timeout,
     * becomes an IGateConnectorException, and try-with-resources closes the socket at once.
     */
    public boolean check(CheckMode checkMode, long waitTimeout, long checkTimeout) throws IGateConnectorException {
        String testUrl = connector.getProperty("http.test.uri", null);
        if (null == testUrl) {
            try (Socket socket = new Socket()) {
                InetSocketAddress localAddress = null;
                // Borrows the local bind address of a pooled route whose target host name and port
                // match this session, so the probe leaves from the same local address as real
                // requests; with no match the operating system chooses.
                for (HttpRoute httpRoute : sessionPool.connectionManager.getRoutes()) {
                    if (!Objects.equals(remoteAddress, httpRoute.getTargetHost().getHostName())) continue;
                    if (remotePort != httpRoute.getTargetHost().getPort()) continue;
                    localAddress = httpRoute.getLocalSocketAddress();
                    break;
                }
                if (null != localAddress) {
                    socket.bind(localAddress);
                }
                socket.connect(new InetSocketAddress(remoteAddress, remotePort), (int) connector.getConnectTimeout());
                return true;
            } catch (Throwable th) {
                throw new IGateConnectorException(connector, adapter, th, "EGRT0099", "[EGRT0099] Fail to check the session {1} of the connector {0} : {2}", connector.getId(), getId(), th.getMessage());
            }
        }
        // With a test URI the superclass check drives a full request, and the finally block clears
        // testing even when the check throws.
        try {
            testing = true;
            return super.check(checkMode, waitTimeout, checkTimeout);
        } finally {
            testing = false;
        }
    }

    /**
     * Returns null when no test URI is configured. Otherwise it takes the superclass's test
     * parameter, or an empty-bodied one, and sets http.uri to the test URI; makeRequest uses that
     * entry when the request data is not a ValueObject.
     */
    protected AdapterParameter generateTestAdapterParameter(long startTime) throws IGateConnectorException {
        String testUrl = connector.getProperty("http.test.uri", null);
        if (null != testUrl) {
            AdapterParameter testAdapterParameter = super.generateTestAdapterParameter(startTime);
            if (null == testAdapterParameter) {
                testAdapterParameter = new AdapterParameter();
                testAdapterParameter.setRequestData(new byte[0]);
            }
            testAdapterParameter.put("http.uri", testUrl);
            return testAdapterParameter;
        }
        return null;
    }

    protected void doWriteRequest(AdapterParameter adapterParameter, long timeout) throws Exception {
        // The wait for a pooled connection comes from the pool's session wait timeout, the connect
        // timeout from the connector, and the socket read timeout from the caller; all three are
        // narrowed from long to int.
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                .setConnectionRequestTimeout((int) sessionPool.getSessionWaitTimeout())
                .setConnectTimeout((int) connector.getConnectTimeout())
                .setSocketTimeout((int) timeout);

        HttpRequestBase request = makeRequest(adapterParameter, requestConfigBuilder);
        if (logger.isInfoEnabled()) {
            MessageLog.info(logger, "IGRT0201", "[IGRT0201] The HTTP {2} at the session {1} of the connector {0}", connector.getId(), getId(), request.getMethod() + ' ' + request.getURI().getHost() + request.getURI().getPath());
        }
        if (logger.isTraceEnabled()) {
            String query = request.getURI().getQuery();
            if (null != query) {
                MessageLog.trace(logger, "TGSO0034", "[TGSO0034] Writing query at the session {1} of the connector {0} : {2}", connector.getId(), getId(), query);
            }
        }
        if (logger.isDebugEnabled()) {
            for (Header header : request.getAllHeaders()) {
                MessageLog.debug(logger, "DGSO0033", "[DGSO0033] Writing header at the session {1} of the connector {0} : {2}", connector.getId(), getId(), header.toString());
            }
        }

        // Only entity-enclosing methods (POST, PUT, PATCH) carry a body to dump.
        if (request instanceof HttpEntityEnclosingRequestBase) {
            dumpRequest(adapterParameter, (HttpEntityEnclosingRequestBase) request);
        }

        // The response stays open in the field for doReadResponse; execute may repeat the request
        // according to the pool's retry handler.
        closeableHttpResponse = sessionPool.httpClient.execute(request);
    }

    protected void doReadResponse(AdapterParameter adapterParameter, long timeout) throws Exception {
        // Responses such as HEAD or 204 carry no entity
        HttpEntity entity = closeableHttpResponse.getEntity();
        // The whole entity is buffered before the status check so that an error body can be
        // hex-dumped in the warning.
        byte[] buffer = null == entity ? new byte[0] : IOUtils.toByteArray(entity.getContent());

        // Only 200 passes unless http.response.always is set; for example, 201 or 404 throws with
        // the status line as the message.
        if (!isValidStatusCode(closeableHttpResponse.getStatusLine().getStatusCode())) {
            if (logger.isWarnEnabled()) {
                MessageLog.warn(logger, "WGSO0031", "[WGSO0031] Invalid response {2} at the session {1} on the connector {0}\n{3}", connector.getId(), getId(), Integer.toString(closeableHttpResponse.getStatusLine().getStatusCode()), ByteUtils.hexDump(buffer, adapter.getCharset()));
            }
            throw new Exception(closeableHttpResponse.getStatusLine().toString());
        }

        ValueObject response = new ValueObject();
        ValueObject headers = new ValueObject(false, true);
        response.put("status-code", Integer.toString(closeableHttpResponse.getStatusLine().getStatusCode()));
        response.put("header", headers);
        for (Header header : closeableHttpResponse.getAllHeaders()) {
            ServletMessageConverter.appendHeader(headers, header.getName(), header.getValue());
            if (logger.isDebugEnabled()) {
                MessageLog.debug(logger, "DGSO0032", "[DGSO0032] Readed header at the session {1} of the connector {0} : {2}", connector.getId(), getId(), header.getName() + ": " + header.getValue());
            }
        }

        response.put("body", buffer);

        // Dumping comes before makeResponse, which may hand the caller only the body.
        dumpResponse(adapterParameter, response);
        makeResponse(adapterParameter, response);
    }

    /**
     * A ValueObject in the request data serves as the full request description under the keys
     * method, uri, query, header and body. Any other data is wrapped as the body, and the uri is
     * taken from the parameter's http.uri entry.
     */
    protected HttpRequestBase makeRequest(AdapterParameter adapterParameter, RequestConfig.Builder requestConfigBuilder) throws Exception {
        ValueObject request;
        if (adapterParameter.getRequestData() instanceof ValueObject) {
            request = (ValueObject) adapterParameter.getRequestData();
        } else {
            request = new ValueObject();
            request.put("uri", adapterParameter.get("http.uri"));
            request.put("body", adapterParameter.getRequestData());
        }
        Interface interfaceMeta = adapterParameter.getInterface();
        Service service = adapterParameter.getService();
        HttpRequestBase req;

        // Method precedence: the explicit request method comes first. During checks the test
        // method follows; otherwise the interface property for replies or the service property.
        // Next is the connector's http.method, and finally POST. Matching is case-sensitive, so
        // "get" throws UnsupportedOperationException.
        String method = (String) request.get("method");
        if (null == method) {
            if (testing) {
                method = connector.getProperty("http.test.method", (String) null);
            } else {
                method = adapterParameter.isReply() ? interfaceMeta.getProperty("http.method", (String) null) : service.getProperty("http.method", (String) null);
            }
            if (null == method) method = connector.getProperty("http.method", "POST");
        }
        switch (method) {
            case "POST":
                req = new HttpPost();
                break;
            case "GET":
                req = new HttpGet();
                break;
            case "DELETE":
                req = new HttpDelete();
                break;
            case "PUT":
                req = new HttpPut();
                break;
            case "PATCH":
                req = new HttpPatch();
                break;
            case "HEAD":
                req = new HttpHead();
                break;
            default:
                throw new UnsupportedOperationException(method);
        }

        // URI precedence: the explicit request uri comes first. For replies, the parameter's
        // http.uri follows, then the interface property; otherwise the service property. Last is
        // the connector's http.uri, or "/". The testing flag plays no part here.
        String uri = (String) request.get("uri");
        if (null == uri) {
            if (adapterParameter.isReply()) {
                uri = adapterParameter.getValueString("http.uri");
                if (null == uri) uri = interfaceMeta.getProperty("http.uri", (String) null);
            } else {
                uri = service.getProperty("http.uri", (String) null);
            }
            if (null == uri) uri = connector.getProperty("http.uri", "/");
        }
        // The scheme comes from the connector, and the host and port from this session, so only
        // the path and query of the chosen uri are used.
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setCharset(Charset.forName(connector.getProperty("http.uri.charset", "UTF-8")));
        uriBuilder.setScheme(connector.getProperty("http.protocol", "http"));
        uriBuilder.setHost(remoteAddress);
        uriBuilder.setPort(remotePort);

        // An inline query is split on '&', and each pair is URL-decoded and added again so that it
        // is re-encoded with the configured charset. Pairs without '=', or beginning with '=', are
        // dropped. For example, "/a?x=1&flag&y=%20" gives path /a with x=1 and y=" ". A '?' at
        // index 0 is not split, so the whole string becomes the path.
        int pos = uri.indexOf('?');
        if (0 < pos) {
            uriBuilder.setPath(uri.substring(0, pos));
            URLCodec urlCodec = new URLCodec(uriBuilder.getCharset().name());
            for (String pair : uri.substring(pos + 1).split("&")) {
                pos = pair.indexOf('=');
                if (0 < pos) uriBuilder.addParameter(urlCodec.decode(pair.substring(0, pos)), urlCodec.decode(pair.substring(pos + 1)));
            }
        } else {
            uriBuilder.setPath(uri);
        }

        // Query entries are added after the inline ones. A null value becomes an empty value, a
        // ValueArray repeats the name once per element, and other value types are skipped.
        ValueObject query = (ValueObject) request.get("query");
        if (null != query) {
            for (String name : query.keySet(null)) {
                Object value = query.get(name);
                if (null == value) {
                    uriBuilder.addParameter(name, "");
                } else if (value instanceof String) {
                    uriBuilder.addParameter(name, (String) value);
                } else if (value instanceof ValueArray) {
                    for (Object element : (ValueArray) value) {
                        uriBuilder.addParameter(name, (String) element);
                    }
                }
            }
        }

        // Host and User-Agent from the caller are removed; the client derives Host from the URI,
        // and the agent is set just below from connector configuration.
        ValueObject header = (ValueObject) request.get("header");
        if (null != header) {
            ServletMessageConverter.removeHeader(header, HttpHeaders.HOST);
            ServletMessageConverter.removeHeader(header, HttpHeaders.USER_AGENT);
            for (String name : header.keySet(null)) {
                Object value = header.get(name);
                if (value instanceof String) {
                    req.addHeader(name, (String) value);
                } else if (value instanceof ValueArray) {
                    for (Object element : (ValueArray) value) {
                        req.addHeader(name, (String) element);
                    }
                }
            }
        }

        req.addHeader(HttpHeaders.USER_AGENT, connector.getProperty("http.user.agent", "iGate"));

        // The parameter key follows the same precedence as the URI. During a test only the test
        // key is used; outside tests a blank key falls back to the connector's http.paramkey.
        String paramkey;
        if (testing) {
            paramkey = connector.getProperty("http.test.paramkey", (String) null);
        } else {
            if (adapterParameter.isReply()) {
                paramkey = adapterParameter.getValueString("http.paramkey");
                if (null == paramkey) {
                    paramkey = interfaceMeta.getProperty("http.paramkey", (String) null);
                }
            } else {
                paramkey = service.getProperty("http.paramkey", (String) null);
            }
            if (StringUtils.isBlank(paramkey)) paramkey = connector.getProperty("http.paramkey", (String) null);
        }

        byte[] body = (byte[]) request.get("body");
        if (null != body) {
            if (req instanceof HttpEntityEnclosingRequestBase) {
                // With no parameter key the body is sent raw. When the caller gave no
                // Content-Type, it defaults to the connector's http.content (http.test.content
                // while testing) or application/octet-stream.
                if (StringUtils.isBlank(paramkey)) {
                    if (0 == req.getHeaders(HttpHeaders.CONTENT_TYPE).length) {
                        req.addHeader(HttpHeaders.CONTENT_TYPE, connector.getProperty(testing ? "http.test.content" : "http.content", ContentType.APPLICATION_OCTET_STREAM.toString()));
                    }
                    ((HttpEntityEnclosingRequestBase) req).setEntity(new ByteArrayEntity(body));
                } else {
                    // With a parameter key the body is decoded with the adapter charset and sent
                    // as one form field, replacing any caller Content-Type. For example, key
                    // "data" and body "a b" produce "data=a+b".
                    req.removeHeaders(HttpHeaders.CONTENT_TYPE);
                    String charSet = adapter.getCharset();
                    List<NameValuePair> nameValues = new ArrayList<>(1);
                    nameValues.add(new BasicNameValuePair(paramkey, new String(body, charSet)));
                    ((HttpEntityEnclosingRequestBase) req).setEntity(new UrlEncodedFormEntity(nameValues, charSet));
                }
            } else {
                // For GET, DELETE and HEAD the body is sent only as a query parameter under the
                // parameter key; without a key it is not sent.
                if (!StringUtils.isBlank(paramkey)) {
                    uriBuilder.addParameter(paramkey, new String(body, adapter.getCharset()));
                }
            }
        }

        req.setURI(uriBuilder.build());
        req.setConfig(requestConfigBuilder.build());

        return req;
    }

    /**
     * At trace level the whole entity is dumped, and at debug level only the first
     * getLoggingDumpLength bytes. Reading the content before execute works because the byte-array
     * and form entities built in makeRequest return a fresh stream on each call. Read failures are
     * logged as warnings and skip the dump.
     */
    protected void dumpRequest(AdapterParameter adapterParameter, HttpEntityEnclosingRequestBase request) {
        if (logger.isDebugEnabled()) {
            if (logger.isTraceEnabled()) {
                byte[] body;
                try {
                    body = IOUtils.toByteArray(request.getEntity().getContent());
                } catch (Throwable th) {
                    logger.warn(th.getMessage(), th);
                    return;
                }
                MessageLog.trace(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", connector.getId(), getId(), ByteUtils.hexDump(body, adapter.getCharset()));
            } else {
                byte[] body;
                int bodyLength;
                try {
                    body = new byte[connector.getLoggingDumpLength()];
                    bodyLength = IOUtils.read(request.getEntity().getContent(), body);
                } catch (Throwable th) {
                    logger.warn(th.getMessage(), th);
                    return;
                }
                MessageLog.debug(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", connector.getId(), getId(), ByteUtils.hexDump(body, 0, bodyLength, adapter.getCharset()));
            }
        }
    }

    protected boolean isValidStatusCode(int statusCode) {
        return 200 == statusCode || connector.getProperty("http.response.always", false);
    }

    /**
     * Uses the same trace and debug split as dumpRequest, but truncates the already buffered body
     * by length instead of reading a stream.
     */
    protected void dumpResponse(AdapterParameter adapterParameter, ValueObject response) {
        byte[] buffer = (byte[]) response.get("body");
        if (logger.isDebugEnabled()) {
            if (logger.isTraceEnabled()) {
                MessageLog.trace(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", connector.getId(), getId(), ByteUtils.hexDump(buffer, adapter.getCharset()));
            } else {
                MessageLog.debug(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", connector.getId(), getId(), ByteUtils.hexDump(buffer, 0, connector.getLoggingDumpLength(), adapter.getCharset()));
            }
        }
    }

    /**
     * With http.onlyBody (default true) the caller receives the raw body bytes; otherwise it gets
     * the whole ValueObject with status-code, header and body. The session's port is also copied
     * back onto the parameter.
     */
    protected void makeResponse(AdapterParameter adapterParameter, ValueObject response) throws Exception {
        adapterParameter.setResponseData(connector.getProperty("http.onlyBody", true) ? response.get("body") : response);
        adapterParameter.setRemotePort(remotePort);
    }

    public boolean hasWriteAck() {
        return true;
    }

    public boolean isOpen() {
        return false;
    }

    public void close() throws Exception {
    }
}
