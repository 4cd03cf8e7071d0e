/*
 * Runs the online-interface runtime end to end against a local PostgreSQL meta store. A setup
 * phase writes activities, records, mappings, adapters, connectors, operations and interfaces as
 * rows, then starts the runtime on those rows. TCP calls arrive on the inbound adapter's server
 * socket. Each interface's operation maps the request, calls its service through an outbound
 * adapter to a loopback peer thread, and maps or acknowledges the reply. A second loopback server
 * collects trace logs, so tests can check the per-step logging. Static fields hold the ports, the
 * received peer lines and the traces, and all tests share them.
 */
package com.quaredex.igate.activity.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.repository.log.AbstractTraceLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Online interfaces over TCP on the real runtime, from meta rows as iManager stores them and operations compiled by
 * iManager's OperationService: a TCP client on a server-socket connector, the telegram handler, the interface
 * operation's activities, the service to a loopback peer through an outbound socket connector, the reply.
 */
public class OnlineInterfaceTest {

	public static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
	public static final String INSTANCE = "iGateOnline";

	/**
	 * Port 0 lets the OS pick a free ephemeral port; the socket is closed again at once and only
	 * its number is used.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Each entry is "id=class suffix": setUp turns "handler." into "Onl" for the activity id and
	 * prefixes the class with the activity package, so the last entry becomes OnlAckHandler, the
	 * TELEGRAM_HANDLER of ONLASY; deleteTestData derives the same ids.
	 */
	static final String[] ACTIVITIES = { "handler.DynamicExternalTelegramHandler=adapter.online.DynamicExternalTelegramHandler", "ExecuteInterface=adapter.ExecuteInterface",
			"StartInterface=interfaces.StartInterface", "ParseInterfaceRequest=interfaces.ParseInterfaceRequest", "ValidateRequest=interfaces.ValidateRequest",
			"MappingOnlineRequest=interfaces.MappingOnlineRequest", "ExecuteService=interfaces.ExecuteService", "MappingOnlineResponse=interfaces.MappingOnlineResponse",
			"SendResponse=interfaces.SendResponse", "SyncReplyServiceActivity=service.SyncReplyServiceActivity", "NoReplyServiceActivity=service.NoReplyServiceActivity", "ActiveRoundRobineSession=connector.ActiveRoundRobineSession",
			"WriteRequest=connector.WriteRequest", "ReleaseSession=connector.ReleaseSession", "WriteSyncResponse=connector.WriteSyncResponse",
			"MakeResponse=adapter.MakeResponse", "AsyncReplyServiceActivity=service.AsyncReplyServiceActivity", "CompositeReplyServiceActivity=service.CompositeReplyServiceActivity",
			"NoticeResponse=adapter.NoticeResponse", "handler.AckHandler=interfaces.OnlineInterfaceTest$AckHandler" };

	/** The peer's handler: its replies with "AK" at 6 are acks. */
	public static class AckHandler extends com.quaredex.igate.activity.adapter.online.DynamicExternalTelegramHandler {
		public AckHandler(com.quaredex.igate.repository.meta.Activity activity) {
			super(activity);
		}

		@Override
		public boolean isAck(com.quaredex.igate.adapter.AdapterParameter adapterParameter) throws com.quaredex.igate.exception.IGateException {
			// The response code is read at the ONLASY response offset 6, length 2, so the peer's
			// ack "TX0007AK" counts as an ack and its full reply "TX0007K9    -00018.75" does not.
			return "AK".equals(getResponse(adapterParameter));
		}
	}

	static ServerSocket peer;
	static GenericXmlApplicationContext runtime;
	/**
	 * port is the ONLIN server-socket port the tests call; back is the ONLASY inbound port where
	 * the peer delivers asynchronous replies.
	 */
	static int port, back;
	/**
	 * Lines the peer received, in arrival order; written from the peer's connection threads, hence
	 * a copy-on-write list.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	static ServerSocket logger;
	static final List<String> traces = new CopyOnWriteArrayList<>();

	/** An iLogger stand-in on loopback: takes each trace log (0xD5, a serialized record), keeps this instance's ones and acks with 0xA3. */
	static void logger() throws Exception {
		// Each trace gets a fresh ObjectInputStream because every record is read after its own
		// 0xD5 marker; a read error only drops that connection, and closing the server socket ends
		// the accept loop.
		logger = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!logger.isClosed())
				try (Socket socket = logger.accept()) {
					while (0xd5 == socket.getInputStream().read()) {
						AbstractTraceLog log = (AbstractTraceLog) new ObjectInputStream(socket.getInputStream()).readObject();
						if (INSTANCE.equals(log.getInstanceId()))
							traces.add(log.getTransactionId() + " " + log.getLogCode() + " " + log.getInterfaceId() + " " + log.getServiceId());
						socket.getOutputStream().write(0xa3);
					}
				} catch (Exception e) {
				}
		});
		thread.setDaemon(true);
		thread.start();
		// The logger instance and its logger.port row must exist before Runtime.start so the
		// runtime can find where to send traces.
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES ('ONLLOG', 'N', '127.0.0.1', 'ONLLOG', 'L', 'INFO')");
		jdbc.update("INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('ONLLOG', 'logger.port', ?)", Integer.toString(logger.getLocalPort()));
	}

	/**
	 * One runtime for all paths (its caches are JVM-wide), with a loopback peer that answers TXID, CUST and TOTAL to the customer C7,
	 * and to A8 (K9 after an ack) on a new connection to the port back.
	 */
	@BeforeAll
	static void start() throws Exception {
		// Each accepted connection gets its own thread; the reply is the first 12 characters of
		// the service request (TXID and CUST) plus a TOTAL of -00018.75, so "TX0001C7    02..."
		// yields "TX0001C7    -00018.75".
		peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!peer.isClosed())
				try {
					Socket socket = peer.accept();
					new Thread(() -> {
						try (socket) {
							BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
							for (String line; null != (line = in.readLine());) {
								requests.add(line);
								// A line shorter than 12 characters makes substring throw, which
								// silently closes that connection.
								byte[] reply = (line.substring(0, 12) + "-00018.75\n").getBytes(StandardCharsets.US_ASCII);
								// The customer at offset 6 picks the behaviour: C7 answers on the
								// same connection, K9 gets an AK ack there, and A8 and K9 get the
								// full reply on a new connection to the back port; any other
								// customer, such as SLOW, gets nothing.
								if (line.startsWith("C7", 6))
									socket.getOutputStream().write(reply);
								if (line.startsWith("K9", 6))
									socket.getOutputStream().write((line.substring(0, 6) + "AK\n").getBytes(StandardCharsets.US_ASCII));
								if (line.startsWith("A8", 6) || line.startsWith("K9", 6))
									try (Socket other = new Socket("127.0.0.1", back)) {
										other.getOutputStream().write(reply);
									}
							}
						} catch (Exception e) {
						}
					}).start();
				} catch (Exception e) {
				}
		});
		// Daemon threads keep these accept loops from blocking JVM exit.
		thread.setDaemon(true);
		thread.start();
		// The meta rows are written first and the logger registered before the runtime starts,
		// since the runtime loads them at start.
		port = setUp(peer.getLocalPort());
		logger();
		runtime = Runtime.start(INSTANCE);
	}

	@AfterAll
	static void stop() throws Exception {
		if (null != runtime)
			runtime.close();
		peer.close();
		logger.close();
		deleteTestData();
	}

	public static void deleteTestData() {
		// Connector ids start with lowercase "onl", and PostgreSQL's LIKE is case-sensitive, so
		// these need their own pattern; child tables are cleared before their parents.
		for (String table : new String[] { "IGT_CONNECTOR_DEPLOY", "IGT_CONNECTOR_PROPERTY", "IGT_CONNECTOR" })
			jdbc.update("DELETE FROM " + table + " WHERE CONNECTOR_ID LIKE 'onl%'");
		// Interface services go first because they reference the interfaces deleted by adapter
		// below.
		jdbc.update("DELETE FROM IGT_INTERFACE_SERVICE WHERE INTERFACE_ID LIKE 'ONL%'");
		for (String table : new String[] { "IGT_ADAPTER_OPERATION", "IGT_ADAPTER_PROPERTY", "IGT_INTERFACE_POLICY", "IGT_INTERFACE_RECOGNIZE", "IGT_ADAPTER", "IGT_SERVICE", "IGT_INTERFACE" })
			jdbc.update("DELETE FROM " + table + " WHERE ADAPTER_ID LIKE 'ONL%'");
		for (String table : new String[] { "IGT_MAPPING_RULE_DETAIL", "IGT_MAPPING_RULE_SOURCE", "IGT_MAPPING_RULE", "IGT_MAPPING_DETAIL", "IGT_MAPPING" })
			jdbc.update("DELETE FROM " + table + " WHERE MAPPING_ID LIKE 'ONL%'");
		jdbc.update("DELETE FROM IGT_FIELD WHERE RECORD_ID LIKE 'ONL%'");
		jdbc.update("DELETE FROM IGT_RECORD WHERE RECORD_ID LIKE 'ONL%'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID LIKE 'Onl%'");
		for (String activity : ACTIVITIES)
			jdbc.update("DELETE FROM IGT_ACTIVITY WHERE ACTIVITY_ID = ?", activity.substring(0, activity.indexOf('=')).replace("handler.", "Onl"));
		jdbc.update("DELETE FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = ?", INSTANCE);
		jdbc.update("DELETE FROM IGT_INSTANCE_PROPERTY WHERE INSTANCE_ID = 'ONLLOG'");
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID IN (?, 'ONLLOG')", INSTANCE);
	}

	public static void record(String id, String... fields) {
		jdbc.update("INSERT INTO IGT_RECORD (RECORD_ID, RECORD_NAME, RECORD_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES (?, ?, 'R', 'N', 0)", id, id);
		for (int i = 0; i < fields.length; i++) {
			String[] f = fields[i].split(" ");
			// Fields are "ID TYPE LENGTH SCALE [Y]" with Y for required, or for an array "ID R 0 0
			// COUNTFIELD SUBRECORD"; "ITEMS R 0 0 CNT ONLITEM" becomes a variable-size array (V)
			// of ONLITEM whose count is field CNT. FIELD_INDEX is 1-based and zero-padded, so the
			// first field gets "0001".
			jdbc.update("INSERT INTO IGT_FIELD (RECORD_ID, FIELD_ID, FIELD_NAME, FIELD_ORDER, FIELD_INDEX, FIELD_TYPE, FIELD_LENGTH, FIELD_SCALE, FIELD_REQUIRE_YN, FIELD_HIDDEN_YN, ARRAY_TYPE, REFERENCE_FIELD_ID, SUB_RECORD_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'N', ?, ?, ?)",
					id, f[0], f[0], i, String.format("%04d", i + 1), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), 'R' != f[1].charAt(0) && 4 < f.length ? f[4] : "N", 'R' == f[1].charAt(0) ? "V" : "N", 'R' == f[1].charAt(0) ? f[4] : null,
					'R' == f[1].charAt(0) ? f[5] : null);
		}
	}

	/** A one-rule mapping from the source record to the target; each detail is "target=expression" or "target=expression@array". */
	static void mapping(String id, String target, String source, String... details) {
		jdbc.update("INSERT INTO IGT_MAPPING (MAPPING_ID, MAPPING_NAME, MAPPING_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES (?, ?, 'O', 'N', 0)", id, id);
		jdbc.update("INSERT INTO IGT_MAPPING_DETAIL (MAPPING_ID, MAPPING_ORDER) VALUES (?, 1)", id);
		jdbc.update("INSERT INTO IGT_MAPPING_RULE (MAPPING_ID, MAPPING_ORDER, RECORD_ID) VALUES (?, 1, ?)", id, target);
		jdbc.update("INSERT INTO IGT_MAPPING_RULE_SOURCE (MAPPING_ID, MAPPING_ORDER, PARAMETER_ORDER, RECORD_ID) VALUES (?, 1, 0, ?)", id, source);
		for (int i = 0; i < details.length; i++) {
			// "\\ITEMS[i1]\\AMT=$0\\ITEMS[i1]\\AMT@$0\\ITEMS[]" splits into target, expression and
			// the array-size parameter; a detail without '@' leaves ARRAY_SIZE_PARAMETER null.
			String[] d = details[i].split("[=@]");
			// Only a plain source path (starting $0, no spaces) is flagged simple; a literal such
			// as '0210' is not.
			jdbc.update("INSERT INTO IGT_MAPPING_RULE_DETAIL (MAPPING_ID, MAPPING_ORDER, MAPPING_DETAIL_NO, TARGET_FIELD_PATH, MAPPING_EXPRESSION, SIMPLE_MAPPING_YN, ARRAY_SIZE_PARAMETER) VALUES (?, 1, ?, ?, ?, ?, ?)",
					id, i, d[0], d[1], d[1].startsWith("$0") && !d[1].contains(" ") ? "Y" : "N", 2 < d.length ? d[2] : null);
		}
	}

	public static void property(String adapterId, String... properties) {
		// Splits at the first '=', so the key is everything before it and the value may hold
		// commas, as in the normal request list.
		for (String p : properties)
			jdbc.update("INSERT INTO IGT_ADAPTER_PROPERTY (ADAPTER_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", adapterId, p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
	}

	public static final String PARAM = "<Parameter from=\"Variable\"><Value>param</Value></Parameter>";

	public static String variable(String name) {
		return "<Parameter from=\"Variable\"><Value>" + name + "</Value></Parameter>";
	}

	/** The step's trace log handed to the logging activity. */
	static String trace(String logCode) {
		// The log code is passed as a quoted string constant; I-R, I-S, S-S and S-R mark the
		// interface and service read and send steps checked by the trace test.
		return "<Activity id=\"LoggingTrace\">" + constant("\"" + logCode + "\"") + PARAM + variable("null") + "</Activity>";
	}

	public static String constant(String value) {
		return "<Parameter from=\"Constant\" type=\"String\"><Value>" + value + "</Value></Parameter>";
	}

	/**
	 * The meta: inbound adapter ONLIN (telegram code at 0, TID at 4) on a free port, outbound adapter ONLOUT to the
	 * peer port, the interfaces ONLIF (0200, sync reply) and ONLIF2 (0300, no reply) with their services.
	 */
	public static int setUp(int peerPort) throws Exception {
		// Clears leftovers first, so a run aborted before its cleanup does not leave duplicate
		// keys.
		deleteTestData();
		int port = freePort();
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, 'T', 'INFO')", INSTANCE, INSTANCE);
		for (String activity : ACTIVITIES) {
			String[] a = activity.split("=");
			jdbc.update("INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES (?, ?, ?, ?, 'INFO')", a[0].replace("handler.", "Onl"),
					"com.quaredex.igate.activity." + a[1], a[0], a[0].startsWith("handler.") ? "H" : "A");
		}
		record("ONLITEM", "CODE T 4 0", "AMT N 7 2");
		record("ONLIREQ", "MSG T 4 0", "TXID T 6 0", "CUST T 6 0 Y", "CNT N 2 0", "ITEMS R 0 0 CNT ONLITEM");
		record("ONLSREQ", "TXID T 6 0", "CUST T 6 0", "CNT N 2 0", "ITEMS R 0 0 CNT ONLITEM");
		record("ONLSRES", "TXID T 6 0", "CUST T 6 0", "TOTAL N 9 2");
		record("ONLIRES", "MSG T 4 0", "TXID T 6 0", "RESULT T 2 0", "CUST T 6 0", "TOTAL N 9 2");
		mapping("ONLMREQ", "ONLSREQ", "ONLIREQ", "\\TXID=$0\\TXID", "\\CUST=$0\\CUST", "\\CNT=$0\\CNT", "\\ITEMS[i1]\\CODE=$0\\ITEMS[i1]\\CODE@$0\\ITEMS[]",
				"\\ITEMS[i1]\\AMT=$0\\ITEMS[i1]\\AMT@$0\\ITEMS[]");
		mapping("ONLMRES", "ONLIRES", "ONLSRES", "\\MSG='0210'", "\\TXID=$0\\TXID", "\\RESULT='00'", "\\CUST=$0\\CUST", "\\TOTAL=$0\\TOTAL");
		String converter = "converter.message=com.quaredex.igate.message.plain.FixedPlainMessageConverter";

		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE, TELEGRAM_HANDLER) VALUES ('ONLIN', 'ONLIN', 'S', 'US-ASCII', 'B', 'INFO', ' ', 'OnlDynamicExternalTelegramHandler')");
		// A call such as "0210TX000100C7..." has message code 0210 at 0, TID TX0001 at 4 and
		// response code 00 at 10; the error reply "0210TX000299" carries 99 there.
		property("ONLIN", converter, "online.message.offset=0", "online.message.length=4", "online.transaction.offset=4", "online.transaction.length=6", "online.normal.request=0200,0300,0400,0500", "online.response.offset=10", "online.response.length=2",
				"online.normal.response=0210");
		adapterOperation("ONLIN", "request.read", "OnlRequestRead", "<Start>" + PARAM + "</Start>", trace("I-R"), "<Activity id=\"ExecuteInterface\">" + PARAM + "</Activity>");
		adapterOperation("ONLIN", "response.write", "OnlResponseWrite", "<Start>" + PARAM + "</Start>", "<Activity id=\"WriteSyncResponse\">" + PARAM + "</Activity>", trace("I-S"));
		connector("onlIn", "ONLIN", 'I', "com.quaredex.igate.connector.socket.ServerSocketConnector", "socket.local.address=127.0.0.1", "socket.local.port=" + port);

		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('ONLOUT', 'ONLOUT', 'S', 'US-ASCII', 'B', 'INFO', ' ')");
		property("ONLOUT", converter);
		adapterOperation("ONLOUT", "request.write", "OnlRequestWrite", "<Start>" + PARAM + "</Start>", "<Activity id=\"ActiveRoundRobineSession\">" + PARAM + "</Activity>",
				"<Activity id=\"WriteRequest\">" + PARAM + "</Activity>", trace("S-S"));
		adapterOperation("ONLOUT", "response.read", "OnlResponseRead", "<Start>" + PARAM + "</Start>", trace("S-R"), "<Activity id=\"ReleaseSession\">" + PARAM + variable("null") + "</Activity>");
		// session.max=1 gives a single session to the peer, and response.timeout=1000 bounds the
		// wait that the SLOW customer runs into.
		connector("onlOut", "ONLOUT", 'O', "com.quaredex.igate.connector.socket.SocketConnector", "socket.remote.address=127.0.0.1", "socket.remote.port=" + peerPort, "session.max=1", "response.timeout=1000",
				"session.test=false");

		// ONLASY: the peer's service with its replies coming back on the inbound connector, paired by TXID
		back = freePort();
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE, TELEGRAM_HANDLER) VALUES ('ONLASY', 'ONLASY', 'S', 'US-ASCII', 'B', 'INFO', ' ', 'OnlAckHandler')");
		// Replies from the peer start with the TXID, so message code "TX" at 0 marks them as
		// responses, and the 6-character TXID at 0 pairs each with its waiting request.
		property("ONLASY", converter, "online.message.offset=0", "online.message.length=2", "online.transaction.offset=0", "online.transaction.length=6", "online.normal.response=TX",
				"online.response.offset=6", "online.response.length=2");
		adapterOperation("ONLASY", "request.write", "OnlAsyRequestWrite", "<Start>" + PARAM + "</Start>", "<Activity id=\"ActiveRoundRobineSession\">" + PARAM + "</Activity>",
				"<Activity id=\"WriteRequest\">" + PARAM + "</Activity>");
		// operation() gives this script an extra order-1 transition to end beside its order-0 one
		// to NoticeResponse, so an ack and a full reply take different paths.
		adapterOperation("ONLASY", "response.read", "OnlAsyResponseRead", "<Start>" + PARAM + "</Start>", "<Script><Value>return param.isServiceAck() ? 1 : 0 ;</Value></Script>",
				"<Activity id=\"NoticeResponse\">" + variable("null") + PARAM + "</Activity>", "<Activity id=\"ReleaseSession\">" + PARAM + variable("null") + "</Activity>");
		connector("onlAsyOut", "ONLASY", 'O', "com.quaredex.igate.connector.socket.SocketConnector", "socket.remote.address=127.0.0.1", "socket.remote.port=" + peerPort, "session.max=1",
				"response.timeout=3000", "session.test=false");
		// The same adapter has an outbound connector to the peer and an inbound one on back, where
		// the peer's separate reply connections land.
		connector("onlAsyIn", "ONLASY", 'I', "com.quaredex.igate.connector.socket.ServerSocketConnector", "socket.local.address=127.0.0.1", "socket.local.port=" + back);

		jdbc.update("INSERT INTO IGT_INTERFACE_POLICY (ADAPTER_ID, INTERFACE_TYPE, INSTANCE_ID) VALUES ('ONLIN', 'S', ?)", INSTANCE);
		// The flags are (reply, body): OnlInterface maps and sends the service response,
		// OnlInterfaceNoReply answers with the 00 ack, and OnlInterfaceBody replies without the
		// body flag given to StartInterface.
		interfaceOperation("OnlInterface", true, true);
		interfaceOperation("OnlInterfaceNoReply", false, false);
		interfaceOperation("OnlInterfaceBody", true, false);
		service("ONLIF", "0200", "ONLOUT", "SyncReplyServiceActivity", "OnlInterface", "ONLMRES");
		service("ONLIF2", "0300", "ONLOUT", "NoReplyServiceActivity", "OnlInterfaceNoReply", null);
		// 0400 and 0500 use ONLASY, whose replies come back through the back port rather than on
		// the request connection.
		service("ONLIF3", "0400", "ONLASY", "AsyncReplyServiceActivity", "OnlInterface", "ONLMRES");
		service("ONLIF4", "0500", "ONLASY", "CompositeReplyServiceActivity", "OnlInterfaceBody", "ONLMRES");
		return port;
	}

	/** The interface (telegram on ONLIN, operation) with its one service (activity) on ONLOUT, mapped by ONLMREQ and the response mapping. */
	static void service(String id, String telegram, String adapter, String activity, String operation, String responseMapping) {
		// The telegram value is matched against the ONLIN message code at offset 0, length 4; the
		// service id is the interface id plus "S", such as ONLIFS in the traces.
		jdbc.update("INSERT INTO IGT_INTERFACE_RECOGNIZE (ADAPTER_ID, TELEGRAM_VALUE, INTERFACE_ID) VALUES ('ONLIN', ?, ?)", telegram, id);
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, ADAPTER_ID, SERVICE_NAME, SERVICE_TYPE, SERVICE_ACTIVITY, REQUEST_RECORD_ID, RESPONSE_RECORD_ID, PRIVATE_YN, UPDATE_VERSION) VALUES (?, ?, ?, 'S', ?, 'ONLSREQ', 'ONLSRES', 'N', 0)",
				id + "S", adapter, id + "S", activity);
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, INTERFACE_OPERATION, REQUEST_RECORD_ID, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) VALUES (?, 'ONLIN', ?, 'S', ?, 'ONLIREQ', ' ', 'N', 'N', 0)",
				id, id, operation);
		// Every service uses ONLMREQ for the request; responseMapping is null for the no-reply
		// interface.
		jdbc.update("INSERT INTO IGT_INTERFACE_SERVICE (INTERFACE_ID, SERVICE_ID, SERVICE_ORDER, REQUEST_MAPPING_ID, RESPONSE_MAPPING_ID) VALUES (?, ?, 0, 'ONLMREQ', ?)", id, id + "S", responseMapping);
	}

	/**
	 * An interface operation: parse, validate, map and call the interface's service, then map and send its response (or, without reply, an
	 * ack 00); on any fault the error response 99 after the exception is logged.
	 */
	static void interfaceOperation(String id, boolean reply, boolean body) throws Exception {
		String record = "com.quaredex.igate.message.Record";
		// Indexes run 0 Start to 6 ExecuteService, 7 and 8 are the reply or ack steps, 9 the fault
		// handlers, and 10 to 12 the error path.
		List<String> nodes = new ArrayList<>(List.of("<Start>" + PARAM + "</Start>",
				"<Activity id=\"StartInterface\">" + constant("true") + constant(Boolean.toString(body)) + "</Activity>",
				"<Activity id=\"ParseInterfaceRequest\">" + variable("req") + PARAM + "</Activity>", "<Activity id=\"ValidateRequest\">" + variable("req") + "</Activity>",
				"<Script><Value>service = (com.quaredex.igate.repository.meta.InterfaceService) param.getInterface().getInterfaceServices().get(0) ; sid = service.getPk().getServiceId() ; return 0 ;</Value></Script>",
				"<Activity id=\"MappingOnlineRequest\">" + variable("sreq") + PARAM + variable("service") + variable("req") + "</Activity>",
				"<Activity id=\"ExecuteService\">" + variable("sres") + variable("sid") + constant("false") + variable("sreq") + "</Activity>"));
		// The reply is "0210", the transaction's TID and the given code; for TX0004 and 00 it is
		// "0210TX000400", and an unset TID yields "".
		String ack = "<Script><Value>param.setResponseData((\"0210\" + TransactionContext.getValue(\"TID\", \"\") + \"%s\").getBytes()) ; return 0 ;</Value></Script>";
		nodes.addAll(reply ? List.of("<Activity id=\"MappingOnlineResponse\">" + variable("res") + PARAM + variable("service") + variable("sres") + "</Activity>",
				"<Activity id=\"SendResponse\">" + PARAM + variable("res") + variable("null") + "</Activity>")
				: List.of(String.format(ack, "00"), "<Activity id=\"SendResponse\">" + PARAM + variable("null") + variable("null") + "</Activity>"));
		// nodes.size() is 9 before this add, so CatchAll targets index 10, MakeResponse;
		// SendResponse at 8 transitions to end because the next node is the fault handler block,
		// keeping the error path out of normal flow.
		nodes.addAll(List.of("<FaultHandlers><CatchAll target=\"" + (nodes.size() + 1) + "\"/></FaultHandlers>",
				"<Activity id=\"MakeResponse\">" + variable("res") + PARAM + variable("throwed") + "</Activity>", String.format(ack, "99"),
				"<Activity id=\"SendResponse\">" + PARAM + variable("null") + variable("throwed") + "</Activity>"));
		operation(id, "<Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/><Variable name=\"service\" type=\"com.quaredex.igate.repository.meta.InterfaceService\"/>"
				+ "<Variable name=\"sid\" type=\"String\"/><Variable name=\"req\" type=\"" + record + "\"/><Variable name=\"sreq\" type=\"" + record + "\"/><Variable name=\"sres\" type=\""
				+ record + "\"/><Variable name=\"res\" type=\"" + record + "\"/>", nodes.toArray(new String[0]));
	}

	public static void adapterOperation(String adapterId, String event, String id, String... nodes) throws Exception {
		// The operation is stored first, then bound to the adapter event that runs it.
		operation(id, "<Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/>", nodes);
		jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES (?, ?, ?, 'N')", adapterId, event, id);
	}

	/** An operation as iManager's OperationService compiles and stores it; nodes run in the order given. */
	public static void operation(String id, String variables, String... nodes) throws Exception {
		StringBuilder rule = new StringBuilder("<Operation><Variables>").append(variables).append("</Variables><Activities>");
		StringBuilder transitions = new StringBuilder();
		for (int i = 0; i < nodes.length; i++) {
			// The index attribute goes into the first tag of each node, so "<Activity id=\"X\">"
			// becomes "<Activity id=\"X\" index=\"3\">" and "<Script><Value>" becomes "<Script
			// index=\"3\"><Value>".
			rule.append(nodes[i].replaceFirst(">", " index=\"" + i + "\">"));
			// The fault handler block gets no transition of its own; each other node goes to the
			// next at order 0, or to end when it is last or followed by the fault handler block.
			if (!nodes[i].startsWith("<FaultHandlers"))
				transitions.append("<Transition from=\"" + i + "\" to=\"" + (i + 1 < nodes.length && !nodes[i + 1].startsWith("<FaultHandlers") ? Integer.toString(i + 1) : "end") + "\" order=\"0\"/>");
			// Any script containing "? 1 : 0" gets a second, order-1 transition straight to end.
			if (nodes[i].contains("? 1 : 0"))
				transitions.append("<Transition from=\"" + i + "\" to=\"end\" order=\"1\"/>");
		}
		byte[] xml = rule.append("</Activities><Transitions>").append(transitions).append("</Transitions></Operation>").toString().getBytes(StandardCharsets.UTF_8);
		Runtime.storeOperation(jdbc, id, xml);
	}

	static void connector(String id, String adapterId, char direction, String className, String... properties) {
		jdbc.update("INSERT INTO IGT_CONNECTOR (CONNECTOR_ID, ADAPTER_ID, CONNECTOR_LOG_LEVEL, CONNECTOR_NAME, CONNECTOR_START_YN, CONNECTOR_TYPE, REQUEST_DIRECTION) VALUES (?, ?, 'INFO', ?, 'Y', 'Socket', ?)",
				id, adapterId, id, Character.toString(direction));
		// All connectors frame packets on a 0x0a delimiter, matching the newline-terminated lines
		// the peer and call() exchange; the shared properties are written before each connector's
		// own.
		String[] common = { "connector.class=" + className, "session.class=com.quaredex.igate.session.tcp.GenericSocketSession", "packet.mode=D", "packet.delimiter=0a",
				"packet.protocol=true", "socket.data.max=1024", "read.timeout=2000" };
		for (String[] list : new String[][] { common, properties })
			for (String p : list)
				jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		jdbc.update("INSERT INTO IGT_CONNECTOR_DEPLOY (CONNECTOR_ID, INSTANCE_ID) VALUES (?, ?)", id, INSTANCE);
	}

	static String call(int port, String request) throws Exception {
		// A new connection per call; the 10-second read timeout keeps a missing reply from hanging
		// the test.
		try (Socket client = new Socket("127.0.0.1", port)) {
			client.setSoTimeout(10000);
			client.getOutputStream().write((request + "\n").getBytes(StandardCharsets.US_ASCII));
			StringBuilder reply = new StringBuilder();
			// Reads byte by byte up to the newline or end of stream and drops the newline; the
			// char cast suits the US-ASCII telegrams.
			for (int c; '\n' != (c = client.getInputStream().read()) && -1 != c;)
				reply.append((char) c);
			return reply.toString();
		}
	}

	@Test
	void synchronousRequestReply() throws Exception {
		requests.clear();
		// The request carries MSG 0200, TXID TX0001, CUST C7, CNT 02 and two items of CODE 4 and
		// AMT 7; the service request drops MSG, and the reply gets 0210, the TXID, result 00, the
		// customer and the peer's total.
		assertEquals("0210TX000100C7    -00018.75", call(port, "0200TX0001C7    02A1  0001.50B2  -020.25"));
		assertEquals(List.of("TX0001C7    02A1  0001.50B2  -020.25"), requests);
	}

	/** The exception codes logged through the exception manager for a transaction, waiting for the save. */
	static List<String> exceptionCodes(String transactionId) throws Exception {
		for (int i = 0; i < 50; i++) {
			List<String> codes = jdbc.queryForList("SELECT EXCEPTION_CODE FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = ? AND TRANSACTION_ID = ?", String.class, INSTANCE, transactionId);
			if (!codes.isEmpty())
				return codes;
			Thread.sleep(100);
		}
		return List.of();
	}

	@Test
	void validationFailureAndPeerTimeout() throws Exception {
		// The customer field is blank but declared required, so validation fails and the fault
		// path answers 99.
		assertEquals("0210TX000299", call(port, "0200TX0002      00"));
		assertEquals(List.of("EGAT0060"), exceptionCodes("TX0002"));
		// The peer reads but never answers
		assertEquals("0210TX000399", call(port, "0200TX0003SLOW  00"));
		// The peer keeps the SLOW connection open without a reply, so the outbound response
		// timeout raises the logged error.
		assertEquals(List.of("EGRT0094"), exceptionCodes("TX0003"));
	}

	@Test
	void noReply() throws Exception {
		requests.clear();
		// The 00 comes from the interface's own ack script, not from the peer.
		assertEquals("0210TX000400", call(port, "0300TX0004N1    01A1  0001.50"));
		// The peer's reader may take the line after the ack has come back
		for (int i = 0; i < 50 && requests.isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(List.of("TX0004N1    01A1  0001.50"), requests);
	}

	@Test
	void asynchronousReplyOnAnotherConnection() throws Exception {
		// The reply for A8 reaches the runtime on the back connection and is paired with the
		// waiting request by TXID.
		assertEquals("0210TX000600A8    -00018.75", call(port, "0400TX0006A8    00"));
	}

	@Test
	void compositeAckThenNotice() throws Exception {
		// The AK on the request connection is taken as the ack, and the later full reply on the
		// back port supplies the response.
		assertEquals("0210TX000700K9    -00018.75", call(port, "0500TX0007K9    00"));
	}

	@Test
	void transactionContextAndTraceLogPerStep() throws Exception {
		assertEquals("0210TX000500C7    -00018.75", call(port, "0200TX0005C7    00"));
		// The interface steps have no service id, so they log null; the service steps log ONLIFS.
		List<String> expected = List.of("TX0005 I-R ONLIF null", "TX0005 S-S ONLIF ONLIFS", "TX0005 S-R ONLIF ONLIFS", "TX0005 I-S ONLIF null");
		// Polls up to 50 times 100 ms until the four traces of this transaction have arrived,
		// because traces reach the logger asynchronously.
		for (int i = 0; i < 50 && traces.stream().filter(t -> t.startsWith("TX0005")).count() < expected.size(); i++)
			Thread.sleep(100);
		assertEquals(expected, traces.stream().filter(t -> t.startsWith("TX0005")).collect(Collectors.toList()));
	}
}
