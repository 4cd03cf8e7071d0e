package com.quaredex.igate.connector;

/**
 * Implemented by the class named in listener.callback and built with the owning InBoundConnector.
 */
public interface CallBackConnectorListener {
    /**
     * CallBack에 대한 응답을 수신한다.
     *
     */
    Object onCallBack(Object... parameters) throws Exception;}
