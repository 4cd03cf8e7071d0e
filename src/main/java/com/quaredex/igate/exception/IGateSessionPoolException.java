/*
 * Carries a connector and adapter id along with a message code, default message and format
 * arguments, all handed unchanged to the connector exception base; the second constructor also
 * chains an underlying cause.
 */
package com.quaredex.igate.exception;

import com.quaredex.igate.connector.Connector;

/**
 * 세션풀과 관련된 Api 호출 시 발생하는 Exception 이다.
 */
public class IGateSessionPoolException extends IGateConnectorException {

	private static final long serialVersionUID = -793624410151324944L;

	public IGateSessionPoolException(final Connector connector, final String adapterId, final String code, final String defaultMessage, final Object... args) {
		super(connector, adapterId, code, defaultMessage, args);
	}

	public IGateSessionPoolException(final Connector connector, final String adapterId, final Throwable cause, final String code, final String defaultMessage, final Object... args) {
		super(connector, adapterId, cause, code, defaultMessage, args);
	}

}
