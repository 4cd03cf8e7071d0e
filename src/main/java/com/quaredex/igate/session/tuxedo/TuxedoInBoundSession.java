/*
 * Base for inbound Tuxedo sessions: it holds the parameter keys and the reply state, and checks at
 * release time that a reply was given. Subclasses set failCode, userCode and replied when they
 * write a response. release checks replied; if no response was written, it sets fail code 11, logs
 * an EGRT0200 connector exception and passes it to ExceptionManager. getFailCode and getUserCode
 * return the codes afterwards.
 */
package com.quaredex.igate.session.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.session.AbstractInboundSession;

public abstract class TuxedoInBoundSession extends AbstractInboundSession {

	/** TP Service. */
	public static final String TP_SERVICE = "tp.service";
	/** TP Flag. */
	public static final String TP_FLAG = "tp.flag";
	/** TP Fail Code. */
	public static final String TP_FAIL_CODE = "tp.code.fail";
	/** TP User Code. */
	public static final String TP_USER_CODE = "tp.code.user";
    
    /**
     * Evaluated once when the class is loaded and shared by all instances.
     */
    private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.Tuxedo");
    protected Integer failCode;
    protected Integer userCode;
    /**
     * Volatile, so a value written by one thread is seen when release runs on another.
     */
    protected volatile boolean replied = false;
    
	/**
	 * 생성자
	 */
	public TuxedoInBoundSession(InBoundConnector connector, AdapterParameter parameter) {
		super(connector, parameter);
	}

	@Override
	protected String identifyId() {
		// The id is the hash code in base 36; for example, 1295 gives "zz".
		return Integer.toString(this.hashCode(), 36);
	}
	
	@Override
	protected final boolean isActivated() {
		return activated;
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public void release() {
		// no response was written before release
		if (!this.replied) {
			// Set before the exception is raised, so getFailCode returns 11 after a release with
			// no reply.
			this.failCode = 11;
			// IGateConnectorException
			final IGateConnectorException exception =
					new IGateConnectorException(this.connector, this.adapter, "EGRT0200", "[EGRT0200] There is no response at the session {1} on the connector {0}", new Object[] { this.connector.getId(), this.getId() });
			// check logging
			if (logger.isErrorEnabled()) {
				logger.error(exception.getMessage());
			}
			// ExceptionManager
			ExceptionManager.handleException(exception);
		}
	}

    /**
     * 응답후, 오류 코드를 얻는다.
     */
    public Integer getFailCode() {
        return this.failCode;
    }

    /**
     * 응답후, User 코드를 얻는다. 
     */
    public Integer getUserCode() {
        return this.userCode;
    }
	
}
