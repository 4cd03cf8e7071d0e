package com.quaredex.igate.connector;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.mnt.ConnectorSnapshot;

import java.util.Collection;

/**
 * Adds startup and snapshot listing to the per-interface JMX commands inherited from
 * ConnectorManagerMBean.
 */
public interface ConnectorManager extends ConnectorManagerMBean {

	/**
	 * Bean name that Context looks up at refresh to call startUp.
	 */
	static final String BEAN = "connector";

	/**
	 * IGate 구동시 Connector 구동.
	 */
	void startUp();
	
	/**
	 * {@link Connector}의 {@link ConnectorSnapshot}을 조회한다.
	 * 	
	 * @return {@link Connector}의 snapshot
	 */
	Collection<ConnectorSnapshot> getSnapshots() throws IGateException;

}
