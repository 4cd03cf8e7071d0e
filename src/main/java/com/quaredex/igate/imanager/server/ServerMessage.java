/*
 * Error and log message catalogue for the manager server: each pair holds a code and a text that
 * opens with that code in brackets, followed by {n} placeholders filled by position from an
 * argument array. Callers pass the code together with the text, as ServiceRepository does when it
 * rejects a service id, so the text can serve as the default message for that code.
 */
package com.quaredex.igate.imanager.server;

public interface ServerMessage {
	
	public static final String CONNECT_FAIL_JMX = "EMGM0000";
	public static final String CONNECT_FAIL_JMX_MESSAGE = "[EMGM0000] Error on JMX connect with {0} : {1}";
	
	public static final String CHECK_FAIL_JMX = "WMGM0001";
	public static final String CHECK_FAIL_JMX_MESSAGE = "[WMGM0001] Fail to check a JMX connect with {0}";
	
	public static final String CONNECTING_JMX = "DMGM0002";
	public static final String CONNECTING_JMX_MESSAGE = "[DMGM0002] connecting the server {0} with {1}";
	
	public static final String NOT_DOWNED_INSTANCE = "EMGM0003";
	public static final String NOT_DOWNED_INSTANCE_MESSAGE = "[EMGM0003] Not downed instance {0}";
	
	/**
	 * Placeholder {1} comes before {0} here; ServiceRepository passes {"Service", id}, so an id X
	 * renders as "[EMGM0010] X is invalid ID at Service".
	 */
	public static final String INVALID_ID = "EMGM0010";
	public static final String INVALID_ID_MESSAGE = "[EMGM0010] {1} is invalid ID at {0}";
	
	public static final String INVALID_OBJECT = "EMGM0011";
	public static final String INVALID_OBJECT_MESSAGE = "[EMGM0011] Invalid object at {0}";
	
	public static final String INVALID_OPERATION = "EMGM0012";
	public static final String INVALID_OPERATION_MESSAGE = "[EMGM0012] Invalid operation {0}";
	
	public static final String INVALID_FIELD_ID = "EMGM0020";
	public static final String INVALID_FIELD_ID_MESSAGE = "[EMGM0020] Invalid field id : {0}";
	
	public static final String INVALID_FIELD_NAME = "EMGM0021";
	public static final String INVALID_FIELD_NAME_MESSAGE = "[EMGM0021] Invalid field name at {0} : {1} is valid";
	
	public static final String INVALID_FIELD_TYPE = "EMGM0022";
	public static final String INVALID_FIELD_TYPE_MESSAGE = "[EMGM0022] Invalid field type at {0} : {1} is valid";

	public static final String INVALID_FIELD_LENGTH = "EMGM0023";
	public static final String INVALID_FIELD_LENGTH_MESSAGE = "[EMGM0023] Invalid field length at {0} : {1} is valid";

	public static final String INVALID_FIELD_SCALE = "EMGM0024";
	public static final String INVALID_FIELD_SCALE_MESSAGE = "[EMGM0024] Invalid field scale at {0} : {1} is valid";

	/**
	 * The sentence starts with {2}, but callers must still build the argument array in index order
	 * {0}, {1}, {2}, whatever order the placeholders appear in.
	 */
	public static final String IMPORT = "IMGM0040";
	public static final String IMPORT_MESSAGE = "[IMGM0040] import the {2} by {0} at {1}";
	
	public static final String IMPORT_ELAPSE = "DMGM0041";
	public static final String IMPORT_ELAPSE_MESSAGE = "[DMGM0041] {1} elapsed to {2} on {0}";
}
