package com.quaredex.igate.connector.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.session.http.HttpServlet;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * HTTP on the real runtime: JSON interfaces behind the thin HTTP server connector and the servlet call-back
 * connector, one calling its service through the httpclient 5 session; meta rows and operations (compiled by
 * iManager's OperationService) set up as in OnlineInterfaceTest.
 */
class HttpTest {

	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
	static final String PARAM = "<Parameter from=\"Variable\"><Value>param</Value></Parameter>";
	static final String[] ACTIVITIES = { "HtpDynamicExternalTelegramHandler=adapter.online.DynamicExternalTelegramHandler", "HtpExecuteInterface=adapter.ExecuteInterface",
			"HtpStartInterface=interfaces.StartInterface", "HtpParseInterfaceRequest=interfaces.ParseInterfaceRequest", "HtpSendResponse=interfaces.SendResponse",
			"HtpWriteSyncResponse=connector.WriteSyncResponse", "HtpExecuteService=interfaces.ExecuteService", "HtpSyncReply=service.SyncReplyServiceActivity",
			"HtpActiveRoundRobineSession=connector.ActiveRoundRobineSession", "HtpWriteRequest=connector.WriteRequest", "HtpReleaseSession=connector.ReleaseSession" };

	static final String INSTANCE = "iGateHttp";
	static GenericXmlApplicationContext runtime;
	static int port;
	static HttpServer peer;

	@BeforeAll
	static void start() throws Exception {
		delete();
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, 'T', 'INFO')", INSTANCE, INSTANCE);
		for (String activity : ACTIVITIES) {
			String[] a = activity.split("=");
			jdbc.update("INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES (?, ?, ?, ?, 'INFO')", a[0],
					"com.quaredex.igate.activity." + a[1], a[0], a[1].endsWith("Handler") ? "H" : "A");
		}
		jdbc.update("INSERT INTO IGT_RECORD (RECORD_ID, RECORD_NAME, RECORD_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES ('HTPREQ', 'HTPREQ', 'R', 'N', 0)");
		String[] fields = { "MSG", "TXID", "CUST" };
		for (int i = 0; i < fields.length; i++)
			jdbc.update("INSERT INTO IGT_FIELD (RECORD_ID, FIELD_ID, FIELD_NAME, FIELD_ORDER, FIELD_INDEX, FIELD_TYPE, FIELD_LENGTH, FIELD_SCALE, FIELD_REQUIRE_YN, FIELD_HIDDEN_YN, ARRAY_TYPE) VALUES ('HTPREQ', ?, ?, ?, ?, 'T', 6, 0, 'N', 'N', 'N')",
					fields[i], fields[i], i, String.format("%04d", i + 1));
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE, TELEGRAM_HANDLER) VALUES ('HTPIN', 'HTPIN', 'S', 'UTF-8', 'B', 'INFO', ' ', 'HtpDynamicExternalTelegramHandler')");
		// The JSON body {"MSG":"0200","TXID":"......",...} has the telegram code at 8 and the TID at 22
		for (String p : new String[] { "converter.message=com.quaredex.igate.message.json.JsonMessageConverter", "online.message.offset=8", "online.message.length=4",
				"online.transaction.offset=22", "online.transaction.length=6", "online.response.offset=8", "online.response.length=4", "online.normal.request=0200,0300" })
			jdbc.update("INSERT INTO IGT_ADAPTER_PROPERTY (ADAPTER_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('HTPIN', ?, ?)", p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		String variable = "<Parameter from=\"Variable\"><Value>%s</Value></Parameter>", bool = "<Parameter from=\"Constant\" type=\"String\"><Value>true</Value></Parameter>";
		operation("HtpRead", "", "<Start>" + PARAM + "</Start>", "<Activity id=\"HtpExecuteInterface\">" + PARAM + "</Activity>");
		operation("HtpWrite", "", "<Start>" + PARAM + "</Start>", "<Activity id=\"HtpWriteSyncResponse\">" + PARAM + "</Activity>");
		jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES ('HTPIN', 'request.read', 'HtpRead', 'N'), ('HTPIN', 'response.write', 'HtpWrite', 'N')");
		// The interface answers its parsed request record, composed again by the adapter's converter
		operation("HtpInterface", "<Variable name=\"req\" type=\"com.quaredex.igate.message.Record\"/>", "<Start>" + PARAM + "</Start>",
				"<Activity id=\"HtpStartInterface\">" + bool + bool + "</Activity>", "<Activity id=\"HtpParseInterfaceRequest\">" + String.format(variable, "req") + PARAM + "</Activity>",
				"<Activity id=\"HtpSendResponse\">" + PARAM + String.format(variable, "req") + String.format(variable, "null") + "</Activity>");
		// A loopback HTTP peer that answers the JSON it gets on /pay with CUST set to PAID
		peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		peer.createContext("/pay", exchange -> {
			byte[] body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceFirst("\"CUST\":\"[^\"]*\"", "\"CUST\":\"PAID\"").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		peer.start();
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('HTPOUT', 'HTPOUT', 'S', 'UTF-8', 'B', 'INFO', ' ')");
		jdbc.update("INSERT INTO IGT_ADAPTER_PROPERTY (ADAPTER_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('HTPOUT', 'converter.message', 'com.quaredex.igate.message.json.JsonMessageConverter')");
		operation("HtpRequestWrite", "", "<Start>" + PARAM + "</Start>", "<Activity id=\"HtpActiveRoundRobineSession\">" + PARAM + "</Activity>", "<Activity id=\"HtpWriteRequest\">" + PARAM + "</Activity>");
		operation("HtpResponseRead", "", "<Start>" + PARAM + "</Start>", "<Activity id=\"HtpReleaseSession\">" + PARAM + String.format(variable, "null") + "</Activity>");
		jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES ('HTPOUT', 'request.write', 'HtpRequestWrite', 'N'), ('HTPOUT', 'response.read', 'HtpResponseRead', 'N')");
		connector("htpOut", "HTPOUT", 'O', "connector.OutBoundConnector", "session.http.HttpComponentsSession", "session.pool.class=com.quaredex.igate.session.http.HttpComponentsSessionPool",
				"socket.remote.address=127.0.0.1", "socket.remote.port=" + peer.getAddress().getPort(), "http.uri=/pay", "http.content=application/json", "response.timeout=2000", "session.test=false");
		// The interface 0300 calls the service on HTPOUT with its request record and answers the service's response
		operation("HtpService", "<Variable name=\"req\" type=\"com.quaredex.igate.message.Record\"/><Variable name=\"res\" type=\"com.quaredex.igate.message.Record\"/>",
				"<Start>" + PARAM + "</Start>", "<Activity id=\"HtpStartInterface\">" + bool + bool + "</Activity>",
				"<Activity id=\"HtpParseInterfaceRequest\">" + String.format(variable, "req") + PARAM + "</Activity>", "<Activity id=\"HtpExecuteService\">" + String.format(variable, "res")
						+ "<Parameter from=\"Constant\" type=\"String\"><Value>\"HTPSVC\"</Value></Parameter><Parameter from=\"Constant\" type=\"String\"><Value>false</Value></Parameter>"
						+ String.format(variable, "req") + "</Activity>",
				"<Activity id=\"HtpSendResponse\">" + PARAM + String.format(variable, "res") + String.format(variable, "null") + "</Activity>");
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, ADAPTER_ID, SERVICE_NAME, SERVICE_TYPE, SERVICE_ACTIVITY, REQUEST_RECORD_ID, RESPONSE_RECORD_ID, PRIVATE_YN, UPDATE_VERSION) VALUES ('HTPSVC', 'HTPOUT', 'HTPSVC', 'S', 'HtpSyncReply', 'HTPREQ', 'HTPREQ', 'N', 0)");
		jdbc.update("INSERT INTO IGT_INTERFACE_RECOGNIZE (ADAPTER_ID, TELEGRAM_VALUE, INTERFACE_ID) VALUES ('HTPIN', '0300', 'HTPIF2')");
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, INTERFACE_OPERATION, REQUEST_RECORD_ID, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) VALUES ('HTPIF2', 'HTPIN', 'HTPIF2', 'S', 'HtpService', 'HTPREQ', ' ', 'N', 'N', 0)");
		jdbc.update("INSERT INTO IGT_INTERFACE_SERVICE (INTERFACE_ID, SERVICE_ID, SERVICE_ORDER) VALUES ('HTPIF2', 'HTPSVC', 0)");
		jdbc.update("INSERT INTO IGT_INTERFACE_POLICY (ADAPTER_ID, INTERFACE_TYPE, INSTANCE_ID) VALUES ('HTPIN', 'S', ?)", INSTANCE);
		jdbc.update("INSERT INTO IGT_INTERFACE_RECOGNIZE (ADAPTER_ID, TELEGRAM_VALUE, INTERFACE_ID) VALUES ('HTPIN', '0200', 'HTPIF')");
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, INTERFACE_OPERATION, REQUEST_RECORD_ID, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) VALUES ('HTPIF', 'HTPIN', 'HTPIF', 'S', 'HtpInterface', 'HTPREQ', ' ', 'N', 'N', 0)");
		connector("htpIn", "HTPIN", 'I', "connector.http.ThinHttpServerSocketConnector", "session.http.ThinHttpServerSession", "socket.local.address=127.0.0.1", "socket.local.port=" + port,
				"socket.data.max=4096", "read.timeout=2000");
		connector("htpSrv", "HTPIN", 'I', "connector.CallBackConnector", "session.http.HttpServletSession",
				"listener.callback=com.quaredex.igate.connector.http.HttpServletCallBackListener");
		runtime = Runtime.start(INSTANCE);
	}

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
		jdbc.update("DELETE FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = ?", INSTANCE);
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = ?", INSTANCE);
	}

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
			rule.append(nodes[i].replaceFirst(">", " index=\"" + i + "\">"));
			transitions.append("<Transition from=\"" + i + "\" to=\"" + (i + 1 < nodes.length ? Integer.toString(i + 1) : "end") + "\" order=\"0\"/>");
		}
		byte[] xml = rule.append("</Activities><Transitions>").append(transitions).append("</Transitions></Operation>").toString().getBytes(StandardCharsets.UTF_8);
		Runtime.storeOperation(jdbc, id, xml);
	}

	@AfterAll
	static void stop() {
		if (null != runtime)
			runtime.close();
		if (null != peer)
			peer.stop(0);
		delete();
	}

	static HttpResponse<String> send(String method, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/pay")).method(method, null == body ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json").build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** A JSON POST through the thin HTTP server answers the interface's JSON reply. */
	@Test
	void thinHttpServer() throws Exception {
		HttpResponse<String> response = send("POST", "{\"MSG\":\"0200\",\"TXID\":\"HT0001\",\"CUST\":\"C7\"}");
		assertEquals(200, response.statusCode());
		assertEquals("{\"MSG\":\"0200\",\"TXID\":\"HT0001\",\"CUST\":\"C7\"}", response.body());
	}

	/** OPTIONS is answered by the session itself, with the methods it allows; a body no interface knows answers 500. */
	@Test
	void thinHttpServerOptionsAndFault() throws Exception {
		HttpResponse<String> response = send("OPTIONS", null);
		assertEquals(200, response.statusCode());
		assertEquals("OPTIONS, POST, GET, DELETE, PUT, PATCH, HEAD, TRACE", response.headers().firstValue("Allow").orElse(null));
		assertEquals(500, send("POST", "{}").statusCode());
	}

	/** The interface 0300 calls its service through the httpclient 5 session on the loopback peer and answers the mapped-back response. */
	@Test
	void httpComponentsClient() throws Exception {
		HttpResponse<String> response = send("POST", "{\"MSG\":\"0300\",\"TXID\":\"HT0002\",\"CUST\":\"C7\"}");
		assertEquals(200, response.statusCode());
		assertEquals("{\"MSG\":\"0300\",\"TXID\":\"HT0002\",\"CUST\":\"PAID\"}", response.body());
	}

	/** The servlet hands a POST to the call-back connector named by its ConnectorId; another method is left to the servlet base (405). */
	@Test
	void servletCallBack() throws Exception {
		MockServletConfig config = new MockServletConfig();
		config.addInitParameter("ConnectorId", "htpSrv");
		HttpServlet servlet = new HttpServlet();
		servlet.init(config);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/pay");
		request.setContentType("application/json");
		request.setContent("{\"MSG\":\"0200\",\"TXID\":\"HT0003\",\"CUST\":\"C8\"}".getBytes(StandardCharsets.UTF_8));
		// As a container does (servlet spec 5.6), the response is committed once Content-Length bytes are written
		MockHttpServletResponse response = new MockHttpServletResponse() {
			@Override
			public boolean isCommitted() {
				return super.isCommitted() || 0 < getContentLength() && getContentLength() == getContentAsByteArray().length;
			}
		};
		servlet.service(request, response);
		assertEquals(200, response.getStatus());
		assertEquals("{\"MSG\":\"0200\",\"TXID\":\"HT0003\",\"CUST\":\"C8\"}", response.getContentAsString());
		response = new MockHttpServletResponse();
		servlet.service(new MockHttpServletRequest("GET", "/pay"), response);
		assertEquals(405, response.getStatus());
	}
}
