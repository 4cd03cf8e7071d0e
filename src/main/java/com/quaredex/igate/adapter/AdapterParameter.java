package com.quaredex.igate.adapter;

import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.Session;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @NAME AdapterParameter
 * @DESC 어댑터 파라미터
 */
public class AdapterParameter extends HashMap<String, Object> implements Externalizable {

	/**
	 * Externalizable writes the entries itself, so this UID only identifies the class; changing it
	 * makes previously written streams fail to load.
	 */
	private static final long serialVersionUID = 5369508621533331731L;

	/*****************************************
	 * constants
	 *****************************************/
	public static final String ADAPTER_ID = "adapter.id";
	public static final String ADAPTER = "adapter";
	public static final String ADAPTER_EVENT = "adapter.event";
	public static final String CONNECTOR = "connector";
	public static final String SESSION = "session";
	public static final String SESSION_ID = "session.id";
	public static final String REMOTE_HOST = "remote.host";
	public static final String REMOTE_PORT = "remote.port";
	public static final String REPLY = "reply";
	public static final String THREAD_EXCEED = "thread.exceed";
	public static final String EXCEPTION = "exception";
	public static final String REQUEST_DATA = "request.data";
	public static final String REQUEST_START_TIMESTAMP = "request.start.timestamp";
	public static final String REQUEST_END_TIMESTAMP = "request.end.timestamp";
	public static final String RESPONSE_DATA = "response.data";
	public static final String RESPONSE_START_TIMESTAMP = "response.start.timestamp";
	public static final String RESPONSE_END_TIMESTAMP = "response.end.timestamp";
	public static final String RESPONSE_SYNC = "response.sync";
	public static final String RESPONSE_ACK = "response.ack";
	public static final String RESPONSE_SAVE = "response.save";
	public static final String CONVERTED = "converted";
	public static final String INTERFACE = "interface";
	public static final String SERVICE = "service";
	public static final String SERVICE_ACK = "service.ack";
	public static final String SERVICE_TIMEOUT = "service.timeout";
	public static final String BRANCH = "branch";
	public static final String FILE_DATE = "file.date";
	public static final String FILE_NAME = "file.name";
	public static final String TABLE_ISBEGIN = "table.begin";
	public static final String TABLE_ISEND = "table.end";
	public static final String TABLE_POSITION = "table.position";
	public static final String FORMAT_ERROR = "formatError";
	public static final String SCHEDULED_TIMESTAMP = "scheduled.timestamp";

	/*****************************************
	 * constructors
	 *****************************************/
	public AdapterParameter() {
		super();
		// Seeds the keys whose getters unbox without a null check, so getRemotePort, isReply,
		// isThreadExceed, getServiceTimeout and isFormatError work on a fresh instance.
		// SERVICE_ACK and RESPONSE_SYNC are not seeded, so isServiceAck and isResponseSync throw
		// NullPointerException until they are set.
		setRemotePort(-1);
		setReply(false);
		setThreadExceed(false);
		setServiceTimeout(-1L);
		setFormatError(false);
	}

	/**
	 * @param arg
	 */
	public AdapterParameter(AdapterParameter arg) {
		// Copies the entries only. Values are shared with arg, and the defaults are not reapplied,
		// so a key arg lacks stays absent here too.
		super(arg);
	}

	/*****************************************
	 * public metods
	 *****************************************/
	/**
	 * get parameter value
	 * 
	 * @param valueName
	 * @return
	 */
	public Object getValue(String valueName) {
		return get(valueName);
	}

	/**
	 * set parameter value
	 * 
	 * @param valueName
	 * @param value
	 */
	public void setValue(String valueName, Object value) {
		// Stores the value without a type check, but the typed getters cast it. For example,
		// setValue(REMOTE_PORT, 8080L) stores a Long, and getRemotePort then throws
		// ClassCastException.
		put(valueName, value);
	}

	/**
	 * get parameter string value
	 * 
	 * @param valueName
	 * @return
	 */
	public String getValueString(String valueName) {
		// Returns null when the key is absent and throws ClassCastException when the stored value
		// is not a String.
		return (String) get(valueName);
	}

	/**
	 * set parameter string value
	 * 
	 * @param valueName
	 * @param value
	 */
	public void setValueString(String valueName, String value) {
		put(valueName, value);
	}


	/**
	 * get adapter parameter
	 * 
	 * @return
	 */
	public Adapter getAdapter() {
		return (Adapter) get(ADAPTER);
	}

	/**
	 * set adapter parameter
	 * 
	 * @param adapter
	 */
	public void setAdapter(Adapter adapter) {
		put(ADAPTER, adapter);
	}

	/**
	 * get adapter id parameter
	 * 
	 * @return
	 */
	public String getAdapterId() {
		return (String) get(ADAPTER_ID);
	}

	/**
	 * set adapter id parameter
	 * 
	 * @param adapterId
	 */
	public void setAdapterId(String adapterId) {
		put(ADAPTER_ID, adapterId);
	}

	/**
	 * get adapter event parameter
	 * 
	 * @return
	 */
	public String getAdapterEvent() {
		return (String) get(ADAPTER_EVENT);
	}

	/**
	 * set adapter event parameter
	 * 
	 * @param eventName
	 */
	public void setAdapterEvent(String eventName) {
		put(ADAPTER_EVENT, eventName);
	}

	/**
	 * get connector parameter
	 * 
	 * @return
	 */
	public Connector getConnector() {
		return (Connector) get(CONNECTOR);
	}

	/**
	 * set connector parameter
	 * 
	 * @param connector
	 */
	public void setConnector(Connector connector) {
		put(CONNECTOR, connector);
	}

	/**
	 * get session parameter
	 * 
	 * @return
	 */
	public Session getSession() {
		return (Session) get(SESSION);
	}

	/**
	 * set session parameter
	 * 
	 * @param session
	 */
	public void setSession(Session session) {
		put(SESSION, session);
	}

	/**
	 * get session id parameter
	 * 
	 * @return
	 */
	public String getSessionId() {
		return (String) get(SESSION_ID);
	}

	/**
	 * set session id parameter
	 * 
	 * @param sessionId
	 */
	public void setSessionId(String sessionId) {
		put(SESSION_ID, sessionId);
	}

	/**
	 * get remote address parameter
	 * 
	 * @return
	 */
	public String getRemoteAddr() {
		return (String) get(REMOTE_HOST);
	}

	/**
	 * set remote address parameter
	 * 
	 * @param addr
	 */
	public void setRemoteAddr(String addr) {
		put(REMOTE_HOST, addr);
	}

	/**
	 * get remote port parameter
	 * 
	 * @return
	 */
	public int getRemotePort() {
		// Needs an Integer under REMOTE_PORT, which is -1 until a port is set. Throws
		// NullPointerException if the entry was removed or set to null.
		return ((Integer) get(REMOTE_PORT)).intValue();
	}

	/**
	 * set remote port parameter
	 * 
	 * @param port
	 */
	public void setRemotePort(int port) {
		// The port is boxed as Integer, which the cast in getRemotePort requires.
		put(REMOTE_PORT, port);
	}

	/**
	 * get reply parameter
	 * 
	 * @return
	 */
	public boolean isReply() {
		return ((Boolean) get(REPLY)).booleanValue();
	}

	/**
	 * set reply parameter
	 * 
	 * @param isReply
	 */
	public void setReply(boolean isReply) {
		put(REPLY, isReply);
	}

	/**
	 * get thread exceed parameter
	 * 
	 * @return
	 */
	public boolean isThreadExceed() {
		return ((Boolean) get(THREAD_EXCEED)).booleanValue();
	}

	/**
	 * set thread exceed parameter
	 * 
	 * @param exceed
	 */
	public void setThreadExceed(boolean exceed) {
		put(THREAD_EXCEED, new Boolean(exceed));
	}

	/**
	 * get exception parameter
	 * 
	 * @return
	 */
	public Throwable getException() {
		return (Throwable) get(EXCEPTION);
	}

	/**
	 * set exception parameter
	 * 
	 * @param ex
	 */
	public void setException(Throwable ex) {
		put(EXCEPTION, ex);
	}

	/**
	 * get request data parameter
	 * 
	 * @return
	 */
	public Object getRequestData() {
		return get(REQUEST_DATA);
	}

	/**
	 * set request data parameter
	 * 
	 * @param data
	 */
	public void setRequestData(Object data) {
		put(REQUEST_DATA, data);
	}

	/**
	 * get request start timestamp parameter
	 * 
	 * @return
	 */
	public Date getRequestStartTimestamp() {
		return (Date) get(REQUEST_START_TIMESTAMP);
	}

	/**
	 * set request start timestamp parameter
	 * 
	 * @param timestamp
	 */
	public void setRequestStartTimestamp(Date timestamp) {
		put(REQUEST_START_TIMESTAMP, timestamp);
	}

	/**
	 * get request end timestamp parameter
	 * 
	 * @return
	 */
	public Date getRequestEndTimestamp() {
		return (Date) get(REQUEST_END_TIMESTAMP);
	}

	/**
	 * set request end timestamp parameter
	 * 
	 * @param timestamp
	 */
	public void setRequestEndTimestamp(Date timestamp) {
		put(REQUEST_END_TIMESTAMP, timestamp);
	}

	/**
	 * get response data parameter
	 * 
	 * @return
	 */
	public Object getResponseData() {
		return get(RESPONSE_DATA);
	}

	/**
	 * set response data parameter
	 * 
	 * @param data
	 */
	public void setResponseData(Object data) {
		put(RESPONSE_DATA, data);
	}

	/**
	 * get response start timestamp parameter
	 * 
	 * @return
	 */
	public Date getResponseStartTimestamp() {
		return (Date) get(RESPONSE_START_TIMESTAMP);
	}

	/**
	 * set response start timestamp parameter
	 * 
	 * @param timestamp
	 */
	public void setResponseStartTimestamp(Date timestamp) {
		put(RESPONSE_START_TIMESTAMP, timestamp);
	}

	/**
	 * get response end timestamp parameter
	 * 
	 * @return
	 */
	public Date getResponseEndTimestamp() {
		return (Date) get(RESPONSE_END_TIMESTAMP);
	}

	/**
	 * set response end timestamp parameter
	 * 
	 * @param timestamp
	 */
	public void setResponseEndTimestamp(Date timestamp) {
		put(RESPONSE_END_TIMESTAMP, timestamp);
	}

	/**
	 * 결과로부터 송신 요청된 서비스에 대한 응답 수신을 기다릴 것인지에 대한 응답동기화 사용 API가 설정되었는지 여부
	 * 
	 * @return true:설정되었음, false:설정되지 않았음
	 */
	public boolean hasResponseSync() {
		// RESPONSE_SYNC has no default, so this tells "never set" apart from false. Check it
		// before isResponseSync.
		return (null != get(RESPONSE_SYNC));
	}

	/**
	 * 결과로부터 송신 요청된 서비스에 대한 응답 수신을 기다릴 것인지 여부
	 * 
	 * @return
	 */
	public boolean isResponseSync() {
		// Precondition: hasResponseSync() is true; an unset entry throws NullPointerException on
		// unboxing.
		return ((Boolean) get(RESPONSE_SYNC)).booleanValue();
	}

	/**
	 * 결과로부터 송신 요청된 서비스에 대한 응답 수신을 기다릴 것인지 여부 설정
	 * 
	 * @param sync
	 */
	public void setResponseSync(boolean sync) {
		put(RESPONSE_SYNC, new Boolean(sync));
	}

	/**
	 * 결과로 송신 서비스에 대한 응답 수신이 올 경우 응답에 대한 처리를 진행할 것인지 여부
	 * 
	 * @return
	 */
	public boolean isResponseAck() {
		Boolean responseAck = (Boolean) get(RESPONSE_ACK);
		// An absent entry reads as false, unlike isResponseSync.
		return (null != responseAck) ? responseAck.booleanValue() : false;
	}

	/**
	 * 결과로 송신 서비스에 대한 응답 수신이 올 경우 응답에 대한 처리를 진행할 것인지 여부 설정
	 * 
	 * @param ack
	 */
	public void setResponseAck(boolean ack) {
		put(RESPONSE_ACK, new Boolean(ack));
	}

	/**
	 * 현재 서비스 응답에 대하여 인터페이스 저장을 수행하는지 여부
	 * 
	 * @return
	 */
	public boolean isResponseSave() {
		Boolean responseSave = (Boolean) get(RESPONSE_SAVE);
		// An absent entry reads as false.
		return (null != responseSave) ? responseSave.booleanValue() : false;
	}

	/**
	 * 현재 서비스 응답에 대하여 인터페이스 저장을 수행여부 설정
	 * 
	 * @param format
	 */
	public void setResponseSave(boolean format) {
		put(RESPONSE_SAVE, new Boolean(format));
	}

	/**
	 * Converted parameter
	 * 
	 * @return
	 */
	public Object getConverted() {
		return get(CONVERTED);
	}

	/**
	 * set Converted parameter
	 * 
	 * @param data
	 */
	public void setConverted(Object data) {
		put(CONVERTED, data);
	}

	/**
	 * get interface parameter
	 * 
	 * @return
	 */
	public Interface getInterface() {
		return (Interface) get(INTERFACE);
	}

	/**
	 * set interface parameter
	 * 
	 * @param ifc
	 */
	public void setInterface(Interface ifc) {
		put(INTERFACE, ifc);
	}

	/**
	 * get service parameter
	 * 
	 * @return
	 */
	public Service getService() {
		return (Service) get(SERVICE);
	}

	/**
	 * set service parameter
	 * 
	 * @param svc
	 */
	public void setService(Service svc) {
		put(SERVICE, svc);
	}

	/**
	 * 송신 요청된 서비스에 대한 응답 수신을 기다리지 여부
	 * 
	 * @return
	 */
	public boolean isServiceAck() {
		// SERVICE_ACK has no default, so unboxing throws NullPointerException until setServiceAck
		// has run.
		return ((Boolean) get(SERVICE_ACK)).booleanValue();
	}

	/**
	 * 결과로부터 송신 요청된 서비스에 대한 응답 수신을 기다리지 여부 설정
	 * 
	 * @param ack
	 */
	public void setServiceAck(boolean ack) {
		put(SERVICE_ACK, new Boolean(ack));
	}

	/**
	 * 송신 요청된 서비스에 대한 동기응답 타임아웃
	 * 
	 * @return
	 */
	public long getServiceTimeout() {
		// Returns -1 unless a timeout was set. A value stored as Integer through setValue makes
		// this cast throw ClassCastException.
		return (Long) get(SERVICE_TIMEOUT);
	}

	/**
	 * 결과로부터 송신 요청된 서비스에 대한 타임아웃 설정
	 * 
	 * @param timeout
	 */
	public void setServiceTimeout(long timeout) {
		// The timeout is boxed as Long, which the cast in getServiceTimeout requires.
		put(SERVICE_TIMEOUT, timeout);
	}

	/**
	 * BranchId parameter
	 * 
	 * @return
	 */
	public String getBranch() {
		return (String) get(BRANCH);
	}

	/**
	 * set BranchId parameter
	 * 
	 * @param branch
	 */
	public void setBranch(String branch) {
		put(BRANCH, branch);
	}
	
	/**
	 * fileDate parameter
	 * 
	 * @return
	 */
	public String getFileDate() {
		return (String) get(FILE_DATE);
	}

	/**
	 * set fileDate parameter
	 * 
	 * @param fileDate
	 */
	public void setFileDate(String fileDate) {
		put(FILE_DATE, fileDate);
	}
	
	/**
	 * fileName parameter
	 * 
	 * @return
	 */
	public String getFileName() {
		return (String) get(FILE_NAME);
	}

	/**
	 * set fileName parameter
	 * 
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		put(FILE_NAME, fileName);
	}
	
	/**
	 * get table begin parameter
	 * 
	 * @return
	 */
	public boolean isTableBegin() {
		Boolean tableBegin = (Boolean) get(TABLE_ISBEGIN);
		// An absent entry reads as false.
		return (null != tableBegin) ? tableBegin.booleanValue() : false;
	}

	/**
	 * set table begin parameter
	 * 
	 * @param isTableBegin
	 */
	public void setTableBegin(boolean isTableBegin) {
		put(TABLE_ISBEGIN, new Boolean(isTableBegin));
	}

	/**
	 * set table position parameter: "B" first rows, "A" more rows, "E" last rows
	 * 
	 * @param tablePosition
	 */
	public void setTablePosition(String tablePosition) {
		put(TABLE_POSITION, tablePosition);
	}

	/**
	 * get table end parameter
	 * 
	 * @return
	 */
	public boolean isTableEnd() {
		Boolean tableEnd = (Boolean) get(TABLE_ISEND);
		// An absent entry reads as false.
		return (null != tableEnd) ? tableEnd.booleanValue() : false;
	}

	/**
	 * set table end parameter
	 * 
	 * @param isTableEnd
	 */
	public void setTableEnd(boolean isTableEnd) {
		put(TABLE_ISEND, new Boolean(isTableEnd));
	}

	/**
	 * get formatError parameter
	 * 
	 * @return
	 */
	public boolean isFormatError() {
		// Seeded false by the constructor, so this throws NullPointerException only if the entry
		// was removed or set to null.
		return ((Boolean) get(FORMAT_ERROR)).booleanValue();
	}

	/**
	 * set formatError parameter
	 * 
	 * @param formatError
	 */
	public void setFormatError(boolean formatError) {
		put(FORMAT_ERROR, new Boolean(formatError));
	}

	/**
     * @return the scheduledTimestamp
     */
    public Date getScheduledTimestamp() {
    	return (Date) get(SCHEDULED_TIMESTAMP);
    }

	/**
     * @param timestamp the scheduledTimestamp to set
     */
    public void setScheduledTimestamp(Date timestamp) {
    	put(SCHEDULED_TIMESTAMP, timestamp);
    }

	/*****************************************
	 * override methods
	 *****************************************/
	/**
	 * Externalizable writeExternal
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The entry count goes first so readExternal knows how many key/value pairs follow.
		out.writeInt(entrySet().size());
		for (Map.Entry<String, Object> entry : entrySet()) {
			// writeUTF throws on a null key and on keys longer than 65535 bytes of modified UTF-8.
			out.writeUTF(entry.getKey());
			Object value = entry.getValue();
			// values that cannot be serialized are written as null
			out.writeObject((value instanceof Serializable) ? value : null);
		}
	}

	/**
	 * Externalizable readExternal
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Runs on an instance built by the public no-arg constructor, so the seeded defaults are
		// already present. Stream entries overwrite them, and any other keys are added.
		int size = in.readInt();
		for (int i = 0; size > i; i++) {
			String key = in.readUTF();
			// A value dropped as non-Serializable arrives as null, so its key is present but its
			// getter returns null, or throws when it unboxes.
			put(key, in.readObject());
		}
	}

}
