package com.quaredex.igate.connector;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;

import org.apache.commons.logging.Log;

/**
 * Inbound side of a connector, which passes received requests to the adapter.
 */
public interface IInBoundConnector extends Connector {
    /**
     * 로거를 반환한다.
     *
     */
    Log getLogger();
    
    /**
     * 해당 어댑터 파리미터를 수행한다.
     *
     * @param request 수행할 어댑터 파라미터
     */
    void executeAdapter(AdapterParameter request) throws IGateException;
}
