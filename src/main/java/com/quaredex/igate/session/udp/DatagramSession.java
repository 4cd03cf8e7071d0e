/*
 * Runs one pooled UDP session over a non-blocking DatagramChannel that is registered for reads
 * with the connector's NioSelector. The constructor opens and binds the channel through the
 * overridable openDatagramChannel, fixes a destination when an outbound connector configures both
 * address and port, and allocates direct read and write buffers. When a datagram arrives,
 * onReadEvent either claims an idle session and handles the datagram itself, or signals a thread
 * blocked in waitRead. eventLock and readConditon carry that handoff, and readingThread marks
 * which thread owns inbound processing in full-duplex mode.
 */
package com.quaredex.igate.session.udp;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.connector.socket.SocketConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.nio.NioSelector;
import com.quaredex.igate.nio.SelectionListener;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.AbstractSessionPool;
import com.quaredex.igate.session.FullDuplexSession;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.ByteUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class DatagramSession extends AbstractPooledSession implements SelectionListener, FullDuplexSession {
	/**
	 * Read once when the class loads and returned by isActivated.
	 */
	private static final boolean activated = IGateInstance.getInstance().isActivated(
			"com.quaredex.igate.connector.GenericSocket");
	/**
	 * The system property igate.nio.udp.buffer can override this default size for both buffers.
	 */
	public static final int udpBufferCapacity = Integer.getInteger("igate.nio.udp.buffer", 1472);
	private final DatagramChannel channel;
	/**
	 * Fixed send target; null makes writePacket work out the target on each call.
	 */
	private final InetSocketAddress destination;
	protected final SocketConnector connector;
	/**
	 * True only when the connector is both outbound and inbound.
	 */
	protected final boolean isFullduplex;
	private final NioSelector nioSelector;
	private ByteBuffer readApplicationBuffer;
	private ByteBuffer writeApplicationBuffer;

	/**
	 * Lets onReadEvent hand an arriving datagram to a thread waiting in waitRead.
	 */
	private ReentrantLock eventLock = new ReentrantLock();
	private Condition readConditon = eventLock.newCondition();

	/**
	 * Starts as the constructing thread, so putReadingThread cannot claim the session until
	 * clearReadThread sets it to null; null means no thread owns inbound reads.
	 */
	private volatile Thread readingThread = Thread.currentThread();

	private volatile boolean rejected = false;

	public DatagramSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param)
			throws Exception {
		super(connector, sessionPool, param);

		// openDatagramChannel, here and in MulticastSession, reads the connector's properties.
		this.connector = (SocketConnector) connector;
		this.channel = openDatagramChannel();

		if (connector.isOutbound()) {
			String remoteAddress = connector.getProperty("socket.remote.address", (String) null);
			int remotePort = connector.getProperty("socket.remote.port", -1);
			// A destination is fixed only for an AbstractSessionPool with both values set; an
			// unset port stays -1 and leaves destination null.
			if (((sessionPool instanceof AbstractSessionPool)) && (null != remoteAddress) && (0 < remotePort))
				try {
					this.destination = new InetSocketAddress(InetAddress.getByName(remoteAddress), remotePort);
				} catch (Exception e) {
					try {
						channel.close();
					} catch (IOException ce) {
						e.addSuppressed(ce);
					}
					throw e;
				}
			else {
				this.destination = null;
			}
			this.isFullduplex = connector.isInbound();
		} else {
			this.destination = null;
			this.isFullduplex = false;
		}

		this.nioSelector = this.connector.getNioSelector();

		// A datagram longer than the receive buffer is cut to the buffer's capacity by
		// DatagramChannel.receive; a write longer than the send buffer makes put throw
		// BufferOverflowException.
		this.readApplicationBuffer = ByteBuffer.allocateDirect(connector.getProperty("socket.buffer.recv",
				udpBufferCapacity));

		this.writeApplicationBuffer = ByteBuffer.allocateDirect(connector.getProperty("socket.buffer.send",
				udpBufferCapacity));
	}

	@Override
	protected String identifyRemoteAddress() {
		// A datagram session has no single peer; the sender is recorded per packet in
		// AdapterParameter instead.
		return "";
	}

	@Override
	protected String identifyId() {
		// The id is the locally bound port, or the channel's text form when the local address
		// cannot be read.
		try {
			return Integer.toString(((InetSocketAddress) channel.getLocalAddress()).getPort());
		} catch (IOException e) {
			return channel.toString();
		}
	}

	@Override
	protected final boolean isActivated() {
		return activated;
	}

	@Override
	public boolean hasWriteAck() {
		return false;
	}

	@Override
	public void setIdle(boolean isIdle) {
		super.setIdle(isIdle);
		if (isIdle) {
			// Only a pool that reuses sessions gets its idle sessions re-armed for reads.
			if(sessionPool.isSessionReuse()) nioSelector.register(channel, SelectionKey.OP_READ, this);
		}
	}

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	@Override
	public void close() throws Exception {
		// Failures from close or wakeup are only logged, so close never throws.
		try {
			channel.close();
			nioSelector.wakeup();
		} catch (Throwable t) {
			if (logger.isWarnEnabled())
				logger.warn(t.getMessage(), t);
		}
	}

	@Override
	public void release() {
		// In full-duplex mode, the reading thread gives up its claim and re-arms OP_READ while the
		// session is open and not closing; otherwise it releases only after getSession succeeds in
		// claiming the session from the pool.
		if (isFullduplex && Thread.currentThread().equals(readingThread)) {
			clearReadThread();
			if (!isClosing() && isOpen()) {
				try {
					nioSelector.register(channel, SelectionKey.OP_READ, this);
				} catch (Throwable t) {
					if (logger.isWarnEnabled())
						logger.warn(t.getMessage(), t);
					ExceptionManager.handleException(t);
				}
			} else if (((AbstractSessionPool) sessionPool).getSession(this)) {
				super.release();
			}
		} else {
			super.release();
		}
	}

	@Override
	public void onReadEvent(boolean isIdle) {
		// If eventLock is already held, the event is dropped rather than blocking the calling
		// thread.
		if (!eventLock.tryLock()) {
			return;
		}
		try {
			// Only an idle session that putReadingThread manages to claim goes on to handle the
			// datagram. Otherwise the event belongs to a thread in waitRead, and signal does
			// nothing if no thread is waiting.
			if (isIdle && putReadingThread()) {
				;
			} else {
				// Wake up the thread waiting in waitRead
				readConditon.signal();
				return;
			}
		} finally {
			eventLock.unlock();
		}
		// A connector that is not inbound does not expect requests, so the datagram is drained
		// from the channel, logged as invalid with its sender, and the session released.
		if (!connector.isInbound()) {
			TransactionContextBean.getInstance().initVariables();
			byte[] buffer = null;
			SocketAddress socketAddress = null;
			try {
				socketAddress = channel.receive(readApplicationBuffer);
				readApplicationBuffer.flip();
				buffer = new byte[readApplicationBuffer.limit()];
				readApplicationBuffer.get(buffer);
			} catch (Throwable t) {
				if (logger.isWarnEnabled())
					logger.warn(t.getMessage(), t);
				if (null == buffer)
					buffer = new byte[0];
			} finally {
				readApplicationBuffer.clear();
			}
			if (logger.isWarnEnabled())
				MessageLog.warn(logger, "EGSO0012",
						"[EGSO0012] Invalid request at the session {1} on the connector {0}",
						new Object[] { connector.getId(), null != socketAddress ? socketAddress.toString() : getId() });
			release();
		} else {
			// If the session is still isMine after the adapter returns, no response was written
			// and EGRT0200 is raised. Every failure is logged and handled, and may mark the
			// session closing; release always runs.
			AdapterParameter adapterParameter = new AdapterParameter();
			try {
				adapterParameter.setSession(this);
				connector.executeAdapter(adapterParameter);
				if (isMine()) {
					throw new IGateConnectorException(connector, adapter, "EGRT0200",
							"[EGRT0200] There is no response at the session {1} on the connector {0}", new Object[] {
									connector.getId(), getId() });
				}
			} catch (Throwable t) {
				if (logger.isErrorEnabled())
					logger.error(t.getMessage(), t);
				ExceptionManager.handleException(t);
				onExecuteAdapterError(adapterParameter, t);
			} finally {
				release();
			}
		}
	}

	@Override
	public void onWriteEvent() {
		logger.error("onWriteEvent");
	}

	@Override
	public void onAcceptEvent() {
		logger.error("onAcceptEvent");
	}

	@Override
	public void onCancelledEvent() {
		// The session is released only if the pool is an AbstractSessionPool and getSession can
		// claim it.
		setClosing();
		if (!(sessionPool instanceof AbstractSessionPool)) {
			;
		} else if (((AbstractSessionPool) sessionPool).getSession(this)) {
			release();
		}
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
	public boolean isListening() {
		return false;
	}

	@Override
	public boolean hasRemaining() {
		return false;
	}

	@Override
	public boolean hasReadingThread() {
		// In full-duplex mode the session is busy while a reading thread is set; otherwise it is
		// busy while it is not idle.
		return isFullduplex ? null != readingThread : !isIdle();
	}

	@Override
	public void clearReadThread() {
		readingThread = null;
	}

	/**
	 * Returns true only when the caller now owns the session: in full-duplex mode it takes the
	 * free readingThread slot, otherwise it claims the session from an AbstractSessionPool. Any
	 * other pool type gets false.
	 */
	protected boolean putReadingThread() {
		if (isFullduplex) {
			if (null == readingThread) {
				readingThread = Thread.currentThread();
				return true;
			}
		} else if (sessionPool instanceof AbstractSessionPool) {
			return ((AbstractSessionPool) sessionPool).getSession(this);
		}
		return false;
	}

	protected void onExecuteAdapterError(AdapterParameter adapterParameter, Throwable throwable) {
		// The session is marked closing only when the current thread owned it.
		if ((isFullduplex && Thread.currentThread().equals(readingThread)) || isMine())
			setClosing();
	}

	@Override
	protected void doReadRequest(AdapterParameter adapterParameter) throws Exception {
		adapterParameter.setRequestData(readPacket(adapterParameter));
	}

	@Override
	protected void doWriteResponse(AdapterParameter adapterParameter) throws Exception {
		if (!isMine()) {
			throw new IGateConnectorException(connector, adapter, "EGSO0014",
					"[EGSO0014] The session {1} on the connector {0} is already released", new Object[] {
							connector.getId(), getId() });
		}
		writePacket(adapterParameter.getResponseData(), adapterParameter);
	}

	@Override
	protected void doWriteRequest(AdapterParameter adapterParameter, long timeout) throws Exception {
		if (!isMine()) {
			throw new IGateConnectorException(connector, adapter, "EGSO0014",
					"[EGSO0014] The session {1} on the connector {0} is already released", new Object[] {
							connector.getId(), getId() });
		}
		writePacket(adapterParameter.getRequestData(), adapterParameter);
	}

	@Override
	protected void doReadResponse(AdapterParameter adapterParameter, long timeout) throws Exception {
		// A false result from waitRead means the wait timed out; the SocketTimeoutException is
		// then classed as a timeout by makeIGateConnectorException.
		if (!waitRead(timeout))
			throw new SocketTimeoutException();
		adapterParameter.setResponseData(readPacket(adapterParameter));
	}

	@Override
	public IGateConnectorException makeIGateConnectorException(Throwable th, boolean isReading, boolean isTimeouted) {
		// A SocketTimeoutException counts as a timeout even when the caller passed false.
		return super.makeIGateConnectorException(th, isReading, isTimeouted || th instanceof SocketTimeoutException);
	}

	protected DatagramChannel openDatagramChannel() throws Exception {
		DatagramChannel datagramChannel = null;
		try {
			// Defaults are the instance address and port 0, which lets the system choose a free
			// port; the protocol family follows whether the address is IPv6.
			InetSocketAddress socketAddress = new InetSocketAddress(connector.getProperty("socket.local.address",
					IGateInstance.getInstance().getInstanceAddress()), connector.getProperty("socket.local.port",
					0));
			datagramChannel = DatagramChannel.open(
					socketAddress.getAddress() instanceof Inet6Address ? StandardProtocolFamily.INET6
							: StandardProtocolFamily.INET);
			datagramChannel.bind(socketAddress);
			// A channel must be non-blocking before it can be registered with a selector.
			datagramChannel.configureBlocking(false);
			return datagramChannel;
		} catch (Throwable t) {
			// A channel that was opened but failed to bind or configure is closed, and the
			// original error is rethrown.
			if (null != datagramChannel) {
				try {
					datagramChannel.close();
				} catch (Throwable tt) {
					if (logger.isWarnEnabled())
						logger.warn(tt.getMessage(), tt);
				}
			}
			throw t;
		}
	}

	protected boolean waitRead(long timeoutMillis) throws InterruptedException, SocketTimeoutException {
		eventLock.lockInterruptibly();
		try {
			// A non-positive timeout fails at once without registering. The register call runs
			// while the lock is held, so onReadEvent's tryLock can succeed only once await
			// releases the lock.
			if (0L >= timeoutMillis)
				throw new SocketTimeoutException();
			nioSelector.register(channel, SelectionKey.OP_READ, this);
			return readConditon.await(timeoutMillis, TimeUnit.MILLISECONDS);
		} finally {
			eventLock.unlock();
		}
	}

	protected byte[] readPacket(AdapterParameter adapterParameter) throws Exception {
		try {
			// On this non-blocking channel, receive returns null and reads nothing when no
			// datagram is queued. The result is then a zero-length array, no remote address is
			// set, and the dump id reads "null@" plus the id.
			SocketAddress socketAddress = channel.receive(readApplicationBuffer);
			readApplicationBuffer.flip();

			byte[] buffer = new byte[readApplicationBuffer.limit()];
			readApplicationBuffer.get(buffer);
			if (socketAddress instanceof InetSocketAddress) {
				InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
				adapterParameter.setRemoteAddr(inetSocketAddress.getAddress().getHostAddress());
				adapterParameter.setRemotePort(inetSocketAddress.getPort());
			}
			dumpRead(adapterParameter, String.valueOf(socketAddress) + "@" + getId(), buffer);

			return buffer;

		} finally {
			// clear resets position and limit, so the next receive starts with an empty buffer
			// even after a failure.
			readApplicationBuffer.clear();
		}
	}

	protected void writePacket(Object responseData, AdapterParameter adapterParameter) throws Exception {
		InetSocketAddress socketAddress;
		// Without a fixed destination, a configured socket.remote.address is used; if none is set,
		// the reply goes to the request's sender. Example: with an address configured, a pool that
		// is not an AbstractSessionPool, and a request port of 5000, the packet goes to that
		// address on port 5000. Otherwise socket.remote.port is used, and its -1 default makes
		// InetSocketAddress throw IllegalArgumentException.
		if (null == destination) {
			String remoteAddress = connector.getProperty("socket.remote.address", (String) null);
			int remotePort;
			if (null == remoteAddress) {
				remoteAddress = adapterParameter.getRemoteAddr();
				remotePort = connector.getProperty("socket.remote.port", adapterParameter.getRemotePort());
			} else {
				if ((false == sessionPool instanceof AbstractSessionPool) && (null != adapterParameter)
						&& (0 < adapterParameter.getRemotePort())) {
					remotePort = adapterParameter.getRemotePort();
				} else {
					remotePort = connector.getProperty("socket.remote.port", -1);
				}
			}
			socketAddress = new InetSocketAddress(InetAddress.getByName(remoteAddress), remotePort);
		} else {
			socketAddress = destination;
		}
		// The data must be a byte[]; null sends nothing but still logs an empty dump.
		byte[] buffer = (byte[]) responseData;
		if (null != buffer) {
			dumpWrite(adapterParameter, socketAddress.toString() + "@" + getId(), buffer);
			try {
				writeApplicationBuffer.put(buffer);
				writeApplicationBuffer.flip();
				// A non-blocking send transfers either every byte or none, so a mismatch only logs
				// EGRT0096 and is not retried; the target actually used is then recorded in
				// adapterParameter.
				if (buffer.length != channel.send(writeApplicationBuffer, socketAddress) && logger.isWarnEnabled())
					MessageLog.warn(logger, "EGRT0096",
							"[EGRT0096] Error on writing the session {1} of the connector {0}", new Object[] {
									connector.getId(), getId() });
				adapterParameter.setRemoteAddr(socketAddress.getAddress().getHostAddress());
				adapterParameter.setRemotePort(socketAddress.getPort());
			} finally {
				// Clearing here leaves the buffer empty for the next write even if put or send
				// threw.
				writeApplicationBuffer.clear();
			}
		} else {
			dumpWrite(adapterParameter, socketAddress.toString() + "@" + getId(), new byte[0]);
		}
	}

	/**
	 * Trace level dumps the whole packet; debug level dumps only the first getLoggingDumpLength
	 * bytes.
	 */
	protected void dumpRead(AdapterParameter adapterParameter, String id, byte[] buffer) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}",
						new Object[] { connector.getId(), id, ByteUtils.hexDump(buffer, adapter.getCharset()) });
			} else {
				MessageLog
						.debug(logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] {
								connector.getId(), id,
								ByteUtils.hexDump(buffer, 0, connector.getLoggingDumpLength(), adapter.getCharset()) });
			}
		}
	}

	/**
	 * Same level rule as dumpRead, applied to outgoing data.
	 */
	protected void dumpWrite(AdapterParameter adapterParameter, String id, byte[] buffer) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}",
						new Object[] { connector.getId(), id, ByteUtils.hexDump(buffer, adapter.getCharset()) });
			} else {
				MessageLog
						.debug(logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] {
								connector.getId(), id,
								ByteUtils.hexDump(buffer, 0, connector.getLoggingDumpLength(), adapter.getCharset()) });
			}
		}
	}
}
