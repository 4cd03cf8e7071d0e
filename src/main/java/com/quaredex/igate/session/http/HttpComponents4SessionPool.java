/*
 * Holds one Apache HttpClient and its pooling connection manager for a connector's sessions.
 * Sessions execute requests through httpClient and read connectionManager's routes during health
 * checks. The pool itself serves as the client's retry handler. load sets the session maximum as
 * the per-route connection limit and reads the retry count, and onFinish shuts the connection
 * manager down.
 */
package com.quaredex.igate.session.http;

import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.DirectSessionPool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

public class HttpComponents4SessionPool extends DirectSessionPool implements HttpRequestRetryHandler {
    protected final PoolingHttpClientConnectionManager connectionManager;
    /**
     * Zero until load runs, so before that retryRequest refuses every retry, because HttpClient
     * counts executions from 1.
     */
    protected int retryCount;
    /**
     * Exception types that stop retries, with subclasses matched by the loop in retryRequest; for
     * example, SocketTimeoutException is caught through InterruptedIOException.
     */
    protected Set<Class<? extends IOException>> nonRetriableClasses = new HashSet<>(Arrays.asList(
            InterruptedIOException.class,
            UnknownHostException.class,
            ConnectException.class,
            SSLException.class));
    protected final CloseableHttpClient httpClient;

    public HttpComponents4SessionPool(OutBoundConnector connector, Constructor<AbstractPooledSession> ctor) throws Exception {
        super(connector, ctor);
        this.connectionManager = createConnectionManager(connector);
        this.httpClient = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setRetryHandler(this)
                .build();
    }

    public void load() {
        super.load();
        connectionManager.setDefaultMaxPerRoute(getSessionMaxCount());
        retryCount = connector.getProperty("http.retry", 3);
    }

    protected void onFinish(boolean erase) {
        super.onFinish(erase);
        connectionManager.shutdown();
    }

    /**
     * Retries only while executionCount is at most retryCount, the exception is none of the listed
     * types, and the request was not fully sent. For example, with http.retry 3, a reset before
     * sending is retried after executions 1 to 3 and refused after the 4th.
     */
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        if (executionCount > retryCount) {
            return false;
        }
        if (nonRetriableClasses.contains(exception.getClass())) {
            return false;
        }
        for (Class<? extends IOException> rejectException : nonRetriableClasses) {
            if (rejectException.isInstance(exception)) {
                return false;
            }
        }

        HttpClientContext clientContext = HttpClientContext.adapt(context);
        if (!clientContext.isRequestSent()) {
            return true;
        }

        return false;
    }

    protected PoolingHttpClientConnectionManager createConnectionManager(OutBoundConnector connector) {
        SSLConnectionSocketFactory sf;
        // With https.untrustedCerts set, the SSL context accepts any server certificate and skips
        // host name verification; otherwise the library's default factory is used. A
        // GeneralSecurityException is rethrown unchecked and aborts pool construction.
        if (connector.getProperty("https.untrustedCerts", false)) {
            try {
                sf = new SSLConnectionSocketFactory(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        } else {
            sf = SSLConnectionSocketFactory.getSocketFactory();
        }
        Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sf).build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(r);
        // Total connections are unbounded; only the per-route limit set in load caps them.
        connectionManager.setMaxTotal(Integer.MAX_VALUE);
        return connectionManager;
    }
}
