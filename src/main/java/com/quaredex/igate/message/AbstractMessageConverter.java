package com.quaredex.igate.message;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.exception.IGateMessageException;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceService;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.Numeric;
import com.quaredex.igate.util.NumericCodec;
import com.quaredex.imanager.message.MessageLog;

import java.util.Deque;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * 메시지 컨버터 상위 클래스
 * 
 */
public abstract class AbstractMessageConverter implements MessageConverter {
	
	/**
	 * Static and set once by the first converter built, so every converter in the JVM shares the
	 * runtime decision.
	 */
	protected static Boolean isRuntime = null;
	
	//디버깅시 로그 출력용 플래그 
	private int logging = -1;
	/**
	 * The stack starts with a newline so each record and field dump starts on a new line; each
	 * nested record level adds one space.
	 */
	private Deque<String> indent = new LinkedList<>(); 
	private StringBuffer loggingBuffer = new StringBuffer();
	
	/** 메시지 컨버터를 소유한 어댑터 객체 */
	protected final Adapter adapter;
	/** 숫자의 부호를 처리할 것인지 */
	protected boolean numericSign;
	/** 가변 배열의 parse시 사용할 항목수 필드를 무시할 것인지 */
	protected boolean ignoreLengthField = true;
	/** 포매팅할 레코드 */
	protected Record record;
	
	/**
	 * 기본 생성자
	 * 
	 * @param adapter 메시지 컨버터 소유 어댑터
	 */
	protected AbstractMessageConverter(Adapter adapter) {
		this.adapter = adapter;
		// This base entry is never popped, so peek() always has a value.
		indent.push("\n");
		// 인스턴스 유형이 'T'일 때 런타임으로 본다.
		if (null == isRuntime) isRuntime = 'T' == IGateInstance.getInstance().getInstanceType();
	}
	
	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.MessageConverter#getAdapter()
	 */
	@Override
	public Adapter getAdapter() {
		return adapter;
	}
	
	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.MessageConverter#getRecord()
	 */
	@Override
	public Record getRecord() {
		return record;
	}

	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.MessageConverter#setRecord(com.quaredex.igate.message.Record)
	 */
	@Override
	public void setRecord(Record record) {
		this.record = record;
	}
	
	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.MessageConverter#composeInterfaceRequest(com.quaredex.igate.repository.meta.Interface, com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
	 */
	@Override
	public void composeInterfaceRequest(Interface interfaceMeta, Record record, Log log) throws IGateException {
		setPropertiedMeta(interfaceMeta, true);
		this.record = record;
		compose(record, log);
	}
	
	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.MessageConverter#composeInterfaceResponse(com.quaredex.igate.repository.meta.Interface, com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
	 */
	@Override
	public void composeInterfaceResponse(Interface interfaceMeta, Record record, Log log) throws IGateException {
		setPropertiedMeta(interfaceMeta, false);
		this.record = record;
		compose(record, log);
	}
	
	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.MessageConverter#composeServiceRequest(com.quaredex.igate.repository.meta.Service, com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
	 */
	@Override
	public void composeServiceRequest(Service service, Record record, Log log) throws IGateException {
		setPropertiedMeta(service, true);
		this.record = record;
		compose(record, log);
	}
	
	/* (non-Javadoc)
	 * @see com.quaredex.igate.message.MessageConverter#composeServiceResponse(com.quaredex.igate.repository.meta.Service, com.quaredex.igate.message.Record, org.apache.commons.logging.Log)
	 */
	@Override
	public void composeServiceResponse(Service service, Record record, Log log) throws IGateException {
		setPropertiedMeta(service, false);
		this.record = record;
		compose(record, log);
	}

	@Override
	public void compose(Record record, Log log) throws IGateException {
		boolean isRoot = false;
		// Only the first, outermost call decides logging and prints the buffer; nested records
		// append to the same buffer.
		if(-1 == logging){
			isRoot = true;
			logging = (isRuntime && log.isDebugEnabled()) ? 1 : 0; 
		}		
		
		if (0 < logging) {
			appendLog(record);
			// The push here is balanced by the pop in finally, keeping indentation correct even
			// when a field throws.
			indent.push(indent.peek() + " ");
		}

		try {
			for (int ix = 0, iy = record.getSize(); iy > ix; ix++) {
				Field field = record.getField(ix);
				
				// Stops the whole record at this field; the remaining fields are left out of the
				// composed message.
				if (isBreakCompose(field)) break;
				
				if (field instanceof RecordImpl)
					compose((Record)field, log);
				else if (field instanceof ArrayImpl)
					compose((ArrayImpl)field, log);
				else 
					compose((FieldImpl)field, log);
			}
		} catch (Throwable th) {
			// On failure the partial buffer is printed at every nesting level that the exception
			// passes through, so the same content can appear more than once.
			if (0 < logging) printLog(log, true);
			throw th;
		} finally {
			if (0 < logging) indent.pop();
		}	
		
		//composed log
		if(isRoot && 0 < logging) printLog(log, true);
	}
	
	@Override
	public Record parseInterfaceRequest(Interface interfaceMeta, Log log) throws IGateException {
		setPropertiedMeta(interfaceMeta, true);
		record = MessageBeans.SINGLETON.messageBuilder.createInterfaceRequestHeader(this, interfaceMeta, log);
		record = MessageBeans.SINGLETON.messageBuilder.addInterfaceRequestIndividual(record, this, interfaceMeta, log);
		
		// With no input data, the record structure is returned without being filled.
		if (null != getParseData()) parse(record, log);        
		return record;
	}
	
	@Override
	public Record parseInterfaceResponse(Interface interfaceMeta, Log log) throws IGateException {
		setPropertiedMeta(interfaceMeta, false);
		record = MessageBeans.SINGLETON.messageBuilder.createInterfaceResponseHeader(this, null, interfaceMeta, log);
		record = MessageBeans.SINGLETON.messageBuilder
			.addInterfaceResponseIndividual(record, this, interfaceMeta, 
				MessageBeans.SINGLETON.serviceManager.get(((InterfaceService)interfaceMeta.getInterfaceServices().get(0)).getPk().getServiceId()), 
				-1, null, log);
		
		if (null != getParseData()) parse(record, log);
		return record;
	}
	
	@Override
	public Record parseServiceRequest(Service service, Log log) throws IGateException {
		setPropertiedMeta(service, true);
		record = MessageBeans.SINGLETON.messageBuilder.createServiceRequestHeader(this, null, service, log);
		record = MessageBeans.SINGLETON.messageBuilder.addServiceRequestIndividual(record, this, service, log);
		
		if (null != getParseData()) parse(record, log);
		return record;
	}

	@Override
	public Record parseServiceResponse(Service service, Log log) throws IGateException {
		setPropertiedMeta(service, false);
		record = MessageBeans.SINGLETON.messageBuilder.createServiceResponseHeader(this, service, log);
		record = MessageBeans.SINGLETON.messageBuilder.addServiceResponseIndividual(record, this, service, -1, null, log);
		
		if (null != getParseData()) parse(record, log);
		return record;
	}
	
	@Override
	public Record parseInterfaceFileProtocol(Interface interfaceMeta, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Record parseServiceFileProtocol(Service service, Log log) throws IGateException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public RecordImpl createRecord(String recordId, char type) throws IGateException {
		RecordImpl recordImpl = new RecordImpl(MessageBeans.SINGLETON.recordManager.get(recordId), type);
		recordImpl.setAdapterId(adapter.getAdapterId());
		return recordImpl;
	}

	@Override
	public void parse(Record record, Log log) throws IGateException {
		boolean isRoot = false;
		if(-1 == logging){
			isRoot = true;
			logging = (isRuntime && log.isDebugEnabled()) ? 1 : 0;  
		}
		
		if (0 < logging) {
			appendLog(record);
			indent.push(indent.peek() + " ");
		}
		
		try {
			for (int ix = 0, iy = record.getSize(); iy > ix; ix++) {
				Field field = record.getField(ix);
				
				if (isBreakParse(field)) break;
				
				if (field instanceof RecordImpl)
					parse((Record)field, log);
				else if (field instanceof ArrayImpl)
					parse((ArrayImpl)field, log);
				else 
					parse((FieldImpl)field, log);
			}
		} catch (Throwable th) {
			if (0 < logging) printLog(log, false);
			throw th;
		} finally {
			if (0 < logging) indent.pop();
		}
		
		//parsed log
		if(isRoot && 0 < logging) printLog(log, false);
	}
	
	/**
	 * 포매팅할 필드를 압축하는 도중 중지할 것인지 검사하는 메서드 (필요에 따라 오버라이드)
	 * 
	 * @param field 포매팅할 필드
	 * @return 압축을 중지할 것인지
	 */
	protected boolean isBreakCompose(Field field) { return false; }
	
	/**
	 * 포매팅할 필드를 해제하는 도중 중지할 것인지 검사하는 메서드 (필요에 따라 오버라이드)
	 * 
	 * @param field 포매팅할 필드
	 * @return 해제를 중지할 것인지
	 */
	protected boolean isBreakParse(Field field) { return false; }
	
	/**
	 * 메시지 배열을 메시지 텍스트로 압축한다.
	 * 
	 * @param array 대상 메시지 배열
	 * @param log 로그
	 * @throws IGateException
	 */
	protected void compose(ArrayImpl array, Log log) throws IGateException {
		for (int ix = 0, iy = array.getSize(); iy > ix; ix++) {
			Field field = array.getField(ix);
			
			if (field instanceof RecordImpl)
				compose((Record)field, log);
			else if (field instanceof ArrayImpl)
				compose((ArrayImpl)field, log);
			else 
				compose((FieldImpl)field, log);
		}
		
	}
	
	/**
	 * 메시지 필드를 받은 값에 따라 메시지 텍스트로 압축한다.
	 * 
	 * @param field 대상 메시지 필드
	 * @param log 로그
	 * @throws IGateException
	 */
	protected void compose(FieldImpl field, Log log) throws IGateException {
		// Only a true result from doCompose adds the field to the debug dump.
		boolean ret = false;
		try {
			ret = doCompose(field, field.getValue());
		} catch (IGateMessageException me) {
			// Rethrown as is so the original field path is kept, not wrapped a second time.
			throw me;
		}
		catch (Throwable th) {
			throw new IGateMessageException(th, 
				"EGCM0072", "[EGCM0072] Fail to compose the field {0} : {1}", 
				field.getPath(), (th instanceof IGateException) ? th.getMessage() : th.toString());
		}

		if (ret && 0 < logging)  field.dump(loggingBuffer, indent.peek(), log.isTraceEnabled());
	}
	
	/**
	 * 대상 배열을 이루는 메시지 텍스트를 해제하여 배열 구조에 나눠 넣는다.
	 * 
	 * @param array 대상 배열 객체
	 * @param log 로그
	 * @throws IGateException
	 */
	protected void parse(ArrayImpl array, Log log) throws IGateException {
		int size;
		
		if (array.isVariable()) {
			// A size of 0 or less leaves the array's current size unchanged, yet the loop still
			// runs 0 times, so existing elements are not parsed.
			if (0 < (size = findArraySize(array))) array.setSize(size);
		} else {
			size = array.getSize();
		}
		
		// For variable arrays the loop bound is the found size, not array.getSize().
		for (int ix = 0; size > ix; ix++) {
			Field field = array.getField(ix);
			
			if (field instanceof RecordImpl)
				parse((Record)field, log);
			else if (field instanceof ArrayImpl)
				parse((ArrayImpl)field, log);
			else 
				parse((FieldImpl)field, log);
		}

		//배열에 실제 크기를 반영한다.
		array.offAddMode();
	}
	
	/**
	 * 대상 메시지 필드를 해제한다.
	 * 
	 * @param field 대상 메시지 필드
	 * @param log 로그
	 * @throws IGateException
	 */
	protected void parse(FieldImpl field, Log log) throws IGateException {
		boolean ret = false;
		try {
			// Errors other than IGateMessageException are wrapped with the field path as the first
			// argument, which IGateMessageException needs.
			ret = doParse(field);
		} catch (IGateMessageException me) {
			throw me;
		}
		catch (Throwable th) {
			throw new IGateMessageException(th,
				"EGCM0073", "[EGCM0073] Fail to parse the field {0} : {1}", 
				field.getPath(), (th instanceof IGateException) ? th.getMessage() : th.toString());
		}
		
		//런타임일 때만 해제 후 작업을 수행한다.
		if(isRuntime) afterParse(field, ret);
		
		if(ret && 0 < logging) field.dump(loggingBuffer, indent.peek(), log.isTraceEnabled());
	}
	
	/**
	 * 대상 메시지 필드 값을 메시지 텍스트로 변환한다.
	 * 이 메서드는 어댑터마다 형식이 다르므로 구현 클래스에서 직접 작성해야 한다.
	 * 
	 * @param field 대상 메시지 필드
	 * @param value 대상 메시지 필드 값(미가공 된 것을 포함하므로 가공이 필요할 수 있다)
	 * @return 압축 결과를 로그에 남길 것인지
	 * @throws Exception
	 */
	abstract protected boolean doCompose(FieldImpl field, Object value) throws Exception;
	
	/**
	 * 대상 메시지 필드를 해제한다.
	 * 이 메서드는 어댑터마다 형식이 다르므로 구현 클래스에서 직접 작성해야 한다.
	 * 
	 * @param field 대상 메시지 필드
	 * @return 필드가 해제되었는지 
	 * @throws Exception
	 */
	abstract protected boolean doParse(FieldImpl field) throws Exception;
	
	/**
	 * 메시지 필드 해제 후 호출되어 추가 작업을 수행할 수 있다.
	 * 기본 구현은 아무 작업도 하지 않으며, 필요하면 이 메서드를 오버라이드하여 추가한다.
	 * 
	 * @param field 해제한 메시지 필드
	 * @param parsed 필드가 해제되었는지
	 * @throws IGateException
	 */
	protected void afterParse(FieldImpl field, boolean parsed) throws IGateException {}
	
	/**
	 * 지정한 코덱을 이용하여 메시지 필드 값을 변환한다.
	 * 
	 * @param activityId 사용할 코덱 액티비티 식별자
	 * @param field 변환할 메시지 필드
	 * @param value 변환 전의 원래 값
	 * @return 변환 후의 값
	 * @throws IGateException
	 */
	@SuppressWarnings("unchecked")
	protected <T> T encodingCodec(String activityId, FieldImpl field, Object value) throws IGateException {
		return (T)((AbstractCodec)MessageBeans.SINGLETON.activityManager.getActivity(activityId))
				.compose(field, adapter, value);
	}
	
	/**
	 * 숫자 값을 인코딩한다.
	 * 
	 * @param field 메시지 필드
	 * @param source 인코딩할 숫자
	 * @return 인코딩 결과
	 * @throws IGateException
	 */
	protected Object encodingNumeric(Field field, Numeric source) throws IGateException {
		// 필드 길이가 있으면 0, 없으면 1을 인코딩 방식으로 넘긴다.
		return NumericCodec.encode(source, numericSign, 0 < field.getLength() ? 0 : 1);
	}
		
	/**
	 * 파싱할 가변 배열의 항목 수를 구한다.
	 * 
	 * 배열 크기가 지정되어 있으면 그 값을 사용하되, 항목수 필드를 무시하지 않으면 두 값 중 작은 값을 사용한다.
	 * 배열 크기가 지정되어 있지 않으면 항목수 필드의 값을 사용하고, 둘 다 없으면 0을 반환한다.
	 * 
	 * @param array 파싱할 가변 배열 객체
	 * @return 배열 항목 수
	 * @throws IGateException
	 */
	protected int findArraySize(Array array) throws IGateException {
		// The result is 0 when neither a configured array size nor a length field is present.
		int size = 0;

		if (hasArraySize(array)) {
			size = getArraySize(array);
			if (!ignoreLengthField && array.hasLengthField()) {
				int lengthFieldSize = array.getLengthFieldValue();
				// Takes the smaller of the two: a configured size of 10 with a length field of 3
				// gives 3, while a size of 2 with a length field of 5 gives 2.
				size = size <= lengthFieldSize ? size : lengthFieldSize;
			}
		}
		else {
			// Length Field의 값을 사용한다.
			if (array.hasLengthField()) size = array.getLengthFieldValue(); 
		}
		
		return size;
	}
	
	/**
	 * Array Size가 지정되었는지
	 * @param array Array
	 * @return Array Size 지정 여부
	 */
	protected abstract boolean hasArraySize(Array array);
	
	/**
	 * Array Size
	 * @param array Array
	 * @return Array Size
	 * @throws IGateException 
	 */
	protected abstract int getArraySize(Array array) throws IGateException;
	
	/**
	 * 지정한 코덱을 이용하여 데이터를 해제해 메시지 필드에 반영한다.
	 *  
	 * @param activityId 사용할 코덱 액티비티 식별자
	 * @param field 해제 결과를 반영할 메시지 필드
	 * @param buffer 해제할 데이터
	 * @throws IGateException
	 */
	protected void decodingCodec(String activityId, FieldImpl field, Object buffer) throws IGateException {
		((AbstractCodec)MessageBeans.SINGLETON.activityManager.getActivity(activityId)).parse(field, adapter, buffer);
	}

	/**
	 * 문자열 데이터를 숫자로 바꾸기 위해 호출되는 메서드
	 * @param field 대상 필드
	 * @param source 문자열 데이터
	 * @return 변환 결과 숫자
	 * @throws IGateException
	 */
	protected Numeric decodingNumeric(Field field, String source) throws IGateException {
		// The last flag is true only for fields with a positive length.
		return NumericCodec.decode(field, source, true, 0 < field.getLength());
	}
	
	/**
	 * The ID and name are padded to fixed widths so dump lines line up.
	 */
	protected void appendLog(Record record) {
		loggingBuffer.append(indent.peek());
		loggingBuffer.append(MessageConverter.formatting(record.getId(), RecordImpl.lenID)).append("[")
			.append(MessageConverter.formatting(StringUtils.defaultString(record.getName()), RecordImpl.lenName)).append("] (")
			.append(record.getPath()).append(')');
	}
	
	protected void printLog(Log log, boolean iscompose) {
		// Checked again because the buffer is printed only when debug is enabled at print time.
		if(log.isDebugEnabled()) {
			if(iscompose) MessageLog.debug(log, "DGCM0070", "[DGCM0070] composed result : {0}", new Object[]{loggingBuffer.toString()});
			else MessageLog.debug(log, "DGCM0071", "[DGCM0071] parsed result : {0}", new Object[]{loggingBuffer.toString()});
		}
	}
	
}
