/*
 * Controls a runtime that runs in a child JVM through main, reaching it via iManager's endpoints
 * over JMX. It seeds an instance iGateT7 with a free JMX port, an adapter T7.A1 with its queue
 * deployed there, and a started server socket connector T7.C1 on another free port. It also seeds
 * a List.Query.DataSource entry mapping T7 to the JNDI name jdbc/t7, which the child binds. Every
 * request shares one signed session. Multi-instance replies are read through result and answers,
 * which pick the instance's successful entry out of the "response" array. Cleanup runs before and
 * after.
 */
package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.igate.context.Runtime;
import com.quaredex.imanager.IManager;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A runtime reached over JMX: POST /igate/connector/control stops its connector and POST /igate/adapter/control its
 * adapter's queue, each answering the snapshot, the snapshot searches find them there, the activity and instance
 * controls dump the runtime's activity and instance, an exception code saved twice is reloaded into the runtime's cache
 * each time, as its dump shows, and a query is analysed and sampled through the runtime's
 * QueryMBean.
 */
class ControlTest {
	/**
	 * One session for every request of this test instance.
	 */
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Signs the request with the shared session, performs it and parses the JSON reply.
	 */
	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	/**
	 * The response of the instance's successful result, null without one.
	 */
	private static String result(JsonNode json, String instanceId) {
		// Scans the reply's "response" array. It returns the response text of the first entry that
		// has this instance ID and success true; an entry for the instance with success false is
		// skipped.
		for (JsonNode result : json.get("response"))
			if (instanceId.equals(result.get("instanceId").asText()) && result.get("success").asBoolean())
				return result.get("response").asText();
		return null;
	}

	/**
	 * Tells whether the instance's result holds the text.
	 */
	private static boolean answers(JsonNode json, String instanceId, String text) {
		// A missing or failed result counts as not answering, rather than throwing on null.
		String result = result(json, instanceId);
		return null != result && result.contains(text);
	}

	/**
	 * The operating system picks an unused port for port 0; the socket is closed and only the
	 * number is returned.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Connector rows go before the adapter and instance rows, and the query data source mapping is
	 * removed by its key T7.
	 */
	private static void clean(JdbcTemplate jdbc) {
		for (String table : new String[] { "igt_connector_deploy", "igt_connector_property", "igt_connector" })
			jdbc.update("DELETE FROM " + table + " WHERE connector_id = 'T7.C1'");
		jdbc.update("DELETE FROM igt_exception_code WHERE exception_code = 'MA.E3'");
		jdbc.update("DELETE FROM igt_adapter_queue_deploy WHERE adapter_id = 'T7.A1'");
		jdbc.update("DELETE FROM igt_adapter WHERE adapter_id = 'T7.A1'");
		jdbc.update("DELETE FROM igt_instance_property WHERE instance_id = 'iGateT7'");
		jdbc.update("DELETE FROM igt_instance WHERE instance_id = 'iGateT7'");
		jdbc.update("DELETE FROM igt_property WHERE property_id = 'List.Query.DataSource' AND property_key = 'T7'");
	}

	/**
	 * The runtime of the test in its own JVM: started as instance args[0], it prints "started" and stops when its
	 * input ends. Its query data source jdbc/t7 is the test database.
	 */
	public static void main(String[] args) throws Exception {
		// The JNDI context is activated in the child JVM before the runtime starts, so the runtime
		// finds jdbc/t7 when it looks the data source up.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("jdbc/t7",
				new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
		ChildJvm.serve(Runtime.start(args[0]));
	}

	@Test
	void controlsARunningRuntime() throws Exception {
		JdbcTemplate jdbc = IManager.jdbc();
		clean(jdbc);
		int jmxPort = freePort(), port = freePort();
		jdbc.update("INSERT INTO igt_instance (instance_id, down_status, instance_address, instance_node, instance_type, log_level) VALUES ('iGateT7', 'N', '127.0.0.1', 'iGateT7', 'T', 'INFO')");
		jdbc.update("INSERT INTO igt_instance_property (instance_id, property_key, property_value) VALUES ('iGateT7', 'jmx.service.url', ?)", "service:jmx:jmxmp://127.0.0.1:" + jmxPort);
		jdbc.update("INSERT INTO igt_instance_property (instance_id, property_key, property_value) VALUES ('iGateT7', 'jmx.service.port', ?)", Integer.toString(jmxPort));
		// queue_mode 'M'; the queue deploy row next puts the adapter's queue on iGateT7, so the
		// adapter snapshot and control below reach it there.
		jdbc.update("INSERT INTO igt_adapter (adapter_id, adapter_name, adapter_type, charset, endian, queue_log_level, queue_mode) VALUES ('T7.A1', 'T7', 'S', 'UTF-8', 'B', 'INFO', 'M')");
		jdbc.update("INSERT INTO igt_adapter_queue_deploy (adapter_id, instance_id) VALUES ('T7.A1', 'iGateT7')");
		jdbc.update("INSERT INTO igt_connector (connector_id, adapter_id, connector_log_level, connector_name, connector_start_yn, connector_type, request_direction) VALUES ('T7.C1', 'T7.A1', 'INFO', 'T7', 'Y', 'Socket', 'I')");
		for (String[] p : new String[][] { { "connector.class", "com.quaredex.igate.connector.socket.ServerSocketConnector" },
				{ "session.class", "com.quaredex.igate.session.tcp.GenericSocketSession" }, { "socket.local.address", "127.0.0.1" }, { "socket.local.port", Integer.toString(port) } })
			jdbc.update("INSERT INTO igt_connector_property (connector_id, property_key, property_value) VALUES ('T7.C1', ?, ?)", p[0], p[1]);
		// Maps the data source name T7, used by the query requests at the end, to the JNDI name
		// jdbc/t7 bound in main.
		jdbc.update("INSERT INTO igt_property (property_id, property_key, property_value, cache_yn, cipher_yn, require_yn) VALUES ('List.Query.DataSource', 'T7', 'jdbc/t7', 'Y', 'N', 'N')");
		// Deploys the connector to iGateT7, so the child's runtime starts it.
		jdbc.update("INSERT INTO igt_connector_deploy (connector_id, instance_id) VALUES ('T7.C1', 'iGateT7')");
		// The runtime's JVM-wide singletons (ehcache, IGateInstance) clash with iManager's, so it runs in its own JVM.
		try (ChildJvm runtime = ChildJvm.start(ControlTest.class, "iGateT7")) {
			// Before any control the running connector's snapshot reports "Normal".
			assertEquals("Normal", call(get("/igate/connector/searchSnapshot").param("connectorId", "T7.C1")).at("/object/page/0/status").asText());
			// The reply carries both the per-instance result and the snapshot after the command,
			// whose status is then "Down".
			JsonNode json = call(post("/igate/connector/control").param("command", "stop").param("instance", "iGateT7").param("connectorId", "T7.C1"));
			assertEquals("true", json.at("/response/0/success").asText(), json.toString());
			assertEquals("Down", json.at("/object/status").asText(), json.toString());
			assertEquals("Normal", call(get("/igate/adapter/searchSnapshot").param("adapterId", "T7.A1")).at("/object/page/0/status").asText());
			// The same check for the adapter's queue: "Normal" before, "Down" after stop.
			json = call(post("/igate/adapter/control").param("command", "stop").param("instance", "iGateT7").param("adapterId", "T7.A1"));
			assertEquals("true", json.at("/response/0/success").asText(), json.toString());
			assertEquals("Down", json.at("/object/status").asText(), json.toString());
			// The dump of activity ExecuteQuery must name its class in iGateT7's answer.
			json = call(post("/igate/activity/control").param("command", "dump").param("activityId", "ExecuteQuery"));
			assertTrue(answers(json, "iGateT7", "com.quaredex.igate.activity.query.ExecuteQuery"), json.toString());
			// The instance dump is JSON holding the instance's node, here iGateT7.
			json = call(post("/igate/instance/control").param("command", "dump").param("instanceId", "iGateT7"));
			assertTrue(answers(json, "iGateT7", "\"instanceNode\":\"iGateT7\""), json.toString());
			// The first pass creates the code with PUT, the second updates it with POST. After
			// each save, the dump must show that pass's description, which proves the runtime's
			// cache was reloaded both times.
			for (String desc : new String[] { "one", "two" }) {
				json = call((desc.equals("one") ? put("/igate/exceptionCode/object") : post("/igate/exceptionCode/object")).param("exceptionCode", "MA.E3").param("exceptionDesc", desc));
				assertNotNull(result(json, "iGateT7"), json.toString());
				json = call(post("/igate/exceptionCode/control").param("command", "dump").param("exceptionCode", "MA.E3"));
				assertTrue(answers(json, "iGateT7", "\"exceptionDesc\":\"" + desc + "\""), json.toString());
			}
			// Deleting the code must also get a successful answer from iGateT7.
			assertNotNull(result(call(delete("/igate/exceptionCode/object").param("exceptionCode", "MA.E3")), "iGateT7"));
			// The statement runs on data source T7 through the runtime; its one result column
			// "one" is reported as the first field.
			json = call(get("/igate/query/analyzeResult").param("queryId", "T7Q").param("dataSource", "T7").param("queryStatement", "SELECT 1 AS one"));
			assertEquals("one", json.at("/object/parameterFields/0/fieldName").asText(), json.toString());
			// The sample is rows of strings: the header row ["one"], then the value row ["1"].
			json = call(get("/igate/query/sampleResult").param("queryId", "T7Q").param("dataSource", "T7").param("queryStatement", "SELECT 1 AS one"));
			assertEquals("[[\"one\"],[\"1\"]]", json.at("/object/sampleResult").toString(), json.toString());
		} finally {
			// Runs even when an assertion fails; the child JVM has already been closed by the try
			// block.
			clean(jdbc);
		}
	}
}
