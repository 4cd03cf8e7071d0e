package com.quaredex.igate.queue;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateAdapterException;

public interface Queue {
	
	/**
	 * The spelling Stoping is part of the enum constant name; renaming it changes names seen by
	 * anything that stores or compares them.
	 */
	public enum Status {
		Down,
		Starting,
		Stoping,
		Fail,
		Warn,
		Normal,
		Undeployed
	}
	
	public String getId();
	
	public Status getStatus();
	
	public char getQueueMode();
	
	public int getMessageCount();
	
	public int getMessageMax();
	
	public boolean isMessageWarning();

	public int getConsumerCount();
	
	public int getConsumerMax();
	
	public boolean isConsumerWarning();

	/** Whether the queue runs now (not down, stopping, failed or undeployed). */
	public boolean isActive();

	public long getConsumerIdleTime();

	public int getRetryCount();

	public long getRetryInterval();

	public boolean isAutoStart();

	/** Whether messages are delivered one at a time in their order. */
	public boolean isOrdered();

	public void start() throws IGateAdapterException;

	/** Puts one message on the queue with the given priority. */
	public void push(AdapterParameter adapterParameter, int priority) throws IGateAdapterException;

	/** Redelivers the messages stored for a later delivery. */
	public void check() throws IGateAdapterException;

	public void stop() throws IGateAdapterException;

	/** Waits up to timeoutMillis for the consumers to end; true when they have. */
	public boolean isFinished(long timeoutMillis);
}
