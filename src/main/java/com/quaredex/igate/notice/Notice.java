/*
 * Hands one value from a notifying thread to a waiting thread, matched by key. add creates the
 * entry, wait blocks on that entry's condition up to a timeout and returns the delivered value,
 * and notice stores the value and signals. wait removes the entry whenever it finds it, so each
 * key is waited on once and can then be added again. A notice that arrives after the waiter has
 * finished returns false.
 */
package com.quaredex.igate.notice;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.imanager.message.MessageLog;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Notice<K> implements INotice<K> {
	//Variables
	protected final Log logger = LogFactory.getLog(getClass());
	
	protected ConcurrentHashMap<Object, NoticeEvent> map;
	
	protected class NoticeEvent {
		/**
		 * Each key has its own lock and condition, so waiters on different keys never contend.
		 */
		public ReentrantLock lock = new ReentrantLock();
		public Condition event = lock.newCondition();
		
		/**
		 * Checked before and after await, so a notice that comes before wait returns at once, and
		 * a wake with no notice ends in a timeout error.
		 */
		public boolean notified = false;
		/**
		 * Cleared in wait's finally; notice checks it under the lock, so a late notice returns
		 * false instead of storing a value no one reads.
		 */
		public boolean wating = true;
		
		public Object value;
	}
	
	//Methods
	
	public Notice() {
		map = new ConcurrentHashMap<Object, NoticeEvent> ();
	}
	
	//#EXTERNAL
	
	public void add(K key) throws IGateException {
		// A key already present is refused.
		if (map.containsKey(key)) throw new IGateException("EGRT0130", "[EGRT0130] The notice {0} is duplicated", new Object[] { key.toString() });
		map.put(key, new NoticeEvent());
	}
	
	public Object wait(K key, long timeout) throws IGateException {
		NoticeEvent noticeEvent = map.get(key);
		if (null == noticeEvent) throw new IGateException("EGRT0131", "[EGRT0131] The notice {0} was not founded", new Object[] { key.toString() });
		
		boolean locked = false;
		
		try {
			noticeEvent.lock.lockInterruptibly();
			locked = true;
			
			if (false == noticeEvent.notified) {
				if (logger.isDebugEnabled()) MessageLog.debug(logger, "DGRT0134", "[DGRT0134] Waiting the notice {0} until {1}", new Object[] { key.toString(), Long.toString(timeout) });
				// Releases the lock while waiting, and returns on signal, timeout or a spurious
				// wake; notified decides the result.
				noticeEvent.event.await(timeout, TimeUnit.MILLISECONDS);
				
				if (false == noticeEvent.notified) {
					IGateException iGateException = new IGateException("EGRT0133", "[EGRT0133] The notice {0} was timeouted", new Object[] { key.toString() });
					iGateException.timeout = true;
					throw iGateException;
				}
			}
			
			return noticeEvent.value;
		} catch (InterruptedException ie) {
			throw new IGateException(ie, "EGRT0132", "[EGRT0132] The notice {0} waiting is interrupted : {1}", new Object[] { key.toString(), ie.toString() });
		} finally {
			// Runs after a value, a timeout or an interrupt alike.
			noticeEvent.wating = false;
			
			if (locked) noticeEvent.lock.unlock();
			
			map.remove(key);
		}
	}
	
	public boolean notice(K key, Object value) throws IGateException {
		NoticeEvent noticeEvent = map.get(key);
		
		if (null != noticeEvent) {
			return notice(noticeEvent, value);
		} else {
			// An unknown or already finished key is logged and the call returns false.
			if (logger.isWarnEnabled()) MessageLog.warn(logger, "EGRT0131", "[EGRT0131] The notice {0} was not founded", new Object[] { key.toString() });
		}
		
		return false;
	}
	
	public void remove(K key) throws IGateException {
		map.remove(key);
	}
	
	//#INTERNAL
	
	protected boolean notice(NoticeEvent noticeEvent, Object value) {
		noticeEvent.lock.lock();

		try {
			if (false == noticeEvent.wating) return false;
			
			noticeEvent.notified = true;
			noticeEvent.value = value;
			// Wakes the waiter blocked in wait on this event.
			noticeEvent.event.signal();
			
			return true;
		} finally {
			noticeEvent.lock.unlock();
		}
	}
}
