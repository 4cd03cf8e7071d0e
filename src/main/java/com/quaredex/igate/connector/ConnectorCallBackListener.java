/*
 * Defines a generic callback contract whose implementations accept any arguments and return any
 * result.
 */
package com.quaredex.igate.connector;

public interface ConnectorCallBackListener {
	/**
	 * Params may be empty, and callers cast the returned Object themselves.
	 */
	public Object onCallBack(Object... params) throws Exception;
}
