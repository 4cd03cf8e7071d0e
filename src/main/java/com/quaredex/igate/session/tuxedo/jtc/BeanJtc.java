package com.quaredex.igate.session.tuxedo.jtc;

import com.quaredex.igate.connector.CallBackListenerManager;

import tmax.common.BufferAccess;
import tmax.jtc.io.TuxBuffer;
import tmax.jtmax.JtmaxService;
import tmax.webt.WebtException;

/**
 * Bridges JTMAX service calls to a callback listener chosen per request; subclasses may override
 * initialize, destroy and getListenerId.
 */
public class BeanJtc implements JtmaxService
{
    /** 서비스 호출 전에 호출되는 메소드. 환경 설정이나 초기화 작업을 위해 필요할 때만 하위 클래스에서 구현하면 된다. */
    public void initialize() throws Exception
    {
    }

    /**
     * 요청받은 서비스를 호출한다.
     * 
     * @param reqData
     *            클라이언트가 보내온 데이터.
     * @return 응답 데이터. 응답 데이터가 없는 경우에 null 을 반환해도 된다.
     * @throws WebtException
     *             호출 서비스와는 별도로 호출 도중에 발생된 것으로 파악되는 오류 메시지
     */
    public BufferAccess service(BufferAccess reqData) throws WebtException
    {
        try {
            // The cast assumes the JTMAX runtime always passes a TuxBuffer; any other buffer type
            // fails here and is rethrown as a RuntimeException.
            TuxBuffer buffer = (TuxBuffer) reqData;
            return (TuxBuffer) CallBackListenerManager.getListener(getListenerId(buffer)).onCallBack(buffer);
        } catch (Throwable e) {
            // Every failure is printed before rethrowing, so WebtException, RuntimeException and
            // Error reach the caller unchanged.
            e.printStackTrace(System.err);
            if (e instanceof WebtException) {
                throw (WebtException) e;
            }
            else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            else if (e instanceof Error) {
                throw (Error) e;
            }
            else {
                // Only checked exceptions other than WebtException are wrapped, with code 12 and
                // the original message.
                throw new WebtException(12, e.getMessage());
            }
        }
    }

    /*
     * 서비스 호출 후에 호출되는 메소드. 정리 작업을 위해 필요할 때만 하위 클래스에서 구현하면 된다.
     */
    public void destroy() throws Exception
    {
    }

    /**
     * The listener is looked up by the service name in the buffer header, so each service name
     * needs its own registered listener.
     */
    protected String getListenerId(TuxBuffer buffer)
    {
        return buffer.getHeader().getServiceName();
    }
}
