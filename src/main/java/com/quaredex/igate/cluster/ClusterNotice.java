package com.quaredex.igate.cluster;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.notice.Notice;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Notice that spans the cluster: a notice for a key no local waiter holds goes to the other
 * members, so a response received on one member wakes the waiter on another.
 */
public class ClusterNotice<K> extends Notice<K> {

	@Autowired(required = false)
	protected ClusterChannel clusterChannel;

	/**
	 * Registers the notice with the cluster channel.
	 */
	@PostConstruct
	public void initialize() {
		// Without a channel the notice is never registered and notice() always stays local.
		if (null != clusterChannel)
			clusterChannel.setClusterNotice(this);
	}

	@Override
	public boolean notice(K key, Object value) throws IGateException {
		// A local waiter, or no cluster, keeps the notice local; otherwise the other members are
		// asked, waiting up to 3000 ms for one to take it.
		if (map.containsKey(key) || null == clusterChannel)
			return super.notice(key, value);
		return clusterChannel.noticeResponse(key, value, 3000L);
	}

	/**
	 * Delivers a notice that another member sent; false when no local waiter holds the key.
	 */
	public boolean noticeLocal(Object key, Object value) {
		// The lookup does not remove the waiter; a missing key simply returns false.
		NoticeEvent noticeEvent = map.get(key);
		return null != noticeEvent && notice(noticeEvent, value);
	}
}
