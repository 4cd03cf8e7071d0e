package com.quaredex.igate.connector;

import com.quaredex.igate.context.MetaMBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.jmx.MBean;
import com.quaredex.igate.repository.mnt.ConnectorSnapshot;

/**
 * JMX 콘솔을 위한 {@link Connector} 명령 인터페이스.
 */
@MBean
public interface ConnectorManagerMBean extends MetaMBean<String> {

	/**
	 * 인터페이스 ID에 해당하는 {@link Connector} 구동.
	 * 
	 * @param interfaceId
	 *            인터페이스 ID
	 */
	void start(String interfaceId) throws IGateException;

	/**
	 * {@link ConnectorSnapshot} 조회.
	 * 
	 * @param interfaceId
	 *            인터페이스 ID
	 * @return {@link ConnectorSnapshot}
	 */
	ConnectorSnapshot getSnapshot(String interfaceId) throws IGateException;

	/**
	 * 인터페이스 ID에 해당하는 {@link Connector}의 제어 모드 변경.
	 * <p>
	 * <ul>
	 * <li>true: 블락</li>
	 * <li>false: 블락 해제</li>
	 * </ul>
	 * </p>
	 * 
	 * @param interfaceId
	 *            인터페이스 ID
	 * @param block
	 *            블락 여부
	 */
	void block(String interfaceId, boolean block) throws IGateException;

	/**
	 * 인터페이스 ID에 해당하는 {@link Connector}의 interrupt 요청.
	 * <p>Warning: JCA Adatapter로 구현된 {@link Connector}의 경우, 
	 * {@link IllegalStateException}가 발생할 수 있다.
	 * </p>
	 * 
	 * @param interfaceId
	 *            인터페이스 ID
	 */
	void interrupt(String interfaceId) throws IGateException;

	/**
	 * 인터페이스 ID에 해당하는 {@link Connector} 중지.
	 * <p>
	 * <ul>
	 * <li>force=false: 중지 요청시 활성화된 트랜잭션 종료를 기다린다.</li>
	 * <li>force=true: 중지 요청시 활성화된 트랜잭션과 상관없이 즉시 중지한다.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param interfaceId
	 *            인터페이스 ID
	 * @param force
	 *            강제 종료 여부
	 */
	void stop(String interfaceId, boolean force) throws IGateException;
}
