/*
 * Outbound session that sends and returns WebtBuffer objects as they are, reusing the connection
 * handling of WebtCarraySession and replacing only its byte-array conversions.
 */
package com.quaredex.igate.session.tmax;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.session.SessionPool;

import tmax.webt.WebtBuffer;

/**
 * WebtBuffer outbound 세션
 */
public class WebtBufferSession extends WebtCarraySession
{

    public WebtBufferSession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param) throws Exception
    {
        super(connector, sessionPool, param);
    }
    
    @Override
    protected AdapterParameter generateTestAdapterParameter(long now) throws IGateConnectorException
    {
        AdapterParameter adapterParameter = super.generateTestAdapterParameter(now);
    
        Object data = adapterParameter.getRequestData();
        
        // The generated test request may carry raw bytes. They are wrapped in a carray buffer
        // because getWebtBuffer below casts request data straight to WebtBuffer and would fail on
        // a byte array.
        if (data instanceof byte[])
        {
            // WebtBuffer 생성
            WebtBuffer webtBuffer = WebtBuffer.createCarrayBuffer(this.adapter.getCharset());
            // 데이터 설정
            webtBuffer.setBytes((byte[])data, false);
            
            data = webtBuffer;
            
            adapterParameter.setRequestData(data);
        }
        
        return adapterParameter;
    }
    
    @Override
    protected WebtBuffer getWebtBuffer(AdapterParameter adapterParameter)
    {
        // Request data must already be a WebtBuffer or null; no conversion takes place.
        return (WebtBuffer)adapterParameter.getRequestData();
    }
    
    @Override
    protected Object getResponseBuffer(WebtBuffer webtBuffer)
    {
        // The reply buffer reaches the adapter as it is, null included.
        return webtBuffer;
    }
}
