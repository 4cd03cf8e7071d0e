/*
 * Unchecked exception that carries only a message, passed straight to RuntimeException.
 */
package com.quaredex.igate.exception;

public class NotActivatedException extends RuntimeException {

	private static final long serialVersionUID = -4501254948365810547L;

	public NotActivatedException(final String message) {
		super(message);
	}

}
