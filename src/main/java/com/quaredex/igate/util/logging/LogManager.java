package com.quaredex.igate.util.logging;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Holds per-thread log tracing state (transaction flag, IP, job name and level) in ThreadLocals,
 * so each value is seen only by the thread that set it until cleared or moved with
 * exportContext/importContext.
 */
public class LogManager {

	/**
	 * 거래추적로그 컨텍스트 키값
	 */
	private static final String TRANSACTION_LOG = "-Log-Transaction";
	/**
	 * IP추적 로그 컨텍스트 키값
	 */
	private static final String IP_LOG = "-Log-Ip";
	/**
	 * 배치작업추적 로그 컨텍스트 키값
	 */
	private static final String JOB_LOG_LEVEL = "-Log-Job-LogLevel";
	/**
	 * 배치작업추적 로그 컨텍스트 키값
	 */
	private static final String JOB_LOG_NAME = "-Log-Job-Name";

	/**
	 * <p>
	 * Lookup singleton logger key
	 */
	static final String ROOT = "ROOT";

	/**
	 * <p>
	 * 거래추적로그 단일쓰레드 수행 플래그
	 */
	private static final ThreadLocal<Boolean> transactionLogging = new ThreadLocal<Boolean>();

	/**
	 * <p>
	 * IP추적로그 단일쓰레드 수행 IP 주소
	 */
	private static final ThreadLocal<String> ipAddress = new ThreadLocal<String>();

	/**
	 * <p>
	 * 배치작업추적 로그 단일쓰레드 수행 Job Name
	 */
	private static final ThreadLocal<String> jobName = new ThreadLocal<String>();

	/**
	 * <p>
	 * 배치작업추적 로그 단일쓰레드 수행 Job Logging Level
	 */
	private static final ThreadLocal<Level> jobLogging = new ThreadLocal<Level>();

	/**
	 * <p>
	 * root로거 핸들러
	 */
	private static IGateTransactionHandler rootHandler;

	/**
	 * iGate 로그 환경을 구성한다.
	 */
	public static void configure() {

		// 콘솔 로그 환경설정 로딩
		Properties properties = new Properties();
		// The built-in defaults are loaded first so that a "logging.properties" at the classpath
		// root, loaded next into the same Properties, overrides any key it repeats.
		URL url = Thread.currentThread().getContextClassLoader().getResource("com/quaredex/igate/util/logging/logging.properties");
		try (InputStream is = url.openStream()) {
			properties.load(is);
		} catch (Throwable t) {
			// A failed load is only printed; configuration goes on with whatever keys were read so
			// far.
			t.printStackTrace(System.err);
		}

		// igate 환경설정 로딩
		url = Thread.currentThread().getContextClassLoader().getResource("logging.properties");
		if (null != url) {
			try (InputStream is = url.openStream()) {
				properties.load(is);
			} catch (Throwable t) {
				t.printStackTrace(System.err);
			}
		}

		// configure igate log
		try {
			IGateLoggerFactory.getSingleton().configure(properties);
			// rootHandler stays null if this fails or configure() is never called, and then the
			// start/stop IP and job methods throw NullPointerException.
			rootHandler = (IGateTransactionHandler) IGateLoggerFactory.getSingleton().getIGateHandler(ROOT);
		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}
	}

	/**
	 * 거래추적로그를 시작한다.
	 */
	public static void startTransactionLogging() {
		// Nothing here clears the flag, so it stays on for every later task run by a pooled thread
		// unless importContext resets it.
		transactionLogging.set(Boolean.TRUE);
	}

	/**
	 * 거래추적로그 수행 여부를 확인한다.
	 * 
	 * @return 거래추적로그 수행 여부
	 */
	public static boolean isTransactionLogging() {
		Boolean b = transactionLogging.get();
		// An unset ThreadLocal yields null, which counts as not logging.
		return null != b && b;
	}

	/**
	 * IP추적로그를 시작한다.
	 * 
	 * @param address
	 *            IP 주소
	 */
	public static void startIpLogging(String address) {
		// The handler is told first; if it throws, the thread-local address is left unchanged.
		rootHandler.startIpLogging(address);
		ipAddress.set(address);
	}

	/**
	 * IP추적로그 IP 주소를 추출한다.
	 * 
	 * @return IP 주소
	 */
	public static String getIpAddress() {
		return ipAddress.get();
	}

	/**
	 * IP추적로그를 종료한다.
	 */
	public static void stopIpLogging() {
		rootHandler.stopIpLogging();
		ipAddress.set(null);
	}

	/**
	 * 배치작업추적로그를 시작한다.
	 * 
	 * @param jobName
	 *            배치작업 명
	 * @param level
	 *            로그 레벨
	 */
	public static void startJobLogging(String jobName, Level level) {
		rootHandler.startJobLogging(jobName);
		LogManager.jobName.set(jobName);
		jobLogging.set(level);
	}

	/**
	 * 배치작업추적로그 배치작업명을 추출한다.
	 * 
	 * @return 배치작업명
	 */
	public static String getJobName() {
		return jobName.get();
	}

	/**
	 * 배치작업추적로그 로그레벨을 추출한다.
	 * 
	 * @return 배치작업 로그레벨
	 */
	public static Level getJobLogLevel() {
		return jobLogging.get();
	}

	/**
	 * 배치작업추적로그를 종료한다.
	 */
	public static void stopJobLogging() {
		rootHandler.stopJobLogging();
		jobName.set(null);
		jobLogging.set(null);
	}

	/**
	 * 로그 컨텍스트를 추출한다.
	 * 
	 * @return 추출한 로그 컨텍스트 정보
	 */
	public static Map<String, Object> exportContext() {
		Map<String, Object> context = new HashMap<String, Object>();
		// Only values that are set are put in the map, so an empty map means nothing was being
		// traced on this thread.
		Optional.ofNullable(transactionLogging.get()).ifPresent(value -> context.put(TRANSACTION_LOG, value));
		Optional.ofNullable(ipAddress.get()).ifPresent(value -> context.put(IP_LOG, value));
		Optional.ofNullable(jobName.get()).ifPresent(value -> context.put(JOB_LOG_NAME, value));
		Optional.ofNullable(jobLogging.get()).ifPresent(value -> context.put(JOB_LOG_LEVEL, value));
		return context;
	}

	/**
	 * 로그 컨텍스트를 복원한다.
	 * 
	 * @param context
	 *            복원할 로그 컨텍스트 정보
	 */
	public static void importContext(Map<String, Object> context) {
		// Every key is restored or cleared, so importing an empty map wipes all four thread-local
		// values, including any left over on a pooled thread.
		Object value = context.get(TRANSACTION_LOG);
		if (value instanceof Boolean)
			transactionLogging.set((Boolean) value);
		else
			transactionLogging.set(null);
		value = context.get(IP_LOG);
		if (value instanceof String)
			ipAddress.set((String) value);
		else
			ipAddress.set(null);
		value = context.get(JOB_LOG_NAME);
		if (value instanceof String)
			jobName.set((String) value);
		else
			jobName.set(null);
		value = context.get(JOB_LOG_LEVEL);
		if (value instanceof Level)
			jobLogging.set((Level) value);
		else
			jobLogging.set(null);
	}

	/**
	 * 로그 레벨을 문자열로 변환한다.
	 * 
	 * @param level
	 *            로그레벨 객체
	 * @return 로그 레벨값
	 */
	public static String toString(Level level) {
		// Thresholds are checked from highest to lowest, so any level in between maps to the band
		// below it, e.g. CONFIG (700) is below INFO (800) and at or above FINE (500), giving
		// "DEBUG".
		int levelInt = level.intValue();
		if (Level.OFF.intValue() <= levelInt)
			return "OFF";
		else if (Level.SEVERE.intValue() <= levelInt)
			return "ERROR";
		else if (Level.WARNING.intValue() <= levelInt)
			return "WARN";
		else if (Level.INFO.intValue() <= levelInt)
			return "INFO";
		else if (Level.FINE.intValue() <= levelInt)
			return "DEBUG";
		else if (Level.FINEST.intValue() <= levelInt)
			return "TRACE";
		return "ALL";
	}

	/**
	 * 문자열을 로그 레벨로 변환한다.
	 * 
	 * @param level
	 *            로그레벨 값
	 * @return 로그 레벨 객체
	 */
	public static Level toLevel(String level) {
		// A null argument throws NullPointerException; an unknown name and "N/A" both give null,
		// which is the same as what getLevelAsString reports as "N/A".
		switch (level.toUpperCase()) {
		case "OFF":
			return Level.OFF;
		case "ERROR":
			return Level.SEVERE;
		case "WARN":
			return Level.WARNING;
		case "INFO":
			return Level.INFO;
		case "DEBUG":
			return Level.FINE;
		case "TRACE":
			return Level.FINEST;
		case "ALL":
			return Level.ALL;
		case "N/A":
			return null;
		default:
			return null;
		}
	}

	/**
	 * 로거의 로그레벨을 문자열로 반환한다.
	 * 
	 * @param name
	 *            로거명
	 * @return 로그 레벨
	 */
	public static String getLevelAsString(String name) {
		Level level = ((IGateLogger) IGateLoggerFactory.getSingleton().getLogger(name)).getLevel();
		return null != level ? LogManager.toString(level) : "N/A";
	}

	/**
	 * 로거의 로그레벨을 설정한다.
	 * 
	 * @param name
	 *            로거명
	 * @param level
	 *            로그레벨 값
	 */
	public static void setLevel(String name, String level) {
		((IGateLogger) IGateLoggerFactory.getSingleton().getLogger(name)).setLevel(toLevel(level));
	}
}
