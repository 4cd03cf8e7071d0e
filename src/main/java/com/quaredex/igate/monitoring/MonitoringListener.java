/*
 * Declares a callback that receives one monitoring pass's data in a single call: an instance
 * snapshot plus collections of connector, queue and thread pool snapshots.
 */
package com.quaredex.igate.monitoring;

import com.quaredex.igate.repository.mnt.ConnectorSnapshot;
import com.quaredex.igate.repository.mnt.InstanceSnapshot;
import com.quaredex.igate.repository.mnt.QueueSnapshot;
import com.quaredex.igate.repository.mnt.ThreadPoolSnapshot;

import java.util.Collection;

public interface MonitoringListener {
	
	void onMonitoring(
			InstanceSnapshot is,
			Collection<ConnectorSnapshot> cs,
			Collection<QueueSnapshot> qs,
			Collection<ThreadPoolSnapshot> ts);
}
