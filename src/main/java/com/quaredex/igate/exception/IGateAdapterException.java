package com.quaredex.igate.exception;

import com.quaredex.igate.repository.meta.Adapter;

/**
 * 어댑터 수행에 관련된 QuaredexIGate 예외
 * 
 */
public class IGateAdapterException extends IGateException {

	private static final long serialVersionUID = -7147181109269667236L;

	/** 예외를 호출한 어댑터 ID */
	public final String adapterId;
	
	/**
	 * 문자열 메시지로 호출하는 예외 생성자
	 * (<code>cause</code>를 지정하지 않으므로 <code>getCause()</code>에서 <code>null</code>이 반환됨)
	 * 
	 * @param adapter 호출 어댑터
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
	public IGateAdapterException(Adapter adapter, String code, String defaultMessage, Object... args) {
		// A null adapter is allowed and leaves adapterId null, not a NullPointerException.
		this(null != adapter ? adapter.getAdapterId() : null, null, code, defaultMessage, args);
	}
	
	/**
	 * Cause를 포함하는 예외 생성자
	 * 
	 * @param adapter 호출 어댑터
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
	public IGateAdapterException(Adapter adapter, Throwable cause, String code, String defaultMessage, Object... args) {
		// Both adapter-based constructors delegate here, so adapterId is always resolved in one
		// place.
		this(null != adapter ? adapter.getAdapterId() : null, cause, code, defaultMessage, args);
	}
	
	/**
	 * 문자열 메시지로 호출하는 예외 생성자
	 * (<code>cause</code>를 지정하지 않으므로 <code>getCause()</code>에서 <code>null</code>이 반환됨)
	 * 
	 * @param adapterId 호출 어댑터 ID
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
	public IGateAdapterException(String adapterId, String code, String defaultMessage, Object... args) {
		// Passes a null cause, so getCause() returns null as documented.
		this(adapterId, null, code, defaultMessage, args);
	}
	
	/**
	 * Cause를 포함하는 예외 생성자
	 * 
	 * @param adapterId 호출 어댑터 ID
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
	public IGateAdapterException(String adapterId, Throwable cause, String code, String defaultMessage, Object... args) {
		// Every constructor of this class ends here, which is why adapterId can be final.
		super(cause, code, defaultMessage, args);
		this.adapterId = adapterId;
	}
	
}
