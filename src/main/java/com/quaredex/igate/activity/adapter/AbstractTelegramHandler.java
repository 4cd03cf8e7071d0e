/*
 * Base handler that classifies a received telegram and prepares the shared transaction context
 * before it is routed. analyze() calls the subclass's analyze and getTelegramType, then sends the
 * telegram down a test, push, response or request path. The response path looks up a
 * RequestContext that putRequestContext stored earlier in the shared requestMap, using a pair key
 * built from the adapter id and the transaction id. Subclasses supply the ids through the abstract
 * getters, and the recognize managers map (adapter, id) pairs to service or interface ids.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.cache.ICache;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.context.RequestContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.RecognizePK;
import com.quaredex.igate.repository.meta.ServiceRecognize;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.util.logging.LogManager;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 전문을 처리하는 핸들러 추상화 액티비티 클래스.
 */
public abstract class AbstractTelegramHandler extends AbstractActivity implements TelegramHandler {

	/**
	 * Bit flags combined by OR. The request flag is zero, so a request is simply a type without
	 * the response bit set.
	 */
	public static final int REQUEST_MESSAGE = 0x00000000;
	public static final int RESPONSE_MESSAGE = 0x00000001;

	public static final int TEST_MESSAGE = 0x00000002;
	public static final int FORMAT_MESSAGE = 0x00000004;
	
	public static final int PUSH_MESSAGE = 0x00000008;

	public static final int REQUEST_NORMAL = (REQUEST_MESSAGE);
	public static final int RESPONSE_NORMAL = (RESPONSE_MESSAGE);
	public static final int PUSH_NORMAL = (PUSH_MESSAGE);
	
	/**
	 * The combined types are the test or format bit ORed with the direction bit; for example
	 * RESPONSE_TEST = 2 | 1 = 3 and REQUEST_FORMAT = 4 | 0 = 4.
	 */
	public static final int REQUEST_TEST = (TEST_MESSAGE | REQUEST_MESSAGE);
	public static final int RESPONSE_TEST = (TEST_MESSAGE | RESPONSE_MESSAGE);
	
	public static final int REQUEST_FORMAT = (FORMAT_MESSAGE | REQUEST_MESSAGE);
	public static final int RESPONSE_FORMAT = (FORMAT_MESSAGE | RESPONSE_MESSAGE);
	
	/**
	 * These fields are static, so every handler instance shares the same managers, transaction
	 * context bean and request cache.
	 */
	protected static MetaManager<RecognizePK, ServiceRecognize> serviceRecognizeManager;
	protected static MetaManager<RecognizePK, InterfaceRecognize> interfaceRecognizeManager;
	protected static TransactionContextBean transactionContextBean;
	protected static ICache<String, RequestContext> requestMap;
	
	public AbstractTelegramHandler(Activity activity) {
		super(activity);
	
		// The beans are looked up only while transactionContextBean is still null, so later
		// instances reuse the ones the first handler fetched. transactionContextBean is assigned
		// after the two managers are fetched.
		if (null == transactionContextBean) {
			serviceRecognizeManager = (MetaManager<RecognizePK, ServiceRecognize>)Context.getApplicationContext()
					.getBean("serviceRecognize");
			
			interfaceRecognizeManager = (MetaManager<RecognizePK, InterfaceRecognize>)Context.getApplicationContext()
					.getBean("interfaceRecognize");
			
			transactionContextBean = TransactionContextBean.getInstance();
			requestMap = (ICache<String, RequestContext>)Context.getApplicationContext().getBean("requestMap");
		}
	}
	
	@Override
	public final boolean isSingleton() {
		return false;
	}

	@Override
	public final int execute(Object... parameter) throws IGateException {
		// Handlers are driven through the TelegramHandler methods, so the generic activity entry
		// point always fails.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void analyze(AdapterParameter adapterParameter) throws IGateException {
		analyze(adapterParameter, true);
		
		// Type 3 (RESPONSE_TEST) takes the test branch and is echoed back as a reply. Type 5
		// (RESPONSE_FORMAT) sets formatError and then follows the normal response path. The test
		// bit is checked before the push bit, so a type carrying both is handled as a test.
		int type = getTelegramType(adapterParameter, true);
		
		if (TEST_MESSAGE == (TEST_MESSAGE & type)) {
			adapterParameter.setAdapterEvent("test.read");
			
			if (RESPONSE_MESSAGE == (RESPONSE_MESSAGE & type)) {
				adapterParameter.setReply(true);
				adapterParameter.setResponseData(adapterParameter.getRequestData());
				
				adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
				adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
			}
		} else if (PUSH_MESSAGE == (PUSH_MESSAGE & type)) {
			initializePushMessage(adapterParameter);
		} else {
			if (FORMAT_MESSAGE == (FORMAT_MESSAGE & type)) {
				adapterParameter.setFormatError(true);
			}
			
			if (RESPONSE_MESSAGE == (RESPONSE_MESSAGE & type)) {
				adapterParameter.setAdapterEvent("response.read");
				adapterParameter.setReply(true);
				// The received data is copied into the response slots so that later steps treat it
				// as the response of the pending request.
				adapterParameter.setResponseData(adapterParameter.getRequestData());
				
				adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
				adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
				
				adapterParameter.setServiceAck(false);
				// The boolean result of the lookup tells initializeServiceResponse whether the
				// stored transaction context was restored.
				initializeServiceResponse(adapterParameter, retrieveRequestContext(adapterParameter));
			} else {
				adapterParameter.setAdapterEvent("request.read");
				initializeInterfaceRequest(adapterParameter);
			}
		}
	}

	@Override
	public void updateRequestContext(AdapterParameter adapterParameter) throws IGateException {
		analyze(adapterParameter, true);
		transactionContextBean.setValue("MID", getMessageId(adapterParameter, true));
	}

	@Override
	public void updateResponseContext(AdapterParameter adapterParameter) throws IGateException {
		analyze(adapterParameter, false);
		transactionContextBean.setValue("MID", getMessageId(adapterParameter, false));
		transactionContextBean.setContext("-Tran-Service-Response-Code", getResponse(adapterParameter));
		transactionContextBean.setContext("-Tran-Service-Fail", isServiceFail(adapterParameter));
	}
	
	@Override
	public String getPairKey(AdapterParameter adapterParameter, boolean request) throws IGateException {
		// The request flag is ignored here; the key always uses the TID already held in the
		// transaction context.
		return makePairKey(adapterParameter, (String)TransactionContextBean.getValue("TID", (String)null));
	}
	
	@Override
	public RequestContext putRequestContext(AdapterParameter adapterParameter, String pairKey) throws IGateException {
		// The previous context under this key is returned so the caller can put it back with
		// restoreRequestContext if sending fails.
		RequestContext org = requestMap.get(pairKey);
		requestMap.put(pairKey, createRequestContext(adapterParameter));
		
		return org;
	}

	@Override
	public void updateRequestTimestamp(String pairKey, Date date) throws IGateException {
		RequestContext requestContext = requestMap.get(pairKey);
		
		if (null != requestContext) {
			requestContext.requestContext.put("request.start.timestamp", date);
			// The context is written back so the cache holds the updated start timestamp; a
			// missing key is silently ignored.
			requestMap.put(pairKey, requestContext);
		}
	}

	@Override
	public void restoreRequestContext(AdapterParameter adapterParameter, String pairKey, RequestContext requestContext)
			throws IGateException {
		// A null saved context means no entry existed before, so the key is removed to restore
		// that state.
		if (null != requestContext) {
			requestMap.put(pairKey, requestContext);
		} else {
			requestMap.remove(pairKey);
		}
	}

	protected abstract void analyze(AdapterParameter adapterParameter, boolean request) throws IGateException;
	protected abstract int getTelegramType(AdapterParameter adapterParameter, boolean request) throws IGateException;
	
	protected void initializeInterfaceRequest(AdapterParameter adapterParameter) throws IGateException {
		// The order matters: TID, then MID, and the interface id is derived from the message id.
		LogManager.startTransactionLogging();
		transactionContextBean.setValue("TID", getTransactionId(adapterParameter, true));
		String messageId = getMessageId(adapterParameter, true);
		transactionContextBean.setValue("MID", messageId);
		String interfaceId = getInterfaceId(adapterParameter, messageId);
		transactionContextBean.setValue("IID", interfaceId);
		
		if (null != interfaceId) {
			// A failed interface lookup is only logged at warn level and the interface stays
			// unset, so the request carries on.
			try {
				adapterParameter.setInterface(MessageBeans.SINGLETON.interfaceManager.get(interfaceId));
			} catch (Throwable t) {
				if (logger.isWarnEnabled()) {
					logger.warn(t.getMessage(), t);
				}
			}
		}
		
		// A sync mode that is already set on the parameter is kept; the telegram is asked only
		// when none is present.
		if (!adapterParameter.hasResponseSync()) {
			adapterParameter.setResponseSync(isInterfaceResponseSync(adapterParameter, messageId));
		}
	}
	
	protected void initializeServiceResponse(AdapterParameter adapterParameter, boolean retrieved) throws IGateException {
		String id = getMessageId(adapterParameter, false);
		transactionContextBean.setValue("MID", id);
		
		// When the stored request context was restored, its TID and SID are kept; otherwise they
		// are taken from the telegram itself.
		if (!retrieved) {
			LogManager.startTransactionLogging();
			transactionContextBean.setValue("TID", getTransactionId(adapterParameter, false));
			transactionContextBean.setValue("SID", getServiceId(adapterParameter, id));
		}
		
		transactionContextBean.setContext("-Tran-Service-Response-Code", getResponse(adapterParameter));
	}

	protected void initializePushMessage(AdapterParameter adapterParameter) throws IGateException {
		LogManager.startTransactionLogging();
		// Push messages are treated as replies even though no request was sent, so they have no
		// stored context to restore.
		transactionContextBean.setContext("-Tran-Interface-Response", 'A');
		adapterParameter.setAdapterEvent("response.read");
		adapterParameter.setReply(true);
		adapterParameter.setResponseData(adapterParameter.getRequestData());
		
		adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
		adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
		
		adapterParameter.setServiceAck(false);
		transactionContextBean.setValue("TID", getTransactionId(adapterParameter, false));
		
		String messageId = getMessageId(adapterParameter, false);
		transactionContextBean.setValue("MID", messageId);
		
		String serviceId = getServiceId(adapterParameter, messageId);
		if (null != serviceId) {
			// SID is set before the lookup, so it stays in the context even if the lookup throws.
			try {
				transactionContextBean.setValue("SID", serviceId);
				adapterParameter.setService(MessageBeans.SINGLETON.serviceManager.get(serviceId));
			} catch (Throwable t) {
				if (logger.isWarnEnabled()) {
					logger.warn(t.getMessage(), t);
				}
			}
		}
		
		String iid = getInterfaceId(adapterParameter, messageId);
		if (null != iid) {
			try {
				transactionContextBean.setValue("IID", iid);
				Interface tmp = MessageBeans.SINGLETON.interfaceManager.get(iid);
				adapterParameter.setInterface(tmp);
				// Any Throwable here, including a null interface from the manager, is logged and
				// the request-adapter context is left unset.
				transactionContextBean.setContext("-Tran-Interface-Request-Adapter", tmp.getAdapterId());
			} catch (Throwable t) {
				if (logger.isWarnEnabled()) {
					logger.warn(t.getMessage(), t);
				}
			}
		}
		
		transactionContextBean.setContext("-Tran-Interface-Request-Timestamp", adapterParameter.getRequestEndTimestamp());
	}
	
	protected boolean retrieveRequestContext(AdapterParameter adapterParameter) throws IGateException {
		String pairKey = getPairKey(adapterParameter);
		RequestContext requestContext = requestMap.get(pairKey);
		
		if (null == requestContext) {
			return false;
		}
		
		// The current request values are dropped first so that putIfAbsent restores the stored
		// ones. request.data is removed because createRequestContext never stores it, and keys
		// already on the parameter keep their current values.
		adapterParameter.remove("request.data");
		adapterParameter.remove("request.start.timestamp");
		adapterParameter.remove("request.end.timestamp");
		
		// The stored transaction context is imported into the current transaction before the
		// stored request entries are copied.
		transactionContextBean.imports(requestContext.transactionContext);
		
		for (Map.Entry<String, Object> entry : requestContext.requestContext.entrySet()) {
			adapterParameter.putIfAbsent(entry.getKey(), entry.getValue());
		}
		
		// A monitor UUID in the restored context shows the service leg was already being
		// monitored, so it is marked as started.
		if (null != transactionContextBean.getContext("-Monitor-Service-Uuid")) {
			transactionContextBean.setContext("-Monitor-Service-Started", Boolean.TRUE);
		}
		
		return true;
	}
	
	protected boolean isServiceFail(AdapterParameter adapterParameter) {
		// By default a service is never reported as failed; subclasses can override this.
		return false;
	}
	
	protected String getPairKey(AdapterParameter adapterParameter) throws IGateException {
		// The TID is read from the telegram with request=true, so a response telegram is expected
		// to carry the same transaction id the request was stored under.
		return makePairKey(adapterParameter, getTransactionId(adapterParameter, true));
	}
	
	protected String makePairKey(AdapterParameter adapterParameter, String key) {
		// For adapter "A1" and TID "T9" the key is "A1->%#$&<-T9".
		return adapterParameter.getAdapterId() + "->%#$&<-" + key;
	}
	
	/*
	 * 전문으로부터 거래아이디를 구한다.
	 */
	protected abstract String getTransactionId(AdapterParameter adapterParameter, boolean request) throws IGateException;
	
	/*
	 * 전문으로부터 메시지 식별자를 구한다.
	 */
	protected abstract String getMessageId(AdapterParameter adapterParameter, boolean request) throws IGateException;

	/*
	 * 전문으로부터 서비스 식별자를 구한다.
	 */
	protected String getServiceId(AdapterParameter adapterParameter, String messageId) throws IGateException {
		// With this default no service id is found, so SID is set to null unless a subclass
		// overrides it.
		return null;
	}
	
	/*
	 * 전문으로부터 인터페이스 식별자를 구한다.
	 */
	protected abstract String getInterfaceId(AdapterParameter adapterParameter, String messageId) throws IGateException;

	/*
	 * 전문으로부터 응답 코드를 구한다.
	 */
	protected String getResponse(AdapterParameter adapterParameter) throws IGateException {
		// With this default the response-code context entry is set to null.
		return null;
	}

	/*
	 * 전문으로부터 인터페이스 동기모드 플래그를 구한다.
	 */
	protected abstract boolean isInterfaceResponseSync(AdapterParameter adapterParameter, String messageId) throws IGateException;

	/*
	 * 요청 맵에 저장할 요청 컨텍스트를 생성한다.
	 */
	protected RequestContext createRequestContext(AdapterParameter adapterParameter) throws IGateException {
		// Only Serializable parameter values are kept. request.start.timestamp is overwritten with
		// the current time, and request.data is dropped so the payload is not held in the cache.
		RequestContext requestContext = new RequestContext();
		requestContext.transactionContext = transactionContextBean.exports();
		requestContext.requestContext = new HashMap<String, Object>();
		
		for (Map.Entry<String, Object> entry : adapterParameter.entrySet()) {
			if (entry.getValue() instanceof Serializable) {
				requestContext.requestContext.put(entry.getKey(), entry.getValue());
			}
		}
		
		requestContext.requestContext.put("request.start.timestamp", new Date(System.currentTimeMillis()));
		requestContext.requestContext.remove("request.data");

		return requestContext;
	}

	protected String findServiceId(AdapterParameter adapterParameter, String transactionId) throws IGateException {
		// The lookup key is the pair (adapter id, given id); null is returned when no recognize
		// entry exists.
		ServiceRecognize serviceRecognize = serviceRecognizeManager.getInternal(
				new RecognizePK(adapterParameter.getAdapterId(), transactionId));
		
		return (null != serviceRecognize ? serviceRecognize.getServiceId() : null);
	}
	
	protected String findInterfaceId(AdapterParameter adapterParameter, String messageId) throws IGateException {
		InterfaceRecognize interfaceRecognize = interfaceRecognizeManager.getInternal(
				new RecognizePK(adapterParameter.getAdapterId(), messageId));
		
		return (null != interfaceRecognize ? interfaceRecognize.getInterfaceId() : null);
	}
}
