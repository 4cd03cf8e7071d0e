package com.quaredex.igate.exception;

/**
 * 액티비티 수행에 관련된 QuaredexIGate 예외
 * 
 */
public class IGateActivityException extends IGateException {

	private static final long serialVersionUID = 4475955931195080385L;

	/** 예외를 호출한 액티비티 ID */
	public final String activityId;
	
	/**
	 * 문자열 메시지로 호출하는 예외 생성자
	 * (<code>cause</code>를 지정하지 않으므로 <code>getCause()</code>에서 <code>null</code>이 반환됨)
	 * 
	 * @param activityId 호출 액티비티 ID
	 * @param code 접두사에 따른 예외 오류 코드
	 * <table>
	 * <tr><td width="80">E</td><td> : 오류
	 * <tr><td>F</td><td> : 치명적 오류
	 * <tr><td>W</td><td> : 경고
	 * <tr><td>D</td><td> : 디버깅
	 * <tr><td>I</td><td> : 정보
	 * </table> 
	 * @param defaultMessage The default message use if the message cannot be found in the message source
	 * @param args The args for the message
	 */
	public IGateActivityException(String activityId, String code, String defaultMessage, Object... args) {
		super(code, defaultMessage, args);
		// Set after the superclass call because a constructor must call super first; the ID may be
		// null, as nothing here checks it.
		this.activityId = activityId;
	}
	
	/**
	 * Cause를 포함하는 예외 생성자
	 * 
	 * @param activityId 호출 액티비티 ID
	 * @param cause Cause 예외
	 * @param code 접두사에 따른 예외 오류 코드
	 * <table>
	 * <tr><td width="80">E</td><td> : 오류
	 * <tr><td>F</td><td> : 치명적 오류
	 * <tr><td>W</td><td> : 경고
	 * <tr><td>D</td><td> : 디버깅
	 * <tr><td>I</td><td> : 정보
	 * </table> 
	 * @param defaultMessage The default message use if the message cannot be found in the message source
	 * @param args The args for the message
	 */
	public IGateActivityException(String activityId, Throwable cause, String code, String defaultMessage, Object... args) {
		super(cause, code, defaultMessage, args);
		this.activityId = activityId;
	}
	
}
