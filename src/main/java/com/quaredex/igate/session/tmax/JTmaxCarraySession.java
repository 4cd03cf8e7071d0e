/*
 * Inbound session for carray traffic that gives the adapter plain byte arrays instead of
 * WebtBuffer objects, by overriding the two conversion hooks of JTmaxBufferSession.
 */
package com.quaredex.igate.session.tmax;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;

import tmax.webt.WebtBuffer;

/**
 * WebtCarrayBuffer Inbound 세션
 */
public class JTmaxCarraySession extends JTmaxBufferSession
{
    
    public JTmaxCarraySession(InBoundConnector connector, AdapterParameter adapterParameter)
    {
        super(connector, adapterParameter);
    }
    
    /**
     * Hands the adapter the buffer's bytes; a missing buffer stays null.
     */
    @Override
    protected Object getRequestBuffer(WebtBuffer webtBuffer)
    {
        // byte[] 추출
        return null != webtBuffer ? webtBuffer.getBytes() : null;
    }
    
    @Override
    protected WebtBuffer getWebtBuffer(AdapterParameter adapterParameter)
    {
        // byte[] 추출
        byte[] bytes = (byte[])adapterParameter.getResponseData();
        
        // Wraps the reply bytes in a new carray buffer using the adapter's charset; with no reply
        // data the session stores a null response.
        if (null != bytes)
        {
            WebtBuffer webtBuffer = WebtBuffer.createCarrayBuffer(this.adapter.getCharset());
            
            webtBuffer.setBytes(bytes, false);
            
            return webtBuffer;
        } else
        {
            return null;
        }
    }
    
}
