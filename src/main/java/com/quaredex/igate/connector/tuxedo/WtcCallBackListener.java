/*
 * Serves inbound Tuxedo calls through WebLogic WTC. onCallBack reads the request data, service
 * name and flags from the TPServiceInformation into an AdapterParameter, then runs the connector's
 * adapter. makeReply copies the response and user code from the WtcBufferInBoundSession into that
 * same TPServiceInformation and returns it as the Reply. If the session holds a fail code,
 * makeReply throws an exception carrying it instead. Failures other than TPException are logged,
 * passed to ExceptionManager and rethrown through makeReply.
 */
package com.quaredex.igate.connector.tuxedo;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.CallBackConnectorListener;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.session.tuxedo.WtcBufferInBoundSession;

import org.apache.commons.logging.Log;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TPServiceInformation;

public class WtcCallBackListener implements CallBackConnectorListener {

	protected final InBoundConnector inBoundConnector;
    protected final Log logger;

    public WtcCallBackListener(InBoundConnector inBoundConnector) {
        this.inBoundConnector = inBoundConnector;
        logger = inBoundConnector.getLogger();
    }
    
    @Override
	public Object onCallBack(Object... args) throws Exception {
		// The cast is outside the try, so a wrong argument type escapes unlogged.
		TPServiceInformation serviceInformation = (TPServiceInformation)args[0];
    	AdapterParameter adapterParameter = null;
		try {
        	adapterParameter = makeAdapterParameter(serviceInformation);
            // run adapter !!!
            inBoundConnector.executeAdapter(adapterParameter);
            return makeReply(serviceInformation, adapterParameter, null);
		} catch (TPException e) {
			// TPException passes through unlogged; this covers the exceptions makeReply raises for
			// a fail code and any TPException thrown while reading the service information.
			throw e;
		} catch (Throwable t) {
            if (logger.isErrorEnabled()) {
                logger.error(t.getMessage(), t);
            }
            ExceptionManager.handleException(t);
            // always throws when a throwable is given
            makeReply(serviceInformation, adapterParameter, t);
            // This line is never reached, because makeReply throws for every non-null t.
            return null;
		}
	}

    protected AdapterParameter makeAdapterParameter(TPServiceInformation serviceInformation) throws TPException {
    	AdapterParameter parameter = new AdapterParameter();
        parameter.setRequestData(serviceInformation.getServiceData());
        // Request data, service name and flags come straight from the WTC service information; the
        // two strings are the keys the adapter reads.
        parameter.setResponseSync(true);
        parameter.put("tp.service", serviceInformation.getServiceName());
        parameter.put("tp.flag", serviceInformation.getServiceFlags());
        return parameter;
    }

    protected Reply makeReply(TPServiceInformation serviceInformation, AdapterParameter adapterParameter, Throwable t) throws TPException {
        if (null == t) {
        	WtcBufferInBoundSession sess = (WtcBufferInBoundSession) adapterParameter.getSession();
        	// The reply buffer is set before the fail code is checked, so the exceptions thrown
        	// below still carry the response inside serviceInformation.
        	serviceInformation.setReplyBuffer(sess.getResponse());
        	Integer urcode = sess.getUserCode();
        	if(null != urcode) {
        		// The user code is stored before the fail code check so gettpurcode() in the
        		// exceptions returns it.
        		serviceInformation.settpurcode(urcode);
        	}
        	Integer faicode = sess.getFailCode();
        	if(null == faicode) {
        		// On success the service information object itself is the Reply.
        		return serviceInformation;
        	}
    		// Codes 10 and 11 raise a TPReplyException, which delivers the reply along with the
    		// failure; any other code raises a plain TPException with that code.
    		switch(faicode) {
        		case 10: // TPESVCERR
        		case 11: // TPESVCFAIL
        			throw new TPReplyException(faicode, 0, serviceInformation.gettpurcode(), 0, serviceInformation);
        		default:
        			throw new TPException(faicode, 0, serviceInformation.gettpurcode(), 0, serviceInformation);
    		}
        } else if (t instanceof TPException) {
        	throw (TPException)t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        } else {
        	// Other checked throwables become a TPESYSTEM TPException that keeps the message.
        	throw new TPException(TPException.TPESYSTEM, t.getMessage());
        }
    }
}
