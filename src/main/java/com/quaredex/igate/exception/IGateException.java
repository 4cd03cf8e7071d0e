/*
 * Exception whose message MessageGenerator builds from a code, message text and params. Each
 * instance gets a new random uuid, and the timeout flag is copied from an IGateException cause.
 */
package com.quaredex.igate.exception;

import com.quaredex.imanager.message.MessageGenerator;

import java.util.UUID;

public class IGateException extends Exception {

	private static final long serialVersionUID = 8399581995206979153L;

	public final String uuid = UUID.randomUUID().toString();
	
	public final String code;
	
	public boolean timeout;
	
	public IGateException(String code, String message, Object ... params) {
		this(null, code, message, params);
	}
	
	public IGateException(Throwable cause, String code, String message, Object ... params) {
		super(MessageGenerator.getMessage(code, message, params), cause);
		this.code = code;
		if(cause instanceof IGateException){
			timeout = ((IGateException)cause).timeout;
		}
	}

}
