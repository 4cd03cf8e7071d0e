package com.quaredex.igate.session.sftp;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.connector.sftp.SshdConnectorStatusListener;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.session.tcp.FullDuplexSocketSession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.sshd.common.io.AbstractIoWriteFuture;
import org.apache.sshd.common.io.IoService;
import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.io.IoWriteFuture;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.common.util.closeable.AbstractCloseable;
import org.apache.sshd.server.ServerFactoryManager;
import org.apache.sshd.server.session.SessionFactory;

/**
 * An accepted socket of a server socket connector that carries an SSH session: the bytes read are handed
 * to an Apache SSHD server session, built from the connector's server configuration
 * ({@link SshdConnectorStatusListener}), and what that session writes goes out on the socket, from any
 * thread, so the session is read full duplex. The SSHD server itself never listens.
 */
public class SshdSession extends FullDuplexSocketSession {
	/**
	 * Read once when the class loads; isActivated() returns this cached value for every session.
	 */
	private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.File");

	private static final AtomicLong ids = new AtomicLong();

	/**
	 * The SSHD side of the socket; {@link #getIGateSession()} leads back to it.
	 */
	public class SshdIoSession extends AbstractCloseable implements IoSession {
		/**
		 * Taken from a counter shared by all sessions in the JVM, so ids are unique and the first
		 * one is 1.
		 */
		private final long id = ids.incrementAndGet();

		/**
		 * Concurrent because SSHD threads and the reading thread may use the attributes at once;
		 * ConcurrentHashMap rejects null keys and values with a NullPointerException.
		 */
		private final Map<Object, Object> attributes = new ConcurrentHashMap<>();

		public SshdSession getIGateSession() {
			return SshdSession.this;
		}

		public Adapter getAdapter() {
			return SshdSession.this.adapter;
		}

		@Override
		public long getId() {
			return this.id;
		}

		@Override
		public SocketAddress getAcceptanceAddress() {
			return getLocalAddress();
		}

		@Override
		public SocketAddress getRemoteAddress() {
			// An address that cannot be read comes back as null rather than as an exception.
			try {
				return SshdSession.this.getRemoteAddress();
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public SocketAddress getLocalAddress() {
			try {
				return SshdSession.this.getLocalAddress();
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public Object getAttribute(Object key) {
			return this.attributes.get(key);
		}

		@Override
		public Object setAttribute(Object key, Object value) {
			return this.attributes.put(key, value);
		}

		@Override
		public Object setAttributeIfAbsent(Object key, Object value) {
			return this.attributes.putIfAbsent(key, value);
		}

		@Override
		public Object removeAttribute(Object key) {
			return this.attributes.remove(key);
		}

		/**
		 * Writes at once; the future returned is already done.
		 */
		@Override
		public IoWriteFuture writeBuffer(Buffer buffer) throws IOException {
			try {
				// The write deadline is a single field of the socket session, so it is set and
				// used under one lock. The lock also keeps buffers written through here from
				// different SSHD threads from interleaving on the socket.
				synchronized (this) {
					setWriteTimeout(SshdSession.this.connector.getWriteTimeout());
					// Flushes at once; the buffer's read position is not moved.
					write(buffer.array(), buffer.rpos(), buffer.available(), true);
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException(e.getMessage());
			}

			AbstractIoWriteFuture future = new AbstractIoWriteFuture(this, null) {
			};
			// By this point the bytes are sent or an exception has been thrown, so the future is
			// completed as written before it is returned.
			future.setValue(Boolean.TRUE);
			return future;
		}

		@Override
		public IoService getService() {
			// There is no IoService, since the SSHD server does not listen itself.
			return null;
		}

		@Override
		public void shutdownOutputStream() throws IOException {
		}

		@Override
		public void suspendRead() {
		}

		@Override
		public void resumeRead() {
		}

		@Override
		protected void doCloseImmediately() {
			try {
				// Marked closing first, so a release on the reading thread does not register the
				// closed socket with the selector again.
				setClosing();
				// Calls closeSocket, not close(), since close() would close this SSHD session a
				// second time.
				closeSocket();
				SshdSession.this.sessionFactory.sessionClosed(this);
			} catch (Throwable t) {
				// Any failure is swallowed and logged only at debug level; the finally block
				// completes the SSHD close either way.
				if (SshdSession.this.logger.isDebugEnabled())
					SshdSession.this.logger.debug(t.getMessage(), t);
			} finally {
				super.doCloseImmediately();
			}
		}
	}

	private SessionFactory sessionFactory;

	private SshdIoSession ioSession;

	/**
	 * The constructor the connector's session pool looks up; sessions are only accepted, never opened.
	 */
	public SshdSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter) throws Exception {
		this(connector, sessionPool, adapterParameter, null);
	}

	public SshdSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter, SocketChannel channel) throws Exception {
		super(connector, sessionPool, adapterParameter, channel);
		// SSHD writes without holding the session, so reading runs on its own.
		this.isFullduplex = true;
	}

	/**
	 * Starts the SSH session, which sends the server's identification.
	 */
	@Override
	public void initialize(AdapterParameter adapterParameter) throws Exception {
		super.initialize(adapterParameter);

		// Null when the connector has no SSH server configuration; the session then fails to
		// initialize.
		ServerFactoryManager serverFactoryManager = SshdConnectorStatusListener.getServerFactoryManager(this.connector);
		if (null == serverFactoryManager)
			throw new IllegalStateException("No SSH server for the connector " + this.connector.getId());

		// Runs after super.initialize, because sessionCreated already writes the server's
		// identification through writeBuffer. The socket buffers and any TLS handshake must be in
		// place by then.
		this.sessionFactory = new SessionFactory(serverFactoryManager);
		this.ioSession = new SshdIoSession();
		this.sessionFactory.sessionCreated(this.ioSession);
	}

	@Override
	protected boolean isActivated() {
		return activated;
	}

	/**
	 * Instead of running the adapter, hands the bytes at hand to the SSH session.
	 */
	@Override
	protected void executeAdapter(AdapterParameter adapterParameter) throws Exception {
		byte[] data;
		try {
			// readData never blocks, so data may be empty when the selector fired but no
			// application bytes were decoded.
			data = (byte[]) readData(adapterParameter);
		} catch (ClosedChannelException e) {
			// The client went away: the release that follows closes the session and the SSH session.
			setClosing();
			return;
		}
		// An empty read is not handed to SSHD.
		if (0 < data.length)
			this.sessionFactory.messageReceived(this.ioSession, new ByteArrayBuffer(data));
	}

	@Override
	protected Object readData(AdapterParameter adapterParameter) throws Exception {
		// One call returns at most one buffer-full. Example: with a capacity of 1460 and 300 bytes
		// available, a 300-byte array comes back.
		byte[] buffer = new byte[getReadBufferCapacity()];
		setReadTimeout(this.connector.getReadTimeout());
		startReading();
		int length;
		try {
			// Non-blocking: this returns whatever is buffered or readable now, possibly nothing.
			length = read(buffer, 0, buffer.length, false);
		} finally {
			stopReading();
		}

		byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		return data;
	}

	@Override
	protected void writeData(Object data, AdapterParameter adapterParameter) throws Exception {
		// Goes through writeBuffer, so it shares that lock and write deadline with SSHD's own
		// writes.
		this.ioSession.writeBuffer(new ByteArrayBuffer((byte[]) data));
	}

	/**
	 * Closes the socket and the SSH session with it.
	 */
	@Override
	public void close() throws Exception {
		// The channel is closed first; ioSession is null when initialize failed before it was
		// made. close(true) closes the SSH session at once, which calls closeSocket again on an
		// already closed channel.
		closeSocket();
		if (null != this.ioSession)
			this.ioSession.close(true);
	}

	private void closeSocket() throws Exception {
		// Reaches SocketSession.close directly, skipping the SSH session close in close() above.
		super.close();
	}
}
