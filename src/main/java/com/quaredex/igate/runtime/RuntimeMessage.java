/*
 * Holds the runtime's message codes, each paired with a text pattern that starts with the same
 * code in square brackets and has numbered placeholders such as {0} and {1}. A caller fills each
 * placeholder by argument index, not by where it appears in the text. Every field in an interface
 * is implicitly public static final, and each value here is a compile-time constant expression.
 * Its text is therefore copied into each class that uses it, so those classes must be rebuilt
 * after any code or wording here changes.
 */
package com.quaredex.igate.runtime;

public interface RuntimeMessage 
{
	/**
	 * UNKNOWN_ERROR is the only code here without a matching _MESSAGE pattern, so a caller using
	 * it has to supply its own text.
	 */
	String UNKNOWN_ERROR = "EGRT0000";

	String FAIL_CREATE_CONTEXT_VARIABLE = "EGRT0010";
	/**
	 * The pattern builds in the code constant by concatenation rather than repeating the literal,
	 * so the bracketed code always matches the code field. For example, the argument "orderId"
	 * gives "[EGRT0010] Fail to create the context-variable orderId".
	 */
	String FAIL_CREATE_CONTEXT_VARIABLE_MESSAGE = "["+FAIL_CREATE_CONTEXT_VARIABLE+"] Fail to create the context-variable {0}";

	/**
	 * Codes start with different letters (E, W, I, D or T), followed by "GRT" and four digits, so
	 * two codes can share a number and differ only in that first letter.
	 */
	String INVALID_DATE = "WGRT0011";
	String INVALID_DATE_MESSAGE = "["+INVALID_DATE+"] Invalid date {0}";

	String FAIL_CREATE_SELECTOR = "EGRT0013";
	String FAIL_CREATE_SELECTOR_MESSAGE = "["+FAIL_CREATE_SELECTOR+"] Fail to create a selector : {0}";
	
	String START_SELECTOR = "IGRT0014";
	String START_SELECTOR_MESSAGE = "["+START_SELECTOR+"] The selector {0} was started";

	String STOP_SELECTOR = "IGRT0015";
	String STOP_SELECTOR_MESSAGE = "["+STOP_SELECTOR+"] The selector {0} was stoped";

	String INVALID_CONNECTOR_PROPERTY = "EGRT0016";
	/**
	 * Placeholders follow argument position, not text position. The arguments ("db1", "timeout",
	 * "not a number") give "[EGRT0016] Invalid property timeout of the connector db1 : not a
	 * number", so the connector is passed first even though the property is printed first.
	 */
	String INVALID_CONNECTOR_PROPERTY_MESSAGE = "["+INVALID_CONNECTOR_PROPERTY+"] Invalid property {1} of the connector {0} : {2}";

	String ERROR_LISTEN = "EGRT0017";
	String ERROR_LISTEN_MESSAGE = "["+ERROR_LISTEN+"] Error at listen on the connector {0} : {1}";

	String EXECUTE_OPERATION = "IGRT0030";
	String EXECUTE_OPERATION_MESSAGE = "["+EXECUTE_OPERATION+"] Execute the operation {0}({1})";

	/**
	 * This code and DUMP_OPERATION_VARIABLE both use the number 0031 and differ only in the
	 * leading letter, so only the whole code string tells them apart.
	 */
	String EXECUTE_OPERATION_NODE = "DGRT0031";
	String EXECUTE_OPERATION_NODE_MESSAGE = "["+EXECUTE_OPERATION_NODE+"] Execute the operationNode {0} {1}({2})";
	
	/**
	 * The dump pattern repeats the operation-node text for {0} to {2}, then puts argument {3} on
	 * its own line through the \n escape, so multi-line content follows a one-line header.
	 */
	String DUMP_OPERATION_VARIABLE = "TGRT0031";
	String DUMP_OPERATION_VARIABLE_MESSAGE = "["+DUMP_OPERATION_VARIABLE+"] Execute the operationNode {0} {1}({2})\n{3}";
	
	String CREATE_OPERATION = "EGRT0040";
	String CREATE_OPERATION_MESSAGE = "["+CREATE_OPERATION+"] Fail to create the operation {0}";

	String FAIL_OPERATION_NODE = "EGRT0041";
	/**
	 * The operation is {0} and the activity is shown as {1}({2}). EXECUTE_PERMISSION_DENIED uses
	 * the same three-argument layout, so both can be formatted from the same values.
	 */
	String FAIL_OPERATION_NODE_MESSAGE = "["+FAIL_OPERATION_NODE+"] The operation {0} was failed at the activity {1}({2})";

	String EXECUTE_PERMISSION_DENIED = "EGRT0042";
	String EXECUTE_PERMISSION_DENIED_MESSAGE = "["+EXECUTE_PERMISSION_DENIED+"] Permission denied at activity {1}({2}) on the operation {0}";

	String FAIL_OPERATION_PARAMETER = "EGRT0043";
	/**
	 * The text order runs {2}, {1}, {0}. The arguments ("op1", "act2", "amount") give "[EGRT0043]
	 * Error on parameter amount at the activity act2 on the operation op1".
	 */
	String FAIL_OPERATION_PARAMETER_MESSAGE = "["+FAIL_OPERATION_PARAMETER+"] Error on parameter {2} at the activity {1} on the operation {0}";

	String FAIL_EXECUTE_CONDITION = "EGRT0044";
	/**
	 * Only {0} (operation) and {1} (condition method) are used, so a caller passes two arguments
	 * even though the text mentions the method first.
	 */
	String FAIL_EXECUTE_CONDITION_MESSAGE = "["+FAIL_EXECUTE_CONDITION+"] Error on condition method {1} at the operation {0}";

	String NO_NEXT_ACTIVITY = "EGRT0045";
	String NO_NEXT_ACTIVITY_MESSAGE = "["+NO_NEXT_ACTIVITY+"] There is no next activity at the activity {1} on the operation {0}";

	String INVALID_NEXT_TRANSITION = "EGRT0046";
	String INVALID_NEXT_TRANSITION_MESSAGE = "["+INVALID_NEXT_TRANSITION+"] Invaild return code at the activity {1} on the operation {0}";

	String INTERRUPTED_OPERATION = "EGRT0047";
	/**
	 * The interrupt and timeout patterns take the same two arguments, operation {0} and scope {1},
	 * so one argument array serves both.
	 */
	String INTERRUPTED_OPERATION_MESSAGE = "["+INTERRUPTED_OPERATION+"] The operation {0} was interrupted at the scope {1}";

	String TIMEOUTED_OPERATION = "EGRT0048";
	String TIMEOUTED_OPERATION_MESSAGE = "["+TIMEOUTED_OPERATION+"] The operation {0} was expired timeout at the scope {1}";

	String PARSE_EXPRESSION_ERROR = "EGRT0050";
	String PARSE_EXPRESSION_ERROR_MESSAGE = "["+PARSE_EXPRESSION_ERROR+"] Error on parse the expression  {0}";

	String INVALID_MAPPING_RULE_SOURCE = "EGRT0051";
	String INVALID_MAPPING_RULE_SOURCE_MESSAGE = "["+INVALID_MAPPING_RULE_SOURCE+"] Invalid source {0}";

	String INVALID_ARRAY_PARAMETER = "EGRT0052";
	String INVALID_ARRAY_PARAMETER_MESSAGE = "["+INVALID_ARRAY_PARAMETER+"] Invalid array parameter {1} at {0}";

	String VARIABLE_ERROR= "EGRT0053";
	String VARIABLE_ERROR_MESSAGE = "["+VARIABLE_ERROR+"] Error on variable {0} : {1}";

	String EXECUTE_MAPPING_RULE = "DGRT0054";
	String EXECUTE_MAPPING_RULE_MESSAGE = "["+EXECUTE_MAPPING_RULE+"] Executing the mapping rule {0}";

	String MAPPING_EXPRESSION  = "TGRT0055";
	String MAPPING_EXPRESSION_MESSAGE= "["+MAPPING_EXPRESSION+"] mapping to {0} from {1}";

	String MAPPING_RECORD  = "TGRT0056";
	/**
	 * {2} comes before {1} in the text, so the mapping source is the third argument and the "at"
	 * position is the second.
	 */
	String MAPPING_RECORD_MESSAGE= "["+MAPPING_RECORD+"] mapping to {0} from {2} at {1}";

	String MAPPING_TARGET  = "TGRT0057";
	String MAPPING_TARGET_MESSAGE= "["+MAPPING_TARGET+"] mapping to {0} from the target field {1}";

	String MAPPING_TRANSACTION_CONTEXT  = "TGRT0058";
	String MAPPING_TRANSACTION_CONTEXT_MESSAGE= "["+MAPPING_TRANSACTION_CONTEXT+"] mapping to {0} from the transaction context {1}";

	String MAPPING_VALUE  = "TGRT0059";
	String MAPPING_VALUE_MESSAGE= "["+MAPPING_VALUE+"] mapping to {0} from the value {1}";

	String NOT_DEPLOYED_CONNECTOR = "EGRT0060";
	String NOT_DEPLOYED_CONNECTOR_MESSAGE = "["+NOT_DEPLOYED_CONNECTOR+"] The connector {0} is not deployed";

	String FAIL_CREATE_CONNECTOR = "EGRT0061";
	String FAIL_CREATE_CONNECTOR_MESSAGE = "["+FAIL_CREATE_CONNECTOR+"] Fail to create the connector {0}";

	
	String FAIL_LOAD_CONNECTOR = "EGRT0062";
	/**
	 * Connector failure patterns put the connector name in {0} and the detail after the colon in
	 * {1}.
	 */
	String FAIL_LOAD_CONNECTOR_MESSAGE = "["+FAIL_LOAD_CONNECTOR+"] Fail to load the connector {0} : {1}";

	String NO_NORMAL_CONNECTOR = "EGRT0063";
	String NO_NORMAL_CONNECTOR_MESSAGE = "["+NO_NORMAL_CONNECTOR+"] There is no normal connector on the adapter {0}";

	String NOT_NORMAL_CONNECTOR = "EGRT0064";
	String NOT_NORMAL_CONNECTOR_MESSAGE = "["+NOT_NORMAL_CONNECTOR+"] The connector {0} is not normal";

	String FAIL_REGISTER_CONNECTOR = "EGRT0065";
	String FAIL_REGISTER_CONNECTOR_MESSAGE = "["+FAIL_REGISTER_CONNECTOR+"] Fail to register the connector {0} to the adapter {1}";
	
	String START_CONNECTOR = "IGRT0066";
	String START_CONNECTOR_MESSAGE = "["+START_CONNECTOR+"] The connector {0} is starting";

	String STARTED_CONNECTOR = "IGRT0067";
	String STARTED_CONNECTOR_MESSAGE = "["+STARTED_CONNECTOR+"] The connector {0} is started : {1}";

	String STOP_CONNECTOR = "IGRT0068";
	String STOP_CONNECTOR_MESSAGE = "["+STOP_CONNECTOR+"] The connector {0} is stopping";

	String STOPED_CONNECTOR = "IGRT0069";
	String STOPED_CONNECTOR_MESSAGE = "["+STOPED_CONNECTOR+"] The connector {0} is stopped";

	String FAIL_LOCK_CONNECTOR = "EGRT0070";
	String FAIL_LOCK_CONNECTOR_MESSAGE = "["+FAIL_LOCK_CONNECTOR+"] The connector {0} is operating";

	String ERROR_LOCK_CONNECTOR = "EGRT0071";
	String ERROR_LOCK_CONNECTOR_MESSAGE = "["+ERROR_LOCK_CONNECTOR+"] Fail to get a operating lock of the connector {0}";

	String FAIL_START_CONNECTOR = "EGRT0072";
	String FAIL_START_CONNECTOR_MESSAGE = "["+FAIL_START_CONNECTOR+"] Fail to start the connector {0} : {1}";

	String FAIL_CHECK_CONNECTOR = "EGRT0073";
	String FAIL_CHECK_CONNECTOR_MESSAGE = "["+FAIL_CHECK_CONNECTOR+"] Fail to check the connector {0} : {1}";

	String FAIL_STOP_CONNECTOR = "EGRT0074";
	String FAIL_STOP_CONNECTOR_MESSAGE = "["+FAIL_STOP_CONNECTOR+"] Fail to stop the connector {0} : {1}";

	String INTERRUPT_CONNECTOR= "IGRT0075";
	String INTERRUPT_CONNECTOR_MESSAGE = "["+INTERRUPT_CONNECTOR+"] The connector {0} is interrupting";

	String FAIL_INTERRUPT_CONNECTOR = "EGRT0076";
	String FAIL_INTERRUPT_CONNECTOR_MESSAGE = "["+FAIL_INTERRUPT_CONNECTOR+"] Fail to interrupt the connector {0} : {1}";

	String CONNECTOR_STATUS= "IGRT0077";
	String CONNECTOR_STATUS_MESSAGE = "["+CONNECTOR_STATUS+"] Status of the connector {0} is {1}";

	String IDLE_CONNECTOR= "EGRT0078";
	String IDLE_CONNECTOR_MESSAGE = "["+IDLE_CONNECTOR+"] Too long idle connector {0} : {1}";

	String FAIL_GET_SESSION = "EGRT0079";
	String FAIL_GET_SESSION_MESSAGE = "["+FAIL_GET_SESSION+"] Fail to get a session of the connector {0}";

	String NO_IDLE_SESSION= "EGRT0080";
	String NO_IDLE_SESSION_MESSAGE = "["+NO_IDLE_SESSION+"] No idle session at the connector {0}";
	
	String EXCEED_SESSION_WAITING= "EGRT0081";
	String EXCEED_SESSION_WAITING_MESSAGE = "["+EXCEED_SESSION_WAITING+"] Waiting queue exceed at the connector {0}";
	
	String INTERRUPTED_SESSION_WAITING= "EGRT0082";
	String INTERRUPTED_SESSION_WAITING_MESSAGE = "["+INTERRUPTED_SESSION_WAITING+"] Waiting interrupted at the connector {0} : {1}";
	
	String EJECTING_SESSION= "EGRT0083";
	/**
	 * Session patterns take the connector as {0} and the session as {1}, even where the session is
	 * named first in the text.
	 */
	String EJECTING_SESSION_MESSAGE = "["+EJECTING_SESSION+"] Ejecting the session {1} at the connector {0}";
	
	String NOT_EXIST_SESSION= "EGRT0084";
	String NOT_EXIST_SESSION_MESSAGE = "["+NOT_EXIST_SESSION+"] Not exist the session {1} at the connector {0}";
	
	String BLOCK_CONNECTOR= "TGRT0085";
	String BLOCK_CONNECTOR_MESSAGE = "["+BLOCK_CONNECTOR+"] The connector {0} is blocking";
	
	String UNBLOCK_CONNECTOR= "TGRT0086";
	String UNBLOCK_CONNECTOR_MESSAGE = "["+UNBLOCK_CONNECTOR+"] The connector {0} is unblocking";

	String NOT_FINISHED_CONNECTOR= "TGRT0087";
	String NOT_FINISHED_CONNECTOR_MESSAGE = "["+NOT_FINISHED_CONNECTOR+"] The connector {0} is not finished stop";

	String SHUTDOWN_CONNECTOR= "TGRT0088";
	/**
	 * This pattern has no placeholder, so its text is fixed apart from the code prefix, and any
	 * arguments passed with it do not appear in the result.
	 */
	String SHUTDOWN_CONNECTOR_MESSAGE = "["+SHUTDOWN_CONNECTOR+"] Shutdowned";
	
	String EXCEED_SESSION_MAX= "EGRT0089";
	String EXCEED_SESSION_MAX_MESSAGE = "["+EXCEED_SESSION_MAX+"] Exceed sessions at the connector {0}";
	
	String CREATE_SESSION= "IGRT0090";
	String CREATE_SESSION_MESSAGE = "["+CREATE_SESSION+"] created a session {1} at the connector {0}";
	
	String FAIL_CREATE_SESSION= "EGRT0091";
	String FAIL_CREATE_SESSION_MESSAGE = "["+FAIL_CREATE_SESSION+"] Fail to create a session at the connector {0} : {1}";
	
	String READ_SESSION= "DGRT0092";
	/**
	 * The read and write data patterns put {2} after a newline, keeping possibly long data off the
	 * header line that names the session and connector.
	 */
	String READ_SESSION_MESSAGE = "["+READ_SESSION+"] Readed data at the session {1} of the connector {0}\n{2}";
	
	String READ_ERROR_SESSION= "EGRT0093";
	String READ_ERROR_SESSION_MESSAGE = "["+READ_ERROR_SESSION+"] Error on reading the session {1} of the connector {0}";
	
	String READ_TIMEOUT_SESSION= "EGRT0094";
	String READ_TIMEOUT_SESSION_MESSAGE = "["+READ_TIMEOUT_SESSION+"] Timeout on reading the session {1} of the connector {0}";
	
	String WRITE_SESSION= "DGRT0095";
	String WRITE_SESSION_MESSAGE = "["+WRITE_SESSION+"] Writing data at the session {1} of the connector {0}\n{2}";
	
	String WRITE_ERROR_SESSION= "EGRT0096";
	String WRITE_ERROR_SESSION_MESSAGE = "["+WRITE_ERROR_SESSION+"] Error on writing the session {1} of the connector {0}";
	
	String WRITE_TIMEOUT_SESSION= "EGRT0097";
	String WRITE_TIMEOUT_SESSION_MESSAGE = "["+WRITE_TIMEOUT_SESSION+"] Timeout on writing the session {1} of the connector {0}";
	
	String CHECK_SESSION= "IGRT0098";
	String CHECK_SESSION_MESSAGE = "["+CHECK_SESSION+"] checking the session {1} of the connector {0}";
	
	String FAIL_CHECK_SESSION= "EGRT0099";
	/**
	 * The check, close and create failure patterns add the failure detail as {2} (or {1} when no
	 * session is named) after the colon.
	 */
	String FAIL_CHECK_SESSION_MESSAGE = "["+FAIL_CHECK_SESSION+"] Fail to check the session {1} of the connector {0} : {2}";
	
	String CLOSE_SESSION= "IGRT0100";
	String CLOSE_SESSION_MESSAGE = "["+CLOSE_SESSION+"] close the session {1} at the connector {0}";
	
	String FAIL_CLOSE_SESSION= "EGRT0101";
	String FAIL_CLOSE_SESSION_MESSAGE = "["+FAIL_CLOSE_SESSION+"] Fail to close the session {1} of the connector {0} : {2}";
	
	String TOO_LONG_IDLE_SESSION= "EGRT0102";
	String TOO_LONG_IDLE_SESSION_MESSAGE = "["+TOO_LONG_IDLE_SESSION+"] Too long idle session {1} of the connector {0}";
	
	String INVALID_TEST_REQUEST= "EGRT0103";
	/**
	 * The doubled single quote matters when the pattern goes through java.text.MessageFormat.
	 * There '' prints one apostrophe, while a lone ' would open a quoted section and leave {1} and
	 * {0} unreplaced. The same holds for the response pattern below.
	 */
	String INVALID_TEST_REQUEST_MESSAGE = "["+INVALID_TEST_REQUEST+"] Invalid test''s request [{1}] on the connector {0}";
	
	String INVALID_TEST_RESPONSE= "EGRT0104";
	String INVALID_TEST_RESPONSE_MESSAGE = "["+INVALID_TEST_RESPONSE+"] Invalid test''s response [{1}] on the connector {0}";
	
	String CONNECTING_TO_REMOTE= "DGRT0105";
	String CONNECTING_TO_REMOTE_MESSAGE = "["+CONNECTING_TO_REMOTE+"] Connecting to {1} on the connector {0}";
	
	String EXECUTE_QUERY= "DGRT0106";
	String EXECUTE_QUERY_MESSAGE = "["+EXECUTE_QUERY+"] Execute the query at the session {1} of the connector {0}\n{2}";

	String NOT_DEPLOYED_QUEUE = "EGRT0110";
	/**
	 * Queue patterns use a single name argument {0}, with the failure detail in {1} where a colon
	 * follows.
	 */
	String NOT_DEPLOYED_QUEUE_MESSAGE = "["+NOT_DEPLOYED_QUEUE+"] The queue {0} is not deployed";
	
	String START_QUEUE = "IGRT0112";
	String START_QUEUE_MESSAGE = "["+START_QUEUE+"] The queue {0} is starting";

	String STOP_QUEUE = "IGRT0113";
	String STOP_QUEUE_MESSAGE = "["+STOP_QUEUE+"] The queue {0} is stoping";
	
	String FAIL_LOCK_QUEUE = "EGRT0114";
	String FAIL_LOCK_QUEUE_MESSAGE = "["+FAIL_LOCK_QUEUE+"] The queue {0} is operating";

	String FAIL_START_QUEUE = "EGRT0115";
	String FAIL_START_QUEUE_MESSAGE = "["+FAIL_START_QUEUE+"] Fail to start the queue {0} : {1}";
	
	String FAIL_CHECK_QUEUE = "EGRT0116";
	String FAIL_CHECK_QUEUE_MESSAGE = "["+FAIL_CHECK_QUEUE+"] Fail to check the queue {0} : {1}";
	
	String FAIL_STOP_QUEUE = "EGRT0117";
	String FAIL_STOP_QUEUE_MESSAGE = "["+FAIL_STOP_QUEUE+"] Fail to stop the queue {0} : {1}";
	
	String NOT_FINISHED_QUEUE= "EGRT0118";
	String NOT_FINISHED_QUEUE_MESSAGE = "["+NOT_FINISHED_QUEUE+"] The queue {0} is not finished stop";
	
	String FAIL_PUT_QUEUE= "EGRT0119";
	String FAIL_PUT_QUEUE_MESSAGE = "["+FAIL_PUT_QUEUE+"] Error to put on the queue {0} : {1}";

	String INTERFACE_NOT_TRIGGERED= "EGRT0120";
	String INTERFACE_NOT_TRIGGERED_MESSAGE = "["+INTERFACE_NOT_TRIGGERED+"] The interface {0} was not triggered";

	String DUPLICATE_NOTICE = "EGRT0130";
	String DUPLICATE_NOTICE_MESSAGE = "["+DUPLICATE_NOTICE+"] The notice {0} is duplicated";

	String NOT_FOUNDED_NOTICE = "EGRT0131";
	String NOT_FOUNDED_NOTICE_MESSAGE = "["+NOT_FOUNDED_NOTICE+"] The notice {0} was not founded";

	String INTERRUPTED_NOTICE = "EGRT0132";
	/**
	 * Only the interrupted notice takes a second argument {1} for the detail. The duplicate,
	 * not-found and timeout notice patterns use {0} alone.
	 */
	String INTERRUPTED_NOTICE_MESSAGE = "["+INTERRUPTED_NOTICE+"] The notice {0} waiting is interrupted : {1}";

	String TIMEOUTED_NOTICE = "EGRT0133";
	String TIMEOUTED_NOTICE_MESSAGE = "["+TIMEOUTED_NOTICE+"] The notice {0} was timeouted";

	String WAIT_NOTICE = "DGRT0134";
	/**
	 * {1} is whatever the caller passes as the wait limit. The pattern does not fix its type or
	 * format.
	 */
	String WAIT_NOTICE_MESSAGE = "["+WAIT_NOTICE+"] Waiting the notice {0} until {1}";

	String INITIALIZE_CLUSTER = "IGRT0140";
	String INITIALIZE_CLUSTER_MESSAGE = "["+INITIALIZE_CLUSTER+"] Initialize the cluster {0} on the {1}";

	String DISABLE_CLUSTER = "WGRT0141";
	String DISABLE_CLUSTER_MESSAGE = "["+DISABLE_CLUSTER+"] Disabled a cluster on the {0}";

	String FAIL_CLUSTER = "EGRT0142";
	String FAIL_CLUSTER_MESSAGE = "["+FAIL_CLUSTER+"] Fail to initialize the cluster {0} on the {1}";
	
	String VIEW_CLUSTER= "IGRT0143";
	/**
	 * Master goes in {0} and members in {1}, with labels in the text so the values can be read
	 * without knowing the argument order.
	 */
	String VIEW_CLUSTER_MESSAGE = "["+VIEW_CLUSTER+"] Master={0}, Members={1}";
	
	String DEBUG_CLUSTER= "DGRT0144";
	/**
	 * Five arguments, {0} to {4}, are each labelled in the text; a caller that passes fewer leaves
	 * the missing placeholders unfilled in the output.
	 */
	String DEBUG_CLUSTER_MESSAGE = "["+DEBUG_CLUSTER+"] Instance={0}, Method={1}, Type={2}, Cmd={3}, Key={4}";
	
	String ERROR_CLUSTER= "EGRT0145";
	String ERROR_CLUSTER_MESSAGE = "["+ERROR_CLUSTER+"] Error on cluster {0} : {1}";

	String SYNCHRONIZED_CLUSTER_MAP= "IGRT0146";
	String SYNCHRONIZED_CLUSTER_MAP_MESSAGE = "["+SYNCHRONIZED_CLUSTER_MAP+"] Synchronized the cluster-map {0}";

	String FAIL_CREATE_FILE_CONVERTER = "EGRT0150";
	/**
	 * The adapter is {0} and the file converter is {1}, although the converter is printed first.
	 */
	String FAIL_CREATE_FILE_CONVERTER_MESSAGE = "["+FAIL_CREATE_FILE_CONVERTER+"] Fail to create the file converter {1} of the adapter {0}";

	String INVALID_LINE_DELIMITER= "EGRT0151";
	String INVALID_LINE_DELIMITER_MESSAGE = "["+INVALID_LINE_DELIMITER+"] Invalid Line-Delimiter at the file {1} of the Interface {0}";

	String EXECUTE_QUERY_DEBUG = "DGRT0198";
	/**
	 * EXECUTE_QUERY_DEBUG and EXECUTE_QUERY_INFO share the number 0198 and differ only in the
	 * first letter. The debug form spreads the query {0}, the statement {1} and the "with" value
	 * {2} over three lines, while the info form below keeps only {0}.
	 */
	String EXECUTE_QUERY_DEBUG_MESSAGE = "["+EXECUTE_QUERY_DEBUG+"] executing the query {0}\nstatement {1}\nwith {2}";

	String EXECUTE_QUERY_INFO = "IGRT0198";
	String EXECUTE_QUERY_INFO_MESSAGE = "["+EXECUTE_QUERY_INFO+"] executing the query {0}";

	String RESULT_QUERY = "DGRT0199";
	String RESULT_QUERY_MESSAGE = "["+RESULT_QUERY+"] result of the query {0} : {1}";

	String NO_RESPONSE = "EGRT0200";
	String NO_RESPONSE_MESSAGE = "["+NO_RESPONSE+"] There is no response at the session {1} on the connector {0}";

	String HTTP_SERVICE = "IGRT0201";
	/**
	 * The HTTP, TP and SAP patterns all put the connector in {0} and the session in {1}; TP also
	 * takes {3} after "with".
	 */
	String HTTP_SERVICE_MESSAGE = "["+HTTP_SERVICE+"] The HTTP {2} at the session {1} of the connector {0}";

	String TP_SERVICE = "IGRT0202";
	String TP_SERVICE_MESSAGE = "["+TP_SERVICE+"] The TP {2} with {3} at the session {1} of the connector {0}";

	String SAP_SERVICE = "IGRT0203";
	String SAP_SERVICE_MESSAGE = "["+SAP_SERVICE+"] The SAP {2} at the session {1} of the connector {0}";

	String READ_SERVICE_ERROR = "EGRT0204";
	/**
	 * Service error patterns take the adapter as {0} and the service as {1}, while the
	 * connector-level patterns above use a connector in {0}.
	 */
	String READ_SERVICE_ERROR_MESSAGE = "["+READ_SERVICE_ERROR+"] Error on reading the service {1} of the adapter {0}";

	String WRITE_SERVICE_ERROR = "EGRT0205";
	String WRITE_SERVICE_ERROR_MESSAGE = "["+WRITE_SERVICE_ERROR+"] Error on writing the service {1} of the adapter {0}";

	String READ_TIMEOUT_SERVICE_ERROR = "EGRT0206";
	String READ_TIMEOUT_SERVICE_ERROR_MESSAGE = "["+READ_TIMEOUT_SERVICE_ERROR+"] Timeout on reading the service {1} of the adapter {0}";

	String WRITE_TIMEOUT_SERVICE_ERROR = "EGRT0207";
	String WRITE_TIMEOUT_SERVICE_ERROR_MESSAGE = "["+WRITE_TIMEOUT_SERVICE_ERROR+"] Timeout on writing the service {1} of the adapter {0}";

	String UNSUPPORTED_DBMS = "EGRT0310";
	String UNSUPPORTED_DBMS_MESSAGE = "["+UNSUPPORTED_DBMS+"] Unsupported DBMS {1} on the connector {0}";

	String EXECUTING_QUERY = "DGRT0320";
	/**
	 * The \" escapes put literal double quotes around {1}. Unlike single quotes, double quotes
	 * have no special meaning to MessageFormat, so the query text still gets filled in.
	 */
	String EXECUTING_QUERY_MESSAGE = "["+EXECUTING_QUERY+"] Executing the query \"{1}\" on the connector {0}";

	/**
	 * UPDATE_QUERY shares the number 0320 with EXECUTING_QUERY and differs only in the first
	 * letter, so code lookups must compare the whole string.
	 */
	String UPDATE_QUERY = "EGRT0320";
	String UPDATE_QUERY_MESSAGE = "["+UPDATE_QUERY+"] Updating the query \"{1}\" on the connector {0}";

	String NOT_ASSIGNED_DB_KEY = "EGRT0330";
	/**
	 * No placeholder is used, so this pattern's text is fixed apart from the code prefix.
	 */
	String NOT_ASSIGNED_DB_KEY_MESSAGE = "["+NOT_ASSIGNED_DB_KEY+"] There is no db.key filed in target model";
}
