/*
 * Drives iManager's adapter wizard against a runtime started in a child JVM through main. It seeds
 * the property definitions of connector type IM and adapter type IM and an instance iGateIM1 with
 * its JMX port. It then posts the wizard form twice: first without a connector ID, which is
 * refused with a binding error, then complete, which saves the rows and asks each runtime to
 * reload. It checks the per-instance results, the new connector's snapshot, and the stored adapter
 * and connector properties. Cleanup runs before and after.
 */
package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;

import com.quaredex.igate.context.Runtime;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/**
 * The adapter wizard builds an adapter and its connector from the property definitions of their types, saves them and
 * has the runtimes reload them: the runtime of the test, in its own JVM, does; the seeded iGate, not running, fails.
 */
class AdapterWizardTest {
	/**
	 * One session for every request of this test instance.
	 */
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Posts the JSON body to the wizard's regist endpoint as a signed request and parses the
	 * reply.
	 */
	private JsonNode regist(String body) throws Exception {
		return IManager.json(IManager.signed(post("/igate/adapterWizard/regist").contentType(MediaType.APPLICATION_JSON).content(body), session));
	}

	/**
	 * The runtime of the test in its own JVM, instance args[0].
	 */
	public static void main(String[] args) throws Exception {
		// Runs in the child JVM. It starts the runtime as instance args[0] and blocks in serve
		// until the child's input ends.
		ChildJvm.serve(Runtime.start(args[0]));
	}

	/**
	 * Connector tables, then adapter tables, then the two property definitions, then the instance,
	 * with each instance's property rows before its instance row.
	 */
	private static void clean(JdbcTemplate jdbc) {
		for (String table : new String[] { "igt_connector_deploy", "igt_connector_adapter", "igt_connector_property", "igt_connector" })
			jdbc.update("DELETE FROM " + table + " WHERE connector_id = 'IM.C1'");
		for (String table : new String[] { "igt_adapter_property", "igt_adapter_operation", "igt_adapter_queue_deploy", "igt_adapter" })
			jdbc.update("DELETE FROM " + table + " WHERE adapter_id = 'IM.A1'");
		jdbc.update("DELETE FROM igt_property WHERE property_id IN ('Property.Connector.IM', 'Property.Adapter.IM')");
		jdbc.update("DELETE FROM igt_instance_property WHERE instance_id = 'iGateIM1'");
		jdbc.update("DELETE FROM igt_instance WHERE instance_id = 'iGateIM1'");
	}

	@Test
	void createsAnAdapterWithItsConnector() throws Exception {
		JdbcTemplate jdbc = IManager.jdbc();
		clean(jdbc);
		// Definition rows are property ID, key, default value and require flag. The port has no
		// default and is not required; the adapter's offset defaults to "0".
		for (String[] p : new String[][] { { "Property.Connector.IM", "connector.class", "com.quaredex.igate.connector.socket.ServerSocketConnector", "Y" },
				{ "Property.Connector.IM", "session.class", "com.quaredex.igate.session.tcp.GenericSocketSession", "Y" },
				{ "Property.Connector.IM", "socket.local.address", "127.0.0.1", "Y" }, { "Property.Connector.IM", "socket.local.port", null, "N" },
				{ "Property.Adapter.IM", "online.message.offset", "0", "Y" } })
			jdbc.update("INSERT INTO igt_property (property_id, property_key, property_value, require_yn, cache_yn, cipher_yn) VALUES (?, ?, ?, ?, 'N', 'N')", (Object[]) p);
		// Picked the same way as elsewhere: bind port 0, keep the number, close the socket.
		int jmxPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			jmxPort = socket.getLocalPort();
		}
		jdbc.update("INSERT INTO igt_instance (instance_id, down_status, instance_address, instance_node, instance_type, log_level) VALUES ('iGateIM1', 'N', '127.0.0.1', 'iGateIM1', 'T', 'INFO')");
		jdbc.update("INSERT INTO igt_instance_property (instance_id, property_key, property_value) VALUES ('iGateIM1', 'jmx.service.url', ?)", "service:jmx:jmxmp://127.0.0.1:" + jmxPort);
		jdbc.update("INSERT INTO igt_instance_property (instance_id, property_key, property_value) VALUES ('iGateIM1', 'jmx.service.port', ?)", Integer.toString(jmxPort));
		// The child starts this class's main with instance iGateIM1; closing destroys the process
		// and waits for it to end.
		try (ChildJvm runtime = ChildJvm.start(AdapterWizardTest.class, "iGateIM1")) {
			// The body is left without its closing brace, so the two requests below can end it
			// with or without a connector ID. The port override "0" lets the connector bind any
			// free port.
			String body = "{\"adapterType\":\"Online\",\"messageType\":\"IM\",\"requestDirection\":\"R\",\"adapterId\":\"IM.A1\",\"adapterName\":\"IM\","
					+ "\"adapterCharset\":\"UTF-8\",\"transactions\":[\"SY\"],\"connectorType\":\"IM\",\"connectorName\":\"IM\",\"instanceDeploies\":[\"iGateIM1\"],"
					+ "\"connectorProperties\":[{\"pk\":{\"propertyKey\":\"socket.local.port\"},\"propertyValue\":\"0\"}]";
			// Without a connector ID nothing is saved; the reply's first binding error names the
			// field connectorId.
			assertEquals("connectorId", regist(body + "}").at("/bindingResult/0/field").asText());
			JsonNode json = regist(body + ",\"connectorId\":\"IM.C1\"}");
			assertEquals("success", json.get("result").asText(), json.toString());
			// Each instance deployed or seeded gets a result: iGateIM1, running in the child,
			// reloads successfully, while the seeded iGate, not running, reports failure.
			assertTrue(json.get("response").toString().contains("{\"instanceId\":\"iGateIM1\",\"success\":true"), json.toString());
			assertTrue(json.get("response").toString().contains("{\"instanceId\":\"iGate\",\"success\":false"), json.toString());
			// The runtime holds the new connector of the new adapter, on the address its type defines
			JsonNode snapshot = IManager.json(IManager.signed(get("/igate/connector/searchSnapshot").param("connectorId", "IM.C1"), session)).at("/object/page/0");
			assertEquals("iGateIM1/IM.A1/127.0.0.1/I", snapshot.get("instanceId").asText() + "/" + snapshot.get("adapterId").asText() + "/"
					+ snapshot.get("socketAddress").asText() + "/" + snapshot.get("requestDirection").asText(), snapshot.toString());
			// The adapter has one property row, so the join yields one value: type IM, charset
			// UTF-8, and the offset default "0" from its type's definition.
			assertEquals("IM/UTF-8/0", jdbc.queryForObject("SELECT a.adapter_type || '/' || charset || '/' || property_value FROM igt_adapter a "
					+ "JOIN igt_adapter_property p ON p.adapter_id = a.adapter_id WHERE a.adapter_id = 'IM.A1'", String.class));
			// The user's value of a property its type defines as not required
			assertEquals("0", jdbc.queryForObject("SELECT property_value FROM igt_connector_property WHERE connector_id = 'IM.C1' AND property_key = 'socket.local.port'",
					String.class));
		} finally {
			// Runs even when an assertion fails, and also stops nothing itself; the child was
			// already closed by the try block.
			clean(jdbc);
		}
	}
}
