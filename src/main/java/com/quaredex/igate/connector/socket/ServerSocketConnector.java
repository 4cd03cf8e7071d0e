/*
 * Accepts inbound TCP connections on a non-blocking server channel and turns each one into a
 * pooled socket session. doStart resolves the session class constructor, gets a selector from
 * NioSelectorManager and opens the listener. Accept events reach doAccept through the inner
 * listener. doAccept routes each connection three ways: an L4 address gets a probe handler that
 * logs and closes, an address failing the deny/allow checks is closed and reported, and any other
 * becomes a session added to the pool. openListener and closeListener synchronize on the connector
 * so the listener can be rebound and closed at run time, and doStop and finish close the channel
 * and release the selector.
 */
package com.quaredex.igate.connector.socket;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.IListenConnector;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.nio.NioSelector;
import com.quaredex.igate.nio.NioSelectorManager;
import com.quaredex.igate.nio.SelectionListener;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.AbstractSessionPool;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.session.tcp.SocketSession;
import com.quaredex.igate.util.ByteUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.springframework.util.ClassUtils;
import org.springframework.util.PatternMatchUtils;

public class ServerSocketConnector extends SocketConnector implements IListenConnector {

	/**
	 * Backlog passed to bind; the default of 0 lets the JDK choose its own backlog, since
	 * ServerSocketChannel.bind treats values below 1 that way.
	 */
	public static final String SOCKET_BACKLOG = "socket.backlog";

	/**
	 * Comma-separated patterns matched with PatternMatchUtils.simpleMatch, so "*" wildcards such
	 * as "10.0.*" work here and in the deny list.
	 */
	public static final String SOCKET_ADDRESS_ALLOW = "socket.address.allow";

	public static final String SOCKET_ADDRESS_DENY = "socket.address.deny";

	/**
	 * Comma-separated exact host addresses; they are checked with Set.contains, so wildcards have
	 * no effect.
	 */
	public static final String SOCKET_ADDRESS_L4 = "socket.address.l4";

	public static final String SOCKET_DYNAMIC_LISTEN = "socket.dynamic.listen";

	/**
	 * When true, setConfig turns session reuse off in the pool.
	 */
	public static final String SOCKET_CLOSE = "socket.close";

	/**
	 * Selection listener for the listening channel; only accept events are expected, and the other
	 * callbacks just log.
	 */
	private class ServerSocketSession implements SelectionListener {

		private final ServerSocketChannel serverSocketChannel;

		private volatile boolean rejected = false;

		private ServerSocketSession(String hostname, int port, int backlog) throws IOException {
			this.serverSocketChannel = ServerSocketChannel.open();
			boolean success = false;
			try {
				// Non-blocking mode is required before the channel can be registered with a
				// selector.
				this.serverSocketChannel.configureBlocking(false);
				this.serverSocketChannel.bind(new InetSocketAddress(hostname, port), backlog);
				success = true;
			} finally {
				// If configureBlocking or bind throws, the channel is closed here so the socket
				// does not leak; the original exception still propagates to openListener.
				if (false == success) {
					try {
						this.serverSocketChannel.close();
					} catch (Throwable th) {
						if (logger.isWarnEnabled()) {
							logger.warn(th.getMessage(), th);
						}
					}
				}
			}
		}

		@Override
		public void onReadEvent(boolean isIdle) {
			// not happened
			logger.error("onReadEvent");
		}

		@Override
		public void onWriteEvent() {
			// not happened
			logger.error("onWriteEvent");
		}

		@Override
		public void onAcceptEvent() {
			ServerSocketConnector.this.doAccept();
		}

		@Override
		public void onCancelledEvent() {
		}

		@Override
		public boolean isRejected() {
			return rejected;
		}

		@Override
		public void setRejected(boolean rejected) {
			this.rejected = rejected;
		}

		@Override
		public boolean isClosing() {
			return false;
		}

		@Override
		public boolean isListening() {
			return true;
		}

		@Override
		public boolean hasRemaining() {
			return false;
		}

		@Override
		public boolean hasReadingThread() {
			return false;
		}

	}

	/**
	 * Handles a connection from an address in the L4 set: on its first read event it reads one
	 * buffer, hex-dumps any bytes as a warning and closes the channel.
	 */
	private class L4SocketSession implements SelectionListener {

		private final SocketChannel channel;

		private final String remoteAddr;

		private volatile boolean rejected = false;

		private L4SocketSession(SocketChannel channel, String remoteAddr) throws IOException {
			this.channel = channel;
			this.remoteAddr = remoteAddr;
			this.channel.configureBlocking(false);
			if (logger.isDebugEnabled()) {
				MessageLog.debug(logger, "IGSO0011", "[IGSO0011] L4 tested from {1} on the connector {0}", new Object[] { getId(), remoteAddr });
			}
		}

		@Override
		public void onReadEvent(boolean isIdle) {
			if (channel.isOpen()) {
				try {
					// A fresh direct buffer sized by socket.buffer.recv, falling back to
					// SocketSession.tcpBufferCapacity, is allocated on each read event.
					ByteBuffer readBuffer = ByteBuffer.allocateDirect(getProperty("socket.buffer.recv", SocketSession.tcpBufferCapacity));
					// read returns -1 when the peer closed without sending, which skips the dump;
					// a read of 0 bytes still logs an empty dump.
					if (0 <= channel.read(readBuffer)) {
						readBuffer.flip();
						byte[] buf = new byte[readBuffer.limit()]; 
						readBuffer.get(buf);
						if (logger.isWarnEnabled()) {
							MessageLog.warn(logger, "WGSO0013", "[WGSO0013] Invalid request at the session {1} on the connector {0}\n{2}", new Object[] { getId(), remoteAddr,
									ByteUtils.hexDump(buf, 0, buf.length, adapter.getCharset()) });
						}
					}
				} catch (Throwable th) {
					if (logger.isDebugEnabled()) {
						logger.debug(th.getMessage(), th);
					}
				}
			}
			// The close runs on every path, whether the read succeeded, threw or the channel was
			// already closed, so each probe connection is handled by one read event.
			try {
				channel.close();
			} catch (Throwable th) {
				if (logger.isWarnEnabled()) {
					logger.warn(th.getMessage(), th);
				}
			}
		}

		@Override
		public void onWriteEvent() {
			// not happened
			logger.error("onWriteEvent");
		}

		@Override
		public void onAcceptEvent() {
			// not happened
			logger.error("onAcceptEvent");
		}

		@Override
		public void onCancelledEvent() {
		}

		@Override
		public boolean isRejected() {
			return rejected;
		}

		@Override
		public void setRejected(boolean rejected) {
			this.rejected = rejected;
		}

		@Override
		public boolean isClosing() {
			return false;
		}

		@Override
		public boolean isListening() {
			return false;
		}

		@Override
		public boolean hasRemaining() {
			return false;
		}

		@Override
		public boolean hasReadingThread() {
			return true;
		}

	}

	/**
	 * Null when the property is blank, which verifyAddress treats as no restriction from that
	 * list.
	 */
	protected List<String> allowAddrs, denyAddrs;

	/**
	 * Entries are kept exactly as split on commas, so each must match the textual host address
	 * character for character.
	 */
	protected Set<String> l4Addrs;

	protected boolean loggingClient;

	protected boolean dynamicListen;

	/**
	 * Replaced by openListener whenever it is missing or closed; open and close guard it with the
	 * connector's monitor.
	 */
	private ServerSocketSession listener;

	/**
	 * Resolved once in doStart; the session class needs a public constructor taking
	 * (OutBoundConnector, SessionPool, AdapterParameter, SocketChannel).
	 */
	private Constructor<AbstractPooledSession> sessionClassConstructor;

	private NioSelector acceptSelector;

	public ServerSocketConnector(Connector connector, Adapter adapter) throws Exception {
		super(connector, adapter);
	}

	@Override
	public String getSocketAddress() {
		return getProperty("socket.local.address", IGateInstance.getInstance().getInstanceAddress());
	}

	@Override
	public int getSocketPort() {
		int port = getProperty("socket.local.port", -1);
		// Only positive ports get the instance offset: a port of 9000 with socket.offset 100 gives
		// 9100, while 0 or the default -1 is returned unchanged.
		if (0 < port) {
			port += IGateInstance.getInstance().getProperty("socket.offset", 0);
		}
		return port;
	}

	@Override
	public void setConfig(Connector connector, Adapter adapter) throws IGateException {
		// Read straight from the connector argument before super.setConfig, so it is already set
		// while the superclass configuration runs.
		dynamicListen = connector.getProperty(SOCKET_DYNAMIC_LISTEN, false);
		super.setConfig(connector, adapter);

		loggingClient = getProperty("logging.client", false);

		String addresses = getProperty(SOCKET_ADDRESS_ALLOW, (String) null);
		if (StringUtils.isBlank(addresses)) {
			this.allowAddrs = null;
		} else {
			List<String> set = new LinkedList<String>();
			for (String addr : addresses.split(",")) {
				set.add(addr);
			}
			this.allowAddrs = set;
		}

		addresses = getProperty(SOCKET_ADDRESS_DENY, (String) null);
		if (StringUtils.isBlank(addresses)) {
			this.denyAddrs = null;
		} else {
			List<String> set = new LinkedList<String>();
			for (String addr : addresses.split(",")) {
				set.add(addr);
			}
			this.denyAddrs = set;
		}

		addresses = getProperty(SOCKET_ADDRESS_L4, (String) null);
		if (StringUtils.isBlank(addresses)) {
			this.l4Addrs = null;
		} else {
			Set<String> set = new TreeSet<String>();
			for (String addr : addresses.split(",")) {
				set.add(addr);
			}
			this.l4Addrs = set;
		}

		// The pool may not exist yet; socket.close=true sets reuse to false.
		if (null != sessionPool) {
			((AbstractSessionPool) sessionPool).setSessionReuse(false == getProperty(SOCKET_CLOSE, false));
		}
	}

	@Override
	public boolean isSessionCreatable() {
		// Sessions are never created on demand; they come only from connections accepted in
		// doAccept.
		return false;
	}

	@Override
	public void finish() {
		if (null != this.acceptSelector) {
			this.acceptSelector.release();
			// Nulling the field makes a second finish skip the release.
			this.acceptSelector = null;
		}
		super.finish();
	}

	@Override
	public ValueObject toValueObject(ValueObject valueObject) {
		valueObject = super.toValueObject(valueObject);
		valueObject.put("dynamicListen", this.dynamicListen);
		valueObject.put("loggingClient", this.loggingClient);
		valueObject.put("allowAddress", this.allowAddrs);
		valueObject.put("denyAddress", this.denyAddrs);
		valueObject.put("l4Address", this.l4Addrs);
		try {
			// Reports the bound address, or "closed" when there is no listener or its channel is
			// closed; an IOException from getLocalAddress is recorded as text instead.
			valueObject.put("listener", (null != this.listener && this.listener.serverSocketChannel.isOpen()) ? this.listener.serverSocketChannel.getLocalAddress().toString()
					: "closed");
		} catch (IOException th) {
			valueObject.put("listener", th.toString());
			if (logger.isWarnEnabled()) {
				logger.warn(th.getMessage(), th);
			}
		}
		return valueObject;
	}

	@Override
	public boolean isDynamicListen() {
		// Reported as dynamic only while the connector is active.
		return dynamicListen && isActive();
	}

	@Override
	public void openListener() throws IOException {
		synchronized (this) {
			// Rebinds only when no open listener exists, so repeated calls do not bind twice.
			if (null == this.listener || false == this.listener.serverSocketChannel.isOpen()) {
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGSO0023", "[IGSO0023] Open listener on the connector {0}", new Object[] { getId() });
				}
				this.listener = new ServerSocketSession(getSocketAddress(), getSocketPort(), getProperty(SOCKET_BACKLOG, 0));
				// acceptSelector must already have been obtained by doStart.
				this.acceptSelector.register(this.listener.serverSocketChannel, SelectionKey.OP_ACCEPT, this.listener);
			}
		}
	}

	@Override
	public void closeListener() throws IOException {
		synchronized (this) {
			if (null != this.listener && this.listener.serverSocketChannel.isOpen()) {
				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "IGSO0024", "[IGSO0024] Close listener on the connector {0}", new Object[] { getId() });
				}
				this.listener.serverSocketChannel.close();
				// Wakes the selector so it processes the cancelled key of the closed channel
				// instead of staying blocked in select.
				this.acceptSelector.wakeup();
			}
		}
	}

	@Override
	public Log getLogger() {
		return logger;
	}

	public SocketAddress getListenAddress() throws IOException {
		// Returns the address actually bound, which gives the real port when the configured port
		// is 0.
		return this.listener.serverSocketChannel.getLocalAddress();
	}

	@Override
	protected boolean doStart() throws Exception {
		if (super.doStart()) {
			// The class named by session.class is loaded once here, so doAccept only pays for the
			// constructor call.
			this.sessionClassConstructor = (Constructor<AbstractPooledSession>) ClassUtils.forName(getProperty("session.class", null), null).getConstructor(
					OutBoundConnector.class, SessionPool.class, AdapterParameter.class, SocketChannel.class);

			this.acceptSelector = NioSelectorManager.getNioSelector(null);

			// Opened last, so the constructor and the selector exist before any accept event
			// arrives.
			openListener();

			return true;
		}

		return false;
	}

	@Override
	protected void doStop(boolean force) throws Exception {
		// The listener reference is kept, so a later openListener sees the closed channel and
		// binds again; failures are only logged so super.doStop always runs.
		try {
			if (null != this.listener) {
				this.listener.serverSocketChannel.close();
				this.acceptSelector.wakeup();
			}
		} catch (Throwable th) {
			if (logger.isWarnEnabled()) {
				logger.warn(th.getMessage(), th);
			}
		}
		super.doStop(force);
	}

	@Override
	protected boolean isLoggingClient() {
		return loggingClient;
	}

	protected void doAccept() {
		SocketChannel channel = null;
		try {
			// A non-blocking accept returns null when no connection is pending, and then nothing
			// happens.
			channel = this.listener.serverSocketChannel.accept();
			if (null == channel) {
				return;
			}
			String remoteAddr = ((InetSocketAddress) channel.getRemoteAddress()).getAddress().getHostAddress();
			// The L4 check runs before the deny/allow checks, so an L4 address is handled as a
			// probe even if a deny pattern matches it.
			if (null != this.l4Addrs && l4Addrs.contains(remoteAddr)) {
				this.acceptSelector.register(channel, SelectionKey.OP_READ, new L4SocketSession(channel, remoteAddr));
			} else if (false == verifyAddress(remoteAddr)) {
				IGateConnectorException ex = new IGateConnectorException(this, adapter, "EGSO0010", "[EGSO0010] Invalid client {1} on the connector {0}", new Object[] {
						getId(), remoteAddr });
				if (logger.isErrorEnabled()) {
					logger.error(ex.getMessage(), ex);
				}
				try {
					channel.close();
				} catch (Throwable th) {
					if (logger.isWarnEnabled()) {
						logger.warn(th.getMessage(), th);
					}
				}
				ExceptionManager.handleException(ex);
			} else {
				transactionContextBean.initVariables();
				// Called with a null AdapterParameter; exceptions thrown by the session
				// constructor arrive wrapped in InvocationTargetException and are unwrapped in the
				// catch below.
				SocketSession session = (SocketSession) sessionClassConstructor.newInstance(this, this.sessionPool, null, channel);
				session.initialize(null);
				// When addSession returns false, the failure is reported and the new session is
				// closed rather than kept.
				if (false == ((AbstractSessionPool) this.sessionPool).addSession(session)) {
					IGateConnectorException ex = new IGateConnectorException(this, adapter, "EGRT0089", "[EGRT0089] Exceed sessions at the connector {0}", new Object[] { getId() });
					if (logger.isErrorEnabled()) {
						logger.error(ex.getMessage());
					}
					ExceptionManager.handleException(ex);
					session.close();
				} else {
					doneAccept(session, channel);
				}
			}
		} catch (Throwable th) {
			if (th instanceof InvocationTargetException) {
				th = th.getCause();
			}
			if (logger.isWarnEnabled()) {
				logger.warn(th.getMessage(), th);
			}
			ExceptionManager.handleException(th);
			// On any failure the accepted channel is closed, so no connection is left open without
			// an owner.
			if (null != channel) {
				try {
					channel.close();
				} catch (Throwable th1) {
					if (logger.isWarnEnabled()) {
						logger.warn(th1.getMessage(), th1);
					}
				}
			}
		}
	}

	protected boolean verifyAddress(String remoteAddr) {
		if (null != this.denyAddrs) {
			for (String addr : this.denyAddrs) {
				if (PatternMatchUtils.simpleMatch(addr, remoteAddr)) {
					return false;
				}
			}
		}
		if (null != this.allowAddrs) {
			for (String addr : this.allowAddrs) {
				if (PatternMatchUtils.simpleMatch(addr, remoteAddr)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Hook for subclasses, called only after the session is in the pool; anything it throws is
	 * caught by doAccept, which then closes the channel.
	 */
	protected void doneAccept(SocketSession session, SocketChannel channel) throws Exception {
	}

}
