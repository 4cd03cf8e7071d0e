/*
 * Adds adapter and connector ids to IGateException. The four constructors all end in the last one,
 * which passes cause, code, message and params to the parent and keeps only the ids of the given
 * objects.
 */
package com.quaredex.igate.exception;

import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.repository.meta.Adapter;

public class IGateConnectorException extends IGateException {
	
	private static final long serialVersionUID = -719945007741644056L;
	
	public final String adapterId;
	
	public final String connectorId;

	public IGateConnectorException(Connector connector, Adapter adapter, String code, String message, Object ... params){
		// A null adapter or connector leaves its id null rather than failing, here and in the
		// other constructors.
		this(connector, null!= adapter ? adapter.getAdapterId() : null, null, code, message, params);
	}
	
	public IGateConnectorException(Connector connector, Adapter adapter, Throwable cause, String code, String message, Object ... params){
		this(connector, null!= adapter ? adapter.getAdapterId() : null, cause, code, message, params);
	}
	
	public IGateConnectorException(Connector connector, String adapterId, String code, String message, Object ... params){
		this(connector, adapterId, null, code, message, params);
	}
	
	public IGateConnectorException(Connector connector, String adapterId, Throwable cause, String code, String message, Object ... params){
		super(cause, code, message, params);
		this.adapterId = adapterId;
		this.connectorId = null!= connector ? connector.getId() : null;
	}

}
