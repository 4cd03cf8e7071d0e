package com.quaredex.igate.cache;

import com.quaredex.igate.exception.IGateException;

/**
 * Cache of keyed values, such as the request contexts of the requestMap bean.
 */
public interface ICache<K, V> {

	/**
	 * Returns the value of the key, or null.
	 */
	V get(K key) throws IGateException;

	/**
	 * Stores the value under the key.
	 */
	void put(K key, V value) throws IGateException;

	/**
	 * Removes the key.
	 */
	void remove(K key) throws IGateException;
}
