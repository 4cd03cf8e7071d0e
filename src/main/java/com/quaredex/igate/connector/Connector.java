package com.quaredex.igate.connector;

/**
 * @NAME Connector
 * @DESC 커넥터 인터페이스
 */
public interface Connector {

	/**
	 * @return {@link String}
	 */
	String getId();

	/**
	 * @return {@link String}
	 */
	String getSocketAddress();

	/**
	 * @return {@link int}
	 */
	int getSocketPort();

	/**
	 * @return {@link Status}
	 */
	Status getStatus();

	/**
	 * @return {@link String}
	 */
	String getIGateInstanceId();
	
	/**
	 * @return {@link int}
	 */
	int getSessionInuse();

	/**
	 * @return {@link int}
	 */
	int getSessionCount();

	/**
	 * @return {@link int}
	 */
	int getSessionWait();

	/**
	 * @return {@link int}
	 */
	int getSessionMaxCount();

	/**
	 * @return {@link int}
	 */
	int getSessionMaxWait();

	/**
	 * @return {@link boolean}
	 */
	boolean isSessionInuseWarning();

	/**
	 * @return {@link boolean}
	 */
	boolean isSessionCountWarning();

	/**
	 * @return {@link boolean}
	 */
	boolean isSessionWaitWarning();

	/**
	 * @return {@link int}
	 */
	int getThreadInuse();

	/**
	 * @return {@link int}
	 */
	int getThreadCount();

	/**
	 * @return {@link int}
	 */
	int getThreadMax();

	/**
	 * @return {@link boolean}
	 */
	boolean isThreadInuseWarning();

	/**
	 * @return {@link boolean}
	 */
	boolean isThreadCountWarning();

	/**
	 * @return {@link boolean}
	 */
	boolean isIdleWarning();

	/**
	 * 커넥터 상태
	 */
	enum Status {
		/** Down */
		Down,
		/** 시작중 */
		Starting,
		/** 종료중 */
		Stopping,
		/** Error */
		Error,
		/** Fail */
		Fail,
		/** Warn */
		Warn,
		/** Normal */
		Normal,
		/** Blocking */
		Blocking
	}

}
