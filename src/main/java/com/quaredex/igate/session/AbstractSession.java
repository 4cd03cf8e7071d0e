/*
 * Base for a connector session: it stamps request and response timing onto an AdapterParameter
 * around read and write steps that subclasses supply. The constructor refuses to build unless the
 * subclass reports itself activated, then takes its logger and adapter from the connector.
 * initialize must run before getId and getRemoteAddr return anything but null, because it fills
 * both from the subclass hooks. Write failures become coded IGateConnectorExceptions via
 * makeIGateConnectorException, and a string-keyed property map lets callers attach values to the
 * session.
 */
package com.quaredex.igate.session;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.exception.NotActivatedException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractSession implements Session {
	protected final Log  logger;
	
	protected Adapter adapter;

	private String id;

	private String remoteAddr;

	/**
	 * Plain HashMap, so a null key and null values are allowed, and getProperty returns null both
	 * for a missing key and a stored null.
	 */
	private final HashMap<String, Object> propertyMap = new HashMap<String, Object>();

	/**
	 * Millisecond time at which the last successful request started reading, not when it finished;
	 * lastWrite follows the same rule for responses.
	 */
	protected long lastRead;

	protected long lastWrite;

	protected abstract String identifyRemoteAddress();

	protected abstract String identifyId();

	protected AbstractSession(AbstractConnector connector) {
		// isActivated runs before any subclass field initializer, so its result must not depend on
		// subclass fields.
		if(!isActivated())
			throw new NotActivatedException("Session-" + getClass().getSimpleName());
		// The logger category is built from the connector id, so every session of one connector
		// logs under the same name.
		logger = LogFactory.getLog("com.quaredex.igate.connector." + connector.getId());
		adapter = connector.getAdapter();
	}

	public void initialize(AdapterParameter adapterParameter) throws Exception {
		remoteAddr = identifyRemoteAddress();
		id = identifyId();
	}

	protected abstract boolean isActivated();

	public final String getId() {
		return id;
	}

	public final String getRemoteAddr() {
		return remoteAddr;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
	}

	public Object getProperty(String key) {
		return propertyMap.get(key);
	}

	public void setProperty(String key, Object value) {
		propertyMap.put(key, value);	}

	public Object removeProperty(String key) {
		return propertyMap.remove(key);	
	}

	/**
	 * Fills the session identity into param before doReadRequest so the subclass can use it. Read
	 * exceptions propagate unwrapped, and lastRead stays unchanged when doReadRequest throws.
	 */
	public void readRequest(AdapterParameter param) throws Exception {
		try {
			param.setSession(this);
			param.setSessionId(getId());
			param.setRemoteAddr(getRemoteAddr());

			param.setRequestStartTimestamp(new Date());
			doReadRequest(param);
			lastRead = param.getRequestStartTimestamp().getTime();
		} finally {
			// The end timestamp is set even when reading fails, so both timestamps always exist
			// once the start has been set.
			param.setRequestEndTimestamp(new Date());
		}
	}

	protected abstract void doReadRequest(AdapterParameter param) throws Exception;

	public void writeResponse(AdapterParameter param) throws IGateConnectorException {
		try {
			param.setResponseStartTimestamp(new Date());
			try {
				doWriteResponse(param);
				lastWrite = param.getResponseStartTimestamp().getTime();
			} catch (Throwable t){
				// Example: with a write timeout of 5000 and a failure 6000 ms after the response
				// start, isTimeouted is true; at 3000 ms it is false; a timeout of 0 or less never
				// counts as a timeout.
				long timeout = ((AbstractConnector)getConnector()).getWriteTimeout();
				boolean isTimeouted = 0 < timeout && System.currentTimeMillis() > param.getResponseStartTimestamp().getTime() + timeout;
				throw makeIGateConnectorException(t, false, isTimeouted);
			}
		} finally {
			param.setResponseEndTimestamp(new Date());
		}
	}

	protected abstract void doWriteResponse(AdapterParameter param) throws Exception;

	public abstract void close() throws Exception;

	public void release() {}

	@Override
	public String toString() {
		return toValueObject(new ValueObject()).toString();
	}

	/**
	 * Writes id and remoteAddr into the given object and returns it; toString builds its text from
	 * this.
	 */
	public ValueObject toValueObject(ValueObject valueObject) {
		valueObject.put("id", getId());
		valueObject.put("remoteAddr", getRemoteAddr());
		return valueObject;
	}

	/**
	 * Picks one of four codes from the reading/writing and timeout/error flags; in each message
	 * {0} is the connector id and {1} the session id.
	 */
	public IGateConnectorException makeIGateConnectorException(Throwable t, boolean isReading, boolean isTimeouted) {
		final Connector connector = getConnector();
		final IGateConnectorException exception;
		if(isReading) {
			if(isTimeouted)
				exception = new IGateConnectorException(connector, adapter, t, 
						"EGRT0094", "[EGRT0094] Timeout on reading the session {1} of the connector {0}", new Object[] {connector.getId(), getId()});
			else
				exception = new IGateConnectorException(connector, adapter, t, 
						"EGRT0093", "[EGRT0093] Error on reading the session {1} of the connector {0}", new Object[] {connector.getId(), getId()});
		} else {
			if(isTimeouted)
				exception = new IGateConnectorException(connector, adapter, t, 
						"EGRT0097", "[EGRT0097] Timeout on writing the session {1} of the connector {0}", new Object[] {connector.getId(), getId()});
			else
				exception = new IGateConnectorException(connector, adapter, t, 
						"EGRT0096", "[EGRT0096] Error on writing the session {1} of the connector {0}", new Object[] {connector.getId(), getId()});
		}
		exception.timeout = isTimeouted;
		return exception;
	}
}
