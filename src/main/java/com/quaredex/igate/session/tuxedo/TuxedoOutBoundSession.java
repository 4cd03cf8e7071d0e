/*
 * Base for pooled outbound Tuxedo sessions: it resolves the TP service and flag to call with, and
 * turns TP errors into connector exceptions through abstract hooks that subclasses fill in.
 * getServiceName stores the chosen flag in the shared flag field, so a subclass must call it
 * before any call that passes flag on. While check runs, the testing field makes getServiceName
 * return the test service and test flag from connector properties.
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.SessionPool;

public abstract class TuxedoOutBoundSession extends AbstractPooledSession {
	public static final String TUXEDO_DOMAIN = "tuxedo.domain";
	public static final String TP_SERVICE = "tp.service";
	public static final String TP_FLAG = "tp.flag";
	public static final String TP_FLAG_SYNC = "tp.flag.sync";
	public static final String TP_FLAG_ASYNC = "tp.flag.async";
	public static final String TP_SERVICE_TEST = "tp.service.test";
	public static final String TP_FLAG_TEST = "tp.flag.test";
	public static final String TP_USER_CODE = "tp.code.user";

	/**
	 * Read once at class load, so every session of this type shares one answer.
	 */
	private static final boolean activated = IGateInstance.getInstance()
		.isActivated("com.quaredex.igate.connector.Tuxedo");

	protected boolean testing;
	protected int flag;

	public TuxedoOutBoundSession(OutBoundConnector connector, SessionPool sessionPool,
		AdapterParameter responseParameter) throws Exception {
		super(connector, sessionPool, responseParameter);
	}

	@Override
	protected String identifyRemoteAddress() {
		return connector.getSocketAddress();
	}

	@Override
	protected String identifyId() {
		// Example: address host:9000 and hashCode 100 give host:9000@2s, because 100 is 2*36+28
		// and digit 28 is s.
		return getRemoteAddr() + '@' + Integer.toString(hashCode(), 36);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quaredex.igate.session.AbstractPooledSession#isActivated()
	 */
	@Override
	protected final boolean isActivated() {
		return activated;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quaredex.igate.session.AbstractPooledSession#check()
	 */
	@Override
	public boolean check(CheckMode level, long now, long timeout) throws IGateConnectorException {
		try {
			// The finally block resets it even when the check throws, so later real calls resolve
			// the normal service.
			testing = true;
			return super.check(level, now, timeout);
		} finally {
			testing = false;
		}
	}

	@Override
	protected AdapterParameter generateTestAdapterParameter(long now)
		throws IGateConnectorException {
		// Without tp.service.test there is nothing to call, so no test parameter is built.
		if (null == connector.getProperty(TP_SERVICE_TEST, (String)null))
			return null;

		AdapterParameter adapterParameter = super.generateTestAdapterParameter(now);

		if (null == adapterParameter)
			adapterParameter = new AdapterParameter();

		generateTestParameter(adapterParameter);
		return adapterParameter;
	}

	@Override
	public IGateConnectorException makeIGateConnectorException(Throwable t, boolean reading,
		boolean timeouted) {
		// Only throwables that the subclass maps to a TP error number adjust the reading and
		// timeout flags or mark the connector in error. Any other throwable passes through with
		// the flags unchanged.
		Integer tpError = getTpErrorNo(t);

		if (null != tpError) {
			int tpErrorNo = tpError.intValue();
			reading = isReadError(tpErrorNo, reading);
			timeouted = isTimeoutError(tpErrorNo, timeouted);

			if (isSystemError(tpErrorNo))
				connector.setErrorStatus(t);
		}

		return super.makeIGateConnectorException(t, reading, timeouted);
	}

	protected abstract void generateTestParameter(AdapterParameter responseParameter);

	protected abstract Integer getTpErrorNo(Throwable t);

	protected abstract boolean isReadError(int tpError, boolean reading);

	protected abstract boolean isTimeoutError(int tpError, boolean timeouted);

	protected abstract boolean isSystemError(int tpError);

	/**
	 * The flag and the service name each take the first source that yields a value, most specific
	 * first, and an unparsable flag counts as absent. Example: tp.flag "abc" on the parameter and
	 * "8" on the interface give flag 8.
	 */
	protected String getServiceName(AdapterParameter adapterParameter) throws Exception {
		String serviceName = null;

		if (testing) {
			flag = connector.getProperty(TP_FLAG_TEST, 0);
			serviceName = connector.getProperty(TP_SERVICE_TEST, (String)null);
			return serviceName;
		} else if (adapterParameter.isReply()) {
			Interface interfaceMeta = adapterParameter.getInterface();
			Object v = adapterParameter.get(TP_FLAG);

			// A String is parsed; a value of any other type fails the String cast and is dropped
			// by the catch.
			if (v instanceof Number) {
				flag = ((Number)v).intValue();
			} else if (null != v) {
				try {
					flag = Integer.parseInt((String)v);
				} catch (Throwable t) {
					v = null;
				}
			}

			if (null == v) {
				v = interfaceMeta.getProperty(TP_FLAG, (String)null);

				if (null != v) {
					try {
						flag = Integer.parseInt((String)v);
					} catch (Throwable t) {
						v = null;
					}
				}
			}

			// As a last resort, the sync or async connector flag is picked by response mode,
			// defaulting to 0.
			if (null == v)
				flag = connector.getProperty(adapterParameter.isResponseSync() ? TP_FLAG_SYNC : TP_FLAG_ASYNC,
					0);

			serviceName = adapterParameter.getValueString(TP_SERVICE);

			if (null == serviceName)
				serviceName = interfaceMeta.getProperty(TP_SERVICE, null);

			// The final fallback is the connector's tp.service property, else the interface id.
			if (null == serviceName)
				serviceName = connector.getProperty(TP_SERVICE, interfaceMeta.getInterfaceId());
		} else {
			// A request reads the service's properties first, then the connector's, with the
			// service id as the last fallback for the name.
			Service service = adapterParameter.getService();
			Object v = service.getProperty(TP_FLAG, (String)null);

			if (null != v) {
				try {
					flag = Integer.parseInt((String)v);
				} catch (Throwable t) {
					v = null;
				}
			}

			if (null == v)
				flag = connector.getProperty(adapterParameter.isResponseSync() ? TP_FLAG_SYNC : TP_FLAG_ASYNC,
					0);

			serviceName = service.getProperty(TP_SERVICE, (String)null);

			if (null == serviceName)
				serviceName = connector.getProperty(TP_SERVICE, service.getServiceId());
		}

		return serviceName;
	}
}
