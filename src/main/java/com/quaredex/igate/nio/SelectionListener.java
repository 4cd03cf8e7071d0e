/*
 * Callbacks NioSelector runs for a channel's events and session state it reads to choose how to
 * dispatch them.
 */
package com.quaredex.igate.nio;

public interface SelectionListener {
	void onReadEvent(boolean useSelectorThread);
	void onWriteEvent();
	
	void onAcceptEvent();
	void onCancelledEvent();
	
	boolean isRejected();
	void setRejected(boolean rejected);
	
	boolean isClosing();
	boolean isListening();
	
	boolean hasRemaining();
	boolean hasReadingThread();
}
