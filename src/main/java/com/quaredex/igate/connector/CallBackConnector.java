/*
 * Runs an inbound connector whose requests arrive through callbacks rather than through a session
 * read. On start it instantiates the class named by listener.callback and passes itself to that
 * class. It then runs the inherited start and, only if that succeeds, registers a wrapper listener
 * with CallBackListenerManager under listener.id, falling back to the connector id. Each callback
 * resets the transaction context variables before handing its parameters to the loaded listener,
 * and stopping unregisters the wrapper before the inherited stop runs.
 */
package com.quaredex.igate.connector;

import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.repository.meta.Adapter;

import java.lang.reflect.InvocationTargetException;

import org.springframework.util.ClassUtils;

/**
 * CallBack Listener를 등록하여 요청을 처리하는 InBound connector
 *
 */
public class CallBackConnector extends InBoundConnector {
    
    /**
    * CallBack Listener 클래스
    */
    public static final String LISTENER_CALLBACK = "listener.callback";
    
    /**
    * CallBack Listener ID
    */
    public static final String LISTENER_ID = "listener.id";
    
    /**
     * Loaded in doStart from the listener.callback class, which must have a constructor taking an
     * InBoundConnector; it receives every callback's parameters.
     */
    private CallBackConnectorListener connectorCallBackListener;
    /**
     * Wrapper registered with the manager; it stays null while nothing is registered, which doStop
     * uses to decide whether to unregister.
     */
    private ICallBackListener callBackListener;
    
    
    /**
    * CallBack 커넥터를 생성한다.
    */
    public CallBackConnector(com.quaredex.igate.repository.meta.Connector connector, Adapter adapter) throws Throwable {
        
        super(connector, adapter);    
    }
    
    
    /**
    * 해당 CallBack 커넥터를 수행한다.
    */
    @SuppressWarnings("unchecked")
	@Override
    protected boolean doStart() throws Exception {
      
        try {
            connectorCallBackListener = (CallBackConnectorListener) ClassUtils.forName(getProperty(LISTENER_CALLBACK, (String) null), null)
                    .getConstructor(InBoundConnector.class).newInstance(this);
        } catch (Throwable t) {
            // Unwraps an exception thrown inside the listener constructor so that EGRT0062 reports
            // the real cause.
            if (t instanceof InvocationTargetException)
                t = t.getCause();
            
            throw new IGateConnectorException(this, adapter, t, "EGRT0062", "[EGRT0062] Fail to load the connector {0} : {1}", new Object[] {getId(), t.toString()});
        }
        
        // The inherited start loads the session class, and the wrapper is registered only when it
        // returns true, so a failed start leaves nothing registered.
        boolean result = super.doStart();
        if (result) {
            final String id = getProperty(LISTENER_ID, getId());
            callBackListener = new ICallBackListener() {
                public String getId() {
                    return id;
                }
                
                @Override
                public Object onCallBack(Object... parameters) throws Exception {
                    // Resets the transaction context variables before each delegation, as
                    // executeAdapter does for session-based requests.
                    CallBackConnector.this.transactionContextBean.initVariables();
                    return connectorCallBackListener.onCallBack(parameters);
                }
            };
            
            CallBackListenerManager.register(callBackListener);
        }
        
        return result;
    }
    
    /**
    * 현재 수행되고 있는 CallBack 커넥터를 중지시킨다.
    */
    @Override
    protected void doStop(boolean waitForComplete) throws Exception {
        try {
            if (null != callBackListener) { //중지 or 강제 중지시 수행
                CallBackListenerManager.unregister(callBackListener);
                callBackListener = null;
            }
        } finally {
            // Placed in finally so the inherited stop still runs if unregistering throws.
            super.doStop(waitForComplete);
        }
    }
}
