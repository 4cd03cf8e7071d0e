/*
 * Tests the console's tools against real instances that main starts in child JVMs: a logger when
 * the type argument is L, and a runtime that also serves TestingServlet on /testing through Jetty.
 * start writes instance rows with their JMXMP URL and port and seeds the record LGREQ that all the
 * tests share. It also seeds adapters LG.TOOL, LG.DB and LG.IN, an interface, a service, a
 * database connector and an answering operation, and launches the children last. The trace test
 * feeds a log to the logger's socket and reads it back, the message test round-trips MESSAGE
 * through parse and compose, and the metadata test lists tables through the runtime's connector.
 * The test case test posts straight to /testing and saves the outcome.
 */
package com.quaredex.igate.imanager;

import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.PARAM;
import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.adapterOperation;
import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.property;
import static com.quaredex.igate.activity.interfaces.OnlineInterfaceTest.record;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quaredex.igate.connector.testing.TestingServlet;
import com.quaredex.igate.context.Licence;
import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.repository.log.TraceLog;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.IManager;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.SerializationUtils;

/**
 * iManager's tools on the instances they call over JMXMP, each in its own JVM: the trace log screen with the body, dump
 * and record of a trace log through the traceLogViewer of the iLogger that saved it, the message compose, parse and
 * dump of an interface or a service through iLogger's jsonConverter, the database metadata of an adapter through the
 * runtime's databaseMetaData, and a test case of the test case screen run on the runtime's interface test (/testing).
 */
class ToolsTest {
	/**
	 * Set from IManager.jdbc() in start, so it is null until then; clean must not run before that.
	 */
	static JdbcTemplate jdbc;
	/**
	 * Sixteen ASCII bytes laid out by LGREQ: MSG 0600 (4), TXID LG0001 (6) and CUST "EVE   " (6);
	 * the trace log uses LG0001 as its transaction id to match.
	 */
	static final String MESSAGE = "0600LG0001EVE   ";
	/**
	 * Chosen in start: loggerPort is stored as the logger's logger.port property, and testingPort
	 * goes to the runtime as args[2].
	 */
	static int loggerPort, testingPort;
	/**
	 * Null until start launches them; stop closes only those that exist.
	 */
	static ChildJvm iLogger, runtime;
	private final MockHttpSession session = new MockHttpSession();

	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	/**
	 * Port 0 makes the OS choose a free port, which is released at once so a child can bind it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The instance of the test in its own JVM: an iLogger when args[1] is "L", else a runtime, as instance args[0].
	 */
	public static void main(String[] args) throws Exception {
		// Any type other than L takes the runtime branch, which needs args[2] for the servlet
		// port.
		if (!"L".equals(args[1])) {
			GenericXmlApplicationContext context = Runtime.start(args[0]);
			// Its interface test servlet at /testing, as its web app maps it
			Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])));
			// No session support is enabled, and only TestingServlet is mapped, at /testing.
			ServletContextHandler handler = new ServletContextHandler();
			handler.addServlet(TestingServlet.class, "/testing");
			server.setHandler(handler);
			server.start();
			ChildJvm.serve(context);
			// Returns so the logger setup below never runs in a runtime JVM.
			return;
		}
		// Set before the context is loaded and refreshed; data and queue paths go under
		// igate.home.
		System.setProperty("igate.name", args[0]);
		System.setProperty("igate.logger.logPath", System.getProperty("igate.home") + "/data");
		System.setProperty("igate.logger.queuePath", System.getProperty("igate.home") + "/queue");
		System.setProperty("igate.monitoring.interval", "0");
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		// Registered on the bean factory before load and refresh, so Spring applies it to every
		// bean the refresh creates.
		context.getBeanFactory().addBeanPostProcessor(new Licence());
		context.load("classpath:spring/iLogger-context.xml");
		context.refresh();
		ChildJvm.serve(context);
	}

	/**
	 * Each instance gets its own free JMX port, stored both as a JMXMP service URL and as
	 * jmx.service.port; any further properties follow as key and value pairs.
	 */
	private static void instance(String id, char type, String... properties) throws Exception {
		int jmxPort = freePort();
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, ?, 'INFO')", id, id,
				Character.toString(type));
		jdbc.update("INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, 'jmx.service.url', ?)", id, "service:jmx:jmxmp://127.0.0.1:" + jmxPort);
		jdbc.update("INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, 'jmx.service.port', ?)", id, Integer.toString(jmxPort));
		// i steps by two, properties[i] being the key and properties[i + 1] its value; an odd
		// count ends in ArrayIndexOutOfBoundsException.
		for (int i = 0; i < properties.length; i += 2)
			jdbc.update("INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, properties[i], properties[i + 1]);
	}

	@BeforeAll
	static void start() throws Exception {
		jdbc = IManager.jdbc();
		// Runs after jdbc is set and before any insert, so rows from an aborted run do not
		// collide.
		clean();
		loggerPort = freePort();
		instance("iLoggerLG1", 'L', "logger.port", Integer.toString(loggerPort));
		instance("iGateLG2", 'T');
		// Fields MSG, TXID and CUST of lengths 4, 6 and 6, matching the 16 bytes of MESSAGE.
		record("LGREQ", "MSG T 4 0", "TXID T 6 0", "CUST T 6 0");
		// US-ASCII matches the encoding of MESSAGE, and the property below names
		// FixedPlainMessageConverter as the adapter's message converter.
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('LG.TOOL', 'LG.TOOL', 'S', 'US-ASCII', 'B', 'INFO', ' ')");
		property("LG.TOOL", "converter.message=com.quaredex.igate.message.plain.FixedPlainMessageConverter");
		// The interface and the service both use LGREQ as their request record, so both can parse
		// and compose MESSAGE.
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, REQUEST_RECORD_ID, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) "
				+ "VALUES ('LG.IF', 'LG.TOOL', 'LG.IF', 'S', 'LGREQ', ' ', 'N', 'N', 0)");
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, ADAPTER_ID, SERVICE_NAME, SERVICE_TYPE, REQUEST_RECORD_ID, PRIVATE_YN, UPDATE_VERSION) VALUES ('LG.SV', 'LG.TOOL', 'LG.SV', 'S', 'LGREQ', 'N', 0)");
		// The runtime's database connector on the test database
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('LG.DB', 'LG.DB', 'S', 'UTF-8', 'B', 'INFO', ' ')");
		// An outbound Database connector on LG.DB, deployed to iGateLG2 by the
		// IGT_CONNECTOR_DEPLOY row below, pointing at the test database.
		jdbc.update("INSERT INTO IGT_CONNECTOR (CONNECTOR_ID, ADAPTER_ID, CONNECTOR_LOG_LEVEL, CONNECTOR_NAME, CONNECTOR_START_YN, CONNECTOR_TYPE, REQUEST_DIRECTION) VALUES ('LG.DBC', 'LG.DB', 'INFO', 'LG.DBC', 'Y', 'Database', 'O')");
		for (String[] p : new String[][] { { "connector.class", "com.quaredex.igate.connector.database.JdbcConnector" },
				{ "session.class", "com.quaredex.igate.session.database.JdbcTableSession" }, { "jdbc.driver", "org.postgresql.Driver" },
				{ "jdbc.url", "jdbc:postgresql://localhost:5432/igate" }, { "jdbc.user", "postgres" }, { "jdbc.password", "" } })
			jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('LG.DBC', ?, ?)", p[0], p[1]);
		jdbc.update("INSERT INTO IGT_CONNECTOR_DEPLOY (CONNECTOR_ID, INSTANCE_ID) VALUES ('LG.DBC', 'iGateLG2')");
		// A test case run: the runtime answers its request with the code 0610 and the rest of the request
		jdbc.update("INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES ('LgWriteSyncResponse', "
				+ "'com.quaredex.igate.activity.connector.WriteSyncResponse', 'LgWriteSyncResponse', 'A', 'INFO')");
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('LG.IN', 'LG.IN', 'S', 'US-ASCII', 'B', 'INFO', ' ')");
		// LgAnswer replaces the first four bytes with 0610 and keeps the rest, so 0600LG0001EVE
		// becomes 0610LG0001EVE   , and LgWriteSyncResponse then writes that back.
		adapterOperation("LG.IN", "request.read", "LgAnswer", "<Start>" + PARAM + "</Start>",
				"<Script><Value>param.setResponseData((\"0610\" + new String((byte[]) param.getRequestData()).substring(4)).getBytes()) ; return 0 ;</Value></Script>",
				"<Activity id=\"LgWriteSyncResponse\">" + PARAM + "</Activity>");
		// The children start last, once every row they read exists; the runtime gets its servlet
		// port as the third argument.
		testingPort = freePort();
		iLogger = ChildJvm.start(ToolsTest.class, "iLoggerLG1", "L");
		runtime = ChildJvm.start(ToolsTest.class, "iGateLG2", "T", Integer.toString(testingPort));
	}

	@AfterAll
	static void stop() throws Exception {
		for (ChildJvm child : new ChildJvm[] { iLogger, runtime })
			if (null != child)
				child.close();
		clean();
	}

	/**
	 * Deletes dependents before their parents: the logger's logs and stats, the connector rows,
	 * the test cases, the adapter rows with their interfaces and services, then the operation, the
	 * activity, LGREQ's fields, the record and the instances.
	 */
	static void clean() {
		jdbc.update("DELETE FROM IGT_TRACE_LOG WHERE LOG_INSTANCE_ID = 'iLoggerLG1'");
		jdbc.update("DELETE FROM IGT_LOG_STATS WHERE LOG_INSTANCE_ID = 'iLoggerLG1'");
		for (String table : new String[] { "IGT_CONNECTOR_DEPLOY", "IGT_CONNECTOR_PROPERTY", "IGT_CONNECTOR" })
			jdbc.update("DELETE FROM " + table + " WHERE CONNECTOR_ID = 'LG.DBC'");
		jdbc.update("DELETE FROM IGT_TEST_CASE WHERE INTERFACE_ID = 'LG.IF'");
		for (String table : new String[] { "IGT_ADAPTER_OPERATION", "IGT_ADAPTER_PROPERTY", "IGT_INTERFACE", "IGT_SERVICE", "IGT_ADAPTER" })
			jdbc.update("DELETE FROM " + table + " WHERE ADAPTER_ID LIKE 'LG.%'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID = 'LgAnswer'");
		jdbc.update("DELETE FROM IGT_ACTIVITY WHERE ACTIVITY_ID = 'LgWriteSyncResponse'");
		jdbc.update("DELETE FROM IGT_FIELD WHERE RECORD_ID = 'LGREQ'");
		jdbc.update("DELETE FROM IGT_RECORD WHERE RECORD_ID = 'LGREQ'");
		jdbc.update("DELETE FROM IGT_INSTANCE_PROPERTY WHERE INSTANCE_ID IN ('iLoggerLG1', 'iGateLG2')");
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID IN ('iLoggerLG1', 'iGateLG2')");
	}

	/** The row's values as the screen sends them back for one log. */
	private static MockHttpServletRequestBuilder with(MockHttpServletRequestBuilder request, JsonNode row) {
		// row.get returns null for a field the row lacks, and asText would then throw
		// NullPointerException.
		for (String field : new String[] { "adapterId", "interfaceId", "transactionId", "logCode", "logInstanceId", "fileName", "fileOffset", "bodySize", "messageSize" })
			request.param(field, row.get(field).asText());
		// The key goes as the two nested parameters pk.logDateTime and pk.logId.
		return request.param("pk.logDateTime", row.at("/pk/logDateTime").asText()).param("pk.logId", row.at("/pk/logId").asText());
	}

	@Test
	void showsATraceLogWithItsBodyDumpAndRecord() throws Exception {
		// A request trace log sent to the iLogger as iGate's LoggingTrace sends it
		TraceLog sent = new TraceLog();
		// The id is LG- plus a random UUID, so the polling below finds only this run's log.
		sent.setPk(new LogPK(PatternUtils.dateFormatConverter.format(System.currentTimeMillis()), "LG-" + UUID.randomUUID()));
		sent.setLogCode("INI");
		sent.setAdapterId("LG.TOOL");
		sent.setInterfaceId("LG.IF");
		sent.setTransactionId("LG0001");
		sent.setTimeoutYn('N');
		sent.setData(MESSAGE.getBytes(StandardCharsets.US_ASCII));
		// The logger listens on loggerPort; one lead byte 0xd5 precedes the serialized TraceLog,
		// and the test expects the reply byte 0xa3.
		try (Socket socket = new Socket("127.0.0.1", loggerPort)) {
			OutputStream out = socket.getOutputStream();
			out.write(0xd5);
			// The ObjectOutputStream is created after the lead byte is written, so its stream
			// header follows that byte.
			new ObjectOutputStream(out).writeObject(sent);
			out.flush();
			assertEquals(0xa3, socket.getInputStream().read());
		}
		// The row can appear after the reply, so the loop polls up to 100 times at 200 ms, about
		// 20 seconds, and stops as soon as the count is non-zero.
		for (int i = 0; i < 100 && 0 == jdbc.queryForObject("SELECT COUNT(*) FROM IGT_TRACE_LOG WHERE LOG_ID = ?", Integer.class, sent.getPk().getLogId()); i++)
			Thread.sleep(200);

		JsonNode list = call(get("/igate/traceLog/list").param("transactionId", "LG0001"));
		JsonNode row = list.at("/object/page/0");
		assertEquals("iLoggerLG1", row.at("/logInstanceId").asText(), list.toString());
		// body is read raw: it must equal the bytes of MESSAGE, and its attachment name must hold
		// LG0001 and the log's date time.
		MockHttpServletResponse body = IManager.mvc().perform(IManager.signed(with(get("/igate/traceLog/body"), row), session)).andReturn().getResponse();
		assertArrayEquals(MESSAGE.getBytes(StandardCharsets.US_ASCII), body.getContentAsByteArray());
		assertTrue(body.getHeader("Content-Disposition").contains("LG0001-" + sent.getPk().getLogDateTime()), body.getHeader("Content-Disposition"));
		JsonNode dump = call(with(get("/igate/traceLog/dump"), row));
		// The dump text sits under response and the record under object, and both show the CUST
		// value EVE.
		assertTrue(dump.at("/response").asText().contains("EVE"), dump.toString());
		JsonNode record = call(with(get("/igate/traceLog/record"), row));
		assertTrue(record.at("/object").toString().contains("EVE"), record.toString());

		// The log of an iLogger that is not there: no body
		assertEquals(503, IManager.mvc().perform(IManager.signed(with(get("/igate/traceLog/body"), row).param("logInstanceId", "iLoggerLG9"), session)).andReturn()
				.getResponse().getStatus());
	}

	/**
	 * The id and request=true go in the query string because the request body carries the message
	 * itself.
	 */
	private JsonNode message(String path, String query, byte[] body) throws Exception {
		return call(post(path + "?" + query).content(body));
	}

	@Test
	void composesParsesAndDumpsMessages() throws Exception {
		// parse and dumpMessage receive MESSAGE as a Java-serialized byte array, not as the raw 16
		// bytes.
		byte[] message = SerializationUtils.serialize(MESSAGE.getBytes(StandardCharsets.US_ASCII));
		JsonNode parsed = message("/igate/interface/parse", "interfaceId=LG.IF&request=true", message);
		assertTrue(parsed.at("/object").toString().contains("EVE"), parsed.toString());
		// The parsed tree composes back into the same bytes
		JsonNode composed = message("/igate/interface/compose", "interfaceId=LG.IF&request=true", parsed.at("/object").toString().getBytes(StandardCharsets.UTF_8));
		// compose answers with Base64 under object, which binaryValue decodes into the serialized
		// array; deserializing it gives MESSAGE back.
		assertEquals(MESSAGE, new String((byte[]) SerializationUtils.deserialize(composed.at("/object").binaryValue()), StandardCharsets.US_ASCII), composed.toString());
		JsonNode dump = message("/igate/interface/dumpMessage", "interfaceId=LG.IF&request=true", message);
		assertTrue(dump.at("/object").asText().contains("EVE"), dump.toString());

		// The service LG.SV shares LGREQ and LG.TOOL, so the same bytes must round-trip through it
		// too.
		parsed = message("/igate/service/parse", "serviceId=LG.SV&request=true", message);
		composed = message("/igate/service/compose", "serviceId=LG.SV&request=true", parsed.at("/object").toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(MESSAGE, new String((byte[]) SerializationUtils.deserialize(composed.at("/object").binaryValue()), StandardCharsets.US_ASCII), composed.toString());

		// An interface that does not exist
		assertEquals("error", message("/igate/interface/parse", "interfaceId=LG.NONE&request=true", message).at("/result").asText());
	}

	@Test
	void listsTablesAndColumnsOfAnAdaptersDatabase() throws Exception {
		// The lookup runs through LG.DB's connector on the test database, and the pattern
		// igt_reserved% must list igt_reserved_schedule first.
		JsonNode tables = call(get("/igate/databaseMetaData/tableName").param("adapterId", "LG.DB").param("tableNamePattern", "igt_reserved%"));
		assertEquals("igt_reserved_schedule", tables.at("/object/0/TABLE_NAME").asText(), tables.toString());
		JsonNode columns = call(get("/igate/databaseMetaData/tableColumn").param("adapterId", "LG.DB").param("tableName", "igt_reserved_schedule"));
		// The key columns first, in key order
		assertEquals("instance_id", columns.at("/object/0/fieldName").asText(), columns.toString());
		assertEquals("T", columns.at("/object/0/fieldType").asText());
		// igt_reserved_schedule is expected to have 9 columns.
		assertEquals(9, columns.at("/object").size());
		// An adapter without a database connector
		JsonNode json = call(get("/igate/databaseMetaData/tableName").param("adapterId", "LG.TOOL"));
		// LG.TOOL has no connector, so the lookup answers error in result instead of throwing.
		assertEquals("error", json.at("/result").asText(), json.toString());
	}

	@Test
	void runsATestCaseOnTheRuntime() throws Exception {
		// The serialized MESSAGE is the case's TEST_CASE_DATA; its status starts as N and it is
		// tied to instance iGateLG2.
		jdbc.update("INSERT INTO IGT_TEST_CASE (INTERFACE_ID, TEST_CASE_ID, INSTANCE_ID, TEST_CASE_GROUP, TEST_CASE_DATA, TEST_CASE_STATUS, TEST_CASE_SYNC) VALUES ('LG.IF', 'TC1', 'iGateLG2', 'LG', ?, 'N', 'S')",
				(Object) SerializationUtils.serialize(MESSAGE.getBytes(StandardCharsets.US_ASCII)));
		// The screen reads the case and sends its message to the interface test of its runtime
		JsonNode testCase = call(get("/igate/testCase/object").param("pk.interfaceId", "LG.IF").param("pk.testCaseId", "TC1")).at("/object");
		// The test plays the screen's part by posting the stored data to the runtime's /testing on
		// testingPort, with the header X-IGate-Adapter set to LG.IN, the adapter whose read
		// operation is LgAnswer.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + testingPort + "/testing").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("X-IGate-Adapter", "LG.IN");
		connection.setRequestProperty("X-IGate-Response", "true");
		// testCaseData arrives as Base64 in the JSON, and binaryValue yields the serialized array
		// exactly as it was stored.
		connection.getOutputStream().write(testCase.at("/testCaseData").binaryValue());
		// The reply is serialized too; after deserializing, 0600 has become 0610 as LgAnswer
		// writes it.
		assertEquals("0610LG0001EVE   ", new String((byte[]) SerializationUtils.deserialize(connection.getInputStream().readAllBytes()), StandardCharsets.US_ASCII));
		// and stores the outcome
		((ObjectNode) testCase).put("testCaseStatus", "S");
		JsonNode json = call(post("/igate/testCase/object").param("ext", "1").contentType("application/json").content(testCase.toString()));
		assertEquals("success", json.at("/result").asText(), json.toString());
		assertEquals("S", jdbc.queryForObject("SELECT TEST_CASE_STATUS FROM IGT_TEST_CASE WHERE INTERFACE_ID = 'LG.IF' AND TEST_CASE_ID = 'TC1'", String.class));
	}
}
