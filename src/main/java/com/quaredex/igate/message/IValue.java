package com.quaredex.igate.message;

/**
 * 값 인터페이스
 *
 */
public interface IValue {
	
	/**
	 * 크기를 가져온다.
	 * 
	 * @return 크기
	 */
	public int size();
	
	/** 
	 * 메시지내용을 추출한다.
	 * 
	 * @param indent 들여쓰기
	 * @param parentIndent 부모들여쓰기
	 * @return 메시지내용
	 */
	public String dump(String indent, String parentIndent);
}
