/*
 * Pooled outbound session that calls Tmax TP services over one WebtConnection, sending byte-array
 * request data as a carray buffer and returning the reply's bytes. doWriteRequest first resolves
 * the service name and call flag through getServiceName, then sends with tpacall. For a
 * synchronous call it keeps the call descriptor, which doReadResponse passes to tpgetrply and then
 * clears. The flag, the call descriptor and the testing switch are instance state shared by these
 * calls, so a write must come before its read, and check sets testing only for the length of a
 * health-check call.
 */
package com.quaredex.igate.session.tmax;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateConnectorException;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.AbstractPooledSession;
import com.quaredex.igate.session.SessionPool;
import com.quaredex.imanager.message.MessageLog;

import java.lang.reflect.Constructor;

import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtException;
import tmax.webt.WebtFDLKeyTable;
import tmax.webt.io.WebtBufferImpl;

/**
 * WebtConnection 세션
 */
public class WebtCarraySession extends AbstractPooledSession
{
    
    // 접속 해제 타임아웃 속성
    public static final String TMAX_DISCONNECT_TIMEOUT = "tmax.disconnect.timeout";
    
    // TP 서비스 이름
    public static final String TP_SERVICE = "tp.service";
    
    // TP flag
    public static final String TP_FLAG = "tp.flag";

    // TP 동기 flag
    public static final String TP_FLAG_SYNC = "tp.flag.sync";

    // TP 비동기 flag
    public static final String TP_FLAG_ASYNC = "tp.flag.async";

    // TP 테스트 서비스 
    public static final String TP_SERVICE_TEST = "tp.service.test";

    // TP 테스트 flag
    public static final String TP_FLAG_TEST = "tp.flag.test";

    /**
     * Extended 생성자 유무
     * 
     * 생성자 없으면 WebtConnection(adress, port, isReusable, timeout), 있으면 WebtConnection(adress, port, isReusable, timeout, disconnectTimeout)
     */
    private static Constructor<WebtConnection> extendedConstructor;
    
    
    // Activation 여부
    private static final boolean activated;


    /**
     * Resolved once at class load. If WebtConnection has the five-argument constructor that takes
     * a disconnect timeout, it is kept for the session constructor; any failure in the lookup
     * leaves it null, and the four-argument constructor is used.
     */
    static
    {
        activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.connector.Tmax");
        try 
        {
            extendedConstructor = WebtConnection.class.getConstructor(String.class, int.class, boolean.class, int.class, int.class);
        } catch (Throwable t) 
        {
        	extendedConstructor = null;
        }
    }
    
    // WebtConnection 객체
    protected final WebtConnection webtConnection;
    
    // 테스트 여부
    protected boolean testing;
    
    // 동기 콜 디스크립터
    private int callDescriptor = 0;
    
    // flag
    private int flag;
    
    /**
     * Creates the WebtConnection while the session is built. The connect timeout in milliseconds
     * is rounded up to whole seconds, e.g. 1500 ms gives 2 s and 1000 ms gives 1 s.
     */
    public WebtCarraySession(OutBoundConnector connector, SessionPool sessionPool, AdapterParameter param) throws Exception
    {
        super(connector, sessionPool, param);
        
        // 연결 타임아웃 추출(초 단위)
        int timeout = (int)((connector.getConnectTimeout() + 999) / 1000L);
        
        // tmax.disconnect.timeout is read in milliseconds, defaults to the connect timeout, and is
        // rounded up to seconds the same way. Errors from the reflective call surface as
        // reflection exceptions from this constructor.
        if (null != extendedConstructor) {
            // 접속 해제 타임아웃 추출
        	long disconnectTimeout = connector.getProperty(TMAX_DISCONNECT_TIMEOUT, connector.getConnectTimeout());
        	webtConnection = extendedConstructor.newInstance(connector.getSocketAddress(), connector.getSocketPort(), true, timeout,(int)((disconnectTimeout + 999) / 1000L));
        } else {
        	webtConnection = new WebtConnection(connector.getSocketAddress(), connector.getSocketPort(), true, timeout);
        }
    }

    @Override
    protected String identifyRemoteAddress()
    {
        // 원격지 주소
        return webtConnection.getAddress();
    }

    /**
     * The id has the form address:port@connectionId.
     */
    @Override
    protected String identifyId()
    {
        // 세션 아이디 생성
        return new StringBuffer(this.getRemoteAddr()).append(':').append(this.webtConnection.getPort()).append('@').append(this.webtConnection.getConnectionId()).toString();
    }

    @Override
    protected final boolean isActivated()
    {
        return activated;
    }

    @Override
    public boolean hasWriteAck()
    {
        // True only while a synchronous call is outstanding: asynchronous sends never store a
        // descriptor, and doReadResponse and close reset it to 0.
        return 0 != this.callDescriptor;
    }
    
    @Override
    public boolean isOpen()
    {
        // Reports the WebtConnection handle state, the same test close uses to decide whether
        // there is anything to close.
        return webtConnection.isValidHandle();
    }

    @Override
    public boolean check(CheckMode checkMode, long timeout, long interval) throws IGateConnectorException
    {
        // 테스트 서비스 추출
        String serviceName = this.connector.getProperty(TP_SERVICE_TEST, (String)null);
        
        // Without a configured test service the check only probes the connection. An Initial check
        // marks the session checked and returns false without touching it. Any other mode calls
        // checkConnection with the timeout rounded up to seconds, e.g. 2500 ms becomes 3.
        if (null == serviceName)
        {
            // 테스트 서비스가 등록되어 있지 않은 경우
            switch (checkMode)
            {
                case Initial: // 초기화시 체크하지 않는다
                	setChecked(checkMode);
                    return false;
                default:
                    break;
            }
            
            // 접속 상태 체크 (초 단위)
            if (!this.webtConnection.checkConnection((int)((timeout + 999L) / 1000L)))
            {
                // A failed probe closes the session, logging any close error only at debug level,
                // and then reports EGRT0099 with an empty reason.
                try
                {
                    // 세션 종료
                    close();
                } catch (Throwable t)
                {
                    if (this.logger.isDebugEnabled())
                    {
                        this.logger.debug(t.getMessage(), t);
                    }
                }

                throw new IGateConnectorException(this.connector, this.adapter, "EGRT0099", "[EGRT0099] Fail to check the session {1} of the connector {0} : {2}", new Object[] { this.connector.getId(), this.getId(), "" });
            }
            
            // 체크된 시간 갱신
            setChecked(checkMode);
            
            return true;
        } else
        {
        	// 테스트 플래그 설정
        	try {
            	// testing makes getServiceName choose the test service and test flag while the
            	// parent check writes the test request. The finally block clears it even if the
            	// check throws, so ordinary requests are not redirected.
            	this.testing = true;
            	// 부모 호출(테스트 AdapterParameter 생성 및 write procedure 호출)
            	return super.check(checkMode, timeout, interval);
        	}
        	finally {
            	this.testing = false;
        	}
        }
    }
    
    @Override
    protected AdapterParameter generateTestAdapterParameter(long now) throws IGateConnectorException
    {
        // 부모 호출
        AdapterParameter adapterParameter = super.generateTestAdapterParameter(now);
        
        // Ensures the health check has a parameter to send even when the parent builds none.
        if (null == adapterParameter)
        {
            adapterParameter = new AdapterParameter();
        }
        
        return adapterParameter;
    }
    
    /**
     * getServiceName runs first because it also sets flag, which both the log line and tpacall
     * use.
     */
    @Override
    protected void doWriteRequest(AdapterParameter adapterParameter, long timeout) throws Exception
    {
        // 서비스 이름 추출
        String serviceName = getServiceName(adapterParameter);
        
        if (this.logger.isInfoEnabled())
        {
            MessageLog.info(this.logger, "IGRT0202", "[IGRT0202] The TP {2} with {3} at the session {1} of the connector {0}", new Object[] {this.connector.getId(),this.getId(), serviceName, Integer.toString(this.flag)});
        }
        
        // WebtBuffer 추출
        WebtBuffer webtBuffer = getWebtBuffer(adapterParameter);
        
        // 데이터 로깅
        dumpRequest(adapterParameter, webtBuffer, null);

        // The TP timeout is set before every send, rounded up to seconds like the connect timeout.
        // Any failure closes the session before the error is rethrown.
        try 
        {
            // 타임아웃 설정 (초 단위)
            this.webtConnection.setTPtimeout((int)((timeout + 999L) / 1000L));
            
            // The call is treated as synchronous when the parameter asks for a synchronous
            // response or when the flag's bit of value 4 is clear; only then is the returned
            // descriptor kept for doReadResponse. Otherwise the descriptor is dropped and
            // callDescriptor stays 0.
            if (adapterParameter.isResponseSync() || 4 != (4 & this.flag))
            {
                // 동기 서비스 요청
            	this.callDescriptor = this.webtConnection.tpacall(webtBuffer, serviceName, this.flag);
            } else
            {
            	// 비동기 요청
            	this.webtConnection.tpacall(webtBuffer, serviceName, this.flag);
            }
        } catch (Throwable e)
        {
            close();
            throw e;
        }
    }

    /**
     * Reads the reply for the descriptor stored by doWriteRequest, using the same flag, logs it,
     * and stores its bytes through getResponseBuffer; a null reply gives null response data.
     */
    @Override
    protected void doReadResponse(AdapterParameter adapterParameter, long timeout) throws Exception
    {
        // 응답 데이터
    	WebtBufferImpl webtBuffer = null;
        
        // On failure close runs before the finally block, so the descriptor is still set and gets
        // cancelled with tpcancel. The finally block then resets it whether or not a reply
        // arrived.
        try 
        {
            // 응답 데이터 추출
        	webtBuffer = this.webtConnection.tpgetrply(this.callDescriptor, this.flag);
        } catch (Throwable e)
        {
            // 세션 종료
        	close();
            throw e;
        }
        finally
        {
            // 콜 디스크립터 초기화
        	this.callDescriptor = 0;
        }
        
        // 응답 데이터 로깅
        dumpResponse(adapterParameter, webtBuffer, null);
        
        // 응답 데이터 설정
        adapterParameter.setResponseData(getResponseBuffer(webtBuffer));
    }
    
    @Override
    public IGateConnectorException makeIGateConnectorException(Throwable throwable, boolean reading, boolean timeout)
    {
        // For Tmax errors the TP error code can override the caller's read and timeout hints, and
        // some codes also put the connector into error status before the generic exception is
        // built. Other throwables keep the hints as given.
        if (throwable instanceof WebtException)
        {
            // Tmax 오류 코드 추출
            int tpError = ((WebtException)throwable).getTPError();
            
            // 읽기 오류 여부 구분
            reading = this.isReadError(tpError, reading);
            
            // 타임아웃 오류 여부 구분
            timeout = this.isTimeoutError(tpError, timeout);
            
            if (this.isSystemError(tpError))
            {
                // 시스템 오류인 경우
                this.connector.setErrorStatus(throwable);
            }
        }
        
        return super.makeIGateConnectorException(throwable, reading, timeout);
    }
    
    /**
     * Synchronized so concurrent closes run one at a time. Does nothing when the handle is no
     * longer valid. Otherwise it cancels an outstanding call, clears the descriptor even if
     * cancelling fails, and closes the connection, logging failures as warnings instead of
     * throwing them.
     */
    @Override
    public synchronized void close() throws Exception
    {
        // 핸들이 유효한 경우
        if (this.webtConnection.isValidHandle()) 
        {
            try 
            {
                if (0 != this.callDescriptor)
                {
                    this.webtConnection.tpcancel(this.callDescriptor);
                }
            } catch (Throwable t) 
            {
                if (this.logger.isWarnEnabled())
                {
                    this.logger.warn(t.getMessage(), t);
                }
            } finally 
            {
            	this.callDescriptor = 0;
            }
            
            try 
            {
                // 연결 해제
                this.webtConnection.close();
            } catch (Throwable t) {
                if (this.logger.isWarnEnabled())
                {
                    this.logger.warn(t.getMessage(), t);
                }
            }
        }
    }
    
    /**
     * 서비스 이름을 추출한다.
     * 
     * @param adapterParameter	어댑터 파라미터
     * @return	서비스 이름
     * @throws Exception	오류
     */
    protected String getServiceName(AdapterParameter adapterParameter) throws Exception
    {
        // Resolves the service name and, as a side effect, sets flag; flag is overwritten on every
        // call, so each request uses only its own settings.
        String serviceName = null;
        Object value = null;
        
        // During a health check the connector's tp.flag.test (default 0) and tp.service.test are
        // used, and the parameter is not consulted.
        if (this.testing) 
        {
            // 테스트 플래그 설정
            this.flag = this.connector.getProperty(TP_FLAG_TEST, 0);
            // 테스트 서비스네임 추출
            return this.connector.getProperty(TP_SERVICE_TEST, (String)null);
        } else if (adapterParameter.isReply())
        {
            // For a reply the flag comes from the parameter's tp.flag (a Number, or a String
            // holding an integer), then the interface's tp.flag, then the connector's sync or
            // async flag, which defaults to 0. A value that fails to parse or cast is set to null
            // so the next source is tried, e.g. a parameter value "x" falls through to the
            // interface property.
            Interface _interface = adapterParameter.getInterface();
            
            // 설정된 flag 추출
            if ((value = adapterParameter.get(TP_FLAG)) instanceof Number)
            {
                // 정수인 경우
                this.flag = ((Number)value).intValue();
            } else if (null != value)
            {
                try 
                {
                    this.flag = Integer.parseInt((String)value);
                } catch (Throwable t) 
                {
                    value = null;
                }
            }
            
            if (null == value)
            {
                // 설정된 flag 추출
                value = _interface.getProperty(TP_FLAG, (String)null);
                
                if (null != value)
                {
                    try 
                    {
                        this.flag = Integer.parseInt((String)value);
                    } catch (Throwable t) 
                    {
                        value = null;
                    }
                }
            }
            
            if (null == value)
            {
                // 설정된 flag 추출
                this.flag = this.connector.getProperty(adapterParameter.isResponseSync() ? TP_FLAG_SYNC : TP_FLAG_ASYNC, 0);
            }
            
            // 응답 핸들러 서비스 추출
            serviceName = adapterParameter.getValueString(TP_SERVICE);
            
            // The service name follows the same order: parameter, interface, then the connector's
            // tp.service with the interface id as its default.
            if (null == serviceName)
            {
                // 명세에 설정된 응답 핸들러 서비스 추출
                serviceName = _interface.getProperty(TP_SERVICE, (String)null);
            }
            
            if (null == serviceName)
            {
                // 설정된 응답 핸들러 서비스 추출
                serviceName = this.connector.getProperty(TP_SERVICE, _interface.getInterfaceId());
            }
        } else 
        {
            // For a plain request the service's tp.flag is used when it parses, otherwise the
            // connector's sync or async flag. The name comes from the service's tp.service, else
            // the connector's tp.service, else the service id.
            Service service = adapterParameter.getService();
            
            // 서비스 설정에 등록한 flag 추출
            value = service.getProperty(TP_FLAG, (String)null);
            
            if (null != value)
            {
                try 
                {
                    this.flag = Integer.parseInt((String)value);
                } catch (Throwable t) 
                {
                    value = null;
                }
            }
            
            if (null == value)
            {
                // 설정된 flag 추출
                this.flag = this.connector.getProperty(adapterParameter.isResponseSync() ? TP_FLAG_SYNC : TP_FLAG_ASYNC, 0);
            }
            
            // 서비스 설정에 등록된 서비스 추출
            serviceName = service.getProperty(TP_SERVICE, (String)null);
            
            if (null == serviceName) 
            {
                // 설정된 서비스 추출
                serviceName = this.connector.getProperty(TP_SERVICE, service.getServiceId());
            }
        }
        
        return serviceName;
    }
    
    /**
     * 어댑터 파라미터로부터 WebtBuffer를 생성한다.
     * 
     * @param adapterParameter	어댑터 파라미터
     * @return	WebtBuffer
     */
    protected WebtBuffer getWebtBuffer(AdapterParameter adapterParameter)
    {
        // byte[] 추출
        byte[] bytes = (byte[])adapterParameter.getRequestData();
        
        // Request data must be a byte array or null. The bytes are wrapped in a new carray buffer
        // with the adapter charset, and null yields a null buffer.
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
    
    /**
     * 응답 객체를 생성한다.
     * 
     * @param webtBuffer	WebtBuffer
     * @return	응답 객체
     */
    protected Object getResponseBuffer(WebtBuffer webtBuffer)
    {
        // Passes the reply's bytes to the adapter; a null reply stays null.
        return null != webtBuffer ? webtBuffer.getBytes() : null;
    }
    
    /**
     * 읽기 오류 여부를 구분한다.
     * 
     * @param tpError	Tmax 오류 코드
     * @param reading	읽기 여부
     * @return	읽기 오류 여부
     */
    protected boolean isReadError(int tpError, boolean reading)
    {
        // The listed TP error codes always give false, whatever the caller passed; all other codes
        // keep the caller's value.
        switch (tpError)
        {
            case 3:
            case 6:
            case 17:
            case 24:
            case 25:
            case 26:
            case 27:
                return false;
        }
        
        return reading;
    }
    
    /**
     * 타임아웃 오류 여부를 구분한다.
     * 
     * @param tpError	Tmax 오류 코드
     * @param timeout	타임아웃 여부
     * @return	타임아웃 오류 여부
     */
    protected boolean isTimeoutError(int tpError, boolean timeout)
    {
        // Code 13 always counts as a timeout; for other codes the caller's value stands.
        switch (tpError)
        {
            case 13:
                return true;
        }
        
        return timeout;
    }
    
    /**
     * 시스템 오류 여부를 구분한다.
     * 
     * @param tpError	Tmax 오류 코드
     * @return	시스템 오류 여부
     */
    protected boolean isSystemError(int tpError)
    {
        // Only these three codes count as system errors, which makeIGateConnectorException turns
        // into a connector error status.
        switch (tpError)
        {
            case 5:
            case 12:
            case 28:
                return true;
        }
        
        return false;
    }
    
    /**
     * 요청에 대한 덤프를 생성한다.
     * 
     * @param adapterParameter	어댑터 파라미터
     * @param webtBuffer		WebtBuffer
     * @param webtFDLKeyTable	FDL 키 테이블
     */
    protected void dumpRequest(AdapterParameter adapterParameter, WebtBuffer webtBuffer, WebtFDLKeyTable webtFDLKeyTable)
    {
        // In this outbound direction the request is logged as written data (DGRT0095). It is
        // logged at full length on trace and up to the connector's dump length on debug.
        if (this.logger.isDebugEnabled())
        {
            if (this.logger.isTraceEnabled())
            {
                MessageLog.trace(this.logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { this.connector.getId(), this.getId(), WebtBufferUtils.dump(webtBuffer, Integer.MAX_VALUE, this.adapter.getCharset(), webtFDLKeyTable) });
            } else
            {
                MessageLog.debug(this.logger, "DGRT0095", "[DGRT0095] Writing data at the session {1} of the connector {0}\n{2}", new Object[] { this.connector.getId(), this.getId(), WebtBufferUtils.dump(webtBuffer, this.connector.getLoggingDumpLength(), this.adapter.getCharset(), webtFDLKeyTable) });
            }
        }
    }
    
    /**
     * 응답에 대한 덤프를 생성한다.
     * 
     * @param adapterParameter	어댑터 파라미터
     * @param webtBuffer		WebtBuffer
     * @param webtFDLKeyTable	FDL 키 테이블
     */
    protected void dumpResponse(AdapterParameter adapterParameter, WebtBuffer webtBuffer, WebtFDLKeyTable webtFDLKeyTable)
    {
        // Same level rules as dumpRequest, logged as read data under DGRT0092.
        if (this.logger.isDebugEnabled())
        {
            if (this.logger.isTraceEnabled())
            {
                MessageLog.trace(this.logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { this.connector.getId(), this.getId(), WebtBufferUtils.dump(webtBuffer, Integer.MAX_VALUE, this.adapter.getCharset(), webtFDLKeyTable) });
            } else
            {
                MessageLog.debug(this.logger, "DGRT0092", "[DGRT0092] Readed data at the session {1} of the connector {0}\n{2}", new Object[] { this.connector.getId(), this.getId(), WebtBufferUtils.dump(webtBuffer, this.connector.getLoggingDumpLength(), this.adapter.getCharset(), webtFDLKeyTable) });
            }
        }
    }
    
}
