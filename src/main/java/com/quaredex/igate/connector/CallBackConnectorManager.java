/*
 * Keeps a process-wide registry of callback connectors, keyed by the id each one reports, so
 * callers register a connector, later fetch it by that id, and unregister it when done.
 */
package com.quaredex.igate.connector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;

public class CallBackConnectorManager {
	/**
	 * Static and shared across threads; ConcurrentHashMap rejects null keys, so registering a
	 * connector whose getId returns null throws.
	 */
	private static Map<String, ICallBackConnector> connectors = new ConcurrentHashMap<String, ICallBackConnector>();

	/**
	 * 어댑터를 등록 한다.
	 */
	public static void register(ICallBackConnector callBackAdapter) {
		// A later connector with the same id replaces the earlier one.
		connectors.put(callBackAdapter.getId(), callBackAdapter);
	}

	/**
	 * 어댑터를 제거 한다.
	 */
	public static void unregister(ICallBackConnector callBackAdapter) {
		// Removal goes by id alone, so this also drops a different connector registered later
		// under the same id.
		connectors.remove(callBackAdapter.getId());
	}

	/**
	 * 등록된 어댑터를 조회 한다.
	 * 
	 * @throws NameNotFoundException 등록된 어댑터가 없을 경우
	 */
	public static ICallBackConnector getConnector(String connectorId) throws Exception {
		ICallBackConnector callBackConnector = connectors.get(connectorId);
		if (null == callBackConnector)
			throw new NameNotFoundException("Not founded the connector : " + connectorId);
		return callBackConnector;
	}
}
