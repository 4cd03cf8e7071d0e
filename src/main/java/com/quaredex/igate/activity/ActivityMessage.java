/*
 * Error and diagnostic message codes, each paired with a *_MESSAGE template whose text starts with
 * that same code in brackets and uses {n} placeholders for the arguments. Some templates print
 * their arguments out of index order, so callers must pass them by index.
 */
package com.quaredex.igate.activity;

/**
 * 액티비티 관련 메시지를 정의한다.
 */
public interface ActivityMessage {

	/**
	 * Each code constant has a matching *_MESSAGE template, and the template's bracketed prefix
	 * repeats that code, so the two must be changed together.
	 */
	public static final String FUNCTION_ERROR = "EGAT0010";
	public static final String FUNCTION_ERROR_MESSAGE = "[EGAT0010] Error on the function {0} : {1}";

	public static final String MAPPED_RESULT = "DGAT0012";
	public static final String MAPPED_RESULT_MESSAGE = "[DGAT0012] mapped result : {0}";
	
	public static final String CREATE_NOTICE_KEY = "DGAT0020";
	public static final String CREATE_NOTICE_KEY_MESSAGE = "[DGAT0020] Create the notice key({0})";
	
	public static final String WAIT_NOTICE_KEY = "DGAT0021";
	public static final String WAIT_NOTICE_KEY_MESSAGE = "[DGAT0021] Waiting the notice({0})";
	
	public static final String NOTICE_RESPONSE = "DGAT0022";
	public static final String NOTICE_RESPONSE_MESSAGE = "[DGAT0022] Notice the asynchronous response({0})";
	
	public static final String REMOVE_NOTICE_KEY = "DGAT0023";
	public static final String REMOVE_NOTICE_KEY_MESSAGE = "[DGAT0023] Remove the notice key({0})";

	public static final String RESTRICTED_INTERFACE = "EGAT0031";
	public static final String RESTRICTED_INTERFACE_MESSAGE = "[EGAT0031] The interface {0} is restricted. : {1}";

	public static final String RESTRICTED_SERVICE = "EGAT0032";
	public static final String RESTRICTED_SERVICE_MESSAGE = "[EGAT0032] The service {0} is restricted. : {1}";

	public static final String NOT_ALLOW_PUSH = "EGAT0033";
	/**
	 * This template has no placeholders, so any arguments given with it do not appear in the text.
	 */
	public static final String NOT_ALLOW_PUSH_MESSAGE = "[EGAT0033] Not allow push";
	
	public static final String FAILED_SERVICE = "EGAT0034";
	public static final String FAILED_SERVICE_MESSAGE = "[EGAT0034] Fail on the service {0}";
	
	public static final String INVALID_TELEGRAM = "EGAT0040";
	/**
	 * {2} is printed before {0}/{1}, so the telegram goes in the third argument and the two
	 * location values go in the first and second.
	 */
	public static final String INVALID_TELEGRAM_MESSAGE = "[EGAT0040] Invalid telegram {2} at {0}/{1}";

	public static final String INVALID_RES_CODE = "EGAT0041";
	/**
	 * The location is argument 0 and the response code is argument 1, even though the code appears
	 * first in the text.
	 */
	public static final String INVALID_RES_CODE_MESSAGE = "[EGAT0041] Invalid response code {1} at {0}";

	public static final String INVALID_USER = "EGAT0042";
	public static final String INVALID_USER_MESSAGE = "[EGAT0042] Invalid user {1} at {0}";

	public static final String INVALID_PASSWORD = "EGAT0043";
	public static final String INVALID_PASSWORD_MESSAGE = "[EGAT0043] Invalid password of {1} at {0}";

	public static final String INVALID_RECORD_LENGTH = "EGAT0044";
	/**
	 * In {n}-style message patterns a single quote starts quoted text, so the doubled quote is
	 * needed to print one apostrophe.
	 */
	public static final String INVALID_RECORD_LENGTH_MESSAGE = "[EGAT0044] Invalid Record''s Length {1} at {0}";

	public static final String INVALID_BLOCK = "EGAT0045";
	public static final String INVALID_BLOCK_MESSAGE = "[EGAT0045] Invalid Block {1} at {0}";

	public static final String INVALID_FILE_SIZE = "EGAT0046";
	/**
	 * Three arguments are expected: location {0}, file {1} and size {2}.
	 */
	public static final String INVALID_FILE_SIZE_MESSAGE = "[EGAT0046] Invalid File Size {2} of {1} at {0}";

	public static final String UNRECOGNIZED_FILE = "EGAT0047";
	public static final String UNRECOGNIZED_FILE_MESSAGE = "[EGAT0047] Unrecognized file {1} at {0}";

	public static final String RECEIVED_FILE = "EGAT0048";
	public static final String RECEIVED_FILE_MESSAGE = "[EGAT0048] Received file {1} at {0}";

	public static final String CANCEL_FILE = "EGAT0049";
	public static final String CANCEL_FILE_MESSAGE = "[EGAT0049] Cancel {1} at {0}";

	public static final String INCONSISTENT_FILE = "EGAT0050";
	/**
	 * This template takes five arguments, the interface and service followed by three further
	 * values.
	 */
	public static final String INCONSISTENT_FILE_MESSAGE = "[EGAT0050] Inconsistent File : Interface {0}, Service {1}, {2}, {3}, {4}";

	public static final String FILE_NOT_FOUND = "EGAT0051";
	public static final String FILE_NOT_FOUND_MESSAGE = "[EGAT0051] File Not Found : {0}";

	public static final String REQUIRED_FIELD = "EGAT0060";
	public static final String REQUIRED_FIELD_MESSAGE = "[EGAT0060] The field {0} is required";
	
	public static final String VALIDATE_INVALID = "EGAT0061";
	public static final String VALIDATE_INVALID_MESSAGE = "[EGAT0061] The field {0} has invalid value {1}";

	public static final String VALIDATE_TRIGGERED_INTERFACE = "EGAT0062";
	public static final String VALIDATE_TRIGGERED_INTERFACE_MESSAGE = "[EGAT0062] The interface {0} is not scheduled as trigger";

	public static final String VALIDATE_ENABLED_INTERFACE = "EGAT0063";
	public static final String VALIDATE_ENABLED_INTERFACE_MESSAGE = "[EGAT0063] The interface {0} is disabled";

}
