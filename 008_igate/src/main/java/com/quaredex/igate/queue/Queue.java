package com.quaredex.igate.queue;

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
}
