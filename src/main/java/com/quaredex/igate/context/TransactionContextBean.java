/*
 * Keeps per-thread transaction variables, plus a registry of the Java type each variable id must
 * hold, loaded from the meta repository through Hibernate. initialize fills the registry at
 * startup, skipping entries whose class cannot be loaded, and then publishes this bean as the
 * singleton; load, unload and dump later change or read single entries. Each worker thread must
 * call initVariables or imports before reading or writing, because the public and local maps live
 * in ThreadLocals and do not exist until then. Keys listed in flag go to the public map, which
 * exports hands to another thread and imports restores; every other key stays in the thread's
 * local map.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.util.logging.LogManager;
import com.quaredex.imanager.message.MessageLog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * 트랜잭션에 필요하는 정보를 저장하는 클래스
 */
@Component(TransactionContextBean.BEAN)
public class TransactionContextBean extends TransactionContext implements MetaMBean<String> {
  public static final String BEAN = "transactionContext";

  /**
   * 어댑터의 SEO
   */
  public static final String INTERFACE_REQUEST_ADAPTER = "-Tran-Interface-Request-Adapter";
  /**
   * 어댑터의 호스트 접속 정보
   */
  public static final String INTERFACE_REQUEST_ADDRESS = "-Tran-Interface-Request-Address";
  /**
   * 세션이 있는 어댑터의 세션 접속 정보
   */
  public static final String INTERFACE_REQUEST_SESSION = "-Tran-Interface-Request-Session";
  /**
   * 대내계 어댑터가 요청한 데이터의 객체
   */
  public static final String INTERFACE_REQUEST_DATA = "-Tran-Interface-Request-Data";
  /**
   * 어댑터가 데이터를 받은 시간
   */
  public static final String INTERFACE_REQUEST_TIMESTAMP = "-Tran-Interface-Request-Timestamp";
  /**
   * 어댑터의 응답유형
   */
  public static final String INTERFACE_RESPONSE = "-Tran-Interface-Response";
  /**
   * 어댑터의 ack응답을 기다리는 동기방식
   */
  public static final char INTERFACE_RESPONSE_SYNC_WITH_ACK = 'S';
  /**
   * 대내계가 전문 본문만 보내기 때문에 어댑터의 ack 응답생략하고 기다리는 동기방식
   */
  public static final char INTERFACE_RESPONSE_SYNC_ONLY_BODY = 's';
  /**
   * 대내계와 연속성 있는 어댑터의 비동기방식
   */
  public static final char INTERFACE_RESPONSE_ASYNC = 'A';
  /**
   * 대내계와 연속성 없는 비동기방식
   */
  public static final char INTERFACE_RESPONSE_BATCH = 'B';

  /**
   * 서비스 응답 유형
   */
  public static final String SERVICE_RESPONSE = "-Tran-Service-Response";
  /**
   * 응답 유형이 실시간이지만 어댑터와의 연속성 없이 ack 응답만 대내계로 보냄
   */
  public static final char SERVICE_RESPONSE_ACK = 'D';
  /**
   * 응답 유형이 배치
   */
  public static final char SERVICE_RESPONSE_NO = 'N';
  /**
   * 응답 유형이 비동기실시간
   */
  public static final char SERVICE_RESPONSE_NOTICE = 'T';
  /**
   * 서비스 응답 코드
   */
  public static final String SERVICE_RESPONSE_CODE = "-Tran-Service-Response-Code";
  /**
   * 응답 유형이 실시간인 경우 임시 데이터 키
   */
  public static final String SERVICE_NOTICE_KEY = "-Tran-Service-Notice-Key";
  /**
   * 응답 유형이 실지간인경우 요청한 어댑터가 오류발생
   */
  public static final String SERVICE_FAIL = "-Tran-Service-Fail";

  /**
   * 서비스의 장애 전문을 보내고 받는 여부, autoAlarm
   */
  public static final String EXTERNAL_TRANSACTION = "-Tran-External-Transaction";
  /**
   * 서비스의 장애 전문의 메시지 데이터를 전달하기 위한 변수, autoAlarm
   */
  public static final String EXTERNAL_MESSAGE = "-Tran-External-Message";

  //////////////////////////////////////////////////////////////////////////////////
  // 배치 변수
  /**
   * Extract 서비스노드가 데이터를 읽는 레코드 생성기
   */
  public static final String EXTRACT_TABLE_CONTEXT = "-Extract-Table-Context";
  /**
   * Load 서비스노드가 데이터를 쓰는 레코드 생성기
   */
  public static final String LOAD_TABLE_CONTEXT = "-Load-Table-Context";
  /**
   * 배치를 실행하는 유형
   */
  public static final String RUN_OPERATION = "-RunTime-Operation";

  // 큐 변수
  /**
   * SAF를 통해서 요청한 여부
   */
  public static final String RUN_QUEUE_QUEUEING = "-RunTime-Queue-Queueing";
  /**
   * 서비스와 서비스간 호출할때 사용
   */
  public static final String RUN_QUEUE_SAF_ID = "-RunTime-Queue-SafMessageId";
  /**
   * 만료된 큐의 요청 데이터
   */
  public static final String RUN_QUEUE_EXPIRED = "-RunTime-Queue-Expired";
  /**
   * SAF를 사용하여 만료된 후 재시도 회수
   */
  public static final String RUN_QUEUE_RETRY = "-RunTime-Queue-Retry";

  // 엑티비티 변수
  /**
   * getInterface 액티비티가 로드해야할 오퍼레이션 프로퍼티
   */
  public static final String ACTIVITY_GET_INTERFACE_PROPERTY = "-Activity-GetInterfaceProperty";
  /**
   * getService 액티비티가 로드해야할 오퍼레이션 프로퍼티
   */
  public static final String ACTIVITY_GET_SERVICE_PROPERTY = "-Activity-GetServiceProperty";

  // 모니터링 변수
  /**
   * 대내계처리(어댑터) 정보의 유니크한 키값
   */
  public static final String MNT_INTERFACE_UUID = "-Monitor-Interface-Uuid";
  /**
   * 대외계처리(서비스) 정보의 유니크한 키값
   */
  public static final String MNT_SERVICE_UUID = "-Monitor-Service-Uuid";
  /**
   * 서비스의 처리 시작 시간
   */
  public static final String MNT_SERVICE_STARTED = "-Monitor-Service-Started";
  /**
   * 서비스에서 발생한 에러 유형 기록
   */
  public static final String MNT_SERVICE_ERROR = "-Monitor-Service-Error";
  /**
   * 서비스의 대외계 처리가 시간초과 반응 기록
   */
  public static final String MNT_SERVICE_TIMEOUT = "-Monitor-Service-Timeout";

  // 테스트 변수
  /**
   * 통합테스팅에서 사용하는 시작 매핑데이터
   */
  public static final String TEST_TESTING_SESSION = "-Test-TestingSession";
  /**
   * 통합테스팅에서 사용하는 대내계로부터 응답된 데이터의 에뮬레이션 여부
   */
  public static final String TEST_REPLY_EMULATED = "-Test-ReplyEmulated";

  /**
   * Returns the shared singleton cast to this class; it is this bean only once initialize has
   * assigned SINGLETON.
   */
  public static TransactionContextBean getInstance() {
    return (TransactionContextBean) TransactionContext.SINGLETON;
  }

  protected final Log logger = LogFactory.getLog(getClass());

  /**
   * 각 로컬 쓰레드별 공용 변수 맵
   */
  private final static ThreadLocal<Map<String, Object>> publicMap = new ThreadLocal<Map<String, Object>>();
  /**
   * 각 로컬 쓰레드별 로컬 변수 맵
   */
  private final static ThreadLocal<Map<String, Object>> localMap = new ThreadLocal<Map<String, Object>>();
  /**
   * 모든 변수의 목록
   */
  private Map<String, Class<?>> variableTypes = new ConcurrentHashMap<String, Class<?>>();
  /**
   * 공용 변수의 목록
   */
  private TreeSet<String> flag = new TreeSet<String>();

  @Autowired
  @Qualifier("metaTemplate")
  protected HibernateTemplate hibernateTemplate;

  @Autowired
  protected IGateInstance iGateInstance;

  /**
   * Fills flag with the keys that getContext and setContext route to the thread's public map, the
   * map that exports and imports carry between threads. Flag is changed only here, so later
   * concurrent reads do not race with writes. Keys not added here, such as SERVICE_FAIL or
   * RUN_QUEUE_RETRY, live in the local map and are lost when imports resets the thread.
   */
  public TransactionContextBean() {
    flag.add(INTERFACE_REQUEST_ADAPTER);
    flag.add(INTERFACE_REQUEST_ADDRESS);
    flag.add(INTERFACE_REQUEST_SESSION);
    flag.add(INTERFACE_REQUEST_DATA);
    flag.add(INTERFACE_REQUEST_TIMESTAMP);
    flag.add(INTERFACE_RESPONSE);
    flag.add(SERVICE_RESPONSE);
    flag.add(SERVICE_NOTICE_KEY);
    flag.add(EXTERNAL_TRANSACTION);
    flag.add(EXTERNAL_MESSAGE);
    flag.add(SERVICE_RESPONSE_CODE);
    flag.add(RUN_QUEUE_QUEUEING);
    flag.add(RUN_QUEUE_SAF_ID);
    flag.add(MNT_INTERFACE_UUID);
    flag.add(MNT_SERVICE_UUID);
    flag.add(MNT_SERVICE_STARTED);
    flag.add(TEST_REPLY_EMULATED);
  }

  /**
   * Reads a registered variable from the public map. An unregistered id, or a thread that has not
   * called initVariables, yields defaultValue. A registered id with no stored value yields null
   * rather than defaultValue.
   */
  protected <T> T doGetValue(String variableId, T defaultValue) {
    Map<String, Object> map = this.variableTypes.containsKey(variableId) ? publicMap.get() : null;
    return null != map ? (T) map.get(variableId) : defaultValue;
  }

  @Override
  public void load(String key) throws IGateException {
    // ClassUtils.forName with a null loader in load(item) resolves through Spring's default class
    // loader, which is the thread context loader, so that loader is set to this bean's own loader
    // first so the variable types can be found.
    Thread.currentThread().setContextClassLoader(SINGLETON.getClass().getClassLoader());
    iGateInstance.verifyExpired();

    if (logger.isInfoEnabled())
      MessageLog.info(logger, "IGCM0031", "[IGCM0031] Loading the {0}", new Object[] { key });

    com.quaredex.igate.repository.meta.TransactionContext item = hibernateTemplate.get(com.quaredex.igate.repository.meta.TransactionContext.class, key);
    // A key missing from the repository is logged and reported as EGCM0033, and the registry is
    // left untouched.
    if (null == item) {
      IGateException ex = new IGateException("EGCM0033", "[EGCM0033] There is not exists {1} on {0}",
          new Object[] { ClassUtils.getShortName(com.quaredex.igate.repository.meta.TransactionContext.class), key });
      if (logger.isErrorEnabled())
        logger.error(ex.getMessage(), ex);

      throw ex;
    }

    // A variable type naming a class that cannot be loaded becomes EGRT0010. Any earlier
    // registration for the key stays in place, because the put in load(item) never runs.
    try {
      load(item);
    } catch (ClassNotFoundException cnf) {
      IGateException ige = new IGateException("EGRT0010", "[EGRT0010] Fail to create the context-variable {0}",
          new Object[] { key });
      if (logger.isErrorEnabled())
        logger.error(ige.getMessage(), ige);

      throw ige;
    }
  }

  @Override
  public String dump(String key) throws IGateException {
    // Reports the fully qualified class name registered for key, for example java.lang.String, or
    // EGCM0033 if the key is not registered.
    Class<?> clazz = variableTypes.get(key);
    if (null == clazz)
      throw new IGateException("EGCM0033", "[EGCM0033] There is not exists {1} on {0}",
          new Object[] { ClassUtils.getShortName(com.quaredex.igate.repository.meta.TransactionContext.class), key });
    else
      return clazz.getName();
  }

  @Override
  public void unload(String key) throws IGateException {
    if (logger.isInfoEnabled())
      MessageLog.info(logger, "IGCM0032", "[IGCM0032] Unloading the {0}", new Object[] { key });

    // Only the type registration is removed. Values already stored under key in any thread's maps
    // remain, but later setValue calls for it throw IllegalArgumentException and doGetValue
    // returns its default.
    variableTypes.remove(key);
  }

  @PostConstruct
  public void initialize() throws Exception {
    // Each repository row is registered on its own, and a row that fails for any reason, such as
    // an unloadable class, is skipped so that one bad entry does not stop startup.
    for (com.quaredex.igate.repository.meta.TransactionContext item : hibernateTemplate.loadAll(com.quaredex.igate.repository.meta.TransactionContext.class)) {
      try {
        load(item);
      } catch (Throwable t) {
        // 오류난 변수는 로딩하지 않는다.
      }
    }

    // SINGLETON is published only after the registry is filled, so callers of getInstance see the
    // loaded types.
    SINGLETON = this;
    if (logger.isInfoEnabled())
      MessageLog.info(logger, "IGCM0030", "[IGCM0030] Initialized", new Object[0]);
  }

  /**
   * 쓰레드에서 변수초기화
   */
  public void initVariables() {
    // Replaces both maps with empty ones, discarding whatever the thread held before, and resets
    // the logging context; imports relies on this reset too.
    publicMap.set(new HashMap<String, Object>());
    localMap.set(new HashMap<String, Object>());
    LogManager.importContext(new HashMap<String, Object>());
  }

  /**
   * 변수값 설정(값의 삭제도 포함)
   */
  public <T> T setValue(String variableId, T value) {
    // Unlike setContext, this accepts only ids registered in variableTypes and checks the value
    // against the registered class, and it always writes to the public map whether or not the id
    // is in flag. Example: with an id registered as java.lang.String, passing Integer 5 throws
    // ClassCastException with the message "id is java.lang.Integer".
    Class<?> clazz = variableTypes.get(variableId);
    if (null == clazz)
      throw new IllegalArgumentException(variableId);

    if (null != value) {
      if (clazz.isInstance(value))
        return (T) publicMap.get().put(variableId, value);
      else
        throw new ClassCastException(variableId + " is " + value.getClass().getName());

    } else {
      // A null value removes the entry; every branch returns the previous value, or null if there
      // was none.
      return (T) publicMap.get().remove(variableId);
    }
  }

  public Object getContext(String key) {
    // Routing depends only on flag, not on variableTypes, so any string key is accepted, but the
    // thread's maps must already exist.
    if (flag.contains(key))
      return publicMap.get().get(key);
    else
      return localMap.get().get(key);
  }

  public boolean isContext(String key) {
    Object value = getContext(key);
    // Anything other than a Boolean, including an absent key, counts as false.
    return value instanceof Boolean ? (Boolean) value : false;
  }

  /**
   * 공용변수 또는 로컬변수 설정
   */
  public Object setContext(String key, Object value) {
    Object old;
    // Storing null removes the key instead of keeping a null entry, so getContext cannot tell an
    // explicit null from an absent key.
    if (flag.contains(key)) {
      if (null != value)
        old = publicMap.get().put(key, value);
      else
        old = publicMap.get().remove(key);

    } else {
      if (null != value)
        old = localMap.get().put(key, value);
      else
        old = localMap.get().remove(key);
    }

    return old;
  }

  public Map<String, Object> exports() {
    // Builds a new map that the caller can hand to another thread. Logging entries are added last
    // and win on a key collision with a public variable, and local-map values are not included.
    Map<String, Object> commonAreaValues = new HashMap<String, Object>();
    commonAreaValues.putAll(publicMap.get());
    commonAreaValues.putAll(LogManager.exportContext());

    return commonAreaValues;
  }

  public void imports(Map<String, Object> commonAreaValues) {
    // initVariables clears this thread's public and local maps first, so imports replaces state
    // rather than merging it. All passed entries, logging ones included, land both in the public
    // map and in the logging context.
    initVariables();
    publicMap.get().putAll(commonAreaValues);
    LogManager.importContext(commonAreaValues);
  }

  public boolean isAsyncReplyInterface() {
    Object interfaceResponse = getContext(INTERFACE_RESPONSE);
    return interfaceResponse instanceof Character ? INTERFACE_RESPONSE_ASYNC == (Character) interfaceResponse : false;
  }

  public boolean isBatchInterface() {
    Object interfaceResponse = getContext(INTERFACE_RESPONSE);
    return interfaceResponse instanceof Character ? INTERFACE_RESPONSE_BATCH == (Character) interfaceResponse : false;
  }

  public boolean isSyncReplyInterface() {
    Object interfaceResponse = getContext(INTERFACE_RESPONSE);
    // Both sync modes count: 'S' waits for the adapter ack and 's' does not. Any other value, or
    // no value, gives false.
    if (interfaceResponse instanceof Character) {
      switch ((Character) interfaceResponse) {
      case INTERFACE_RESPONSE_SYNC_WITH_ACK:
      case INTERFACE_RESPONSE_SYNC_ONLY_BODY:
        return true;
      }
    }
    return false;
  }

  public boolean isAckReplyInterface() {
    Object interfaceResponse = getContext(INTERFACE_RESPONSE);
    return interfaceResponse instanceof Character ? INTERFACE_RESPONSE_SYNC_WITH_ACK == (Character) interfaceResponse : false;
  }

  public boolean isAckServiceResponse() {
    Object serviceResponse = getContext(SERVICE_RESPONSE);
    return serviceResponse instanceof Character ? SERVICE_RESPONSE_ACK == (Character) serviceResponse : false;
  }

  public boolean isNoServiceResponse() {
    Object serviceResponse = getContext(SERVICE_RESPONSE);
    return serviceResponse instanceof Character ? SERVICE_RESPONSE_NO == (Character) serviceResponse : false;
  }

  public boolean isNoticeServiceResponse() {
    Object serviceResponse = getContext(SERVICE_RESPONSE);
    // Notice mode needs both SERVICE_RESPONSE 'T' and a non-null SERVICE_NOTICE_KEY; 'T' with no
    // key gives false.
    return serviceResponse instanceof Character ? SERVICE_RESPONSE_NOTICE == (Character) serviceResponse && null != getContext(SERVICE_NOTICE_KEY) : false;
  }

  protected void load(com.quaredex.igate.repository.meta.TransactionContext context) throws ClassNotFoundException {
    // Registers or replaces the type for the variable id. ClassNotFoundException propagates before
    // the map changes.
    variableTypes.put(context.getVariableId(), ClassUtils.forName(context.getVariableType(), null));
  }
}
