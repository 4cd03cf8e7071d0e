/*
 * Builds one pooled Apache HttpClient per connector and also acts as that client's retry policy.
 * The constructor creates a connection manager with plain and TLS socket factories, then a client
 * that uses this pool as its retry strategy. load caps connections per route at the session
 * maximum and reads the retry count; onFinish closes the connection manager before the parent
 * shutdown. Sessions use connectionManager and httpClient directly.
 */
package com.quaredex.igate.session.http;

import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.DirectSessionPool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.apache.hc.client5.http.HttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.concurrent.CancellableDependency;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.RequestNotExecutedException;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;

public class HttpComponentsSessionPool extends DirectSessionPool implements HttpRequestRetryStrategy {
	
	protected final PoolingHttpClientConnectionManager connectionManager;
	
	protected final CloseableHttpClient httpClient;
	
	/**
	 * Set in load from http.retry, default 3; with 3, an I/O failure on executions 1 to 3 may be
	 * retried, so a request runs at most four times.
	 */
	protected int retryCount;
	
	/**
	 * Failures of these types are never retried; an exact class match is tried first, then
	 * subclasses in the loop below.
	 */
	private final Set<Class<? extends IOException>> nonRetriableIOExceptionClasses = new HashSet<Class<? extends IOException>>(Arrays.asList(
			InterruptedIOException.class,
			UnknownHostException.class,
			ConnectException.class,
			
			ConnectionClosedException.class,
			
			NoRouteToHostException.class,
			
			SSLException.class));

	public HttpComponentsSessionPool(OutBoundConnector connector, Constructor<AbstractPooledSession> constructor) throws Exception {
		super(connector, constructor);
		this.connectionManager = createConnectionManager(connector);
		// The pool itself is the retry strategy, so retries use retryCount and the rules below.
		this.httpClient = HttpClientBuilder.create().setConnectionManager(this.connectionManager).setRetryStrategy(this).build();
	}
	
	@Override
	public void load() {
		super.load();
		// Per-route limit equals the session maximum; the total is left unbounded in
		// createConnectionManager.
		this.connectionManager.setDefaultMaxPerRoute(getSessionMaxCount());
		this.retryCount = this.connector.getProperty(HttpComponentsSession.HTTP_RETRY, 3);
	}

	@Override
	protected void onFinish(boolean waiting) {
		try {
			// Waiting maps to IMMEDIATE, otherwise GRACEFUL; a failure is only logged so the
			// parent's onFinish still runs.
			this.connectionManager.close(waiting ? CloseMode.IMMEDIATE : CloseMode.GRACEFUL);
        } catch (final Throwable t) {
			if (this.logger.isWarnEnabled()) {
				this.logger.warn(t.getMessage(), t);
			}
        }
		super.onFinish(waiting);
	}
	
	@Override
	public boolean retryRequest(HttpRequest request, IOException exception, int execCount, HttpContext context) {
        if (execCount > this.retryCount) {
            // Do not retry if over max retry count
            return false;
        }
        if (this.nonRetriableIOExceptionClasses.contains(exception.getClass())) {
            return false;
        }
        if (exception instanceof RequestNotExecutedException) {
            // Request was not executed
            return true;
        }
        for (final Class<? extends IOException> rejectException : this.nonRetriableIOExceptionClasses) {
            if (rejectException.isInstance(exception)) {
                return false;
            }
        }
        // A cancelled request is not resent.
        if (request instanceof CancellableDependency && ((CancellableDependency) request).isCancelled()) {
            return false;
        }
        // Only idempotent methods are resent, so a POST or PATCH that failed mid-exchange is not
        // repeated.
        return Method.isIdempotent(request.getMethod());
	}

	@Override
	public boolean retryRequest(HttpResponse response, int execCount, HttpContext context) {
		// Responses are never retried, whatever their status; doReadResponse judges the status
		// instead.
		return false;
	}

	@Override
	public TimeValue getRetryInterval(HttpResponse response, int execCount, HttpContext context) {
		// Retries start immediately, with no delay.
		return TimeValue.ZERO_MILLISECONDS;
	}
	
	protected PoolingHttpClientConnectionManager createConnectionManager(OutBoundConnector connector) {
		SSLConnectionSocketFactory sslSocketFactory;
		// With https.untrustedCerts true the TLS context accepts any server certificate and host
		// names are not checked; a GeneralSecurityException becomes IllegalStateException, failing
		// pool construction.
		if (connector.getProperty(HttpComponentsSession.HTTPS_UNTRUSTED_CERTS, false)) {
			try {
				sslSocketFactory = new SSLConnectionSocketFactory(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(), NoopHostnameVerifier.INSTANCE);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		} else {
			sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
		}
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
	    	    .register("http", PlainConnectionSocketFactory.getSocketFactory())
	    	    .register("https", sslSocketFactory)
	    	    .build();
		PoolingHttpClientConnectionManager connman = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		// Total is unbounded so only the per-route limit from load caps connections.
		connman.setMaxTotal(Integer.MAX_VALUE);
		return connman;
	}

}
