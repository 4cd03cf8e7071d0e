package com.quaredex.igate.util.message;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * 메시지포맷 정보
 */
public class MessageFormatInfo implements Serializable {

	/**
	 * Instances are stored in the message cache, which may serialize them.
	 */
	private static final long serialVersionUID = 2479307526271744093L;

	/**
	 * 메시지 포맷 문자열
	 */
	String msgStr;

	/**
	 * 메시지 포맷 객체
	 */
	MessageFormat msgFmt;

	/**
	 * <p>
	 * Constructor
	 */
	public MessageFormatInfo(String msgStr) {

		// msgFmt starts null and is built lazily by MessageSource.resolveCode; msgStr may be null
		// when no message was found.
		this.msgStr = msgStr;
	}
}
