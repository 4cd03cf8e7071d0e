package com.quaredex.imanager.utils;

import java.security.GeneralSecurityException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;

/**
 * Settings of HTTP client connections.
 */
public class HttpClientUtils {

	/**
	 * Returns a TLS socket factory.
	 * 
	 * @param supportedProtocols
	 *            the TLS protocols, or null for the defaults
	 * @param supportedCipherSuites
	 *            the cipher suites, or null for the defaults
	 * @param trustAll
	 *            whether any certificate and host name of the server is accepted
	 */
	public static LayeredConnectionSocketFactory createLayeredConnectionSocketFactory(String[] supportedProtocols,
			String[] supportedCipherSuites, boolean trustAll) throws GeneralSecurityException {
		// With trustAll any certificate chain is accepted and the host name is not compared with
		// the certificate. Null protocols or cipher suites leave the JVM's defaults.
		if (trustAll)
			return new SSLConnectionSocketFactory(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(),
					supportedProtocols, supportedCipherSuites, NoopHostnameVerifier.INSTANCE);
		// Otherwise the JVM's default trust store and the default host name verifier decide.
		return new SSLConnectionSocketFactory(SSLContexts.createDefault(), supportedProtocols, supportedCipherSuites,
				SSLConnectionSocketFactory.getDefaultHostnameVerifier());
	}

	/**
	 * Returns a request configuration builder with the timeouts in milliseconds (-1: system default).
	 */
	public static RequestConfig.Builder createRequestConfigBuilder(int connectTimeout, int socketTimeout) {
		// In HttpClient 4, 0 means no timeout and a negative value leaves the system default.
		return RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout);
	}
}
