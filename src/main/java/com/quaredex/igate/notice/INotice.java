/*
 * Contract for a keyed one-shot handoff: register a key, wait for its value, deliver one, or
 * discard it.
 */
package com.quaredex.igate.notice;

import com.quaredex.igate.exception.IGateException;

public interface INotice<K> {
	public final static String BEAN = "notice";
	
	void add(K key) throws IGateException;
	Object wait(K key, long timeout) throws IGateException;
	boolean notice(K key, Object value) throws IGateException;
	void remove(K key) throws IGateException;
}
