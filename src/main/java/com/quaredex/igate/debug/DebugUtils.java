package com.quaredex.igate.debug;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.adapter.TelegramHandler;
import com.quaredex.igate.connector.testing.TestingConnector;
import com.quaredex.igate.connector.testing.TestingSession;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.job.JobManager;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.operation.OperationManager;
import com.quaredex.igate.util.logging.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 디버깅 유틸리티.
 * 
 */
public class DebugUtils {

	/** log */
	protected static final Log logger = LogFactory.getLog(DebugUtils.class);

	/**
	 * 요청 전문 파싱 (요청전문 -> interface 규약).
	 * 
	 * @param adapterId
	 *            어댑터 식별자
	 * @param interfaceId
	 *            인터페이스 식별자
	 * @param request
	 *            요청 전문
	 * @return 규약 데이터 레코드
	 * @throws Exception
	 *             실패 시 예외를 반환
	 */
	public static Record parseInterface(String adapterId, String interfaceId,
			Object request) throws Exception {

		// Lookups go through the MessageBeans singleton, so DebugEnvironment.start() must have run
		// first.
		Adapter adapter = (Adapter) MessageBeans.SINGLETON.adapterManager
				.get(adapterId);
		Interface interfaceMeta = (Interface) MessageBeans.SINGLETON.interfaceManager
				.get(interfaceId);

		// 메세지 변환기 생성
		MessageConverter messageConverter = MessageBeans.SINGLETON
				.createMessageConverter(adapter, request);
		// 요청 전문 파싱 (요청전문 -> interface 규약)
		return messageConverter.parseInterfaceRequest(interfaceMeta, logger);
	}

	/**
	 * 응답 전문 생성 (interface 규약 -> 응답전문).
	 * 
	 * @param adapterId
	 *            어댑터 식별자
	 * @param interfaceId
	 *            인터페이스 식별자
	 * @param record
	 *            인터페이스 규약 데이터 레코드
	 * @return 응답 전문
	 * @throws Exception
	 *             실패 시 예외를 반환
	 */
	public static Object composeInterface(String adapterId, String interfaceId,
			Record record) throws Exception {

		Adapter adapter = (Adapter) MessageBeans.SINGLETON.adapterManager
				.get(adapterId);
		Interface interfaceMeta = (Interface) MessageBeans.SINGLETON.interfaceManager
				.get(interfaceId);

		// 메세지 변환기 생성
		MessageConverter messageConverter = MessageBeans.SINGLETON
				.createMessageConverter(adapter, null);
		// 응답 전문 생성 (interface 규약 -> 응답전문)
		messageConverter.composeInterfaceResponse(interfaceMeta, record, logger);
		// The composed message is read back from the converter after composeInterfaceResponse
		// fills it.
		return messageConverter.getComposeValue();
	}

	/**
	 * 요청 전문 생성 (service 규약 -> 요청전문).
	 * 
	 * @param adapterId
	 *            어댑터 식별자
	 * @param serviceId
	 *            서비스 식별자
	 * @param record
	 *            요청 데이터 레코드
	 * @return 요청 전문
	 * @throws Exception
	 *             실패 시 예외를 반환
	 */
	public static Object composeService(String adapterId, String serviceId,
			Record record) throws Exception {

		Adapter adapter = (Adapter) MessageBeans.SINGLETON.adapterManager
				.get(adapterId);
		Service serviceMeta = (Service) MessageBeans.SINGLETON.serviceManager
				.get(serviceId);

		// 메세지 변환기 생성
		MessageConverter messageConverter = MessageBeans.SINGLETON
				.createMessageConverter(adapter, null);
		// 요청 전문 생성 (service 규약 -> 요청전문)
		messageConverter.composeServiceRequest(serviceMeta, record, logger);
		// The converter was created with no source data; the result is what composeServiceRequest
		// wrote into it.
		return messageConverter.getComposeValue();
	}

	/**
	 * 응답 전문 파싱 (응답전문 -> service 규약).
	 * 
	 * @param adapterId
	 *            어댑터 식별자
	 * @param serviceId
	 *            서비스 식별자
	 * @param request
	 *            응답 전문
	 * @return 규약 데이터 레코드
	 * @throws Exception
	 *             실패 시 예외를 반환
	 */
	public static Record parseService(String adapterId, String serviceId,
			Object request) throws Exception {

		Adapter adapter = (Adapter) MessageBeans.SINGLETON.adapterManager
				.get(adapterId);
		Service serviceMeta = (Service) MessageBeans.SINGLETON.serviceManager
				.get(serviceId);

		// 메세지 변환기 생성
		MessageConverter messageConverter = MessageBeans.SINGLETON
				.createMessageConverter(adapter, request);
		// 응답 전문 파싱 (응답전문 -> service 규약)
		return messageConverter.parseServiceResponse(serviceMeta, logger);
	}

	/**
	 * 인터페이스 실행.
	 * 
	 * @param adapterId
	 *            어댑터 식별자
	 * @param request
	 *            요청 전문
	 * @param sync
	 *            동기 여부
	 * @return 어댑터 파라미터
	 * @throws Exception
	 *             실패 시 예외를 반환
	 */
	public static AdapterParameter executeInterface(String adapterId,
			Object request, boolean sync) throws Exception {

		Adapter adapter = (Adapter) MessageBeans.SINGLETON.adapterManager
				.get(adapterId);
		// A testing session with connector id _LocalDebug_ and port 0 stands in for a real inbound
		// connection, using this host's name as both addresses.
		TestingSession testingSession = new TestingSession(new TestingConnector(
				"_LocalDebug_", SystemUtils.getHostName(), 0, IGateInstance
						.getInstance().getInstanceId()), SystemUtils
				.getHostName(), SystemUtils.getHostName());

		// Start and end timestamps share one instant because the request is injected already
		// complete.
		Date current = new Date();
		AdapterParameter adapterParameter = new AdapterParameter();
		adapterParameter.setAdapter(adapter);
		adapterParameter.setAdapterId(adapterId);
		adapterParameter.setConnector(testingSession.getConnector());
		adapterParameter.setSession(testingSession);
		adapterParameter.setSessionId(testingSession.getId());
		adapterParameter.setRemoteAddr(testingSession.getRemoteAddr());
		adapterParameter.setRequestStartTimestamp(current);
		adapterParameter.setRequestEndTimestamp(current);
		adapterParameter.setRequestData(request);

		// context 초기화
		TransactionContextBean.getInstance().initVariables();

		// 트랜잭션 로깅 시작
		LogManager.startTransactionLogging();

		// request.read
		String telegramHandler = adapter.getTelegramHandler();
		// With a telegram handler the handler's analyze decides the event; otherwise the event
		// defaults to request.read.
		if (null != telegramHandler) {
			((TelegramHandler) MessageBeans.SINGLETON.activityManager
					.getActivity(telegramHandler)).analyze(adapterParameter);
		} else {
			adapterParameter.setAdapterEvent("request.read");
		}
		// Dispatches the prepared parameter synchronously; the sync argument is not consulted
		// here.
		AdapterManagerBean.onEvent(adapterParameter);
		return adapterParameter;
	}

	/**
	 * 작업 실행.
	 * 
	 * @param jobId
	 *            작업 식별자
	 * @throws Exception
	 *             실패 시 예외를 반환
	 */
	public static void executeJob(String jobId) throws Exception {

		// Requires the context created by DebugEnvironment.start(); before that
		// getApplicationContext() returns null.
		JobManager jobManager = (JobManager) DebugEnvironment
				.getApplicationContext().getBean("job");

		// The job must be loaded by id before it can be executed.
		jobManager.load(jobId);
		jobManager.execute(jobId);
	}

	/**
	 * 액티비티 실행.
	 * 
	 * @param activityId
	 *            액티비티 식별자
	 * @param args
	 *            인자 목록
	 * @return 실행 결과 반환
	 * @throws Exception
	 *             실패 시 예외를 반환
	 */
	public static int executeActivity(String activityId, Object... args)
			throws Exception {
		return MessageBeans.SINGLETON.activityManager.getActivity(activityId)
				.execute(args);
	}

	/**
	 * 오퍼레이션 실행.
	 * 
	 * @param operationId
	 *            오퍼레이션 식별자
	 * @param args
	 *            인자 목록
	 * @return 실행 결과 반환
	 * @throws Exception
	 *             실패 시 예외를 반환
	 */
	public static int executeOperation(String operationId, Object... args)
			throws Exception {

		OperationManager operationManager = (OperationManager) DebugEnvironment
				.getApplicationContext().getBean("operation");
		// The operation is looked up by id on each call.
		return operationManager.getOperation(operationId).execute(args);
	}

	/**
	 * 요청 데이터 파일 획득.
	 * 
	 * @param interfaceId
	 *            인터페이스 식별자
	 * @return 데이터를 반환
	 * @throws IOException
	 *             IO 오류 발생 시
	 */
	public static byte[] getRequestData(String interfaceId) throws IOException {
		// Reads classpath resource request/<interfaceId>.data; returns null when absent.
		return readResource("request/" + interfaceId + ".data");
	}

	/**
	 * 응답 데이터 파일 획득.
	 * 
	 * @param serviceId
	 *            서비스 식별자
	 * @return 데이터를 반환
	 * @throws IOException
	 *             IO 오류 발생 시
	 */
	public static byte[] getReplyData(String serviceId) throws IOException {
		// Reads classpath resource reply/<serviceId>.data; returns null when absent.
		return readResource("reply/" + serviceId + ".data");
	}

	/**
	 * 리소스 데이터 읽기.
	 * 
	 * @param name
	 *            리소스명
	 * @return 데이터를 반환, 읽을 수 없는 경우 null을 반환
	 * @throws IOException
	 *             IO 오류 발생 시
	 */
	public static byte[] readResource(String name) throws IOException {

		InputStream is = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(name);
		// A missing resource yields null rather than an exception.
		if (null == is) {
			return null;
		}
		try (InputStream in = is) {
			return IOUtils.toByteArray(in);
		}
	}
}
