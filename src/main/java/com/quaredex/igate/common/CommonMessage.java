/*
 * Pairs each log or error code with a message template: the code constant holds the bare code, and
 * its _MESSAGE sibling repeats that code in brackets before text with numbered {n} placeholders.
 * Both are compile-time constants, so the bracketed code inside each template must be edited
 * together with its code constant, or the two will disagree. Codes are grouped by their digits,
 * for example 0020 to 0023 for licensing, 0030 to 0035 for meta handling, 0050 to 0060 for field
 * lookup and lengths, and 0070 to 0078 for composing and parsing.
 */
package com.quaredex.igate.common;

public interface CommonMessage {

	static final String BIND_CONTEXT_OK = "IGCM0010";
	static final String BIND_CONTEXT_OK_MESSAGE = "[IGCM0010] " + "Binded to {0}";

	static final String FAIL_IO_FILE = "EGCM0011";
	static final String FAIL_IO_FILE_MESSAGE = "[EGCM0011] " + "IO Error at file {0} : {1}";

	static final String LICENSE = "IGCM0020";
	/**
	 * Placeholders are filled by index, not by order of appearance: here {1}, the host, comes
	 * before {0}, and the template takes four arguments in all.
	 */
	static final String LICENSE_MESSAGE = "[IGCM0020] " + "License for the Host [{1}] of {0} : Core = {2}, Expiration Date = {3}";

	static final String LICENSE_EXPIRED = "EGCM0021";
	static final String LICENSE_EXPIRED_MESSAGE = "[EGCM0021] " + "License expired";

	static final String ACTIVATE_CLOUD_LICENSE = "EGCM0022";
	static final String ACTIVATE_CLOUD_LICENSE_MESSAGE = "[EGCM0022] " + "Activate Cloud License";

	static final String DEACTIVATE_CLOUD_LICENSE = "EGCM0023";
	static final String DEACTIVATE_CLOUD_LICENSE_MESSAGE = "[EGCM0023] " + "Deactivate Cloud License";

	static final String INITIALIZE_META = "IGCM0030";
	static final String INITIALIZE_META_MESSAGE = "[IGCM0030] " + "Initialized";

	static final String LOAD_META = "IGCM0031";
	static final String LOAD_META_MESSAGE = "[IGCM0031] " + "Loading the {0}";

	static final String UNLOAD_META = "IGCM0032";
	static final String UNLOAD_META_MESSAGE = "[IGCM0032] " + "Unloading the {0}";

	static final String NOT_FOUNDED_META = "EGCM0033";
	/**
	 * Arguments map by index, so the arguments ("cache", "X") give "There is not exists X on
	 * cache".
	 */
	static final String NOT_FOUNDED_META_MESSAGE = "[EGCM0033] " + "There is not exists {1} on {0}";

	static final String DUMP_META = "IGCM0034";
	/**
	 * The \n puts the dump, argument {1}, on the lines after the heading, while the hit ratio {2}
	 * sits in the heading itself.
	 */
	static final String DUMP_META_MESSAGE = "[IGCM0034] " + "Dump the {0}(Hit Ratio={2})\n{1}";

	static final String MISSING_META = "WGCM0035";
	static final String MISSING_META_MESSAGE = "[WGCM0035] " + "Missing the {0}";

	static final String FAIL_CREATE_ACTIVITY = "EGCM0036";
	static final String FAIL_CREATE_ACTIVITY_MESSAGE = "[EGCM0036] " + "Fail to create the activity {0}";

	static final String LOADING_ACTIVITY = "DGCM0037";
	static final String LOADING_ACTIVITY_MESSAGE = "[DGCM0037] " + "loading the activity {0}";

	static final String NOT_DOWNED_CONNECTOR = "EGCM0038";
	/**
	 * This template ends with a trailing space, unlike its queue counterpart below, so their
	 * rendered texts differ by that space.
	 */
	static final String NOT_DOWNED_CONNECTOR_MESSAGE = "[EGCM0038] " + "Not downed connector {0} ";

	static final String NOT_DOWNED_QUEUE = "EGCM0039";
	static final String NOT_DOWNED_QUEUE_MESSAGE = "[EGCM0039] " + "Not downed queue {0}";

	static final String CREATE_THREAD_POOL = "EGCM0040";
	static final String CREATE_THREAD_POOL_MESSAGE = "[EGCM0040] " + "Fail to create the thread pool {0} : {1}";

	static final String UPDATE_THREAD_POOL = "EGCM0041";
	static final String UPDATE_THREAD_POOL_MESSAGE = "[EGCM0041] " + "Fail to update the thread pool {0} : {1}";

	static final String REJECTED_EXECUTION = "WGCM0042";
	static final String REJECTED_EXECUTION_MESSAGE = "[WGCM0042] " + "Rejected a execution on the {0}";

	static final String TRACE_LOG_QUEUE_FULL = "EGCM0043";
	static final String TRACE_LOG_QUEUE_FULL_MESSAGE = "[EGCM0043] " + "trace log queue full";

	static final String EXCEPTION_LOG_QUEUE_FULL = "WGCM0044";
	static final String EXCEPTION_LOG_QUEUE_FULL_MESSAGE = "[WGCM0044] " + "exception-log queue full";

	static final String ERROR_SERVICE = "EGCM0045";
	static final String ERROR_SERVICE_MESSAGE = "[EGCM0045] " + "Error on the service {0} : {1}";

	static final String INVALID_FIELD_ID = "EGCM0050";
	/**
	 * Argument {0} is the location and {1} the offending id; the index, duplicate-id, sub-field
	 * and array-index templates that follow keep that same order.
	 */
	static final String INVALID_FIELD_ID_MESSAGE = "[EGCM0050] " + "Invalid field id {1} at {0}";

	static final String INVALID_FIELD_INDEX = "EGCM0051";
	static final String INVALID_FIELD_INDEX_MESSAGE = "[EGCM0051] " + "Invalid field index {1} at {0}";

	static final String DUPLICATED_FIELD_ID = "EGCM0052";
	static final String DUPLICATED_FIELD_ID_MESSAGE = "[EGCM0052] " + "Duplicate field id {1} at {0}";

	static final String DUPLICATED_FIELD_INDEX = "EGCM0053";
	/**
	 * This takes a single argument {0}, the index, unlike the duplicate-id template above, which
	 * also names a location.
	 */
	static final String DUPLICATED_FIELD_INDEX_MESSAGE = "[EGCM0053] " + "Duplicate field index {0}";

	static final String NOT_ARRAY_FIELD = "EGCM0054";
	static final String NOT_ARRAY_FIELD_MESSAGE = "[EGCM0054] " + "The field {0} is not array";

	static final String NOT_RECORD_FIELD = "EGCM0055";
	static final String NOT_RECORD_FIELD_MESSAGE = "[EGCM0055] " + "Invalid sub-field id {1} at {0}";

	static final String INVALID_ARRAY_INDEX = "EGCM0056";
	static final String INVALID_ARRAY_INDEX_MESSAGE = "[EGCM0056] " + "Invalid index {1} at {0}";

	static final String FIXED_ARRAY = "EGCM0057";
	static final String FIXED_ARRAY_MESSAGE = "[EGCM0057] " + "The array {0} is fixed";

	static final String SIZED_ARRAY = "EGCM0058";
	static final String SIZED_ARRAY_MESSAGE = "[EGCM0058] " + "The array {0} is already setted a size";

	static final String EMPTY_LENGTH_FIELD = "EGCM0059";
	static final String EMPTY_LENGTH_FIELD_MESSAGE = "[EGCM0059] " + "Empty reference length field at {0}";

	static final String INVALID_LENGTH_FIELD = "EGCM0060";
	/**
	 * This takes three arguments: {0} is the location, {1} the referenced length field and {2} the
	 * detail after the colon.
	 */
	static final String INVALID_LENGTH_FIELD_MESSAGE = "[EGCM0060] " + "Invalid reference length field {1} at {0} : {2}";

	static final String COMPOSED_RESULT = "DGCM0070";
	static final String COMPOSED_RESULT_MESSAGE = "[DGCM0070] " + "composed result : {0}";

	static final String PARSED_RESULT = "DGCM0071";
	static final String PARSED_RESULT_MESSAGE = "[DGCM0071] " + "parsed result : {0}";

	static final String COMPOSE_ERROR_FIELD = "EGCM0072";
	static final String COMPOSE_ERROR_FIELD_MESSAGE = "[EGCM0072] " + "Fail to compose the field {0} : {1}";

	static final String PARSE_ERROR_FIELD = "EGCM0073";
	static final String PARSE_ERROR_FIELD_MESSAGE = "[EGCM0073] " + "Fail to parse the field {0} : {1}";

	static final String NO_INTERFACE_REQUSET = "EGCM0074";
	static final String NO_INTERFACE_REQUSET_MESSAGE = "[EGCM0074] " + "There is no request record on the interface {0}";

	static final String NO_INTERFACE_RESPONSE = "EGCM0075";
	static final String NO_INTERFACE_RESPONSE_MESSAGE = "[EGCM0075] " + "There is no response on the interface/service {0}/{1}";

	static final String FAIL_DUMP_DATA = "EGCM0076";
	static final String FAIL_DUMP_DATA_MESSAGE = "[EGCM0076] " + "Fail to dump : {0}";

	static final String FAIL_CREATE_MESSAGE_CONVERTER = "EGCM0077";
	static final String FAIL_CREATE_MESSAGE_CONVERTER_MESSAGE = "[EGCM0077] " + "Fail to create the message converter {1} of the adapter {0}";

	static final String INVALID_FIELD_LENGTH = "EGCM0078";
	/**
	 * If formatted with java.text.MessageFormat, the doubled quote renders as one apostrophe,
	 * giving "The field X's length is ...". A single quote would instead open a quoted span and
	 * leave the placeholders after it unfilled.
	 */
	static final String INVALID_FIELD_LENGTH_MESSAGE = "[EGCM0078] " + "The field {0}''s length is {1}. but the actual value is {2}";

	static final String NO_MAPPING = "EGCM0080";
	/**
	 * Here {1} is the mapping and {0} the place it was looked up on. The detail template below
	 * instead uses {0} for the interface, {1} for the mapping and {2} for the targetForm.
	 */
	static final String NO_MAPPING_MESSAGE = "[EGCM0080] " + "The mapping {1} is not exist on the {0}.";

	static final String NO_MAPPING_DETAIL = "EGCM0081";
	static final String NO_MAPPING_DETAIL_MESSAGE = "[EGCM0081] " + "There is no targetForm {2} on the interface/mapping {0}/{1}.";
}
