/*
 * Builds a full HTTP setup in the repository database, starts the runtime as one instance and
 * exercises it over real sockets: a thin HTTP server connector, and a servlet call-back connector
 * and a WebSocket connector in an embedded Jetty, all feeding one JSON interface that echoes its
 * parsed request. Interfaces 0300 to 0304 each call a service through a different outbound HTTP
 * client against a loopback JDK HTTP server that rewrites CUST. The forwarder case runs a second
 * instance in a child JVM whose servlet hands its request to this one. Setup runs once for the
 * class, and the seeded rows are deleted before and after.
 */
package com.quaredex.igate.connector.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.message.Layout;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.RecordImpl;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.http.HttpMessageConverter;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.http.HttpServlet;
import com.quaredex.igate.session.http.HttpServletForward;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.LogFactory;
import org.apache.hc.core5.http.ContentType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * HTTP on the real runtime: JSON interfaces behind the thin HTTP server connector, the servlet call-back connector and the
 * WebSocket connector, services called through the httpclient 5, httpclient 4 and thin HTTP client sessions, the forwarder
 * handing a request over to this runtime from a second one; meta rows and operations (compiled by iManager's
 * OperationService) set up as in OnlineInterfaceTest. The servlets and the WebSocket endpoint run in Jetty as web-iGate.xml
 * maps them.
 */
class HttpTest {

	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
	/**
	 * The variable param, declared by every operation, passed as an activity argument.
	 */
	static final String PARAM = "<Parameter from=\"Variable\"><Value>param</Value></Parameter>";
	/**
	 * Each entry is ID=class suffix; start() prefixes the suffix with the activity package and
	 * types entries ending in Handler as H, the rest as A.
	 */
	static final String[] ACTIVITIES = { "HtpDynamicExternalTelegramHandler=adapter.online.DynamicExternalTelegramHandler", "HtpExecuteInterface=adapter.ExecuteInterface",
			"HtpStartInterface=interfaces.StartInterface", "HtpParseInterfaceRequest=interfaces.ParseInterfaceRequest", "HtpSendResponse=interfaces.SendResponse",
			"HtpWriteSyncResponse=connector.WriteSyncResponse", "HtpWriteAsyncResponse=connector.WriteAsyncResponse", "HtpExecuteService=interfaces.ExecuteService",
			"HtpSyncReply=service.SyncReplyServiceActivity", "HtpActiveRoundRobineSession=connector.ActiveRoundRobineSession", "HtpWriteRequest=connector.WriteRequest",
			"HtpReleaseSession=connector.ReleaseSession" };
	/** The JSON body {"MSG":"0200","TXID":"......",...} has the telegram code at 8 and the TID at 22 */
	static final String[] JSON_ADAPTER = { "converter.message=com.quaredex.igate.message.json.JsonMessageConverter", "online.message.offset=8", "online.message.length=4",
			"online.transaction.offset=22", "online.transaction.length=6", "online.response.offset=8", "online.response.length=4", "online.normal.request=0200,0300" };
	/** The outbound sessions: the interface 030n calls its service through client n; clients 3 and 4 post the body as the form parameter http.paramkey */
	static final String[][] CLIENTS = { { "HttpComponentsSession", "session.pool.class=com.quaredex.igate.session.http.HttpComponentsSessionPool" },
			{ "HttpComponents4Session", "session.pool.class=com.quaredex.igate.session.http.HttpComponents4SessionPool" }, { "ThinHttpClientSession", "session.max=1" },
			{ "HttpComponentsSession", "session.pool.class=com.quaredex.igate.session.http.HttpComponentsSessionPool" },
			{ "HttpComponents4Session", "session.pool.class=com.quaredex.igate.session.http.HttpComponents4SessionPool" } };

	static final String INSTANCE = "iGateHT1", FORWARDER = "iGateHT2";
	static GenericXmlApplicationContext runtime;
	static int port, jettyPort;
	static HttpServer peer;
	static Server jetty;

	@BeforeAll
	static void start() throws Exception {
		// Clears rows left by an earlier run so the inserts below start from no HTP rows.
		delete();
		// Both ports are found by briefly binding port 0 and are bound for real much later, so
		// each is only probably still free.
		port = freePort();
		jettyPort = freePort();
		// Both instances are registered so the child JVM in forwarder can start as iGateHT2.
		for (String instance : new String[] { INSTANCE, FORWARDER })
			jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, 'T', 'INFO')", instance, instance);
		for (String activity : ACTIVITIES) {
			String[] a = activity.split("=");
			jdbc.update("INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES (?, ?, ?, ?, 'INFO')", a[0],
					"com.quaredex.igate.activity." + a[1], a[0], a[1].endsWith("Handler") ? "H" : "A");
		}
		// HTPREQ, three text fields of length 6, is the request and response record of every
		// interface and service; FIELD_INDEX is the 1-based order padded to four digits, e.g. CUST
		// at i = 2 gets order 2 and index 0003.
		jdbc.update("INSERT INTO IGT_RECORD (RECORD_ID, RECORD_NAME, RECORD_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES ('HTPREQ', 'HTPREQ', 'R', 'N', 0)");
		String[] fields = { "MSG", "TXID", "CUST" };
		for (int i = 0; i < fields.length; i++)
			jdbc.update("INSERT INTO IGT_FIELD (RECORD_ID, FIELD_ID, FIELD_NAME, FIELD_ORDER, FIELD_INDEX, FIELD_TYPE, FIELD_LENGTH, FIELD_SCALE, FIELD_REQUIRE_YN, FIELD_HIDDEN_YN, ARRAY_TYPE) VALUES ('HTPREQ', ?, ?, ?, ?, 'T', 6, 0, 'N', 'N', 'N')",
					fields[i], fields[i], i, String.format("%04d", i + 1));
		// Both inbound adapters share the JSON converter and offsets, so a body's MSG picks the
		// interface and its TXID the transaction.
		adapter("HTPIN", "HtpDynamicExternalTelegramHandler", JSON_ADAPTER);
		adapter("HTPWS", "HtpDynamicExternalTelegramHandler", JSON_ADAPTER);
		// variable makes a Variable parameter of a given name; bool is the constant string true,
		// passed twice to the start activity.
		String variable = "<Parameter from=\"Variable\"><Value>%s</Value></Parameter>", bool = "<Parameter from=\"Constant\" type=\"String\"><Value>true</Value></Parameter>";
		// The read event runs the interface; the write event writes the reply, synchronously for
		// HTPIN and asynchronously for HTPWS.
		operation("HtpRead", "", "<Start>" + PARAM + "</Start>", "<Activity id=\"HtpExecuteInterface\">" + PARAM + "</Activity>");
		operation("HtpWrite", "", "<Start>" + PARAM + "</Start>", "<Activity id=\"HtpWriteSyncResponse\">" + PARAM + "</Activity>");
		operation("HtpWriteAsync", "", "<Start>" + PARAM + "</Start>", "<Activity id=\"HtpWriteAsyncResponse\">" + PARAM + "</Activity>");
		jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES ('HTPIN', 'request.read', 'HtpRead', 'N'), ('HTPIN', 'response.write', 'HtpWrite', 'N'), "
				+ "('HTPWS', 'request.read', 'HtpRead', 'N'), ('HTPWS', 'response.write', 'HtpWriteAsync', 'N')");
		// The interface answers its parsed request record, composed again by the adapter's converter
		operation("HtpInterface", "<Variable name=\"req\" type=\"com.quaredex.igate.message.Record\"/>", "<Start>" + PARAM + "</Start>",
				"<Activity id=\"HtpStartInterface\">" + bool + bool + "</Activity>", "<Activity id=\"HtpParseInterfaceRequest\">" + String.format(variable, "req") + PARAM + "</Activity>",
				"<Activity id=\"HtpSendResponse\">" + PARAM + String.format(variable, "req") + String.format(variable, "null") + "</Activity>");
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, INTERFACE_OPERATION, REQUEST_RECORD_ID, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) VALUES ('HTPIF', 'HTPIN', 'HTPIF', 'S', 'HtpInterface', 'HTPREQ', ' ', 'N', 'N', 0)");
		// Telegram 0200 on either inbound adapter selects HTPIF, and the policy runs type S
		// interfaces of both adapters on iGateHT1.
		jdbc.update("INSERT INTO IGT_INTERFACE_RECOGNIZE (ADAPTER_ID, TELEGRAM_VALUE, INTERFACE_ID) VALUES ('HTPIN', '0200', 'HTPIF'), ('HTPWS', '0200', 'HTPIF')");
		jdbc.update("INSERT INTO IGT_INTERFACE_POLICY (ADAPTER_ID, INTERFACE_TYPE, INSTANCE_ID) VALUES ('HTPIN', 'S', ?), ('HTPWS', 'S', ?)", INSTANCE, INSTANCE);
		// A loopback HTTP peer that answers the JSON it gets on /pay (as is or as the form parameter data) with CUST set to PAID
		peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		peer.createContext("/pay", exchange -> {
			String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Clients 3 and 4 send the body as the form parameter data, so the five-character
			// prefix data= is cut and the rest URL-decoded, e.g. data=A%26B gives A&B.
			if (text.startsWith("data="))
				text = URLDecoder.decode(text.substring(5), StandardCharsets.UTF_8);
			// Only the first CUST value is rewritten, e.g. "CUST":"C 7&" becomes "CUST":"PAID";
			// the response repeats the request's Content-Type header.
			byte[] body = text.replaceFirst("\"CUST\":\"[^\"]*\"", "\"CUST\":\"PAID\"").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		peer.start();
		// An outbound request takes a session round-robin and writes the request; reading the
		// response releases the session.
		operation("HtpRequestWrite", "", "<Start>" + PARAM + "</Start>", "<Activity id=\"HtpActiveRoundRobineSession\">" + PARAM + "</Activity>", "<Activity id=\"HtpWriteRequest\">" + PARAM + "</Activity>");
		operation("HtpResponseRead", "", "<Start>" + PARAM + "</Start>", "<Activity id=\"HtpReleaseSession\">" + PARAM + String.format(variable, "null") + "</Activity>");
		// The interface 030n calls the service HTPSVCn on HTPOUTn with its request record and answers the service's response
		for (int n = 0; n < CLIENTS.length; n++) {
			// Outbound adapters get only the JSON converter and a null telegram handler.
			adapter("HTPOUT" + n, null, JSON_ADAPTER[0]);
			jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES (?, 'request.write', 'HtpRequestWrite', 'N'), (?, 'response.read', 'HtpResponseRead', 'N')",
					"HTPOUT" + n, "HTPOUT" + n);
			// Client 2, the thin HTTP client, runs under the socket connector, the others under
			// the outbound connector; all target the peer's /pay with a response timeout of 2000.
			connector("htpOut" + n, "HTPOUT" + n, 'O', 2 == n ? "connector.socket.SocketConnector" : "connector.OutBoundConnector", "session.http." + CLIENTS[n][0], CLIENTS[n][1],
					"socket.remote.address=127.0.0.1", "socket.remote.port=" + peer.getAddress().getPort(), "http.uri=/pay", "http.content=application/json", "response.timeout=2000",
					"session.test=false");
			// Only n = 3 and n = 4 post the body as the form parameter data, which the peer
			// unwraps.
			if (2 < n)
				jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, 'http.paramkey', 'data')", "htpOut" + n);
			// The service call gets the quoted service ID, the constant false and req, and puts
			// the reply into res, which is answered instead of the request.
			operation("HtpService" + n, "<Variable name=\"req\" type=\"com.quaredex.igate.message.Record\"/><Variable name=\"res\" type=\"com.quaredex.igate.message.Record\"/>",
					"<Start>" + PARAM + "</Start>", "<Activity id=\"HtpStartInterface\">" + bool + bool + "</Activity>",
					"<Activity id=\"HtpParseInterfaceRequest\">" + String.format(variable, "req") + PARAM + "</Activity>", "<Activity id=\"HtpExecuteService\">" + String.format(variable, "res")
							+ "<Parameter from=\"Constant\" type=\"String\"><Value>\"HTPSVC" + n + "\"</Value></Parameter><Parameter from=\"Constant\" type=\"String\"><Value>false</Value></Parameter>"
							+ String.format(variable, "req") + "</Activity>",
					"<Activity id=\"HtpSendResponse\">" + PARAM + String.format(variable, "res") + String.format(variable, "null") + "</Activity>");
			jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, ADAPTER_ID, SERVICE_NAME, SERVICE_TYPE, SERVICE_ACTIVITY, REQUEST_RECORD_ID, RESPONSE_RECORD_ID, PRIVATE_YN, UPDATE_VERSION) VALUES (?, ?, ?, 'S', 'HtpSyncReply', 'HTPREQ', 'HTPREQ', 'N', 0)",
					"HTPSVC" + n, "HTPOUT" + n, "HTPSVC" + n);
			jdbc.update("INSERT INTO IGT_INTERFACE_RECOGNIZE (ADAPTER_ID, TELEGRAM_VALUE, INTERFACE_ID) VALUES ('HTPIN', ?, ?)", "030" + n, "HTPIF3" + n);
			jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, INTERFACE_OPERATION, REQUEST_RECORD_ID, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) VALUES (?, 'HTPIN', ?, 'S', ?, 'HTPREQ', ' ', 'N', 'N', 0)",
					"HTPIF3" + n, "HTPIF3" + n, "HtpService" + n);
			jdbc.update("INSERT INTO IGT_INTERFACE_SERVICE (INTERFACE_ID, SERVICE_ID, SERVICE_ORDER) VALUES (?, ?, 0)", "HTPIF3" + n, "HTPSVC" + n);
		}
		connector("htpIn", "HTPIN", 'I', "connector.http.ThinHttpServerSocketConnector", "session.http.ThinHttpServerSession", "socket.local.address=127.0.0.1", "socket.local.port=" + port,
				"socket.data.max=4096", "read.timeout=2000");
		// socket.local.port: where the forwarder of another instance reaches this one's servlets
		connector("htpSrv", "HTPIN", 'I', "connector.CallBackConnector", "session.http.HttpServletSession",
				"listener.callback=com.quaredex.igate.connector.http.HttpServletCallBackListener", "socket.local.port=" + jettyPort);
		// No socket properties: the WebSocket endpoint configured below is bound to htpWs by its
		// ID.
		connector("htpWs", "HTPWS", 'I', "connector.http.WebSocketHandlerConnector", "session.http.WebSocketHandlerSession");
		// Runs as iGateHT1, the instance every connector above is deployed on.
		runtime = Runtime.start(INSTANCE);
		// The servlets of web-iGate.xml, bound to the test's connectors
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(HttpServlet.class, "/http/*").setInitParameter("ConnectorId", "htpSrv");
		// No htpNone connector row exists, which gives the 503 checked in servletCallBack.
		context.addServlet(HttpServlet.class, "/none/*").setInitParameter("ConnectorId", "htpNone");
		context.addServlet(HttpServletForward.class, "/forward/*").setInitParameter("ConnectorId", "htpSrv");
		// A child of the runtime context, so its beans can resolve the runtime's beans.
		XmlWebApplicationContext webSocket = new XmlWebApplicationContext();
		webSocket.setConfigLocation("classpath:spring/iGate-websocket.xml");
		webSocket.setParent(runtime);
		// its handler bound to the test's connector instead of WebSocket
		webSocket.addBeanFactoryPostProcessor(factory -> factory.getBeanDefinition("webSocketHandler").getConstructorArgumentValues().addIndexedArgumentValue(0, "htpWs"));
		context.addServlet(new ServletHolder(new DispatcherServlet(webSocket)), "/ws/*");
		// Installs Jetty's WebSocket support in the context with no extra configuration, before
		// the server starts.
		JettyWebSocketServletContainerInitializer.configure(context, null);
		// Binds loopback only, on jettyPort, the port htpSrv advertises as socket.local.port.
		jetty = new Server(new InetSocketAddress("127.0.0.1", jettyPort));
		jetty.setHandler(context);
		jetty.start();
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Removes rows with the test's htp, HTP and Htp prefixes and both instances with their
	 * exception log rows; connector children go first, interface services next, and IGT_ADAPTER
	 * last of the adapter-keyed tables.
	 */
	static void delete() {
		for (String table : new String[] { "IGT_CONNECTOR_DEPLOY", "IGT_CONNECTOR_PROPERTY", "IGT_CONNECTOR" })
			jdbc.update("DELETE FROM " + table + " WHERE CONNECTOR_ID LIKE 'htp%'");
		jdbc.update("DELETE FROM IGT_INTERFACE_SERVICE WHERE INTERFACE_ID LIKE 'HTP%'");
		for (String table : new String[] { "IGT_ADAPTER_OPERATION", "IGT_ADAPTER_PROPERTY", "IGT_INTERFACE_POLICY", "IGT_INTERFACE_RECOGNIZE", "IGT_INTERFACE", "IGT_SERVICE", "IGT_ADAPTER" })
			jdbc.update("DELETE FROM " + table + " WHERE ADAPTER_ID LIKE 'HTP%'");
		jdbc.update("DELETE FROM IGT_FIELD WHERE RECORD_ID LIKE 'HTP%'");
		jdbc.update("DELETE FROM IGT_RECORD WHERE RECORD_ID LIKE 'HTP%'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID LIKE 'Htp%'");
		jdbc.update("DELETE FROM IGT_ACTIVITY WHERE ACTIVITY_ID LIKE 'Htp%'");
		for (String instance : new String[] { INSTANCE, FORWARDER }) {
			jdbc.update("DELETE FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = ?", instance);
			jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = ?", instance);
		}
	}

	/**
	 * Each property is split at its first =, so a value may itself contain =, while a property
	 * without = makes substring throw.
	 */
	static void adapter(String id, String telegramHandler, String... properties) {
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE, TELEGRAM_HANDLER) VALUES (?, ?, 'S', 'UTF-8', 'B', 'INFO', ' ', ?)", id, id,
				telegramHandler);
		for (String p : properties)
			jdbc.update("INSERT INTO IGT_ADAPTER_PROPERTY (ADAPTER_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
	}

	/**
	 * Every connector is stored as type Http and deployed on iGateHT1 only; connector.class and
	 * session.class get the com.quaredex.igate. prefix and are stored after the extra properties.
	 */
	static void connector(String id, String adapterId, char direction, String className, String sessionClass, String... properties) {
		jdbc.update("INSERT INTO IGT_CONNECTOR (CONNECTOR_ID, ADAPTER_ID, CONNECTOR_LOG_LEVEL, CONNECTOR_NAME, CONNECTOR_START_YN, CONNECTOR_TYPE, REQUEST_DIRECTION) VALUES (?, ?, 'INFO', ?, 'Y', 'Http', ?)", id, adapterId, id,
				Character.toString(direction));
		List<String> list = new ArrayList<>(List.of(properties));
		list.addAll(List.of("connector.class=com.quaredex.igate." + className, "session.class=com.quaredex.igate." + sessionClass));
		for (String p : list)
			jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		jdbc.update("INSERT INTO IGT_CONNECTOR_DEPLOY (CONNECTOR_ID, INSTANCE_ID) VALUES (?, ?)", id, INSTANCE);
	}

	/** An operation as iManager's OperationService compiles and stores it; nodes run in the order given. */
	static void operation(String id, String variables, String... nodes) throws Exception {
		StringBuilder rule = new StringBuilder("<Operation><Variables><Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/>").append(variables).append("</Variables><Activities>");
		StringBuilder transitions = new StringBuilder();
		for (int i = 0; i < nodes.length; i++) {
			// Inserts index="i" before the first > of the node, i.e. into its opening tag, e.g.
			// <Start> becomes <Start index="0">; this relies on no > before that tag ends.
			rule.append(nodes[i].replaceFirst(">", " index=\"" + i + "\">"));
			// Chains the nodes in order, e.g. for three nodes 0 to 1, 1 to 2 and 2 to end, each
			// with order 0.
			transitions.append("<Transition from=\"" + i + "\" to=\"" + (i + 1 < nodes.length ? Integer.toString(i + 1) : "end") + "\" order=\"0\"/>");
		}
		byte[] xml = rule.append("</Activities><Transitions>").append(transitions).append("</Transitions></Operation>").toString().getBytes(StandardCharsets.UTF_8);
		Runtime.storeOperation(jdbc, id, xml);
	}

	@AfterAll
	static void stop() throws Exception {
		// Each resource is null-checked because start may have failed before creating it; the rows
		// go last, after the runtime that reads them is closed.
		if (null != jetty)
			jetty.stop();
		if (null != runtime)
			runtime.close();
		if (null != peer)
			peer.stop(0);
		delete();
	}

	/**
	 * Every request carries Content-Type application/json, a null body sends none, and a new
	 * HttpClient is made per call.
	 */
	static HttpResponse<String> send(int port, String path, String method, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).method(method, null == body ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json").build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** A JSON POST through the thin HTTP server answers the interface's JSON reply. */
	@Test
	void thinHttpServer() throws Exception {
		// The reply equals the request because HTPIF answers its own parsed record.
		HttpResponse<String> response = send(port, "/pay", "POST", "{\"MSG\":\"0200\",\"TXID\":\"HT0001\",\"CUST\":\"C7\"}");
		assertEquals(200, response.statusCode());
		assertEquals("{\"MSG\":\"0200\",\"TXID\":\"HT0001\",\"CUST\":\"C7\"}", response.body());
	}

	/**
	 * OPTIONS is answered by the session itself, with the methods it allows, and the session serves the next request on the
	 * same connection: a body no interface knows answers 500 (its header fields written without a space after the colon).
	 */
	@Test
	void thinHttpServerOptionsAndFault() throws Exception {
		// A raw socket sends both requests on one connection; reads time out after 5 s.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write("OPTIONS /pay HTTP/1.1\r\nHost: igate\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			String head = head(socket.getInputStream());
			assertTrue(head.startsWith("HTTP/1.1 200 OK\r\n") && head.contains("\r\nAllow: OPTIONS, POST, GET, DELETE, PUT, PATCH, HEAD, TRACE\r\n")
					&& head.contains("\r\nContent-Length: 0\r\n"), head);
			// The two-byte body is too short to hold the telegram code at offset 8.
			socket.getOutputStream().write("POST /pay HTTP/1.1\r\nHost: igate\r\nContent-Type:application/json\r\nContent-Length:2\r\n\r\n{}".getBytes(StandardCharsets.US_ASCII));
			assertTrue(head(socket.getInputStream()).startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
		}
	}

	/** The status line and headers of a response, up to the blank line. */
	static String head(InputStream in) throws Exception {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			// Reads one byte at a time and casts it to char, so only ASCII heads read back
			// unchanged; -1, end of stream, fails the test.
			int c = in.read();
			assertTrue(0 <= c, () -> "closed after " + head);
			head.append((char) c);
		}
		return head.toString();
	}

	/** The interface 030n calls its service through client n on the loopback peer and answers the mapped-back response. */
	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2, 3, 4 })
	void httpClients(int n) throws Exception {
		// CUST "C 7&" holds a space and an ampersand, which clients 3 and 4 must form-encode and
		// the peer decode; the expected reply keeps MSG and TXID with CUST PAID.
		HttpResponse<String> response = send(port, "/pay", "POST", "{\"MSG\":\"030" + n + "\",\"TXID\":\"HT002" + n + "\",\"CUST\":\"C 7&\"}");
		assertEquals(200, response.statusCode(), CLIENTS[n][0]);
		assertEquals("{\"MSG\":\"030" + n + "\",\"TXID\":\"HT002" + n + "\",\"CUST\":\"PAID\"}", response.body(), CLIENTS[n][0]);
	}

	/**
	 * The servlet hands a POST to the call-back connector named by its ConnectorId; another method is left to the servlet
	 * base (405), and a connector with no call-back listener answers 503.
	 */
	@Test
	void servletCallBack() throws Exception {
		HttpResponse<String> response = send(jettyPort, "/http/pay", "POST", "{\"MSG\":\"0200\",\"TXID\":\"HT0003\",\"CUST\":\"C8\"}");
		assertEquals(200, response.statusCode());
		assertEquals("{\"MSG\":\"0200\",\"TXID\":\"HT0003\",\"CUST\":\"C8\"}", response.body());
		assertEquals(405, send(jettyPort, "/http/pay", "GET", null).statusCode());
		assertEquals(503, send(jettyPort, "/none/pay", "POST", "{}").statusCode());
	}

	/** A binary WebSocket message to the connector behind iGate-websocket.xml's endpoint gets the interface's reply. */
	@Test
	void webSocket() throws Exception {
		CompletableFuture<String> reply = new CompletableFuture<>();
		// The listener completes the future with the first binary part received, decoded as UTF-8.
		WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + jettyPort + "/ws/WebSocket"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
				reply.complete(StandardCharsets.UTF_8.decode(data).toString());
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
		webSocket.sendBinary(ByteBuffer.wrap("{\"MSG\":\"0200\",\"TXID\":\"HT0004\",\"CUST\":\"C9\"}".getBytes(StandardCharsets.UTF_8)), true);
		assertEquals("{\"MSG\":\"0200\",\"TXID\":\"HT0004\",\"CUST\":\"C9\"}", reply.get(10, TimeUnit.SECONDS));
		webSocket.abort();
	}

	/**
	 * The forwarder of a second runtime, where the call-back connector is not deployed, hands the request over to this runtime
	 * (the instance the connector is deployed on, at its socket.local.port) and answers its reply.
	 */
	@Test
	void forwarder() throws Exception {
		Path log = Files.createTempFile(FORWARDER, ".log");
		// The child runs this class's main as iGateHT2 with its own temporary igate.home, writing
		// all output to the log.
		Process forwarder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Digate.home=" + Files.createTempDirectory("igate"), HttpTest.class.getName(), FORWARDER).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try {
			// Waits up to 180 s for the child to end by itself.
			assertTrue(forwarder.waitFor(180, TimeUnit.SECONDS), () -> "the forwarder did not end:\n" + log);
			// The leading newline matches the one main prints, so the line is found even after
			// other output.
			assertTrue(Files.readString(log).contains("\nforwarded 200 {\"MSG\":\"0200\",\"TXID\":\"HT0005\",\"CUST\":\"C5\"}\n"), () -> "no answer in " + log);
		} finally {
			forwarder.destroy();
		}
	}

	/** The forwarder's runtime in its own JVM (the runtime is JVM-wide): started as instance args[0], it posts one request to its forwarder. */
	public static void main(String[] args) throws Exception {
		// No connector is deployed on iGateHT2, so the servlet hands its htpSrv request over to
		// iGateHT1, whose Jetty serves it on jettyPort.
		try (GenericXmlApplicationContext runtime = Runtime.start(args[0])) {
			MockServletConfig config = new MockServletConfig();
			config.addInitParameter("ConnectorId", "htpSrv");
			HttpServletForward servlet = new HttpServletForward();
			servlet.init(config);
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/forward/pay");
			request.setContentType("application/json; charset=UTF-8");
			request.setContent("{\"MSG\":\"0200\",\"TXID\":\"HT0005\",\"CUST\":\"C5\"}".getBytes(StandardCharsets.UTF_8));
			MockHttpServletResponse response = new MockHttpServletResponse();
			servlet.service(request, response);
			System.out.println("\nforwarded " + response.getStatus() + " " + response.getContentAsString());
		}
		// Ends the JVM once the runtime is closed; forwarder's waitFor returns only when this
		// process ends.
		System.exit(0);
	}

	/** HttpMessageConverter takes the body converter from the content type: a record composed as JSON, XML, form or plain parses back by its Content-Type. */
	@Test
	void bodyConverterByContentType() throws Exception {
		for (String type : new String[] { "application/json", "application/xml", "application/x-www-form-urlencoded", "text/plain" }) {
			RecordImpl record = new RecordImpl(MessageBeans.SINGLETON.recordManager.get("HTPREQ"));
			record.setFieldValue("MSG", "0200");
			record.setFieldValue("CUST", "C6");
			// The parsing service below has no such property, so the parse must take the type from
			// the composed Content-Type header.
			Service service = Layout.service("http.content.request", type);
			service.setRequestRecordId("HTPREQ");
			MessageConverter converter = MessageBeans.SINGLETON.createMessageConverter(Layout.adapter("converter.message", HttpMessageConverter.class.getName()), null);
			converter.composeServiceRequest(service, record, LogFactory.getLog(getClass()));
			ValueObject data = (ValueObject) converter.getComposeValue();
			assertEquals(type, ContentType.parse((String) ((ValueObject) data.get("header")).get("Content-Type")).getMimeType(), data::toString);
			service = Layout.service();
			service.setRequestRecordId("HTPREQ");
			converter = MessageBeans.SINGLETON.createMessageConverter(Layout.adapter("converter.message", HttpMessageConverter.class.getName()), data);
			assertEquals("C6", converter.parseServiceRequest(service, LogFactory.getLog(getClass())).getFieldValue("CUST").toString().trim(), type);
		}
	}
}
