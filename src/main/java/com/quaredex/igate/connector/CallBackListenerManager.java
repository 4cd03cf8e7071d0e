package com.quaredex.igate.connector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;

/**
 * 콜백 리스너 관리자
 * 
 *
 */
public class CallBackListenerManager {
	
	/** 리스너 저장소 */
	private static Map<String, ICallBackListener> listeners = new ConcurrentHashMap<String, ICallBackListener>();
	
	/**
	 * 콜백리스너를 등록한다.
	 * 
	 * @param callBackListener
	 *            콜백리스너
	 */
	public static void register(ICallBackListener callBackListener) {
		// Registering a second listener with the same ID replaces the first; the map is static, so
		// the registry is shared by every caller in the class loader.
		listeners.put(callBackListener.getId(), callBackListener);
	}
	
	/**
	 * 콜백리스너를 등록해제한다.
	 * 
	 * @param callBackListener
	 *            콜백리스너
	 */
	public static void unregister(ICallBackListener callBackListener) {
		// Removal is by ID, so unregistering any listener that reports the same ID drops whichever
		// one is currently stored.
		listeners.remove(callBackListener.getId());
	}

	/**
	 * 콜백리스너를 가져온다.
	 * 
	 * @param listenerId
	 *            콜백리스너ID
	 * @return 콜백리스너
	 * @throws NameNotFoundException
	 *             콜백리스너없음예외
	 */
	public static ICallBackListener getListener(String listenerId) throws NameNotFoundException {
		ICallBackListener callBackConnector = listeners.get(listenerId);
		// An unknown ID is reported as an exception rather than a null return, so callers never
		// receive null here.
		if (null == callBackConnector) {
			throw new NameNotFoundException("Not found the listener " + listenerId);
		}
		return callBackConnector;
	}
}
