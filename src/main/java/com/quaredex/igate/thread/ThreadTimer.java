/*
 * Interrupts threads that overrun a deadline. A thread calls setTimer with a timeout in
 * milliseconds and clearTimer when it is done. One background thread keeps entries sorted by
 * expiry and interrupts each thread whose time has passed. It then sleeps on the entry set's
 * monitor until the next expiry or until an add or remove wakes it. Entries live in both a sorted
 * set and a thread-keyed map, always changed together under the set's lock.
 */
package com.quaredex.igate.thread;

import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.imanager.message.MessageLog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class ThreadTimer {
	protected final Log logger = LogFactory.getLog(getClass());

	protected static ThreadTimer SINGLETON;

	/**
	 * Acts on the calling thread; a second call from the same thread replaces its earlier
	 * deadline.
	 */
	public static void setTimer(final long timeout) {
		SINGLETON.addTimerEntry(timeout, Thread.currentThread());
	}

	/**
	 * Removes the deadline, then the loop clears any interrupt the timer already delivered so it
	 * does not carry into later work.
	 */
	public static void clearTimer() {
		SINGLETON.removeTimerEntry(Thread.currentThread());
		// 모든 interrupt 처리가 완료될 때까지 block
		while (Thread.interrupted())
			;
	}

	private Set<TimerEntry> timerEntries;
	private Map<Thread, TimerEntry> timerEntriesMap;
	private Thread thread;
	private boolean flag = true;

	@PostConstruct
	public void initialize() {
		// ordered by expiry time; the thread id keeps entries with equal times distinct
		timerEntries = new TreeSet<TimerEntry>(Comparator.comparingLong((TimerEntry entry) -> entry.time)
				.thenComparingLong(entry -> entry.thread.getId()));
		timerEntriesMap = new HashMap<Thread, TimerEntry>();
		thread = new Thread(() -> {
			long curr = 0;
			while (flag) {
				long first = 0;
				synchronized (timerEntries) {
					Iterator<TimerEntry> it = timerEntries.iterator(); 
					try {
						while (it.hasNext()) {
							TimerEntry timerEntry = it.next();
							curr = System.currentTimeMillis();
							// Entries are in expiry order, so the first future one ends the scan
							// and sets how long to wait.
							if (timerEntry.time > curr) {
								first = timerEntry.time;
								break;
							}
							try {
								timerEntry.thread.interrupt();
							} catch (Throwable th) {
								if (logger.isWarnEnabled()) {
									logger.warn(th.getMessage(), th);
								}
							}
							it.remove();
							timerEntriesMap.remove(timerEntry.thread);						
						}
					} catch (Throwable th) {
						// After an unexpected failure the loop retries about one second later
						// instead of spinning.
						first = curr + 1000l;
						ExceptionManager.handleException(th);
					}
					try {
						if (0l == first) {
							// With no pending entries the thread waits until an add, remove or
							// shutdown notifies it. Otherwise it waits until the next expiry, for
							// example 250 ms for an entry due at curr + 250.
							timerEntries.wait();
						} else {
							timerEntries.wait(first - curr);
						}
					} catch (Throwable th) {
						if (logger.isWarnEnabled()) {
							logger.warn(th.getMessage(), th);
						}
					}
				}
			}
		}, getClass().getSimpleName());
		thread.start();
		SINGLETON = this;
		if (logger.isInfoEnabled()) {
			MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized", new Object[0]);
		}
	}
	@PreDestroy
	public void shutdown() {
		synchronized (timerEntries) {
			flag = false;
			timerEntries.notifyAll();
		}
		thread.interrupt();
	}

	protected void addTimerEntry(final long timeout, final Thread thread) {
		TimerEntry timerEntry = new TimerEntry(timeout + System.currentTimeMillis(), thread);
		synchronized (timerEntries) {
			TimerEntry timerEntry2 = timerEntriesMap.put(thread, timerEntry);
			if (null != timerEntry2) {
				timerEntries.remove(timerEntry2);
			}
			timerEntries.add(timerEntry);
			timerEntries.notifyAll();
		}
	}
	protected void removeTimerEntry(final Thread thread) {
		synchronized (timerEntries) {
			TimerEntry timerEntry = timerEntriesMap.remove(thread);
			if (null != timerEntry) {
				timerEntries.remove(timerEntry);
				timerEntries.notifyAll();
			}
		}
	}

	protected class TimerEntry {
		final long time;
		final Thread thread;

		TimerEntry(final long time, final Thread thread) {
			this.time = time;
			this.thread = thread;
		}
	}
}
