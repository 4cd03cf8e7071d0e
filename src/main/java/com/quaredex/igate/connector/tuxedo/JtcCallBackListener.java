/*
 * Serves inbound Tuxedo service calls through the JTC library. onCallBack takes the request
 * buffer, wraps it with its header's service name and flags into an AdapterParameter, and runs the
 * inbound connector's adapter. makeReply then reads the JtcBufferInBoundSession that the adapter
 * run attached to that parameter and turns it into either the reply buffer or a thrown service
 * exception. Failures other than TuxServiceException are logged, passed to ExceptionManager and
 * rethrown through makeReply as a JTC-compatible type.
 */
package com.quaredex.igate.connector.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.CallBackConnectorListener;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.session.tuxedo.JtcBufferInBoundSession;

import org.apache.commons.logging.Log;

import lombok.SneakyThrows;
import tmax.jtc.TuxServiceException;
import tmax.jtc.TuxServiceFailException;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.webt.WebtException;

public class JtcCallBackListener implements CallBackConnectorListener {

	protected final InBoundConnector inBoundConnector;
    protected final Log logger;

    public JtcCallBackListener(InBoundConnector inBoundConnector) {
        this.inBoundConnector = inBoundConnector;
        // The logger is the connector's own, so callback errors appear in that connector's log.
        logger = inBoundConnector.getLogger();
    }
    
    @Override
	public Object onCallBack(Object... args) throws Exception {
		// The cast sits outside the try, so a wrong first argument throws ClassCastException
		// straight to the caller without being logged.
		TuxBuffer tuxBuffer = (TuxBuffer)args[0];
    	// Declared before the try so the catch block can hand it to makeReply; it stays null if
    	// makeAdapterParameter fails, which is harmless because the throwable branches never read
    	// it.
    	AdapterParameter adapterParameter = null;
		try {
        	adapterParameter = makeAdapterParameter(tuxBuffer);
            // run adapter !!!
            inBoundConnector.executeAdapter(adapterParameter);
            return makeReply(tuxBuffer, adapterParameter, null);
		} catch (TuxServiceException e) {
			// Rethrown without logging, including the exceptions makeReply raises on purpose for a
			// session fail code.
			throw e;
		} catch (Throwable t) {
            if (logger.isErrorEnabled()) {
                logger.error(t.getMessage(), t);
            }
            ExceptionManager.handleException(t);
            // always throws when a throwable is given
            makeReply(tuxBuffer, adapterParameter, t);
            // This line only satisfies the return type, because makeReply throws on every branch
            // when t is non-null.
            return null;
		}
	}

    protected AdapterParameter makeAdapterParameter(TuxBuffer tuxBuffer) {
    	AdapterParameter parameter = new AdapterParameter();
        parameter.setRequestData(tuxBuffer);
        parameter.setResponseSync(true);
        TuxHeader tuxHeader = tuxBuffer.getHeader();
        // The service name and flags are stored under plain keys so the adapter can read them from
        // the parameter.
        parameter.put("tp.service", tuxHeader.getServiceName());
        parameter.put("tp.flag", tuxHeader.getSvciFlags());
        return parameter;
    }

    /**
     * SneakyThrows lets the checked TuxServiceException and WebtException escape without a throws
     * clause.
     */
    @SneakyThrows
    protected TuxBuffer makeReply(TuxBuffer tuxBuffer, AdapterParameter adapterParameter, Throwable t) {
        if (null == t) {
        	JtcBufferInBoundSession sess = (JtcBufferInBoundSession) adapterParameter.getSession();
        	TuxBuffer response = sess.getResponse();
        	Integer faicode = sess.getFailCode();
        	// A null fail code means success, and the session's response buffer is returned as the
        	// reply.
        	if(null != faicode) {
        		TuxServiceException te = null;
        		// A fail code of 11 becomes a TuxServiceFailException, and any other code becomes
        		// a TuxServiceException carrying that code; both carry the response buffer.
        		switch(faicode) {
	        		case 11: // TPESVCFAIL
	        			te = new TuxServiceFailException("", response);
	        			break;
	        		default:
	        			te = new TuxServiceException(faicode, "", response);
	        			break;
        		}
        		Integer urcode = sess.getUserCode();
        		// The user return code is attached only when the session set one.
        		if(null != urcode) {
        			te.setUrcode(urcode);
        		}
        		throw te;
        	}
        	return response;
        } else if (t instanceof WebtException) {
        	throw (WebtException)t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        } else {
        	// A checked throwable of any other type is wrapped so the caller sees a WebtException
        	// with code 12 and the original message.
        	throw new WebtException(12, t.getMessage()); // TPESYSTEM
        }
    }
}
