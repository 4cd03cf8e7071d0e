/*
 * Adds a start-up call and a collection of queue snapshots to the per-queue operations inherited
 * from AdapterManagerMBean, and names the bean adapter in BEAN.
 */
package com.quaredex.igate.adapter;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.mnt.QueueSnapshot;

import java.util.Collection;

public interface AdapterManager extends AdapterManagerMBean {

	static final String BEAN = "adapter";

	void startUp();


	Collection<QueueSnapshot> getSnapshots() throws IGateException;

}
