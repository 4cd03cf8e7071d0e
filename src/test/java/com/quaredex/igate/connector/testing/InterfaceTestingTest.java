/*
 * Builds a small telegram setup in the repository tables, starts the runtime on it, then drives
 * interfaces through the testing servlet and checks the raw replies and the exception log. Setup,
 * tests and teardown share the static runtime and the rows whose ids start with SV or Sv. start()
 * first deletes leftovers, then inserts the instance, activities, records, two adapters, policies,
 * operations, interfaces and restriction rules, and starts the runtime only after all of them are
 * in place. Each test posts a telegram with test() and, for refused or failing requests, polls the
 * exception log by transaction id with exceptions().
 */
package com.quaredex.igate.connector.testing;

import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.PARAM;
import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.adapterOperation;
import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.constant;
import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.jdbc;
import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.operation;
import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.property;
import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.record;
import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.context.Runtime;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.util.SerializationUtils;

/**
 * Interfaces called through the interface test servlet as iManager's interface test posts to it, on the real runtime:
 * interface and service policies, recognition, restrictions, reply emulation from the reply-emulation rows and the
 * exception log. Meta rows and operations are built by OnlineInterfaceTest's helpers; no peer and no connector exist.
 */
class InterfaceTestingTest {

	/**
	 * Instance id shared by the instance row, the interface policy, the exception log cleanup and
	 * Runtime.start.
	 */
	static final String INSTANCE = "iGateSV1";
	/**
	 * Each entry is "activity id=class suffix"; start() prefixes the suffix with the activity
	 * package and stores the id as both id and name.
	 */
	static final String[] ACTIVITIES = { "SvHandler=adapter.online.DynamicExternalTelegramHandler", "SvExecuteInterface=adapter.ExecuteInterface",
			"SvStartInterface=interfaces.StartInterface", "SvRestrictInterface=interfaces.RestrictInterface", "SvParse=interfaces.ParseInterfaceRequest",
			"SvExecuteService=interfaces.ExecuteService", "SvSendResponse=interfaces.SendResponse", "SvWriteSyncResponse=connector.WriteSyncResponse",
			"SvSyncReply=service.SyncReplyServiceActivity", "SvSaveException=adapter.SaveException" };
	static GenericXmlApplicationContext runtime;

	/** Restriction times read as 120000 whatever the clock says; reply emulation on. */
	@BeforeAll
	static void start() throws Exception {
		// Clears rows that a failed earlier run may have left, so the inserts below do not hit
		// existing keys.
		delete();
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, 'T', 'INFO')", INSTANCE, INSTANCE);
		for (String activity : ACTIVITIES) {
			// Only the first entry's suffix ends in "Handler", so SvHandler is stored with type H
			// and every other activity with type A.
			String[] a = activity.split("=");
			jdbc.update("INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES (?, ?, ?, ?, 'INFO')", a[0],
					"com.quaredex.igate.activity." + a[1], a[0], a[1].endsWith("Handler") ? "H" : "A");
		}
		record("SVREQ", "MSG T 4 0", "TXID T 6 0", "CUST T 6 0");
		// SVREQN has a field of type N where SVREQ has CUST, so SVIF4's request with letters there
		// fails to parse.
		record("SVREQN", "MSG T 4 0", "TXID T 6 0", "AMT N 6 0");
		record("SVRES", "MSG T 4 0", "TXID T 6 0", "RESULT T 2 0", "CUST T 6 0");
		String converter = "converter.message=com.quaredex.igate.message.plain.FixedPlainMessageConverter";
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE, TELEGRAM_HANDLER) VALUES ('SVIN', 'SVIN', 'S', 'US-ASCII', 'B', 'INFO', ' ', 'SvHandler')");
		// With these offsets the request 0300SV0002AL splits into message code 0300 (offset 0,
		// length 4) and transaction SV0002 (offset 4, length 6); in a reply such as 0210SV000199
		// the two characters at offset 10 are 99.
		property("SVIN", converter, "online.message.offset=0", "online.message.length=4", "online.transaction.offset=4", "online.transaction.length=6",
				"online.normal.request=0200,0300,0400,0500,0600,0700,0800", "online.response.offset=10", "online.response.length=2", "online.normal.response=0210");
		// SVIN reads requests with an operation running SvExecuteInterface and writes replies with
		// one running SvWriteSyncResponse.
		adapterOperation("SVIN", "request.read", "SvRead", "<Start>" + PARAM + "</Start>", "<Activity id=\"SvExecuteInterface\">" + PARAM + "</Activity>");
		adapterOperation("SVIN", "response.write", "SvWrite", "<Start>" + PARAM + "</Start>", "<Activity id=\"SvWriteSyncResponse\">" + PARAM + "</Activity>");
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('SVOUT', 'SVOUT', 'S', 'US-ASCII', 'B', 'INFO', ' ')");
		property("SVOUT", converter);

		// The interfaces name no operation and the services no activity: the policies give them
		jdbc.update("INSERT INTO IGT_INTERFACE_POLICY (ADAPTER_ID, INTERFACE_TYPE, INSTANCE_ID, OPERATION_ID) VALUES ('SVIN', 'S', ?, 'SvInterface')", INSTANCE);
		jdbc.update("INSERT INTO IGT_SERVICE_POLICY (ADAPTER_ID, SERVICE_TYPE, ACTIVITY_ID) VALUES ('SVOUT', 'S', 'SvSyncReply')");
		// Reply set when the operation fails or is refused: 0210, the TID value, then 99; for
		// request SV0001 the tests expect 0210SV000199, so TID holds the request's transaction id.
		String ack = "<Script><Value>param.setResponseData((\"0210\" + TransactionContext.getValue(\"TID\", \"\") + \"99\").getBytes()) ; return 0 ;</Value></Script>";
		// Normal path: start, check restrictions, parse the request into req, put the id of the
		// interface's first service into sid, run that service into sres and send sres back. The
		// CatchAll handler sends any error to the branch that saves throwed, sets the ack reply
		// and sends it with throwed, so refusals and parse failures still answer with a reply
		// ending in 99.
		operation("SvInterface", "<Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/><Variable name=\"sid\" type=\"String\"/>"
				+ "<Variable name=\"req\" type=\"com.quaredex.igate.message.Record\"/><Variable name=\"sres\" type=\"com.quaredex.igate.message.Record\"/>",
				"<Start>" + PARAM + "</Start>", "<Activity id=\"SvStartInterface\">" + constant("true") + constant("true") + "</Activity>",
				"<Activity id=\"SvRestrictInterface\">" + PARAM + "</Activity>", "<Activity id=\"SvParse\">" + variable("req") + PARAM + "</Activity>",
				"<Script><Value>sid = ((com.quaredex.igate.repository.meta.InterfaceService) param.getInterface().getInterfaceServices().get(0)).getPk().getServiceId() ; return 0 ;</Value></Script>",
				"<Activity id=\"SvExecuteService\">" + variable("sres") + variable("sid") + constant("false") + variable("req") + "</Activity>",
				"<Activity id=\"SvSendResponse\">" + PARAM + variable("sres") + variable("null") + "</Activity>", "<FaultHandlers><CatchAll target=\"8\"/></FaultHandlers>",
				"<Activity id=\"SvSaveException\">" + variable("throwed") + "</Activity>", ack,
				"<Activity id=\"SvSendResponse\">" + PARAM + variable("null") + variable("throwed") + "</Activity>");
		// SVIF5's own operation answers its parsed request
		operation("SvEcho", "<Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/><Variable name=\"req\" type=\"com.quaredex.igate.message.Record\"/>",
				"<Start>" + PARAM + "</Start>", "<Activity id=\"SvStartInterface\">" + constant("true") + constant("true") + "</Activity>",
				"<Activity id=\"SvParse\">" + variable("req") + PARAM + "</Activity>", "<Activity id=\"SvSendResponse\">" + PARAM + variable("req") + variable("null") + "</Activity>");
		// SVIF1, SVIF3 and SVIF6 are refused, SVIF2 passes and is answered by its service's emulated reply, SVIF4's request fails to parse
		interfaceRow("SVIF1", "0200", "SVREQ", "SVS1", null);
		// Only SVIF1, SVIF2 and SVIF3 get a service; the other interfaces pass null and have no
		// service row.
		interfaceRow("SVIF2", "0300", "SVREQ", "SVS2", null);
		interfaceRow("SVIF3", "0400", "SVREQ", "SVS3", null);
		interfaceRow("SVIF4", "0500", "SVREQN", null, null);
		// SVIF5 alone has its own operation, SvEcho, which has no SvRestrictInterface step, so no
		// rule is checked for it although SV2 names SVIF*.
		interfaceRow("SVIF5", "0600", "SVREQ", null, "SvEcho");
		interfaceRow("SVIF6", "0700", "SVREQ", null, null);
		interfaceRow("SVIF7", "0800", "SVREQ", null, null);
		// The emulated reply is stored as a Java-serialized byte array and returned unchanged: a
		// later request for SV0013 still gets the SV0002 bytes.
		jdbc.update("INSERT INTO IGT_REPLY_EMULATE (SERVICE_ID, REPLY_ID, REPLY_GROUP, REPLY_DATA) VALUES ('SVS2', 'Normal', 'SV', ?)",
				(Object) SerializationUtils.serialize("0210SV000200BOB   ".getBytes(StandardCharsets.US_ASCII)));
		// SV1's whitelist window, 130000 to 140000, leaves out the fixed 120000. Each condition
		// splits as in restriction(): "4E SVIF1" gives type 4, operator E and value SVIF1.
		restriction("INTERFACE", "SV1", 9101, 'Y', "130000", "140000", "4E SVIF1");
		restriction("INTERFACE", "SV2", 9102, 'N', "000000", "235959", "4K SVIF*");
		// SV3's window, 110000 to 130000, holds 120000, and its last condition names the remote
		// address test() sets.
		restriction("INTERFACE", "SV3", 9100, 'Y', "110000", "130000", "4E SVIF2", "4E SVIF3", "4E SVIF4", "3E 127.0.0.1");
		restriction("SERVICE", "SV4", 9104, 'N', "110000", "130000", "3E SVS3");
		// Rules sharing SV3's and SV4's priorities: dropping either of a pair changes an answer
		restriction("INTERFACE", "SV5", 9100, 'N', "000000", "235959", "4E SVIF6");
		restriction("SERVICE", "SV6", 9104, 'Y', "000000", "235959", "3E SVS2");
		restriction("SERVICE", "SV7", 9105, 'N', "000000", "235959", "3K SVS*");
		// Interfaces above SVIF6 from addresses up to this one
		restriction("INTERFACE", "SV8", 9099, 'N', "000000", "235959", "4G SVIF6", "3l 127.0.0.1");

		System.setProperty("igate.transactionRestriction.dateFormat", "'120000'");
		System.setProperty("igate.emulate.reply", "true");
		// Started last, after every repository row and both system properties are in place.
		runtime = Runtime.start(INSTANCE);
	}

	@AfterAll
	static void stop() {
		// runtime stays null when start() fails before Runtime.start; the check lets the cleanup
		// below still run.
		if (null != runtime)
			runtime.close();
		System.clearProperty("igate.transactionRestriction.dateFormat");
		System.clearProperty("igate.emulate.reply");
		delete();
	}

	/**
	 * Called before setup and after the tests. Rows that refer to a rule, interface or service go
	 * before that rule, interface or service, and adapter-keyed rows before the adapters.
	 */
	static void delete() {
		for (String kind : new String[] { "INTERFACE", "SERVICE" }) {
			jdbc.update("DELETE FROM IGT_" + kind + "_RESTRICTION_COND WHERE RULE_ID LIKE 'SV%'");
			jdbc.update("DELETE FROM IGT_" + kind + "_RESTRICTION WHERE RULE_ID LIKE 'SV%'");
		}
		jdbc.update("DELETE FROM IGT_REPLY_EMULATE WHERE SERVICE_ID LIKE 'SV%'");
		jdbc.update("DELETE FROM IGT_INTERFACE_SERVICE WHERE INTERFACE_ID LIKE 'SV%'");
		jdbc.update("DELETE FROM IGT_SERVICE_PROPERTY WHERE SERVICE_ID LIKE 'SV%'");
		for (String table : new String[] { "IGT_ADAPTER_OPERATION", "IGT_ADAPTER_PROPERTY", "IGT_INTERFACE_POLICY", "IGT_SERVICE_POLICY", "IGT_INTERFACE_RECOGNIZE", "IGT_SERVICE",
				"IGT_INTERFACE", "IGT_ADAPTER" })
			jdbc.update("DELETE FROM " + table + " WHERE ADAPTER_ID LIKE 'SV%'");
		// Fields go before their records; operations and activities use the mixed-case Sv prefix
		// they were inserted with.
		jdbc.update("DELETE FROM IGT_FIELD WHERE RECORD_ID LIKE 'SV%'");
		jdbc.update("DELETE FROM IGT_RECORD WHERE RECORD_ID LIKE 'SV%'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID LIKE 'Sv%'");
		jdbc.update("DELETE FROM IGT_ACTIVITY WHERE ACTIVITY_ID LIKE 'Sv%'");
		// Removing old log rows keeps exceptions() from returning a row left by an earlier run
		// under the same transaction id.
		jdbc.update("DELETE FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = ?", INSTANCE);
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = ?", INSTANCE);
	}

	/** The interface recognized by its telegram code on SVIN, with its operation and its one emulated service on SVOUT when given. */
	static void interfaceRow(String id, String telegram, String request, String service, String operation) {
		// Recognition maps the four-character message code to the interface on SVIN; the interface
		// row stores the given operation, null for all but SVIF5.
		jdbc.update("INSERT INTO IGT_INTERFACE_RECOGNIZE (ADAPTER_ID, TELEGRAM_VALUE, INTERFACE_ID) VALUES ('SVIN', ?, ?)", telegram, id);
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, INTERFACE_OPERATION, REQUEST_RECORD_ID, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) VALUES (?, 'SVIN', ?, 'S', ?, ?, ' ', 'N', 'N', 0)",
				id, id, operation, request);
		if (null == service)
			return;
		// The service reuses the interface's request record, answers with SVRES and has emulation
		// enabled by property; the link has order 0, the first entry the sid script reads.
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, ADAPTER_ID, SERVICE_NAME, SERVICE_TYPE, REQUEST_RECORD_ID, RESPONSE_RECORD_ID, PRIVATE_YN, UPDATE_VERSION) VALUES (?, 'SVOUT', ?, 'S', ?, 'SVRES', 'N', 0)",
				service, service, request);
		jdbc.update("INSERT INTO IGT_SERVICE_PROPERTY (SERVICE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, 'emulate.reply.enable', 'true')", service);
		jdbc.update("INSERT INTO IGT_INTERFACE_SERVICE (INTERFACE_ID, SERVICE_ID, SERVICE_ORDER) VALUES (?, ?, 0)", id, service);
	}

	/** A restriction rule of the kind with its conditions, each "type operator value". */
	static void restriction(String kind, String id, int priority, char whitelist, String start, String end, String... conditions) {
		// The message is the rule id plus " closed", which is why the logged texts end in ": SV2
		// closed" and the like.
		jdbc.update("INSERT INTO IGT_" + kind + "_RESTRICTION (RULE_ID, ENABLE_YN, START_TIME, END_TIME, RESTRICTION_MESSAGE, RULE_PRIORITY, WHITELIST_YN) VALUES (?, 'Y', ?, ?, ?, ?, ?)", id,
				start, end, id + " closed", priority, Character.toString(whitelist));
		for (int i = 0; i < conditions.length; i++)
			jdbc.update("INSERT INTO IGT_" + kind + "_RESTRICTION_COND (RULE_ID, RESTRICTION_SEQUENCE, RESTRICTION_TYPE, RESTRICTION_OPERATOR, RESTRICTION_VALUE) VALUES (?, ?, ?, ?, ?)", id, i,
					conditions[i].substring(0, 1), conditions[i].substring(1, 2), conditions[i].substring(3));
	}

	/** POSTs the request to the interface test servlet as iManager's interface test does and reads the reply. */
	static String test(String request) throws Exception {
		// A fresh servlet for each call, initialized with an empty mock config.
		TestingServlet servlet = new TestingServlet();
		servlet.init(new MockServletConfig());
		MockHttpServletRequest post = new MockHttpServletRequest("POST", "/testing");
		post.addHeader("X-IGate-Adapter", "SVIN");
		post.addHeader("X-IGate-Response", "true");
		post.setRemoteAddr("127.0.0.1");
		// The body is the ASCII bytes serialized as a Java byte array; the reply body is
		// deserialized the same way before decoding.
		post.setContent(SerializationUtils.serialize(request.getBytes(StandardCharsets.US_ASCII)));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(post, response);
		return new String((byte[]) SerializationUtils.deserialize(response.getContentAsByteArray()), StandardCharsets.US_ASCII);
	}

	/** The exception log rows of a transaction, waiting for the manager's save. */
	static List<Map<String, Object>> exceptions(String transactionId) throws Exception {
		// Polls up to 50 times at 100 ms, about five seconds, since the row may not be saved yet
		// when the reply arrives.
		for (int i = 0; i < 50; i++) {
			List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = ? AND TRANSACTION_ID = ?", INSTANCE, transactionId);
			if (!rows.isEmpty())
				return rows;
			Thread.sleep(100);
		}
		// An empty list makes the callers' get(0) throw, failing the test.
		return List.of();
	}

	@Test
	void interfaceTestAnswersThroughTheTestingSession() throws Exception {
		// SvEcho sends the parsed request back, so the reply equals the input.
		assertEquals("0600SV0005EVE   ", test("0600SV0005EVE   "));
	}

	@Test
	void serviceAnsweredByItsEmulatedReply() throws Exception {
		// SVIF2 passes and SVS2 answers with the stored reply rather than an ack ending in 99.
		assertEquals("0210SV000200BOB   ", test("0300SV0002AL    "));
	}

	@Test
	void restrictionsRefuseOutsideTheirWindowAndPassInside() throws Exception {
		// A refused request still answers: the fault branch's ack, 0210 plus SV0001 plus 99.
		assertEquals("0210SV000199", test("0200SV0001AL    "));
		// SVIF1's whitelist window is over: the blacklist of all SVIF* refuses it
		assertEquals("[EGAT0031] The interface SVIF1 is restricted. : SV2 closed", exceptions("SV0001").get(0).get("exception_text").toString().trim());
		assertEquals("0210SV000399", test("0400SV0003AL    "));
		// SVIF3 passes inside its window from this address, its service is refused
		assertEquals("[EGAT0032] The service SVS3 is restricted. : SV4 closed", exceptions("SV0003").get(0).get("exception_text").toString().trim());
		// A second SVIF2 request under another transaction id gets the same stored bytes, SV0002
		// included.
		assertEquals("0210SV000200BOB   ", test("0300SV0013AL    "));
		assertEquals("0210SV000699", test("0700SV0006AL    "));
		assertEquals("[EGAT0031] The interface SVIF6 is restricted. : SV5 closed", exceptions("SV0006").get(0).get("exception_text").toString().trim());
		assertEquals("0210SV000799", test("0800SV0007AL    "));
		assertEquals("[EGAT0031] The interface SVIF7 is restricted. : SV8 closed", exceptions("SV0007").get(0).get("exception_text").toString().trim());
	}

	@Test
	void interfaceErrorSavedWithItsCause() throws Exception {
		// ABCDEF cannot be read into SVREQN's numeric field, so SVIF4 answers with the ack and
		// logs the failure.
		assertEquals("0210SV000499", test("0500SV0004ABCDEF"));
		Map<String, Object> row = exceptions("SV0004").get(0);
		assertEquals("EGCM0073 SVIF4", row.get("exception_code") + " " + row.get("interface_id"));
		String cause = "java.lang.NumberFormatException: Invalid number [ABCDEF (A)]";
		// The text holds the message with the field name, then the cause chain; the same
		// NumberFormatException text appears after the message and again after "Caused by:", each
		// line ended by a newline.
		assertEquals("[EGCM0073] Fail to parse the field \\AMT : " + cause + "\nCaused by: " + cause + "\n", row.get("exception_text"));
	}
}
