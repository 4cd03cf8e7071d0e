package com.quaredex.igate.adapter;

import com.quaredex.igate.context.RequestContext;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;

import java.util.Date;

/**
 * Telegram handler activity of an adapter: classifies a received telegram and pairs responses
 * with their requests through the request map.
 */
public interface TelegramHandler {

	/**
	 * Analyzes a received telegram and sets its event and transaction context.
	 */
	void analyze(AdapterParameter adapterParameter) throws IGateException;

	/**
	 * Updates the transaction context from a request telegram.
	 */
	void updateRequestContext(AdapterParameter adapterParameter) throws IGateException;

	/**
	 * Updates the transaction context from a response telegram.
	 */
	void updateResponseContext(AdapterParameter adapterParameter) throws IGateException;

	/**
	 * Returns the key that pairs a request with its response.
	 */
	String getPairKey(AdapterParameter adapterParameter, boolean request) throws IGateException;

	/**
	 * Stores the request context under the pair key; returns the context it replaces.
	 */
	RequestContext putRequestContext(AdapterParameter adapterParameter, String pairKey) throws IGateException;

	/**
	 * Sets the request start time of a stored request context.
	 */
	void updateRequestTimestamp(String pairKey, Date date) throws IGateException;

	/**
	 * Puts back the context putRequestContext replaced, or removes the key when there was none.
	 */
	void restoreRequestContext(AdapterParameter adapterParameter, String pairKey, RequestContext requestContext) throws IGateException;

	/**
	 * Whether the telegram is an acknowledgement.
	 */
	boolean isAck(AdapterParameter adapterParameter) throws IGateException;

	/**
	 * Makes the error response for a failed request.
	 */
	Record makeResponse(AdapterParameter adapterParameter, Throwable throwable) throws IGateException;
}
