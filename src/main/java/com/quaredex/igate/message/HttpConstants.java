/*
 * String keys naming the fields of an HTTP interface message: method, URI, query, status, header,
 * body and trailer, plus the response status code and reason phrase.
 */
package com.quaredex.igate.message;

/**
 * HTTP Interface Field ID & Value
 */
public class HttpConstants {

	public static final String METHOD = "method";
	public static final String URI = "uri";
	public static final String URI_MAP = "uriMap";
	public static final String QUERY = "query";
	
	public static final String STATUS = "status";
	
	public static final String HEADER = "header";
	public static final String BODY = "body";
	
	public static final String TRAILER = "trailer";
	
	public static final String STATUS_CODE = "status-code";
	public static final String REASON_PHRASE = "reason-phrase";
	
}
