package com.quaredex.igate.session.tcp;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.session.AbstractSessionPool;
import com.quaredex.igate.session.FullDuplexSession;
import com.quaredex.igate.session.SessionPool;

import java.nio.channels.SocketChannel;

/**
 * TCP session whose reading and writing run on separate threads when its connector works both ways
 * (inbound and outbound): a thread holding it for a write does not stop the selector from handing incoming
 * messages, such as asynchronous replies, to a reader thread. Writes get no acknowledgement to read back.
 */
public abstract class FullDuplexSocketSession extends SocketSession implements FullDuplexSession {

	/**
	 * True for a connector working both ways; a subclass whose writes need no hold of the session may set it.
	 */
	protected boolean isFullduplex;

	/**
	 * The thread reading the session on its own; starts as the constructing thread until the pool clears it.
	 */
	private volatile Thread readingThread = Thread.currentThread();

	public FullDuplexSocketSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter adapterParameter, SocketChannel channel) throws Exception {
		super(connector, sessionPool, adapterParameter, channel);
		this.isFullduplex = this.connector.isInbound() && this.connector.isOutbound();
	}

	@Override
	public boolean hasWriteAck() {
		return false;
	}

	/**
	 * Leaves the read side to the selector: a full-duplex session is read from now on, even while a thread
	 * holds it for writing.
	 */
	@Override
	public void clearReadThread() {
		this.readingThread = null;
		if (this.isFullduplex)
			registerToSelector();
	}

	@Override
	public boolean hasReadingThread() {
		return this.isFullduplex ? null != this.readingThread : super.hasReadingThread();
	}

	@Override
	protected boolean putReadingThread() {
		if (!this.isFullduplex)
			return super.putReadingThread();

		// Called by the selector's worker under the event lock; a caller reading a reply claims it the same way.
		synchronized (this) {
			if (null != this.readingThread)
				return false;
			this.readingThread = Thread.currentThread();
			return true;
		}
	}

	/**
	 * The reader thread gives the session back to the selector; any other caller releases its write hold.
	 */
	@Override
	public void release() {
		if (this.isFullduplex && Thread.currentThread().equals(this.readingThread)) {
			synchronized (this) {
				this.readingThread = null;
				notifyAll();
			}
			if (!isClosing() && isOpen())
				registerToSelector();
			else if (this.sessionPool instanceof AbstractSessionPool && ((AbstractSessionPool) this.sessionPool).getSession(this))
				super.release();
		} else
			super.release();
	}

	@Override
	protected void onExecuteAdapterError(AdapterParameter adapterParameter, Throwable th) {
		if (this.isFullduplex && Thread.currentThread().equals(this.readingThread))
			setClosing();
		else
			super.onExecuteAdapterError(adapterParameter, th);
	}

	/**
	 * A caller reading a reply itself holds the read side meanwhile, so the selector does not hand the same
	 * bytes to a reader thread; a reader thread already holding it gives it back first.
	 */
	@Override
	protected void doReadResponse(AdapterParameter adapterParameter, long timeout) throws Exception {
		if (!this.isFullduplex) {
			super.doReadResponse(adapterParameter, timeout);
			return;
		}

		Thread thread;
		synchronized (this) {
			while (null != (thread = this.readingThread) && !Thread.currentThread().equals(thread))
				wait();
			this.readingThread = Thread.currentThread();
		}
		try {
			super.doReadResponse(adapterParameter, timeout);
		} finally {
			synchronized (this) {
				this.readingThread = thread;
				notifyAll();
			}
		}
	}
}
