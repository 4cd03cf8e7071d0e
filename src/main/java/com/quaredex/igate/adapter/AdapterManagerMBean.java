/*
 * Declares start, stop, unload and snapshot operations on a single queue chosen by its String id,
 * each able to throw IGateException, on top of MetaMBean parameterized with String.
 */
package com.quaredex.igate.adapter;

import com.quaredex.igate.context.MetaMBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.jmx.MBean;
import com.quaredex.igate.repository.mnt.QueueSnapshot;

@MBean
public interface AdapterManagerMBean extends MetaMBean<String> {

	void startQueue(String queueId) throws IGateException;

	QueueSnapshot getSnapshot(String queueId) throws IGateException;

	void stopQueue(String queueId) throws IGateException;

	void unloadQueue(String queueId) throws IGateException;

}
