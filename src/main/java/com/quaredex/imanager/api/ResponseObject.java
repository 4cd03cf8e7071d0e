package com.quaredex.imanager.api;

/**
 * The JSON answer of another console: its result and its response.
 */
public class ResponseObject {

	private String result;

	/**
	 * Typed as Object, so Jackson reads any JSON shape into it as maps, lists, strings or numbers.
	 */
	private Object response;

	/** @return the result, "error" on failure */
	public String getResult() {
		return result;
	}

	/** @param result the result */
	public void setResult(String result) {
		this.result = result;
	}

	/** @return the response */
	public Object getResponse() {
		return response;
	}

	/** @param response the response */
	public void setResponse(Object response) {
		this.response = response;
	}
}
