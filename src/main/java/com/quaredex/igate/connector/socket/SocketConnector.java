/*
 * Runs a socket connector that can be inbound, outbound or both, depending on a direction
 * character taken from metadata. On start it may build an SSLContext from the keystore and trust
 * settings, takes a thread pool for inbound work and obtains an NIO read selector, which finish
 * later releases. Each inbound request goes through executeAdapter, which reads it from the
 * session, records its start time in lastRequest and passes non-reply messages to callAdapter for
 * dispatch. doCheck compares lastRequest with idleTimeout to raise an idle alert, and
 * validatePacketSize keeps each packet length between dataMin and dataMax.
 */
package com.quaredex.igate.connector.socket;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.connector.IInBoundConnector;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.nio.NioSelector;
import com.quaredex.igate.nio.NioSelectorManager;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.session.Session;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.igate.util.logging.LogManager;
import com.quaredex.imanager.message.MessageLog;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.text.StringSubstitutor;

/**
 * Socket Connector
 */

public class SocketConnector extends OutBoundConnector implements IInBoundConnector {
	
	// Socket options
	public static final String SOCKET_OPTION_LINGER = "socket.option.linger";
	public static final String SOCKET_BUFFER_RECV = "socket.buffer.recv";
	public static final String SOCKET_BUFFER_SEND = "socket.buffer.send";
	
	// Transaction options
	public static final String SOCKET_DATA_MIN = "socket.data.min";
	public static final String SOCKET_DATA_MAX = "socket.data.max";
	
	// Security options
	public static final String SECURITY_PROTOCOL = "socket.security.protocol";
	/**
	 * The path may hold system property placeholders, which doStart resolves with
	 * StringSubstitutor.replaceSystemProperties before opening the file.
	 */
	public static final String SECURITY_KEYSTORE_PATH = "socket.security.keyStore.path";
	public static final String SECURITY_KEYSTORE_TYPE = "socket.security.keyStore.type";
	/**
	 * Falls back to a built-in default when unset, and is also the key manager password unless
	 * SECURITY_KEYMANAGER_PASS is given.
	 */
	public static final String SECURITY_KEYSTORE_PASS = "socket.security.keyStore.password";
	public static final String SECURITY_KEYMANAGER_PASS = "socket.security.keyManager.password";
	/**
	 * When true, trust managers built from the keystore are placed ahead of the JVM default ones,
	 * so certificates from either set are trusted.
	 */
	public static final String SECURITY_TRUST_MANAGER = "socket.security.trustManager";
	/**
	 * Read only when a protocol is set; it forces the keystore to load and sets need-client-auth
	 * on server-side engines.
	 */
	public static final String SECURITY_CLIENT_AUTH = "socket.security.clientAuth";
	
	public static final String THREAD_POOL = "threadPool";
	
	/**
	 * Milliseconds, because it is compared with System.currentTimeMillis; 0 turns idle monitoring
	 * off, and setConfig makes it non-zero only for inbound connectors.
	 */
	protected long idleTimeout;
	/**
	 * Inclusive bounds checked by validatePacketSize; the defaults 0 and Integer.MAX_VALUE accept
	 * any length.
	 */
	protected int dataMin;
	protected int dataMax;
	
	/**
	 * Epoch millis of the last request start; doStart sets it to the start time, and doCheck sets
	 * it to 0 after an idle alert, which stops repeat alerts until the next request.
	 */
	private volatile long lastRequest;

	/**
	 * 'I' means inbound, 'O' outbound and 'B' both, as read by isInbound and isOutbound.
	 */
	protected char requestDirection;
	
	protected SSLContext sslContext;
	protected boolean needClientAuth;
	
	/**
	 * Assigned in doStart only when isInbound is true; while it is null the thread getters fall
	 * back to the superclass values.
	 */
	protected ThreadPoolExecutor threadPoolExecutor;
	
	/**
	 * Obtained from NioSelectorManager by thread pool name, which is null for outbound-only
	 * connectors.
	 */
	private NioSelector readSelector;
	
	/**
	 * Lets only one request at a time be marked as having reached the pool limit.
	 */
	private AtomicBoolean isThreadExceed = new AtomicBoolean();
	
	public SocketConnector(Connector meta, Adapter adapter) throws Exception {
		super(meta, adapter);
	}
	
	public int getThreadInuse() {
		return null != threadPoolExecutor ? threadPoolExecutor.getActiveCount() : super.getThreadInuse();
	}
	
	public int getThreadCount() {
		return null != threadPoolExecutor ? threadPoolExecutor.getPoolSize() : super.getThreadCount();
	}
	
	public int getThreadMax() {
		return null != threadPoolExecutor ? threadPoolExecutor.getMaximumPoolSize() : super.getThreadMax();
	}
	
	/**
	 * True once doCheck has zeroed lastRequest after a timeout, and also before doStart first sets
	 * it, since the field starts at 0.
	 */
	public boolean isIdleWarning() {
		return 0 < idleTimeout && 0 >= lastRequest;
	}
	
	public void setConfig(Connector meta, Adapter adapter) throws IGateException {
		super.setConfig(meta, adapter);
		// The direction is taken from metadata only while the connector is neither active nor
		// starting, so a running connector keeps the pool and selector chosen in doStart.
		if (!isActive() && com.quaredex.igate.connector.Connector.Status.Starting != getStatus(false)) {
			this.requestDirection = meta.getRequestDirection();
		}
		this.idleTimeout = isInbound() ? getProperty("monitoring.idle.timeout", 0) : 0;
		this.dataMin = getProperty(SOCKET_DATA_MIN, 0);
		this.dataMax = getProperty(SOCKET_DATA_MAX, Integer.MAX_VALUE);
	}
	
	public boolean isInbound() {
		return 'I' == requestDirection || 'B' == requestDirection;
	}
	
	public boolean isOutbound() {
		return 'O' == requestDirection || 'B' == requestDirection;
	}
	
	/**
	 * Both a port above 0 and a non-null address must be configured.
	 */
	public boolean isSessionCreatable() {
		return 0 < getProperty("socket.remote.port", 0)
				&& null != getProperty("socket.remote.address", (String) null);
	}
	
	@Override
	public void finish() {
		// Nulling after release makes a second finish skip the release.
		if (null != readSelector) {
			this.readSelector.release();
			this.readSelector = null;
		}
		super.finish();
	}
	
	@Override
	public ValueObject toValueObject(ValueObject valueObject) {
		valueObject = super.toValueObject(valueObject);
		valueObject.put("idleTimeout", idleTimeout);
		valueObject.put("lastRequest", PatternUtils.dateFormatConverter.format(lastRequest));
		return valueObject;
	}

	@Override
	protected boolean doStart() throws Exception {
		// A missing or blank protocol leaves sslContext null, so isSSL returns false and
		// createSSLEngine returns null.
		String protocol = getProperty(SECURITY_PROTOCOL, (String) null);
		this.sslContext = null;
		if (!StringUtils.isBlank(protocol)) {
			SSLContext sslContext = SSLContext.getInstance(protocol);
			
			needClientAuth = this.getProperty(SECURITY_CLIENT_AUTH, false);
			
			KeyManager[] keyManagers = null;
			TrustManager[] trustManagers = null;
			
			// Key managers come from the keystore only for a ServerSocketConnector or when client
			// auth is on; otherwise init receives null key managers.
			if (needClientAuth || this instanceof ServerSocketConnector) {
				try (FileInputStream fis = new FileInputStream(StringSubstitutor.replaceSystemProperties(getProperty(SECURITY_KEYSTORE_PATH, (String) null)))) {
					KeyStore ks = KeyStore.getInstance(getProperty(SECURITY_KEYSTORE_TYPE, KeyStore.getDefaultType()));
					char[] passPhrase = getProperty(SECURITY_KEYSTORE_PASS, "changeit").toCharArray();
					ks.load(fis, passPhrase);
					
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					// Without a separate key manager password, the keystore password unlocks the
					// keys.
					String pass = this.getProperty(SECURITY_KEYMANAGER_PASS, (String) null);
					if (null != pass) {
						passPhrase = pass.toCharArray();
					}
					kmf.init(ks, passPhrase);
					
					keyManagers = kmf.getKeyManagers();
					
					if (this.getProperty(SECURITY_TRUST_MANAGER, false)) {
						TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						tmf.init(ks);
						
						TrustManager[] subTrustManagers = tmf.getTrustManagers();
						
						// A factory built with a null KeyStore yields the JVM default trust
						// managers, which are added after the keystore ones.
						tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						tmf.init((KeyStore) null);
						
						TrustManager[] mainTrustManagers = tmf.getTrustManagers();
						
						trustManagers = new TrustManager[subTrustManagers.length + mainTrustManagers.length];
						System.arraycopy(subTrustManagers, 0, trustManagers, 0, subTrustManagers.length);
						System.arraycopy(mainTrustManagers, 0, trustManagers, subTrustManagers.length, mainTrustManagers.length);
					}
				}
			}
			
			// Runs when trust is asked for but the block above built none; for example, a client
			// with trustManager true and client auth off gets keystore trust plus the defaults
			// when a path is set, and only the defaults when it is blank.
			if (this.getProperty(SECURITY_TRUST_MANAGER, false) && null == trustManagers) {
				TrustManager[] subTrustManagers = null;

				if (!StringUtils.isBlank(getProperty(SECURITY_KEYSTORE_PATH, (String) null))) {
					try (FileInputStream fis = new FileInputStream(StringSubstitutor.replaceSystemProperties(getProperty(SECURITY_KEYSTORE_PATH, (String) null)))) {
						KeyStore ks = KeyStore.getInstance(getProperty(SECURITY_KEYSTORE_TYPE, KeyStore.getDefaultType()));
						char[] passPhrase = getProperty(SECURITY_KEYSTORE_PASS, "changeit").toCharArray();
						ks.load(fis, passPhrase);
						
						TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
						tmf.init(ks);
						
						subTrustManagers = tmf.getTrustManagers();
					}
				}
				
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				
				TrustManager[] mainTrustManagers = tmf.getTrustManagers();
				
				if (null != subTrustManagers) {
					trustManagers = new TrustManager[subTrustManagers.length + mainTrustManagers.length];
					System.arraycopy(subTrustManagers, 0, trustManagers, 0, subTrustManagers.length);
					System.arraycopy(mainTrustManagers, 0, trustManagers, subTrustManagers.length, mainTrustManagers.length);
				} else {
					trustManagers = mainTrustManagers;
				}
			}
			// Null key or trust managers make SSLContext search the installed providers for
			// defaults, and the null SecureRandom uses the default source.
			sslContext.init(keyManagers, trustManagers, null);
			this.sslContext = sslContext;
			
			if (logger.isDebugEnabled()) {
				MessageLog.debug(logger, "DGSO0022", "[DGSO0022] SSL Protocols : {0}", new Object[] {Arrays.toString(sslContext.getSupportedSSLParameters().getProtocols())});
			}
		}
		
		String threadPoolName;
		// Only inbound connectors get an executor, from the pool named by threadPool, which
		// defaults to "connector".
		if (isInbound()) {
			threadPoolName = getProperty(THREAD_POOL, "connector");
			threadPoolExecutor = ThreadPoolManager.getInstance().getThreadPoolExecutor(threadPoolName);
		} else {
			threadPoolName = null;
		}
		
		this.readSelector = NioSelectorManager.getNioSelector(threadPoolName);
		
		this.isThreadExceed.set(false);
		// Starting the idle clock now means an inbound connector that never gets a request raises
		// its alert idleTimeout ms after start.
		this.lastRequest = System.currentTimeMillis();
		
		return super.doStart();
	}
	
	@Override
	protected void doCheck() throws Exception {
		// With idleTimeout 60000 and lastRequest 1000, the alert fires once the time reaches
		// 61000; lastRequest then becomes 0, so the check stays false until a new request sets it.
		if (0 < idleTimeout && 0 < lastRequest && System.currentTimeMillis() >= lastRequest + idleTimeout) {
			lastRequest = 0;
			ExceptionManager.handleException(new IGateConnectorException(this, adapter, "EGRT0078", "[EGRT0078] Too long idle connector {0} : {1}",
					new Object[] { getId(), Long.toString(idleTimeout) }));
		}
		super.doCheck();
	}
	
	@Override
	public Log getLogger() {
		return logger;
	}
	
	@Override
	public void executeAdapter(AdapterParameter param) throws IGateException {
		transactionContextBean.initVariables();
		
		// With a maximum of 10 and 10 active threads, isExceed is true, but only the call that
		// flips the flag from false marks its param; other calls treat it as false, so only the
		// marking call clears the flag in finally.
		boolean isExceed = threadPoolExecutor.getActiveCount() >= threadPoolExecutor.getMaximumPoolSize();
		if (isExceed && !isThreadExceed.getAndSet(isExceed)) {
			param.setThreadExceed(isExceed);
		} else {
			isExceed = false;
		}
		
		boolean ipLogging = isLoggingClient();
		try {
			Session session = param.getSession();
			param.setConnector(this);
			
			if (ipLogging) {
				LogManager.startIpLogging(session.getRemoteAddr());
			}
			
			try {
				session.readRequest(param);
			} catch (Throwable th) {
				// The last argument flags a timeout; for example, with start 1000 and read timeout
				// 5000, an end time of 6000 or later counts as timed out.
				throw session.makeIGateConnectorException(th, true, param.getRequestEndTimestamp().getTime() >= param.getRequestStartTimestamp().getTime() + getReadTimeout());
			}
			
			// Set only after a successful read, so a failed read does not reset the idle clock.
			lastRequest = param.getRequestStartTimestamp().getTime();
			
			// Replies are not passed to the adapter.
			if (!param.isReply()) {
				callAdapter(param);
			}
		} finally {
			if (ipLogging) {
				LogManager.stopIpLogging();
			}
			
			if (isExceed) {
				isThreadExceed.set(false);
			}
		}
	}
	
	public NioSelector getNioSelector() {
		return this.readSelector;
	}
	
	public SSLEngine createSSLEngine(String host, int port, boolean serverConnector) {
		if (null == this.sslContext) {
			return null;
		}
		
		// Server engines need client auth when needClientAuth is set; client engines run in client
		// mode and skip that setting.
		SSLEngine sslEngine = sslContext.createSSLEngine(host, port);
		sslEngine.setUseClientMode(!serverConnector);
		if (serverConnector) {
			sslEngine.setNeedClientAuth(this.needClientAuth);
		}
		return sslEngine;
	}
	
	public boolean isSSL() {
		return null != sslContext;
	}
	
	public int getDataMax() {
		return dataMax;
	}

	public void validatePacketSize(Session session, Adapter adapter, int length) throws IGateConnectorException {
		IGateConnectorException ex = null;
		// The upper bound is checked first; with dataMin 10 and dataMax 100, length 150 fails with
		// EGSO0017, 5 fails with EGSO0018, and 10 or 100 pass.
		if (dataMax < length) {
			ex = new IGateConnectorException(this, adapter, "EGSO0017", "[EGSO0017] Too large packet at the session {1} of the connector {0}",
					new Object[] { getId(), session.getId() });
		} else if (dataMin > length) {
			ex = new IGateConnectorException(this, adapter, "EGSO0018", "[EGSO0018] Too small packet at the session {1} of the connector {0}",
					new Object[] { getId(), session.getId() });
		}

		if (null != ex) {
			throw ex;
		}
	}

	protected boolean isLoggingClient() {
		// Returning false here means executeAdapter does no IP logging unless an override returns
		// true.
		return false;
	}
	
	protected void callAdapter(AdapterParameter adapterParameter) throws IGateException {
		adapterParameter.setAdapter(adapter);
		
		adapterParameter.setAdapterId(adapter.getAdapterId());
		
		String telegramHandler = adapter.getTelegramHandler();
		// With a handler named, that activity analyzes the parameter; otherwise transaction
		// logging starts, the event becomes "request.read" and response sync is turned on if not
		// already set.
		if (null != telegramHandler) {
			((TelegramHandler) MessageBeans.SINGLETON.activityManager.getActivity(telegramHandler)).analyze(adapterParameter);
		} else {
			LogManager.startTransactionLogging();
			adapterParameter.setAdapterEvent("request.read");
			if (!adapterParameter.hasResponseSync()) {
				adapterParameter.setResponseSync(true);
			}
		}
		
		// Both branches dispatch through AdapterManagerBean.onEvent once the adapter fields are
		// filled.
		AdapterManagerBean.onEvent(adapterParameter);
	}
}
