/*
 * Wraps one non-blocking TCP channel as a pooled session, either opening an outbound connection or
 * adopting a channel handed in, and optionally layering TLS over it through an SSLEngine.
 * Subclasses supply message framing in readData and writeData, built on the byte, length and
 * delimiter read helpers and the buffered write helper here, which move data through application
 * buffers and, with TLS, packet buffers. When a non-blocking read or write makes no progress, the
 * calling thread registers the channel with the connector's NioSelector and parks on a condition
 * of eventLock until onReadEvent or onWriteEvent signals it or a back-off elapses. readTimeout and
 * writeTimeout hold absolute deadlines that callers refresh through the set methods before each
 * operation. Buffers exist only after initialize runs, and idle reusable sessions are registered
 * for read events so an incoming request or a peer close is noticed.
 */
package com.quaredex.igate.session.tcp;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.connector.socket.SocketConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.nio.NioSelector;
import com.quaredex.igate.nio.SelectionListener;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.AbstractSessionPool;
import com.quaredex.igate.session.ISocketSession;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.igate.util.ByteUtils;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public abstract class SocketSession extends AbstractPooledSession implements SelectionListener, ISocketSession {
	/**
	 * Default size in bytes of the plain read and write application buffers, read from the system
	 * property igate.nio.tcp.buffer; the connector properties socket.buffer.recv and
	 * socket.buffer.send override it per connector.
	 */
	public final static int tcpBufferCapacity = Integer.getInteger("igate.nio.tcp.buffer",
			1460);
	/**
	 * 소켓 채널
	 */
	private final SocketChannel channel;
	protected final SocketConnector connector;
	/**
	 * False when this session opened the connection and true when a channel was handed in; it
	 * picks the SSLEngine side, enables keepalive and drops the local port from the id.
	 */
	protected final boolean serverConnector;
	/**
	 * Resolved only for outbound connects; stays null for a channel that was handed in.
	 */
	private String remoteHostName;
	/**
	 * 패킷 읽기 버퍼
	 */
	private ByteBuffer readPacketBuffer;
	/**
	 * 패킷 쓰기 버퍼
	 */
	private ByteBuffer writePacketBuffer;
	/**
	 * 데이터 읽기 버퍼
	 */
	private ByteBuffer readApplicationBuffer;
	/**
	 * 데이터 쓰기 버퍼
	 */
	private ByteBuffer writeApplicationBuffer;
	/**
	 * 소켓 이벤트 발생기
	 */
	private NioSelector nioSelector;
	/**
	 * SSL Engine
	 */
	private SSLEngine sslEngine;
	/**
	 * 읽기 만료 시간
	 */
	private long readTimeout;
	/**
	 * 쓰기 만료 시간
	 */
	private long writeTimeout;
	/**
	 * Guards both conditions: waiting threads and selector callbacks must hold it to await or
	 * signal.
	 */
	private ReentrantLock eventLock = new ReentrantLock();
	private Condition readConditon = eventLock.newCondition();
	private Condition writeConditon = eventLock.newCondition();
	/**
	 * Only stored and reported; the selector reads it through isRejected.
	 */
	private volatile boolean rejected = false;
	/**
	 * True while a thread is inside a read; onReadEvent signals readConditon only when it is set.
	 */
	private volatile boolean reading = false;
	/**
	 * Back-off in milliseconds for waitRead, doubled on each wait and reset to 1 whenever bytes
	 * arrive, giving waits of 2, 4, 8 ms and so on up to the 1000 ms cap.
	 */
	private long waitRead = 1;
	private long waitWrite = 1;
	
	/**
	 * Outbound form: no channel, so the constructor opens and connects one.
	 */
	public SocketSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter)
			throws Exception {
		this(connector, sessionPool, adapterParameter, null);
	}

	/**
	 * A socket.remote.address property wins over the adapter parameter's address; with it, a
	 * positive socket.remote.port property fixes the port and lowers the connect log to debug,
	 * otherwise the adapter parameter's port is used. On any failure the channel is closed and the
	 * error rethrown.
	 */
	public SocketSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter,
			SocketChannel channel) throws Exception {
		super(connector, sessionPool, adapterParameter);
		this.connector = (SocketConnector) connector;
		try {
			InetSocketAddress remoteAddress = null;
			if (null == channel) {
				int remotePort = -1;
				boolean fixed = false;
				remoteHostName = connector.getProperty("socket.remote.address", (String) null);
				if (null == remoteHostName) {
					remoteHostName = adapterParameter.getRemoteAddr();
					remotePort = connector.getProperty("socket.remote.port", adapterParameter.getRemotePort());
				} else {
					remotePort = connector.getProperty("socket.remote.port", -1);
					if (0 < remotePort) {
						fixed = true;
					} else if (null != adapterParameter) {
						remotePort = adapterParameter.getRemotePort();
					}
				}
				remoteAddress = new InetSocketAddress(remoteHostName, remotePort);
				if (fixed) {
					if (logger.isDebugEnabled()) {
						MessageLog.debug(logger, "DGRT0105",
								"[DGRT0105] Connecting to {1} on the connector {0}",
								connector.getId(), remoteAddress.toString());
					}
				} else if (logger.isInfoEnabled()) {
					MessageLog.info(logger, "DGRT0105",
							"[DGRT0105] Connecting to {1} on the connector {0}",
							connector.getId(), remoteAddress.toString());
				}
				// The local side is bound before connecting: socket.local.address defaults to the
				// instance address and socket.local.port to 0, which lets the OS choose an
				// ephemeral port.
				channel = this.channel = SocketChannel.open();
				this.channel
						.bind(new InetSocketAddress(connector.getProperty("socket.local.address",
								IGateInstance.getInstance().getInstanceAddress()), connector.getProperty(
								"socket.local.port", 0)));
				this.channel.configureBlocking(false);
				this.channel.connect(remoteAddress);
				this.serverConnector = false;
			} else {
				this.channel = channel;
				this.channel.configureBlocking(false);
				this.serverConnector = true;
			}
			this.nioSelector = this.connector.getNioSelector();
			// readTimeout temporarily holds the connect deadline; initialize spends what remains
			// of it on the TLS handshake.
			this.readTimeout = System.currentTimeMillis() + connector.getConnectTimeout();
			// For a channel handed in, finishConnect returns true at once, so the body runs only
			// for outbound connects; each pass sleeps 1 ms and honours thread interruption.
			while (!this.channel.finishConnect()) {
				if (System.currentTimeMillis() >= this.readTimeout) {
					// 연결 시간 초과 시 이벤트가 오면 채널을 닫는 리스너 등록
					final SocketChannel registeredChannel = this.channel;
					// On timeout the half-open channel is handed to the selector with a listener
					// that closes it on a read or cancel event or when polled; the
					// ConnectException then reaches the catch below, which closes the channel as
					// well.
					this.nioSelector.register(this.channel, SelectionKey.OP_READ, new SelectionListener() {

						public void onReadEvent(boolean isIdle) {
							close();
						}

						public void onWriteEvent() {
						}

						public void onAcceptEvent() {
						}

						public void onCancelledEvent() {
							close();
						}

						public boolean isRejected() {
							return false;
						}

						public void setRejected(boolean rejected) {
						}

						public boolean isClosing() {
							return true;
						}

						public boolean isListening() {
							return false;
						}

						public boolean hasRemaining() {
							close();
							return false;
						}

						public boolean hasReadingThread() {
							close();
							return false;
						}

						// Closes only the channel captured at registration; failures are logged,
						// not rethrown.
						protected void close() {
							try {
								registeredChannel.close();
							} catch (Throwable th) {
								if (logger.isWarnEnabled()) {
									logger.warn(th.getMessage(), th);
								}
							}
						}

					});
					throw new ConnectException("Timeouted from "
							+ (null != remoteAddress ? remoteAddress.toString() : ""));
				}
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				Thread.sleep(1);
			}
			// TCP_NODELAY sends small writes without Nagle batching; keepalive is on for channels
			// handed in and for pools that reuse sessions.
			this.channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
			this.channel.setOption(StandardSocketOptions.SO_KEEPALIVE, serverConnector || sessionPool.isSessionReuse());
			// When set, the value must parse as an integer number of seconds; a non-numeric value
			// is logged and ignored.
			String linger = connector.getProperty("socket.option.linger", (String) null);
			if (null != linger) {
				try {
					this.channel.setOption(StandardSocketOptions.SO_LINGER, Integer.parseInt(linger));
				} catch (NumberFormatException th) {
					if (logger.isWarnEnabled()) {
						logger.warn(th.getMessage(), th);
					}
				}
			}
		} catch (Throwable th) {
			// channel is either the parameter or the newly opened channel, since the open line
			// assigns both it and the field.
			if (null != channel) {
				try {
					channel.close();
				} catch (Throwable closeEx) {
					if (logger.isWarnEnabled()) {
						logger.warn(closeEx.getMessage(), closeEx);
					}
				}
			}
			throw th;
		}
	}

	protected String identifyRemoteAddress() {
		return channel.socket().getInetAddress().getHostAddress();
	}

	protected String identifyId() {
		StringBuffer sb = new StringBuffer();
		sb.append(getRemoteAddr()).append(':').append(channel.socket().getPort());
		if (!serverConnector) {
			sb.append('@').append(channel.socket().getLocalPort());
		}
		return sb.toString();
	}

	protected SocketAddress getRemoteAddress() throws IOException {
		return channel.getRemoteAddress();
	}

	protected SocketAddress getLocalAddress() throws IOException {
		return channel.getLocalAddress();
	}

	protected String getRemoteHostName() {
		return remoteHostName;
	}

	/**
	 * Asks the connector for an SSLEngine for the connected peer; with one, allocates the four TLS
	 * buffers from the session's size hints and drives the handshake to completion, otherwise
	 * allocates only the two plain buffers. The handshake budget is what remains of the
	 * constructor's connect deadline, used for both reads and writes, so a slow connect leaves
	 * less time and none left fails with ConnectException. startReading and stopReading bracket
	 * the handshake so selector read events wake this thread.
	 */
	public void initialize(AdapterParameter adapterParameter) throws Exception {
		super.initialize(adapterParameter);
		InetSocketAddress remoteAddress = (InetSocketAddress) channel.getRemoteAddress();
		this.sslEngine = connector.createSSLEngine(remoteAddress.getAddress().getHostAddress(), remoteAddress.getPort(),
				serverConnector);
		if (null != sslEngine) {
			startReading();
			try {
				SSLSession session = sslEngine.getSession();
				this.readPacketBuffer = ByteBuffer.allocateDirect(session.getPacketBufferSize());
				this.writePacketBuffer = ByteBuffer.allocateDirect(session.getPacketBufferSize());
				this.readApplicationBuffer = ByteBuffer.allocateDirect(session.getApplicationBufferSize());
				this.writeApplicationBuffer = ByteBuffer.allocateDirect(session.getApplicationBufferSize());
				long timeout = readTimeout - System.currentTimeMillis();
				if (0L >= timeout) {
					throw new ConnectException("Handshaking");
				}
				setReadTimeout(timeout);
				setWriteTimeout(timeout);
				int len;
				sslEngine.beginHandshake();
				// NEED_WRAP produces one outgoing record and flushes it fully, NEED_UNWRAP reads
				// and feeds incoming bytes, NEED_TASK runs delegated tasks inline on this thread,
				// and NOT_HANDSHAKING or FINISHED ends the loop.
				handshake: for (;;) {
					SSLEngineResult result;
					switch (sslEngine.getHandshakeStatus()) {
					case NEED_WRAP:
						result = sslEngine.wrap(writeApplicationBuffer, writePacketBuffer);
						// A wrap that put nothing into the packet buffer cannot advance the
						// handshake, so the channel is closed and the engine result reported.
						if (0 == writePacketBuffer.position()) {
							channel.close();
							throw new SSLException("wrap : " + result);
						}
						writePacketBuffer.flip();
						// Partial writes loop; a zero-byte write waits for OP_WRITE with back-off,
						// any progress resets the back-off, and wait failures are rethrown as
						// SSLException.
						while (writePacketBuffer.hasRemaining()) {
							if (0 == channel.write(writePacketBuffer)) {
								try {
									waitWrite();
								} catch (InterruptedException | ClosedChannelException
										| SocketTimeoutException e) {
									throw new SSLException("wrap", e);
								}
							} else {
								waitWrite = 1;
							}
						}
						writePacketBuffer.clear();
						break;
					case NEED_UNWRAP:
						// Waits when the socket returned nothing and no partial packet is
						// buffered, or when a buffered partial packet is still incomplete;
						// end-of-stream with nothing or an incomplete packet buffered is treated
						// as a closed peer.
						if (0 >= (len = channel.read(readPacketBuffer)) && 0 >= readPacketBuffer.position()) {
							if (0 == len) {
								readApplicationBuffer.flip();
								try {
									waitRead();
								} catch (InterruptedException | ClosedChannelException
										| SocketTimeoutException e) {
									throw new SSLException("unwrap", e);
								} finally {
									if (readApplicationBuffer.hasRemaining()) {
										readApplicationBuffer.compact();
									} else {
										readApplicationBuffer.clear();
									}
								}
								break;
							}
							throw new ClosedChannelException();
						}
						if (0 < len) {
							waitRead = 1;
						}
						// Flipped so the engine drains it; afterwards compact keeps bytes of a
						// following record for the next pass, or clear empties it when all were
						// consumed.
						readPacketBuffer.flip();
						result = sslEngine.unwrap(readPacketBuffer, readApplicationBuffer);
						if (readPacketBuffer.hasRemaining()) {
							readPacketBuffer.compact();
						} else {
							readPacketBuffer.clear();
						}
						// Underflow means only part of a record is buffered: end-of-stream then
						// counts as a closed peer, a zero read waits for more bytes, and a
						// positive read loops to read again.
						if (SSLEngineResult.Status.BUFFER_UNDERFLOW == result.getStatus()) {
							if (0 > len) {
								throw new ClosedChannelException();
							}
							if (0 == len) {
								try {
									waitRead();
								} catch (InterruptedException | ClosedChannelException
										| SocketTimeoutException e) {
									throw new SSLException("unwrap", e);
								}
							}
						}
						break;
					case NEED_TASK:
						Runnable task;
						while (null != (task = sslEngine.getDelegatedTask())) {
							task.run();
						}
						break;
					case NOT_HANDSHAKING:
					case FINISHED:
						break handshake;
					default:
						continue;
					}
				}
			} finally {
				stopReading();
			}
		} else {
			this.readApplicationBuffer = ByteBuffer.allocateDirect(connector.getProperty("socket.buffer.recv",
					SocketSession.tcpBufferCapacity));
			this.writeApplicationBuffer = ByteBuffer.allocateDirect(connector.getProperty("socket.buffer.send",
					SocketSession.tcpBufferCapacity));
		}
		// Leaves readApplicationBuffer in read mode holding whatever the handshake unwrapped, or
		// nothing, so hasRemaining is false until readSocket fills it; it stays in read mode
		// between calls while writeApplicationBuffer stays in fill mode.
		readApplicationBuffer.flip();
	}

	public int getDataMax() {
		return connector.getDataMax();
	}

	public int getRemotePort() {
		return channel.socket().getPort();
	}

	/**
	 * The exception counts as a timeout when the caller says so or when th is a
	 * SocketTimeoutException.
	 */
	public IGateConnectorException makeIGateConnectorException(Throwable th, boolean isReading, boolean isTimeouted) {
		return super.makeIGateConnectorException(th, isReading, !isTimeouted ? th instanceof SocketTimeoutException
				: isTimeouted);
	}

	/**
	 * wakeup makes a blocked select return so the selector thread can observe the closed channel;
	 * errors are only logged.
	 */
	public void close() throws Exception {
		try {
			channel.close();
			this.nioSelector.wakeup();
		} catch (Throwable th) {
			if (logger.isWarnEnabled()) {
				logger.warn(th.getMessage(), th);
			}
		}
	}

	/**
	 * Adds channel, buffer states, deadlines formatted as dates and both flags; the buffers are
	 * dereferenced, so initialize must have run.
	 */
	public ValueObject toValueObject(ValueObject valueObject) {
		valueObject = super.toValueObject(valueObject);
		valueObject.put("channel", channel.toString());
		valueObject.put("readApplicationBuffer", readApplicationBuffer.toString());
		valueObject.put("writeApplicationBuffer", writeApplicationBuffer.toString());
		valueObject.put("readTimeout", PatternUtils.dateFormatConverter.format(readTimeout));
		valueObject.put("writeTimeout", PatternUtils.dateFormatConverter.format(writeTimeout));
		valueObject.put("reading", reading);
		valueObject.put("rejected", rejected);
		return valueObject;
	}

	/**
	 * A reusable session going idle is registered for read events, so data or a close from the
	 * peer while pooled reaches onReadEvent.
	 */
	public void setIdle(boolean isIdle) {
		super.setIdle(isIdle);
		if (isIdle) {
			if (sessionPool.isSessionReuse()) {
				nioSelector.register(channel, SelectionKey.OP_READ, this);
			}
		}
	}

	/**
	 * A closed channel still counts as open while unread plaintext or buffered ciphertext remains,
	 * so those bytes can still be consumed.
	 */
	public boolean isOpen() {
		return channel.isOpen() || hasRemaining();
	}

	/**
	 * The deadline is the connector read timeout from now, and the reading flag spans readData so
	 * selector events during it wake this thread.
	 */
	protected void doReadRequest(AdapterParameter adapterParameter) throws Exception {
		setReadTimeout(connector.getReadTimeout());
		startReading();
		try {
			adapterParameter.setRemotePort(channel.socket().getPort());
			adapterParameter.setRequestData(readData(adapterParameter));
		} finally {
			stopReading();
		}
	}

	/**
	 * Refuses to write when isMine is false, reporting EGSO0014.
	 */
	protected void doWriteResponse(AdapterParameter adapterParameter) throws Exception {
		if (!isMine()) {
			throw new IGateConnectorException(connector, adapter, "EGSO0014",
					"[EGSO0014] The session {1} on the connector {0} is already released", connector.getId(), getId());
		}
		setWriteTimeout(connector.getWriteTimeout());
		writeData(adapterParameter.getResponseData(), adapterParameter);
	}

	/**
	 * Same ownership check as doWriteResponse; the write deadline comes from the connector, not
	 * from timeout.
	 */
	protected void doWriteRequest(AdapterParameter adapterParameter, long timeout) throws Exception {
		if (!isMine()) {
			throw new IGateConnectorException(connector, adapter, "EGSO0014",
					"[EGSO0014] The session {1} on the connector {0} is already released", connector.getId(), getId());
		}
		setWriteTimeout(connector.getWriteTimeout());
		writeData(adapterParameter.getRequestData(), adapterParameter);
	}

	/**
	 * The response deadline adds the caller's timeout to the connector read timeout, e.g. 3000 +
	 * 5000 gives a deadline 8 seconds from now.
	 */
	protected void doReadResponse(AdapterParameter adapterParameter, long timeout) throws Exception {
		setReadTimeout(timeout + connector.getReadTimeout());
		startReading();
		try {
			adapterParameter.setRemotePort(channel.socket().getPort());
			adapterParameter.setResponseData(readData(adapterParameter));
		} finally {
			stopReading();
		}
	}

	/**
	 * Selector callback for a readable channel. tryLock drops the event instead of blocking the
	 * selector thread when another thread holds eventLock. For a busy session, or one the pool
	 * will not hand over, it only wakes a thread that is mid-read. An idle session claimed through
	 * putReadingThread is first checked for real data, and released if there is none or the peer
	 * closed.
	 */
	public void onReadEvent(boolean isIdle) {
		if (!eventLock.tryLock()) {
			return;
		}
		try {
			if (!isIdle || !putReadingThread()) {
				if (reading) {
					readConditon.signal();
				}
				return;
			}
			if (!isValidEvent()) {
				release();
				return;
			}
		} finally {
			eventLock.unlock();
		}
		// When the connector is not inbound, unsolicited bytes are read, hex-dumped as a warning,
		// discarded, and the session is marked closing, released and reported as EGSO0012.
		// Otherwise the adapter serves the request on this thread, and the session is released in
		// every case.
		if (!connector.isInbound()) {
			TransactionContextBean.getInstance().initVariables();
			// A non-blocking read of at most one buffer capacity, so only bytes already available
			// are dumped.
			byte[] buf = new byte[readApplicationBuffer.capacity()];
			try {
				int length = read(buf, 0, buf.length, false);
				if (logger.isWarnEnabled()) {
					MessageLog.warn(logger, "WGSO0013",
							"[WGSO0013] Invalid request at the session {1} on the connector {0}\n{2}",
							connector.getId(), getId(), ByteUtils.hexDump(buf, 0, length,
									adapter.getCharset()));
				}
			} catch (Throwable th) {
				if (logger.isWarnEnabled()) {
					logger.warn(th.getMessage(), th);
				}
			}
			IGateConnectorException ex = new IGateConnectorException(connector, adapter, "EGSO0012",
					"[EGSO0012] Invalid request at the session {1} on the connector {0}",
					connector.getId(), getId());
			setClosing();
			// Discarding buffered ciphertext and plaintext makes hasRemaining false, so the
			// closing session no longer counts as open because of leftover bytes.
			if (null != sslEngine) {
				readPacketBuffer.clear();
			}
			readApplicationBuffer.clear();
			release();
			ExceptionManager.handleException(ex);
		} else {
			AdapterParameter adapterParameter = new AdapterParameter();
			try {
				adapterParameter.setSession(this);
				executeAdapter(adapterParameter);
			} catch (Throwable th) {
				if (logger.isErrorEnabled()) {
					logger.error(th.getMessage(), th);
				}
				ExceptionManager.handleException(th);
				onExecuteAdapterError(adapterParameter, th);
			} finally {
				release();
			}
		}
	}

	/**
	 * True when bytes are buffered or a check read yields some; a read failure or end-of-stream
	 * marks the session closing, and a zero-byte read returns false without closing.
	 */
	private boolean isValidEvent() {
		if (!readApplicationBuffer.hasRemaining()) {
			try {
				readSocket(true);
			} catch (Throwable th) {
				setClosing();
				return false;
			}
			return readApplicationBuffer.hasRemaining();
		}
		return true;
	}

	/**
	 * If isMine is still true once the adapter returns, the missing response is reported as
	 * EGRT0200.
	 */
	protected void executeAdapter(AdapterParameter adapterParameter) throws Exception {
		connector.executeAdapter(adapterParameter);
		if (isMine()) {
			throw new IGateConnectorException(connector, adapter, "EGRT0200",
					"[EGRT0200] There is no response at the session {1} on the connector {0}", connector.getId(),
					getId());
		}
	}

	/**
	 * Only a session still held by the caller is marked closing after an adapter error.
	 */
	protected void onExecuteAdapterError(AdapterParameter adapterParameter, Throwable th) {
		if (isMine()) {
			setClosing();
		}
	}

	/**
	 * Unlike onReadEvent, this waits for eventLock rather than dropping the event, then wakes one
	 * thread parked in waitWrite.
	 */
	public void onWriteEvent() {
		eventLock.lock();
		try {
			writeConditon.signal();
		} finally {
			eventLock.unlock();
		}
	}

	public void onAcceptEvent() {
		logger.error("onAcceptEvent");
	}

	/**
	 * A cancelled selection key marks the session closing; it is released only if the pool lets
	 * this thread claim it.
	 */
	public void onCancelledEvent() {
		setClosing();
		if (sessionPool instanceof AbstractSessionPool) {
			if (((AbstractSessionPool) sessionPool).getSession(this)) {
				release();
			}
		}
	}

	public boolean isRejected() {
		return this.rejected;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

	public boolean isListening() {
		return false;
	}

	/**
	 * With TLS, partially received ciphertext in readPacketBuffer also counts as remaining data.
	 */
	public boolean hasRemaining() {
		return readApplicationBuffer.hasRemaining() || null != sslEngine && 0 != readPacketBuffer.position();
	}

	public boolean hasReadingThread() {
		return !isIdle();
	}

	/**
	 * Refills readApplicationBuffer: compact keeps unread bytes while switching to fill mode, the
	 * loop reads until the buffer is full, a read returns 0 or end-of-stream, and the finally
	 * flips back to read mode. End-of-stream or a read error after fresh bytes arrived returns
	 * quietly so they are handed out first; with none, it logs the close (info for reusable pools
	 * when isCheck, warn otherwise) and throws the IOException or a ClosedChannelException.
	 */
	private void readSocket(boolean isCheck) throws IOException {
		if (readApplicationBuffer.hasRemaining()) {
			readApplicationBuffer.compact();
		} else {
			readApplicationBuffer.clear();
		}
		int len;
		try {
			Throwable readError = null;
			int pos = readApplicationBuffer.position();
			while (readApplicationBuffer.hasRemaining()) {
				try {
					if (null != sslEngine) {
						// With TLS, len counts ciphertext read rather than plaintext produced; a
						// zero read still unwraps any leftover ciphertext before the loop returns.
						if (0 < (len = channel.read(readPacketBuffer))
								|| 0 < readPacketBuffer.position()) {
							readPacketBuffer.flip();
							sslEngine.unwrap(readPacketBuffer, readApplicationBuffer);
							if (readPacketBuffer.hasRemaining()) {
								readPacketBuffer.compact();
							} else {
								readPacketBuffer.clear();
							}
						}
					} else {
						len = channel.read(readApplicationBuffer);
					}
				} catch (Throwable th) {
					len = -1;
					readError = th;
				}
				if (0 > len) {
					// pos is where this call started filling, so a changed position means fresh
					// bytes to deliver before the close is reported.
					if (readApplicationBuffer.position() != pos) {
						return;
					}
					if (null != sslEngine) {
						readPacketBuffer.clear();
					}
					if (isCheck) {
						if (sessionPool.isSessionReuse() && logger.isInfoEnabled()) {
							MessageLog.info(
									logger,
									readError,
									"WGSO0016",
									"[WGSO0016] The socket of the session {1} on the connector {0} is closed",
									connector.getId(), getId());
						}
					} else if (logger.isWarnEnabled()) {
						MessageLog.warn(
								logger,
								readError,
								"WGSO0016",
								"[WGSO0016] The socket of the session {1} on the connector {0} is closed",
								connector.getId(), getId());
					}
					if (readError instanceof IOException) {
						throw (IOException) readError;
					}
					throw new ClosedChannelException();
				}
				if (0 == len) {
					return;
				}
				waitRead = 1;
			}
		} finally {
			readApplicationBuffer.flip();
		}
	}

	protected boolean isOpenChannel() {
		return this.channel.isOpen();
	}

	/**
	 * Stores an absolute deadline: now plus the given milliseconds.
	 */
	protected void setReadTimeout(long readTimeout) {
		this.readTimeout = System.currentTimeMillis() + readTimeout;
	}

	protected void setWriteTimeout(long writeTimeout) {
		this.writeTimeout = System.currentTimeMillis() + writeTimeout;
	}

	/**
	 * Parks the caller until a read event signals readConditon or a back-off elapses; callers loop
	 * and retry their read either way. The remaining time is taken before locking, and a closed
	 * channel or passed deadline is thrown instead of waiting.
	 */
	protected void waitRead() throws InterruptedException, ClosedChannelException, SocketTimeoutException {
		long timeout = readTimeout - System.currentTimeMillis();
		eventLock.lockInterruptibly();
		try {
			if (!channel.isOpen()) {
				throw new ClosedChannelException();
			}
			if (0L >= timeout) {
				throw new SocketTimeoutException();
			}
			this.nioSelector.register(channel, SelectionKey.OP_READ, this);
			waitRead <<= 1;
			// The wait is the doubled back-off, bounded by the time left and by 1000 ms; e.g.
			// back-off 64 with 5000 ms left waits 128 ms, and past 1000 every wait is 1000 ms. The
			// 0 < test drops the back-off once repeated shifting turns it zero or negative.
			timeout = 0 < waitRead && waitRead < timeout ? waitRead : timeout;
			readConditon.await(1000 < timeout ? 1000 : timeout, TimeUnit.MILLISECONDS);
		} finally {
			eventLock.unlock();
		}
	}

	/**
	 * Mirror of waitRead for writes, using writeTimeout, OP_WRITE, writeConditon and the waitWrite
	 * back-off.
	 */
	protected void waitWrite() throws InterruptedException, ClosedChannelException, SocketTimeoutException {
		long timeout = writeTimeout - System.currentTimeMillis();
		eventLock.lockInterruptibly();
		try {
			if (!channel.isOpen()) {
				throw new ClosedChannelException();
			}
			if (0L >= timeout) {
				throw new SocketTimeoutException();
			}
			this.nioSelector.register(channel, SelectionKey.OP_WRITE, this);
			waitWrite <<= 1;
			timeout = 0 < waitWrite && waitWrite < timeout ? waitWrite : timeout;
			writeConditon.await(1000 < timeout ? 1000 : timeout, TimeUnit.MILLISECONDS);
		} finally {
			eventLock.unlock();
		}
	}

	/**
	 * Flushes all of writeApplicationBuffer: with TLS each chunk is wrapped into writePacketBuffer
	 * and written fully, otherwise plain bytes are written directly, waiting on OP_WRITE whenever
	 * the channel accepts nothing. It returns only when every byte is written, then clears the
	 * buffer for refilling.
	 */
	private void writeSocket() throws IOException, InterruptedException {
		writeApplicationBuffer.flip();
		while (writeApplicationBuffer.hasRemaining()) {
			if (null != sslEngine) {
				SSLEngineResult result = sslEngine.wrap(writeApplicationBuffer, writePacketBuffer);
				if (0 == writePacketBuffer.position()) {
					channel.close();
					throw new SSLException("wrap : " + result);
				}
				writePacketBuffer.flip();
				while (writePacketBuffer.hasRemaining()) {
					if (0 == channel.write(writePacketBuffer)) {
						waitWrite();
						continue;
					}
					waitWrite = 1;
				}
				writePacketBuffer.clear();
				continue;
			}
			if (0 == channel.write(writeApplicationBuffer)) {
				waitWrite();
				continue;
			}
			waitWrite = 1;
		}
		writeApplicationBuffer.clear();
	}

	/**
	 * Set under eventLock so onReadEvent, which checks it under the same lock, sees it before
	 * deciding to signal.
	 */
	protected final void startReading() {
		eventLock.lock();
		try {
			reading = true;
		} finally {
			eventLock.unlock();
		}
	}

	/**
	 * Cleared without the lock; the field is volatile, so onReadEvent still sees the change.
	 */
	protected final void stopReading() {
		reading = false;
	}

	/**
	 * Claims the session from the pool for this thread; any other pool type returns false.
	 */
	protected boolean putReadingThread() {
		if (sessionPool instanceof AbstractSessionPool) {
			return ((AbstractSessionPool) sessionPool).getSession(this);
		}
		return false;
	}

	/**
	 * Copies as much as fits and returns that count, e.g. 300 free bytes and length 1000 copies
	 * 300.
	 */
	private int writeToBuffer(byte[] buffer, int offset, int length) {
		if (0 == length) {
			return 0;
		}
		int remain = writeApplicationBuffer.remaining();
		remain = remain >= length ? length : remain;
		writeApplicationBuffer.put(buffer, offset, remain);
		return remain;
	}

	/**
	 * Returns one byte, refilling and waiting as often as needed until a byte arrives, the
	 * deadline passes or the channel closes.
	 */
	protected final byte read() throws IOException, InterruptedException {
		if (readApplicationBuffer.hasRemaining()) {
			return readApplicationBuffer.get();
		}
		do {
			readSocket(false);
			if (readApplicationBuffer.hasRemaining()) {
				return readApplicationBuffer.get();
			}
			waitRead();
		} while (true);
	}

	/**
	 * Copies up to length bytes, refilling from the socket when the buffer runs dry. Non-blocking
	 * mode stops at the first empty refill and returns the count so far, possibly 0; blocking mode
	 * waits for all bytes, and a timeout is rethrown with bytesTransferred set to the bytes
	 * already copied.
	 */
	protected final int read(byte[] buffer, int offset, int length, boolean isBlocking) throws IOException,
			InterruptedException {
		if (0 == length && 0 <= offset) {
			return 0;
		}
		// OR-ing offset and length is negative if either is negative, so one test rejects both.
		if (!(0 <= (offset | length) && buffer.length >= offset + length)) {
			throw new IllegalArgumentException("Invalid offset,length");
		}
		int len, readBytes = 0;
		while (0 < length) {
			if (0 < (len = readApplicationBuffer.remaining())) {
				if (length < len) {
					len = length;
				}
				readApplicationBuffer.get(buffer, offset, len);
				offset += len;
				length -= len;
				readBytes += len;
			} else {
				readSocket(false);
				if (!readApplicationBuffer.hasRemaining()) {
					if (!isBlocking) {
						break;
					}
					try {
						waitRead();
					} catch (SocketTimeoutException e) {
						SocketTimeoutException e1 = new SocketTimeoutException("Read bytes=" + readBytes
								+ ", Remaining byte=" + length);
						e1.bytesTransferred = readBytes;
						throw e1;
					}
				}
			}
		}
		return readBytes;
	}

	/**
	 * Fills buffer until delimiter appears and returns the bytes before it, leaving the read
	 * position just past the delimiter so later bytes stay for the next read. Filling buffer
	 * without a match is reported as EGSO0017.
	 */
	protected final byte[] read(byte[] buffer, byte[] delimiter) throws IOException, InterruptedException,
			IGateConnectorException {
		int readBytes = 0;
		while (buffer.length > readBytes) {
			int len = readApplicationBuffer.remaining();
			if (0 < len) {
				if ((buffer.length - readBytes) < len) {
					len = (buffer.length - readBytes);
				}
				int curr = readApplicationBuffer.position();
				readApplicationBuffer.get(buffer, readBytes, len);
				int oldReadBytes = readBytes;
				readBytes += len;
				int pos = -1;
				// Scanning restarts delimiter.length - 1 bytes before the new chunk so a delimiter
				// split across refills is still found; e.g. a 2-byte delimiter with 10 bytes
				// already held resumes at index 9.
				search: for (int idx = (delimiter.length > oldReadBytes ? 0 : oldReadBytes - (delimiter.length - 1)); readBytes > idx; ++idx) {
					if (buffer[idx] == delimiter[0]) {
						if (1 == delimiter.length) {
							pos = idx;
							break;
						}
						for (int idx2 = 1; delimiter.length > idx2 && readBytes > (idx + idx2); ++idx2) {
							if (buffer[idx + idx2] == delimiter[idx2]) {
								if ((delimiter.length - 1) == idx2) {
									pos = idx;
									break search;
								}
								continue;
							}
							break;
						}
					}
				}
				if (0 <= pos) {
					// curr was the read position where this chunk began and pos - oldReadBytes is
					// the delimiter's offset within it; e.g. curr 100, oldReadBytes 10, pos 14 and
					// delimiter length 2 give position 106.
					readApplicationBuffer.position(curr + pos - oldReadBytes + delimiter.length);
					byte[] result = new byte[pos];
					System.arraycopy(buffer, 0, result, 0, result.length);
					return result;
				}
			} else {
				readSocket(false);
				if (!readApplicationBuffer.hasRemaining()) {
					try {
						waitRead();
					} catch (SocketTimeoutException e) {
						SocketTimeoutException e1 = new SocketTimeoutException("Read bytes=" + readBytes);
						e1.bytesTransferred = readBytes;
						throw e1;
					}
				}
			}
		}
		throw new IGateConnectorException(connector, adapter, "EGSO0017",
				"[EGSO0017] Too large packet at the session {1} of the connector {0}", connector.getId(), getId());
	}

	/**
	 * Buffers the bytes and calls writeSocket whenever they did not all fit or flush is set,
	 * looping until all are buffered; with flush false a tail that fits stays buffered for a later
	 * flush. A timeout is rethrown with bytesTransferred counting bytes handled in earlier passes.
	 */
	protected final int write(byte[] buffer, int offset, int length, boolean flush) throws IOException,
			InterruptedException {
		if (!(0 <= (offset | length) && buffer.length >= offset + length)) {
			throw new IllegalArgumentException("Invalid offset,length");
		}
		int len;
		int writeBytes = 0;
		do {
			if ((len = writeToBuffer(buffer, offset, length)) != length || flush) {
				try {
					writeSocket();
				} catch (SocketTimeoutException ex) {
					SocketTimeoutException timeoutEx = new SocketTimeoutException("Writes bytes=" + writeBytes
							+ ", Remaining byte=" + length);
					timeoutEx.bytesTransferred = writeBytes;
					throw timeoutEx;
				}
			}
			offset += len;
			length -= len;
			writeBytes += len;
		} while (0 < length);
		return writeBytes;
	}

	/**
	 * Implemented by subclasses to decode one message with the read helpers; the result becomes
	 * the request or response data.
	 */
	protected abstract Object readData(AdapterParameter adapterParameter) throws Exception;

	protected abstract void writeData(Object data, AdapterParameter adapterParameter) throws Exception;

	protected int getReadBufferCapacity() {
		return readApplicationBuffer.capacity();
	}

	/**
	 * Failures are logged and passed to the exception manager rather than thrown.
	 */
	protected void registerToSelector() {
		try {
			nioSelector.register(channel, SelectionKey.OP_READ, this);
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
			ExceptionManager.handleException(t);
		}
	}

	/**
	 * A non-negative readed logs that many bytes as a warning; a negative one logs at trace in
	 * full or at debug cut to the connector's dump length, which is how readRaw calls it with -1.
	 */
	protected void dumpRead(AdapterParameter adapterParameter, byte[] buffer, int offset, int length, int readed) {
		if (0 <= readed) {
			if (logger.isWarnEnabled()) {
				MessageLog.warn(logger, "DGRT0092",
						"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", connector.getId(),
						getId(), ByteUtils.hexDump(buffer, offset, readed, adapter.getCharset()));
			}
		} else {
			if (logger.isDebugEnabled()) {
				if (logger.isTraceEnabled()) {
					MessageLog.trace(logger, "DGRT0092",
							"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", connector.getId(),
							getId(), ByteUtils.hexDump(buffer, offset, length, adapter.getCharset()));
				} else
					MessageLog.debug(logger, "DGRT0092",
							"[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", connector.getId(),
							getId(),
							ByteUtils.hexDump(buffer, offset, connector.getLoggingDumpLength() >= length ? length
									: connector.getLoggingDumpLength(), adapter.getCharset()));
			}
		}
	}

	protected void dumpWrite(AdapterParameter adapterParameter, byte[] buffer, int offset, int length) {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger, "DGRT0095",
						"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", connector.getId(),
						getId(), null != buffer ? ByteUtils.hexDump(buffer, offset, length, adapter.getCharset())
								: "null");
			} else {
				MessageLog.debug(logger, "DGRT0095",
						"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", connector.getId(),
						getId(),
						null != buffer ? ByteUtils.hexDump(buffer, offset, connector.getLoggingDumpLength(),
								adapter.getCharset()) : "null");
			}
		}
	}

	/**
	 * Throttles to the pool's write interval by sleeping the part not yet elapsed since lastWrite,
	 * e.g. interval 200 with the last write 50 ms ago sleeps 150 ms; a negative interval disables
	 * throttling. The bytes are then written and flushed under the given timeout.
	 */
	public void writeRaw(byte[] buffer, int offset, int length, long timeout) throws Exception {
		if (!isMine()) {
			throw new IGateConnectorException(connector, adapter, "EGSO0014",
					"[EGSO0014] The session {1} on the connector {0} is already released", connector.getId(), getId());
		}
		long interval = sessionPool.getWriteInterval();
		if (0 <= interval) {
			interval -= System.currentTimeMillis();
			interval += lastWrite;
			if (0 < interval) {
				try {
					Thread.sleep(interval);
				} catch (Throwable th) {
					if (logger.isWarnEnabled()) {
						logger.warn(th.getMessage(), th);
					}
				}
			}
		}
		dumpWrite(null, buffer, offset, length);
		setWriteTimeout(timeout);
		lastWrite = System.currentTimeMillis();
		write(buffer, offset, length, true);
	}

	/**
	 * Reads under the given deadline with the reading flag set so selector events wake this
	 * thread; the count, possibly short in non-blocking mode, is dumped and returned.
	 */
	public int readRaw(byte[] buffer, int offset, int length, boolean blocking, long timeout) throws Exception {
		setReadTimeout(timeout);
		startReading();
		int readed;
		try {
			readed = read(buffer, offset, length, blocking);
		} finally {
			stopReading();
		}
		dumpRead(null, buffer, offset, readed, -1);
		return readed;
	}

	/**
	 * Unlike writeRaw, this does no ownership check or throttling.
	 */
	public void writeProxy(byte[] buffer, int offset, int length) throws IOException, InterruptedException {
		if (logger.isDebugEnabled()) {
			if (logger.isTraceEnabled()) {
				MessageLog.trace(logger, "DGRT0095",
						"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", connector.getId(),
						getId(), ByteUtils.hexDump(buffer, offset, length, adapter.getCharset()));
			} else {
				MessageLog.debug(logger, "DGRT0095",
						"[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", connector.getId(),
						getId(),
						ByteUtils.hexDump(buffer, 0, connector.getLoggingDumpLength(), adapter.getCharset()));
			}
		}
		// A deadline Integer.MAX_VALUE milliseconds ahead is roughly 24 days, which in practice
		// leaves the write without a timeout.
		setWriteTimeout(Integer.MAX_VALUE);
		write(buffer, offset, length, true);
	}
}
