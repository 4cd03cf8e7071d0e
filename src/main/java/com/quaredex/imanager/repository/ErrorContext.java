package com.quaredex.imanager.repository;

/**
 * One error as the JSON view reports it: its code, the field it concerns (if any) and its message.
 */
public class ErrorContext {

	/**
	 * A plain bean with the implicit no-argument constructor, so the JSON view can write and read
	 * it.
	 */
	private String code;

	private String field;

	private String message;

	/** @return code of the error */
	public String getCode() {
		return code;
	}

	/** @param code code of the error */
	public void setCode(String code) {
		this.code = code;
	}

	/** @return field of the error, or null */
	public String getField() {
		return field;
	}

	/** @param field field of the error */
	public void setField(String field) {
		this.field = field;
	}

	/** @return message of the error */
	public String getMessage() {
		return message;
	}

	/** @param message message of the error */
	public void setMessage(String message) {
		this.message = message;
	}
}
