package com.quaredex.igate.exception;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.Meta;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.repository.log.AbstractExceptionLog;
import com.quaredex.igate.repository.log.ExceptionLogPK;
import com.quaredex.igate.repository.meta.ExceptionCode;
import com.quaredex.igate.scheduler.Scheduler;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.BasicTransformerAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 
 * Exception Manager ABSTRACT.
 * 
 */
public abstract class AbstractExceptionManager<T extends AbstractExceptionLog> extends ExceptionManager<T> {

	/** 로그 배치 DB작업용 템플릿 */
	@Autowired
	@Qualifier("logBatchTemplate")
	protected HibernateTemplate hibernateTemplate;
	/** 로그 배치 DB작업용 트랜잭션 템플릿 */
	@Autowired
	@Qualifier("logBatchTransactionTemplate")
	protected TransactionTemplate transactionTemplate;
	/** iGate 인스턴스 정보 */
	@Autowired
	protected IGateInstance iGateInstance;
	/** 쓰레드풀 관리자 */
	@Autowired
	protected ThreadPoolManager threadPoolManager;
	/** exception-code manager */
	@Autowired
	@Qualifier("exceptionCode")
	protected Meta<String, ExceptionCode> exceptionCodeManager;
	/** 스케쥴러 */
	@Autowired
	protected Scheduler scheduler;

	/** Exception 로그 클래스 (for 리플렉션) */
	protected final Class<T> exceptionLogClass;

	/** 예외 메시지 */
	@Value("#{systemProperties['igate.exception.causeMessage']?:'true'}")
	private boolean causeMessage;
	/** exception 로그 큐사이즈 (적재시 메모리) */
	@Value("#{systemProperties['igate.exception.queueSize']?:'5000'}")
	private int queueSize;
	/** exception 로그 적재 쓰레드-풀 (대기 지원) */
	@Value("#{systemProperties['igate.exception.threadPool']}")
	private String threadPool;
	/** exception 로그 적재 최대 대기 시간 (0이면 쓰레드풀 미사용) */
	@Value("#{systemProperties['igate.exception.waitDb']?:'3000'}")
	private long waitDb;
	/** exception 로그 삭제 스케쥴 */
	@Value("#{systemProperties['igate.exception.delete.cron']?:'0 30 0 * * ?'}")
	private String exceptionDeleteCron;
	/** exception 로그 저장 일수 */
	@Value("#{systemProperties['igate.exception.save.duration']?:'190'}")
	private int exceptionSaveDuration;

	/** 배치 사이즈 */
	private int batchSize;
	/** 예외 로그 큐 (적재시 메모리) */
	private BlockingQueue<T> exceptionQueue;
	/** 예외 로그 큐 쓰레드 */
	private Thread threadQueue;
	/** 쓰레드풀 */
	private ThreadPoolExecutor executorService;
	/** 쓰레드 실행 중단 상태 */
	private boolean isStop;

	/**
	 * 생성자.
	 * 
	 * @param exceptionLogClass
	 *            예외 로그 클래스
	 */
	public AbstractExceptionManager(Class<T> exceptionLogClass) {

		this.exceptionLogClass = exceptionLogClass;
	}

	/**
	 * 초기화 수행.
	 * 
	 * @throws IGateException
	 *             실패 시 예외 발생
	 */
	@PostConstruct
	public void initialize() throws IGateException {

		// 배치 사이즈 설정
		// hibernate에 설정된 배치사이즈를 사용하고, 설정이 없으면 igate.datasource.log.batchSize 시스템 속성(기본 4000)을 사용한다.
		batchSize = hibernateTemplate.getSessionFactory().getSessionFactoryOptions().getJdbcBatchSize();
		// A non-positive Hibernate batch size means none was configured.
		if (0 >= batchSize) {
			batchSize = Integer.getInteger("igate.datasource.log.batchSize", 4000);
		}

		// exception 로그 큐 생성 (적재시 메모리)
		this.exceptionQueue = new ArrayBlockingQueue<T>(queueSize);

		// exception 로그 쓰레드풀 설정
		if ((0 < waitDb) && !StringUtils.isBlank(threadPool)) {
			// The pool is used only when waitDb is positive and a pool name is given; otherwise
			// saves run on the queue thread itself.
			this.executorService = threadPoolManager.getThreadPoolExecutor(threadPool);
		}

		// exception 로그 적재용 쓰레드 생성
		this.threadQueue = new Thread(() -> runQueue(), "ExceptionManager");
		// The loader thread starts before SINGLETON is set, so exceptions can be queued as soon as
		// the manager is published.
		this.threadQueue.start();

		// exception 로그 삭제용 스케쥴러 설정
		scheduler.schedule(this.getClass().getSimpleName(), "deleteExceptions", false, exceptionDeleteCron, null,
				false, true, scheduleConText -> {
					// Scheduled daily by default at 00:30 to purge old logs.
					return deleteExceptionLogs();
				}, ThreadPoolManager.executorService);

		//instance 전역 설정
		SINGLETON = this;
	}

	/**
	 * 자원 해제.
	 */
	@PreDestroy
	public void destroy() {

		// 쓰레드 중단 상태 변경
		isStop = true;

		try {
			// 적재 쓰레드 중지 대기
			if (null != threadQueue) {
				// Waits at most 10 seconds; the loop sees isStop within about one poll second and
				// flushes what it holds.
				threadQueue.join(10000);
			}

		} catch (InterruptedException e) {

			if (logger.isWarnEnabled()) {
				logger.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * 예외 풀기.
	 * 
	 * @param th
	 *            예외
	 * @param parameter
	 *            해석 정보 상속용 맵
	 * @return 예외를 반환
	 */
	protected Throwable doUnwrapException(Throwable th, Map<String, String> parameter) {

		while (true) {
			if (th instanceof IGateActivityException) {
				IGateActivityException activityException = (IGateActivityException) th;
				// Codes are compared by reference, so only the same interned string literal
				// matches.
				if ("EGRT0041" == activityException.code && null != th.getCause()) {
					if (null != parameter) {
						parameter.put("activityId", activityException.activityId);
					}
					// An activity wrapper with a cause is peeled off, remembering its activityId
					// for the log.
					th = th.getCause();
					continue;
				}
			} else if (th instanceof IGateServiceException) {
				IGateServiceException serviceException = (IGateServiceException) th;
				if ("EGCM0045" == serviceException.code && null != th.getCause()) {
					if (null != parameter) {
						parameter.put("serviceId", serviceException.serviceId);
					}
					th = th.getCause();
					continue;
				}
			}
			// Stops at the first exception that is not one of the two wrappers.
			break;
		}
		return th;
	}

	/**
	 * 예외 처리.
	 * 
	 * @param th
	 *            예외
	 * @return 예외 PK 반환
	 */
	protected ExceptionLogPK doHandleException(Throwable th) {
		
		String exceptionDateTime = PatternUtils.dateFormatConverter.format(System.currentTimeMillis());
		Map<String, String> parameter = new HashMap<String, String>();
		Throwable unwrap = doUnwrapException(th, parameter);
		
		String exceptionId = null;
		String exceptionCode = null;
		String adapterId = null;
		String connectorId = null;
		String activityId = null;
		String serviceId = null;

		Throwable cause = unwrap;
		LinkedList<Throwable> stack = new LinkedList<Throwable>();
		while (null != cause) {
			// push adds at the head, so pop below returns the innermost cause first.
			stack.push(cause);
			cause = cause.getCause();
		}
		
		// 가장 안쪽 원인부터 바깥쪽 예외 순으로 정보 수집
		while (!stack.isEmpty()) {
			// Outer exceptions are processed later and overwrite ids and code from inner ones, so
			// the outermost IGateException wins.
			cause = stack.pop();
			if (cause instanceof IGateException) {
				IGateException igateException = (IGateException) cause;
				exceptionId = igateException.uuid;
				exceptionCode = igateException.code;
				if (igateException instanceof IGateConnectorException) {
					adapterId = ((IGateConnectorException) igateException).adapterId;
					connectorId = ((IGateConnectorException) igateException).connectorId;
				} else if (igateException instanceof IGateAdapterException) {
					adapterId = ((IGateAdapterException) igateException).adapterId;
				} else if (igateException instanceof IGateActivityException) {
					activityId = ((IGateActivityException) igateException).activityId;
				} else if (igateException instanceof IGateServiceException) {
					serviceId = ((IGateServiceException) igateException).serviceId;
				}
			}
		}
		
		if (null == exceptionId) {
			// No IGateException in the chain means no uuid, so a fresh one is generated.
			exceptionId = UUID.randomUUID().toString();
		}
		
		if (parameter.containsKey("activityId")) {
			// Ids stripped while unwrapping take precedence over ones found in the chain.
			activityId = parameter.remove("activityId");
		}
		
		if (parameter.containsKey("serviceId")) {
			serviceId = parameter.remove("serviceId");
		}

		T exceptionLog = null;
		try {
			if (logger.isErrorEnabled()) {
				logger.error(th.getMessage(), th);
			}
			// The log keeps the original exception, while text and stack come from the unwrapped
			// one.
			exceptionLog = makeExceptionLog(th, exceptionDateTime, exceptionId, exceptionCode, adapterId, 
					connectorId, activityId, serviceId, makeExceptionText(unwrap), ExceptionUtils.getStackTrace(unwrap));
			try {
				pushException(exceptionLog, th);
			} finally {
				try {
					// handledException runs even if queuing fails, and its own failure is only
					// logged.
					handledException(exceptionLog, th);
				} catch (Throwable e) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage(), e);
					}
				}
			}
			return exceptionLog.getPk();
			
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage(), e);
			}
			
			// If building the log fails, a PK with the same time and id is still returned so
			// callers get a reference.
			return new ExceptionLogPK(exceptionDateTime, exceptionId);
		}
	}

	/**
	 * 예외 로그 큐 처리 쓰레드.
	 */
	protected void runQueue() {

		List<T> logs = new ArrayList<T>(batchSize);
		while (!isStop) {
			try {
				T log = null;
				try {
					// Blocks up to one second only when the batch is empty; while collecting,
					// drains without waiting.
					log = (logs.isEmpty() ? exceptionQueue.poll(1L, TimeUnit.SECONDS) : exceptionQueue.poll());
				} catch (InterruptedException e) {
					// 인터럽트 시 수집된 로그를 적재
				}
				if (null != log) {
					logs.add(log);
				}
				// Flushes when the batch is full, the queue is momentarily empty, or stop is
				// requested; an empty list is saved too.
				if ((logs.size() >= batchSize) || (null == log) || isStop) {
					// DB 등록
					saveExceptionLog(logs);
				}
			} catch (Throwable e) {
				if (logger.isErrorEnabled()) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 예외 로그 생성.
	 * 
	 * @param th
	 *            예외
	 * @param exceptionDateTime
	 *            예외 발생 타임스탬프
	 * @param exceptionId
	 *            예외 식별자
	 * @param exceptionCode
	 *            예외 코드
	 * @param adapterId
	 *            어댑터 식별자
	 * @param connectorId
	 *            커넥터 식별자
	 * @param activityId
	 *            액티비티 식별자
	 * @param serviceId
	 *            서비스 식별자
	 * @param exceptionText
	 *            예외 메시지
	 * @param exceptionStack
	 *            예외 스택정보
	 * @return 예외 로그 반환
	 * @throws Exception
	 *             실패 시 예외 발생
	 */
	protected T makeExceptionLog(Throwable th, String exceptionDateTime, String exceptionId, String exceptionCode,
			String adapterId, String connectorId, String activityId, String serviceId, String exceptionText,
			String exceptionStack) throws Exception {

		// 로그 생성
		T log = createExceptionLog(th);
		// The PK is date-time plus id, matching the fallback PK built in doHandleException.
		log.getPk().setExceptionDateTime(exceptionDateTime);
		log.getPk().setExceptionId(exceptionId);
		log.setExceptionCode(exceptionCode);
		log.setInstanceId(iGateInstance.getInstanceId());

		// TID, MID and IID come from the current thread's transaction context and are set only
		// when present.
		Object value = TransactionContext.getValue("TID", null);
		if (null != value) {
			log.setTransactionId(value.toString());
		}
		value = TransactionContext.getValue("MID", null);
		if (null != value) {
			log.setMessageId(value.toString());
		}
		log.setAdapterId(adapterId);
		log.setConnectorId(connectorId);
		log.setActivityId(activityId);
		value = TransactionContext.getValue("IID", null);
		if (null != value) {
			log.setInterfaceId(value.toString());
		}
		log.setServiceId(serviceId);
		log.setExceptionText(exceptionText);
		log.setExceptionStack(exceptionStack);

		// 로그 반환
		return log;
	}

	/**
	 * 예외 메시지 구성.
	 * 
	 * @param th
	 *            예외
	 * @return 예외 메시지를 반환
	 */
	protected String makeExceptionText(Throwable th) {

		if (causeMessage) {
			StringBuffer msg = new StringBuffer();
			Throwable cause = th;
			while (null != cause) {
				msg.append("Caused by: ").append((cause instanceof IGateException) ? cause.getMessage() : cause.toString())
						.append(System.lineSeparator());
				cause = cause.getCause();
			}
			// Drops the leading "Caused by: " (11 characters) from the first line.
			return msg.substring(11);
		}

		return (th instanceof IGateException) ? th.getMessage() : th.toString();
	}

	/**
	 * 예외 로그 생성.
	 * 
	 * @param th
	 *            예외
	 * @return 예외 로그 반환
	 */
	@SuppressWarnings("deprecation")
	protected T createExceptionLog(Throwable th) throws Exception {

		// PK 생성 후 로그 생성
		T exceptionLog = exceptionLogClass.newInstance();
		// Every log gets a PK object so makeExceptionLog can fill its fields.
		exceptionLog.setPk(new ExceptionLogPK());

		// 로그 반환
		return exceptionLog;
	}

	/**
	 * 예외 큐 삽입.
	 * 
	 * @param exceptionLog
	 *            예외 로그
	 * @param th
	 *            예외
	 */
	protected void pushException(T exceptionLog, Throwable th) {

		// exception 로그 설정
		if (!exceptionQueue.offer(exceptionLog) && logger.isWarnEnabled()) {
			// When the queue holds queueSize entries (default 5000) the log is dropped, with only
			// a warning.
			MessageLog.warn(logger, "WGCM0044", "[WGCM0044] exception-log queue full");
		}
	}

	/**
	 * 예외 핸들링.
	 * 
	 * @param exceptionLog
	 *            예외 로그
	 * @param th
	 *            예외
	 * @throws Exception
	 *             실패 시 예외 발생
	 */
	protected abstract void handledException(T exceptionLog, Throwable th) throws Exception;

	/**
	 * 예외 로그 목록 저장 (쓰레드풀이 있으면 최대 waitDb 밀리초 대기) 후 목록 비움.
	 * 
	 * @param list
	 *            예외 로그 목록
	 * @throws Exception
	 *             실패 시 예외 발생
	 */
	protected void saveExceptionLog(List<T> list) throws Exception {

		try {
			if (null != executorService) {
				// The wait is bounded by waitDb milliseconds; on timeout get throws, the list is
				// still cleared, and the batch may be written by the pool while the loader moves
				// on.
				List<T> batch = new ArrayList<T>(list);
				executorService.submit(() -> {
					try {
						executeBatch(batch);
					} catch (Throwable e) {
						if (logger.isErrorEnabled()) {
							logger.error(e.getMessage(), e);
						}
					}
				}).get(waitDb, TimeUnit.MILLISECONDS);
			} else {
				executeBatch(list);
			}
		} finally {
			// Cleared in every case, so failed batches are discarded, not retried.
			list.clear();
		}
	}
	
	/**
	 * 예외 로그 목록을 하나의 트랜잭션으로 DB에 저장.
	 * 
	 * @param list
	 *            예외 로그 목록
	 */
	protected void executeBatch(List<T> list) {
		// All logs in the list are saved in one transaction; one failure rolls back the whole
		// batch.
		transactionTemplate.execute(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				hibernateTemplate.executeWithNativeSession(new HibernateCallback<Object>() {
					@Override
					public Object doInHibernate(Session session) throws HibernateException {
						for (T log : list) {
							session.save(log);
						}
						return null;
					}
				});
				return null;
			}
		});
	}

	/**
	 * 예외 로그 삭제.
	 * 
	 * @return 성공여부를 반환
	 */
	protected boolean deleteExceptionLogs() {

		try {
			// 저장 제한시간 이후의 날짜 문자열 획득
			String timestamp = PatternUtils.dateFormatConverter
					.format(ZonedDateTime.now().minusDays(exceptionSaveDuration).truncatedTo(ChronoUnit.DAYS)
							.toEpochSecond() * 1000L);

			// PK만 조회하는 criteria 생성
			DetachedCriteria detachedCriteria = DetachedCriteria.forClass(exceptionLogClass);
			// Only ids are selected; the transformer wraps each id into a log entity that
			// deleteAll can remove.
			detachedCriteria.setProjection(Projections.id());
			@SuppressWarnings("deprecation")
			DetachedCriteria delegate = detachedCriteria.setResultTransformer(new BasicTransformerAdapter() {
				private static final long serialVersionUID = -3784845359574539771L;

				@Override
				public Object transformTuple(Object[] tuple, String[] aliases) {

					try {
						T log = exceptionLogClass.newInstance();
						log.setPk((ExceptionLogPK) tuple[0]);
						return log;

					} catch (InstantiationException | IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			});
			// With the default 190 days, run on the 200th day at midnight, logs before midnight of
			// day 10 are deleted.
			detachedCriteria.add(Restrictions.lt("pk.exceptionDateTime", timestamp));
			// Only this instance's logs are removed.
			detachedCriteria.add(Restrictions.eq("instanceId", iGateInstance.getInstanceId()));

			while (true) {
				// 삭제할 로그 수집
				List<?> list = hibernateTemplate.findByCriteria(delegate, -1, batchSize);
				if (list.isEmpty()) {
					break;
				}

				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(TransactionStatus status) {
						hibernateTemplate.deleteAll(list);
						return null;
					}
				});
			}
		} catch (Throwable th) {
			if (logger.isErrorEnabled()) {
				logger.error(th.getMessage(), th);
			}
		}
		// Returns true even if the deletion failed.
		return true;
	}
}
