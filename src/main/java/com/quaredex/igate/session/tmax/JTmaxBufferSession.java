/*
 * Inbound session that receives a request WebtBuffer from the connector, hands it to the adapter,
 * and stores the adapter's reply for the connector to collect through getResponse, getFailCode and
 * getUserCode. doReadRequest logs the request and passes it through the getRequestBuffer hook.
 * doWriteResponse takes the reply through the getWebtBuffer hook, so a subclass can change the
 * request and reply types by overriding just those two methods. The volatile replied flag links
 * doWriteResponse and release: a reply can be stored at most once, and release reports an error
 * when a synchronous session ends without one.
 */
package com.quaredex.igate.session.tmax;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.InBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.session.AbstractInboundSession;
import com.quaredex.imanager.message.MessageLog;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtFDLKeyTable;

/**
 * WebtBuffer Inbound 세션
 */
public class JTmaxBufferSession extends AbstractInboundSession
{
    
    // TP 서비스 이름
    public static final String TP_SERVICE = "tp.service";
    
    // TP flag
    public static final String TP_FLAG = "tp.flag";
    
    // TP 실패 코드
    public static final String TP_FAIL_CODE = "tp.code.fail";
    
    // TP 사용자 코드
    public static final String TP_USER_CODE = "tp.code.user";

    
    // Activation 여부
    private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.Tmax");
    
    
    // TP 실패 코드
    protected Integer failCode;
    
    // TP 사용자 코드
    protected Integer userCode;
    
    // 응답 버퍼
    protected WebtBuffer response;
    
    // 응답 여부
    protected volatile boolean replied;
    

    public JTmaxBufferSession(InBoundConnector connector, AdapterParameter adapterParameter)
    {
        super(connector, adapterParameter);
        
        // 동기식 응답 여부
        this.replied = !adapterParameter.isResponseSync();
    }
    
    // TP 실패 코드
    public Integer getFailCode()
    {
        return this.failCode;
    }
    
    // TP 사용자 코드
    public Integer getUserCode()
    {
        return this.userCode;
    }
    
    // 응답 버퍼
    public WebtBuffer getResponse()
    {
        return this.response;
    }

    /**
     * Builds the id from hashCode() written in base 36, e.g. a hash code of 100 gives "2s"; a
     * negative hash code keeps its minus sign.
     */
    @Override
    protected String identifyId()
    {
        // 세션 아이디 생성
        return Integer.toString(hashCode(), Character.MAX_RADIX);
    }

    @Override
    protected final boolean isActivated()
    {
        return activated;
    }

    @Override
    public void close() throws Exception
    {
    }

    @Override
    public void release()
    {
        // When a synchronous session ends without a reply, this records fail code 11, which
        // getFailCode then returns. It also logs an EGRT0200 error naming the connector and
        // session, and passes the exception to ExceptionManager instead of throwing it.
        if (!this.replied)
        {
            // 응답하지 않은 경우
            this.failCode = Integer.valueOf(11);
            
            IGateConnectorException exception = new IGateConnectorException(this.connector, this.adapter, "EGRT0200", "[EGRT0200] There is no response at the session {1} on the connector {0}", new Object[] { this.connector.getId(), this.getId() });
                
            if (this.logger.isErrorEnabled())
            {
                this.logger.error(exception.getMessage());
            }
            
            // 오류 처리
            ExceptionManager.handleException(exception);
        }
    }
    
    /**
     * Logs the request buffer before conversion, then replaces the parameter's request data with
     * what getRequestBuffer returns: the same buffer here, another form in a subclass.
     */
    @Override
    protected void doReadRequest(AdapterParameter adapterParameter) throws Exception
    {
        if (this.logger.isInfoEnabled())
        {
            // The flag is read with toString, so the parameter must carry tp.flag whenever info
            // logging is on.
            MessageLog.info(this.logger, "IGRT0202", "[IGRT0202] The TP {2} with {3} at the session {1} of the connector {0}", new Object[] {this.connector.getId(),this.getId(), adapterParameter.get(TP_SERVICE), adapterParameter.get(TP_FLAG).toString()});
        }
        
        // WebtBuffer 추출
        WebtBuffer webtBuffer = (WebtBuffer)adapterParameter.getRequestData();
        
        // 로깅
        dumpRequest(adapterParameter, webtBuffer, null);
        
        // 요청 데이터 설정
        adapterParameter.setRequestData(getRequestBuffer(webtBuffer));
    }
    
    @Override
    protected void doWriteResponse(AdapterParameter adapterParameter) throws Exception
    {
        // Only the first write on a synchronous session is accepted; a second write, or any write
        // on an asynchronous session, throws IllegalStateException and leaves the stored reply
        // unchanged. Fail and user codes must be Integer or absent, or the cast fails before
        // anything is stored. replied is set before the dump, so a logging failure still counts as
        // a reply for release.
        if (!this.replied)
        {
            // 실패 코드 설정
            this.failCode = (Integer)adapterParameter.get(TP_FAIL_CODE);
            
            // 사용자 코드 설정
            this.userCode = (Integer)adapterParameter.get(TP_USER_CODE);
            
            // WebtBuffer 추출
            this.response = getWebtBuffer(adapterParameter);
            
            // 응답 여부 플래그 지정
            this.replied = true;

            // 응답 로깅
            dumpResponse(adapterParameter, this.response, null);
        } else
        {
            throw new IllegalStateException("replied");
        }
    }
    
    /**
     * 요청 객체를 가져온다.
     * 
     * @param webtBuffer	WebtBuffer
     * @return	객체
     */
    protected Object getRequestBuffer(WebtBuffer webtBuffer)
    {
        // Returns the buffer unchanged; JTmaxCarraySession overrides this to hand over the byte
        // content instead.
        return webtBuffer;
    }
    
    /**
     * WebtBuffer를 가져온다.
     * 
     * @param adapterParameter	어댑터 파라미터
     * @return	WebtBuffer
     */
    protected WebtBuffer getWebtBuffer(AdapterParameter adapterParameter)
    {
        // The adapter's response data must already be a WebtBuffer or null, or the cast fails;
        // null is stored as a null reply.
        return (WebtBuffer)adapterParameter.getResponseData();
    }
    
    /**
     * 요청에 대한 덤프를 생성한다.
     * 
     * @param adapterParameter	어댑터 파라미터
     * @param webtBuffer		WebtBuffer
     * @param fdlKeyTable		FDL 키 테이블
     */
    protected void dumpRequest(AdapterParameter adapterParameter, WebtBuffer webtBuffer, WebtFDLKeyTable fdlKeyTable)
    {
        // At trace level the whole buffer is dumped, and at debug level only up to the connector's
        // logging dump length. Below debug no dump text is built, so the cost is paid only when it
        // is logged.
        if (this.logger.isDebugEnabled())
        {
            if (this.logger.isTraceEnabled())
            {
                MessageLog.trace(this.logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { this.connector.getId(), this.getId(), WebtBufferUtils.dump(webtBuffer, Integer.MAX_VALUE, this.adapter.getCharset(), fdlKeyTable) });
            } else
            {
                MessageLog.debug(this.logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { this.connector.getId(), this.getId(), WebtBufferUtils.dump(webtBuffer, this.connector.getLoggingDumpLength(), this.adapter.getCharset(), fdlKeyTable) });
            }
        }
    }
    
    /**
     * 응답에 대한 덤프를 생성한다.
     * 
     * @param adapterParameter	어댑터 파라미터
     * @param webtBuffer		WebtBuffer
     * @param fdlKeyTable		FDL 키 테이블
     */
    protected void dumpResponse(AdapterParameter adapterParameter, WebtBuffer webtBuffer, WebtFDLKeyTable fdlKeyTable)
    {
        // Same level rules as dumpRequest, logged as written data under DGRT0095.
        if (this.logger.isDebugEnabled())
        {
            if (this.logger.isTraceEnabled())
            {
                MessageLog.trace(this.logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { this.connector.getId(), this.getId(), WebtBufferUtils.dump(webtBuffer, Integer.MAX_VALUE, this.adapter.getCharset(), fdlKeyTable) });
            } else
            {
                MessageLog.debug(this.logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { this.connector.getId(), this.getId(), WebtBufferUtils.dump(webtBuffer, this.connector.getLoggingDumpLength(), this.adapter.getCharset(), fdlKeyTable) });
            }
        }
    }
    
}
