package com.quaredex.igate.connector;

/**
 * 콜백리스너 인터페이스
 * 
 *
 */
public interface ICallBackListener {
	
	/**
	 * 콜백리스너 ID 취득한다.
	 * 
	 * @return 콜백리스너 ID
	 */
	public String getId();
	
	/**
	 * 콜백처리한다.
	 * 
	 * @param context
	 *            콜백파라미터
	 * @return 콜백결과
	 */
	public Object onCallBack(Object ... context) throws Exception;
}
