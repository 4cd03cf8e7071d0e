/*
 * Runs one dedicated thread that owns a Selector and drives every channel registered with it on
 * behalf of SelectionListener sessions. Each pass of the loop first scans all keys to serve
 * sessions with buffered data, to clean up invalid keys and to restore interest taken from
 * rejected sessions. It then selects, hands accept and read work to the pool and handles write
 * readiness on the selector thread itself. Last, it applies registrations queued by other threads.
 * The shared rejected flag pauses dispatch while the pool refuses tasks, and finishing workers
 * clear it.
 */
package com.quaredex.igate.nio;

import com.quaredex.imanager.message.MessageLog;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NioSelector implements Runnable {
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Read from the system property igate.nio.select, with a default of 1000 ms; it bounds each
	 * select so the key scan runs again even when no event arrives.
	 */
	protected final long timeout = Long.getLong("igate.nio.select", 1000L);
	
	protected final NioSelectorManager nioSelectorManager;
	protected final String threadPoolName;
	protected final ThreadPoolExecutor threadPoolExecutor;
	protected final Selector selector;
	/**
	 * Only NioSelectorManager changes this count, and only under its map lock; when it reaches
	 * zero the manager shuts this selector down.
	 */
	protected int referenceCount;
	
	/**
	 * Each entry is {channel, ops, listener}; any thread may add one, and only the selector thread
	 * drains them after select.
	 */
	private final ConcurrentLinkedQueue<Object[]> registers = new ConcurrentLinkedQueue<Object[]> ();
	/**
	 * When true, no new accept or read work is dispatched and the interest of affected keys is
	 * dropped; it is reset at the start of each pass and by any finishing worker.
	 */
	private volatile boolean rejected = false;
	
	public NioSelector(NioSelectorManager nioSelectorManager, String threadPoolName, ThreadPoolExecutor threadPoolExecutor) throws IOException {
		this.nioSelectorManager = nioSelectorManager;
		this.threadPoolName = threadPoolName;
		this.threadPoolExecutor = threadPoolExecutor;
		
		selector = Selector.open();
		
		new Thread(this, "NioSelector - " + threadPoolName).start();
	}
	
	public void register(SelectableChannel channel, int ops, SelectionListener listener) {
		try {
			SelectionKey key = channel.keyFor(selector);
			
			// SelectableChannel.register blocks while select is in progress, so a first
			// registration is queued and wakeup makes select return so the loop can drain the
			// queue.
			if (null == key) {
				// Registration is deferred to the selector thread
				registers.add(new Object[] { channel, ops, listener });
				selector.wakeup();
				
			} else if (key.isValid()) {
				// On an existing valid key the ops are ORed in, so READ followed by WRITE leaves
				// both set; an invalid key is left alone.
				key.interestOps(key.interestOps() | ops);
				
				selector.wakeup();
			}
			
		} catch (Throwable th) {
			if (logger.isWarnEnabled()) logger.warn(th.getMessage(), th);
		}
	}
	
	public void wakeup() {
		selector.wakeup();
	}
	
	public void run() {
		if (logger.isInfoEnabled()) MessageLog.info(logger, "IGRT0014", "[IGRT0014] The selector {0} was started", new Object[] { threadPoolName });
		
		while (selector.isOpen()) {
			try {
				rejected = false;
				
				for (SelectionKey key : selector.keys()) {
					SelectionListener session = (SelectionListener) key.attachment();
					
					// Buffered data is served without waiting for readiness: on the selector
					// thread if a reading thread already exists, otherwise through the pool.
					if (session.hasRemaining()) {
						if (session.hasReadingThread()) {
							session.onReadEvent(false);
						} else {
							if (false == rejected) {
								execute(key, () -> {
									session.onReadEvent(true);
								});
							}
						}
					} else {
						// A key whose channel was closed or cancelled is cleaned up here, and
						// onCancelledEvent runs even when close throws.
						if (false == key.isValid()) {
							try {
								key.cancel();
								key.channel().close();
							} catch (Throwable th) {
								if (logger.isDebugEnabled()) logger.debug(th.getMessage(), th);
							} finally {
								session.onCancelledEvent();
							}
						}
						
						else if (session.isRejected() && false == rejected) {
							try {
								// Gives back the interest dropped on rejection, accept for a
								// listening session and read otherwise, but only when neither is
								// set.
								if ((key.interestOps() & (SelectionKey.OP_ACCEPT | SelectionKey.OP_READ)) == 0) {
									if (session.isListening()) {
										key.interestOps(key.interestOps() | SelectionKey.OP_ACCEPT);
									} else {
										key.interestOps(key.interestOps() | SelectionKey.OP_READ);
									}
								}
								
								session.setRejected(false);
							} catch (Throwable th) {
								if (logger.isDebugEnabled()) logger.debug(th.getMessage(), th);
							}
						}
					}
				}
				
				// Blocks for at most timeout ms and returns early on wakeup.
				selector.select(timeout);
				
				for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext();) {
					try {
						SelectionKey key = it.next();
						
						// Skipped invalid keys are handled by the key scan on the next pass.
						if (false == key.isValid()) continue;
						
						SelectionListener session = (SelectionListener) key.attachment();
						
						if (key.isAcceptable()) {
							// The pool refused work earlier in this pass, so the session is marked
							// and accept interest dropped until the key scan restores it.
							if (rejected) {
								session.setRejected(true);
								key.interestOps(key.interestOps() & ~SelectionKey.OP_ACCEPT);
							} else {
								execute(key, () -> {
									try {
										session.onAcceptEvent();
									} finally {
										// execute cleared the accept interest; it is given back
										// once this accept has run.
										register(key.channel(), SelectionKey.OP_ACCEPT, session);
									}
								});
							}
						} else {
							if (key.isReadable()) {
								if (session.hasReadingThread()) {
									session.onReadEvent(false);
								} else {
									if (rejected) {
										session.setRejected(true);
										key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
									} else {
										execute(key, () -> {
											session.onReadEvent(true);
										});
									}
								}
							}
							
							if (key.isWritable()) {
								session.onWriteEvent();
								// Write interest is cleared after each write event, so a listener
								// must register OP_WRITE again to be told once more.
								key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
							}
						}
					} finally {
						// Runs on every path, the continue included; a key left in the selected
						// set would be reported again after the next select.
						it.remove();
					}
				}
				
				// Queued registrations are applied only here, on the selector thread, and channels
				// closed in the meantime are skipped.
				for (;;) {
					Object[] register = registers.poll();
					if (null == register) break;
					
					try {
						SelectableChannel channel = (SelectableChannel) register[0];
						
						if (channel.isOpen()) {
							channel.register(selector, ((Number) register[1]).intValue(), (SelectionListener) register[2]);
						}
					} catch (Throwable th) {
						if (logger.isDebugEnabled()) logger.debug(th.getMessage(), th);
					}
				}
			} catch (Throwable th) {
				// Any failure in a pass is logged and the loop carries on; it ends only once the
				// selector is closed.
				if (logger.isDebugEnabled()) logger.debug(th.getMessage(), th);
			}
		}
		
		if (logger.isInfoEnabled()) MessageLog.info(logger, "IGRT0015", "[IGRT0015] The selector {0} was stoped", new Object[] { threadPoolName });
	}
	
	/**
	 * Drops one reference through the manager; the last release closes the selector.
	 */
	public void release() {
		nioSelectorManager.releaseNioSelector(this);
	}
	
	public void shutdown() {
		try {
			// Once closed, the pending select fails and isOpen turns false, so run stops after its
			// current pass.
			selector.close();
		} catch (Throwable th) {
			if (logger.isWarnEnabled()) logger.warn(th.getMessage(), th);
		}
	}
	
	/**
	 * Hands work to the pool; accept and read interest are cleared so the key is not reselected
	 * while the worker accepts or reads.
	 */
	protected void execute(SelectionKey key, Runnable runnable) throws ClosedChannelException {
		// If the pool throws RejectedExecutionException, the session is marked, its interest
		// dropped and rejected set, which stops further dispatch in this pass.
		try {
			if (key.isValid()) key.interestOps(key.interestOps() & ~(SelectionKey.OP_ACCEPT | SelectionKey.OP_READ));
			threadPoolExecutor.execute(() -> {
				try {
					runnable.run();
				} catch (Throwable th) {
					if (logger.isWarnEnabled()) logger.warn(th.getMessage(), th);
					
				} finally {
					// Clear the interrupt flag before the worker thread is reused
					while (Thread.interrupted());
					// A finished task means the pool has room again, so the flag is cleared and
					// the selector woken to retry rejected sessions without waiting out the
					// timeout.
					if (rejected) {
						rejected = false;
						selector.wakeup();
					}
				}
			});
		} catch (RejectedExecutionException ex) {
			((SelectionListener) key.attachment()).setRejected(true);
			
			if (key.isValid()) key.interestOps(key.interestOps() & ~(SelectionKey.OP_ACCEPT | SelectionKey.OP_READ));
			rejected = true;
		}
	}
}
