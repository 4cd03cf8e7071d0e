package com.quaredex.igate.connector;

/**
 * 연동모듈이 서비스와 연동하기 위한 호출규약이다.
 *
 */
public interface ICallBackConnector {
	/**
	 * 서비스 ID를 리턴 한다.
	 */
	String getId();

	/**
	 * 서비스 호출규약으로 파라미터 값이 여러개 일 경우를 고려해 가변형태로 가져간다.
	 */
	Object onCallBack(Object... args) throws Exception;
}
