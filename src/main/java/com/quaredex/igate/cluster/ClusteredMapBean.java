package com.quaredex.igate.cluster;

import com.quaredex.igate.cache.ICache;
import com.quaredex.igate.exception.IGateException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.map.LRUMap;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Map shared by the cluster members (such as the requestMap bean). Each member keeps its entries
 * in a local LRU map of 10000 entries; puts and removes go to every member, and a local miss
 * asks the other members. Without a cluster it is a local map.
 */
public class ClusteredMapBean<K, V> implements ICache<K, V>, BeanNameAware {

	@Autowired(required = false)
	protected ClusterChannel clusterChannel;

	private String name;
	private final long timeout = 3000L;
	/**
	 * LRUMap reorders entries even on get, so every access goes through the synchronized wrapper;
	 * the least recently used entry drops once 10000 are held.
	 */
	private final Map<K, V> map = Collections.synchronizedMap(new LRUMap<>(10000));

	/**
	 * The bean name names the map in the cluster.
	 */
	@Override
	public void setBeanName(String name) {
		this.name = name;
	}

	/**
	 * Registers the map with the cluster channel.
	 */
	@PostConstruct
	public void initialize() {
		if (null != clusterChannel)
			clusterChannel.addClusterMap(name, this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public V get(K key) throws IGateException {
		// A stored null counts as a miss, so it also triggers a cluster lookup.
		V value = map.get(key);
		if (null == value && null != clusterChannel)
			value = (V) clusterChannel.getMapValue(name, key, timeout);
		return value;
	}

	@Override
	public void put(K key, V value) throws IGateException {
		// The local put comes first, so this member keeps the value even when the cluster call
		// fails or times out.
		map.put(key, value);
		if (null != clusterChannel)
			clusterChannel.putMapValue(name, key, value, timeout);
	}

	@Override
	public void remove(K key) throws IGateException {
		// Local removal comes first, as in put, so a failing cluster call still leaves the key
		// gone here.
		map.remove(key);
		if (null != clusterChannel)
			clusterChannel.removeMapValue(name, key, timeout);
	}

	/**
	 * Returns a copy of the member's own keys.
	 */
	public Collection<K> keys() {
		// Iterating a synchronizedMap's key set requires holding the map's own lock.
		synchronized (map) {
			return new ArrayList<>(map.keySet());
		}
	}

	/**
	 * Returns the member's own value of the key.
	 */
	public Object getLocal(Object key) {
		return map.get(key);
	}

	/**
	 * Stores a value that another member put.
	 */
	@SuppressWarnings("unchecked")
	public void putLocal(Object key, Object value) {
		// Unchecked casts: a value of the wrong type only shows up when a caller of get uses it.
		map.put((K) key, (V) value);
	}

	/**
	 * Removes a key that another member removed.
	 */
	public void removeLocal(Object key) {
		map.remove(key);
	}
}
