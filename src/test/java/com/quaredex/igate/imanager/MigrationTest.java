/*
 * Exercises the console's migration endpoints through MockMvc as instance iManagerIM1, and main
 * runs the peer as iManagerIM2 in a second JVM behind Jetty on a free loopback port. start clears
 * old rows and registers both instances with their migration properties. It then launches the peer
 * and seeds record IM.R1 with field f1, which every test relies on. The two JVMs share one
 * PostgreSQL database, so a save made by the peer is checked here with plain SQL. stop closes the
 * peer and clears the rows again.
 */
package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;
import com.quaredex.imanager.controller.NoPrivilegeException;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Migration of a record: listed, made, downloaded as a file and imported from it, as are the other kinds; and sent to a peer iManager, which
 * receives it over HTTP. This iManager is instance iManagerIM1 (migration.target the peer), the peer iManagerIM2
 * (migration.source loopback) runs in its own JVM, its web app in a servlet container. Both share the database.
 */
class MigrationTest {
	/**
	 * Used by start before IManager.mvc is called, and by the tests to seed rows and read them
	 * back; the peer JVM writes the same database.
	 */
	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
	/**
	 * The other kinds of migration: URL, id, the table's row of the id and the file's list.
	 */
	static final String[][] KINDS = { { "interface", "IM_I1", "igt_interface WHERE interface_id", "interfaces" },
			{ "service", "IM_S1", "igt_service WHERE service_id", "services" }, { "query", "IM_Q1", "igt_query WHERE query_id", "queries" },
			{ "mapping", "IM_M1", "igt_mapping WHERE mapping_id", "mappingList" }, { "operation", "IM_O1", "igt_operation WHERE operation_id", "operations" } };
	/**
	 * Stays null if start fails before launching the child, which is why stop checks it before
	 * closing.
	 */
	static ChildJvm peer;
	/**
	 * One session per test instance, passed with every signed request so all calls of a test share
	 * it.
	 */
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Signs the request with this session and returns the parsed body; the tests read result,
	 * object, response and error from it.
	 */
	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	/**
	 * The peer iManager of the test in its own JVM: instance args[0], its web app served on loopback port args[1].
	 */
	public static void main(String[] args) throws Exception {
		// Sets up the console of instance args[0] in this JVM before its context is read on the
		// next line.
		IManager.mvc(args[0]);
		GenericWebApplicationContext context = IManager.context();
		// Binds only loopback on the port the parent found free, the same port written into
		// iManagerIM1's migration.target URL.
		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])));
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// The Spring Security filter chain bean from the same context runs on every path for plain
		// requests, ahead of the dispatcher.
		handler.addFilter(new FilterHolder(context.getBean("springSecurityFilterChain", Filter.class)), "/*", EnumSet.of(DispatcherType.REQUEST));
		// The root mapping hands every path to Spring MVC built on the context that also supplies
		// the filter.
		handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");
		server.setHandler(handler);
		server.start();
		ChildJvm.serve(context);
	}

	/**
	 * Deletes children before parents: the kinds first, then IM.R1's fields before the record, and
	 * instance properties before instances. It runs both before seeding and after the tests, so
	 * rows left by an aborted run do not clash with the inserts.
	 */
	private static void clean() {
		// kind[2] ends in the key column, so appending " = ?" gives for example DELETE FROM
		// igt_query WHERE query_id = ? bound to IM_Q1.
		for (String[] kind : KINDS)
			jdbc.update("DELETE FROM " + kind[2] + " = ?", kind[1]);
		jdbc.update("DELETE FROM igt_field WHERE record_id = 'IM.R1'");
		jdbc.update("DELETE FROM igt_record WHERE record_id = 'IM.R1'");
		jdbc.update("DELETE FROM igt_instance_property WHERE instance_id IN ('iManagerIM1', 'iManagerIM2')");
		jdbc.update("DELETE FROM igt_instance WHERE instance_id IN ('iManagerIM1', 'iManagerIM2')");
	}

	/**
	 * Registers an instance of type A whose node equals its id, plus one property; the id must not
	 * exist yet, which clean ensures.
	 */
	private static void instance(String id, String key, String value) {
		jdbc.update("INSERT INTO igt_instance (instance_id, instance_type, instance_address, instance_node, log_level, down_status) VALUES (?, 'A', '127.0.0.1', ?, 'INFO', 'N')", id, id);
		jdbc.update("INSERT INTO igt_instance_property (instance_id, property_key, property_value) VALUES (?, ?, ?)", id, key, value);
	}

	@BeforeAll
	static void start() throws Exception {
		clean();
		int port;
		// Port 0 lets the OS pick a free port; the socket closes at once so the peer can bind the
		// same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The sender gets the peer's base URL as migration.target, and the peer gets the loopback
		// address as migration.source.
		instance("iManagerIM1", "migration.target", "http://127.0.0.1:" + port);
		instance("iManagerIM2", "migration.source", "127.0.0.1");
		// Both instance rows are written before the child is launched with iManagerIM2 and the
		// port.
		peer = ChildJvm.start(MigrationTest.class, "iManagerIM2", Integer.toString(port));
		// This JVM's console starts as iManagerIM1 only after its instance row exists.
		IManager.mvc("iManagerIM1");
		// update_version 1 is the starting value; sendsARecordToAPeer reads the current value and
		// expects the peer to raise it by one.
		jdbc.update("INSERT INTO igt_record (record_id, record_name, record_type, record_group, privilege_id, private_yn, update_version) "
				+ "VALUES ('IM.R1', 'IM', 'I', 'IM', 'Default', 'N', 1)");
		// One text field f1 of length 10; the file test deletes it and expects the import to
		// restore it as f1/10.
		jdbc.update("INSERT INTO igt_field (record_id, field_id, field_name, field_type, array_type, field_order, field_length, field_scale, "
				+ "field_require_yn, field_hidden_yn) VALUES ('IM.R1', 'f1', 'f1', 'T', 'N', 0, 10, 0, 'N', 'N')");
	}

	@AfterAll
	static void stop() throws Exception {
		if (null != peer)
			peer.close();
		clean();
	}

	@Test
	void migratesARecordThroughAFile() throws Exception {
		assertEquals("IM", call(get("/igate/migration/record/list").param("recordId", "IM.R1").param("recordType", "I")).at("/object/page/0/recordName").asText());
		// make answers with the content as JSON: the record with its fields under records, and a
		// name that starts with the record id and an underscore.
		JsonNode json = call(post("/igate/migration/record/make").param("targetIds", "IM.R1"));
		assertEquals("f1", json.at("/object/records/0/record/fields/0/fieldId").asText(), json.toString());
		assertTrue(json.at("/object/name").asText().startsWith("IM.R1_"));
		// down returns an attachment rather than JSON, so the raw response is kept and its bytes
		// are imported below.
		MockHttpServletResponse file = IManager.mvc().perform(IManager.signed(post("/igate/migration/record/down").param("targetIds", "IM.R1"), session))
				.andReturn().getResponse();
		assertTrue(file.getHeader("Content-Disposition").startsWith("attachment; filename=\"IM.R1_"));
		// Deleting the field first means only the import can bring it back, which the last
		// assertion proves.
		jdbc.update("DELETE FROM igt_field WHERE record_id = 'IM.R1'");
		// The multipart part is named body; a payload that is not JSON comes back as error code
		// JsonParseException instead of a thrown exception.
		assertEquals("JsonParseException", call(multipart("/igate/migration/record/import").file(new MockMultipartFile("body", "x".getBytes())))
				.at("/error/0/code").asText());
		// A file whose records list is empty is accepted and answers an empty response array.
		assertEquals("[]", call(multipart("/igate/migration/record/import").file(new MockMultipartFile("body", "{\"records\":[]}".getBytes()))).at("/response").toString());
		json = call(multipart("/igate/migration/record/import").file(new MockMultipartFile("body", file.getContentAsByteArray())));
		assertEquals("success", json.get("result").asText(), json.toString());
		assertEquals("f1/10", jdbc.queryForObject("SELECT field_id || '/' || field_length FROM igt_field WHERE record_id = 'IM.R1'", String.class));
	}

	@Test
	void migratesEachKindThroughAFile() throws Exception {
		// Each seeded object of KINDS uses IM.R1 as its request or input record, under the id
		// given in KINDS.
		jdbc.update("INSERT INTO igt_interface (interface_id, adapter_id, interface_name, interface_type, request_record_id, schedule_type, disabled_yn, "
				+ "private_yn, privilege_id, interface_group, update_version) VALUES ('IM_I1', 'IM.A1', 'IM', 'S', 'IM.R1', 'N', 'N', 'N', 'Default', 'IM', 1)");
		jdbc.update("INSERT INTO igt_service (service_id, adapter_id, service_name, service_type, request_record_id, private_yn, privilege_id, service_group, "
				+ "update_version) VALUES ('IM_S1', 'IM.A1', 'IM', 'S', 'IM.R1', 'N', 'Default', 'IM', 1)");
		jdbc.update("INSERT INTO igt_query (query_id, data_source, query_type, query_statement, query_log_yn, input_record_id, private_yn, privilege_id, "
				+ "query_group, update_version) VALUES ('IM_Q1', 'IM', 'S', 'SELECT 1', 'N', 'IM.R1', 'N', 'Default', 'IM', 1)");
		jdbc.update("INSERT INTO igt_mapping (mapping_id, mapping_type, mapping_group, private_yn, privilege_id, update_version) VALUES ('IM_M1', 'I', 'IM', 'N', 'Default', 1)");
		jdbc.update("INSERT INTO igt_operation (operation_id, operation_type, operation_log_level, xa_transaction_attribute, operation_group, private_yn, "
				+ "privilege_id, update_version) VALUES ('IM_O1', 'U', 'INFO', 'S', 'IM', 'N', 'Default', 1)");
		// For each kind: download the file, delete the row, import the file, then check the row
		// again and an empty list.
		for (String[] kind : KINDS) {
			byte[] file = IManager.mvc().perform(IManager.signed(post("/igate/migration/" + kind[0] + "/down").param("targetIds", kind[1]), session)).andReturn()
					.getResponse().getContentAsByteArray();
			// Deleting after the download makes the import a fresh insert of the row taken from
			// the file.
			jdbc.update("DELETE FROM " + kind[2] + " = ?", kind[1]);
			JsonNode json = call(multipart("/igate/migration/" + kind[0] + "/import").file(new MockMultipartFile("body", file)));
			assertEquals("success", json.get("result").asText(), json.toString());
			// The import stamps update_user_id with admin; the kind name is the failure message,
			// so a failing kind is named.
			assertEquals("admin", jdbc.queryForObject("SELECT update_user_id FROM " + kind[2] + " = ?", String.class, kind[1]), kind[0]);
			// a file with an empty list imports nothing
			json = call(multipart("/igate/migration/" + kind[0] + "/import").file(new MockMultipartFile("body", ("{\"" + kind[3] + "\":[]}").getBytes())));
			assertEquals("[]", json.at("/response").toString(), json.toString());
		}
	}

	@Test
	void sendsARecordToAPeer() throws Exception {
		// Read first, so the check below is relative to whatever version earlier tests left
		// behind.
		int version = jdbc.queryForObject("SELECT update_version FROM igt_record WHERE record_id = 'IM.R1'", Integer.class);
		// send posts IM.R1 to migration.target; the peer saves it into the shared database, and
		// its answer comes back in response.
		JsonNode json = call(post("/igate/migration/record/send").param("targetIds", "IM.R1"));
		// The peer's answer: the runtimes' reloads after its save; the seeded iGate is not running
		assertTrue(json.get("response").toString().contains("{\"instanceId\":\"iGate\",\"success\":false"), json.toString());
		// The peer's save raised update_version by exactly one, which is visible here because both
		// JVMs use the same table.
		assertEquals(version + 1, jdbc.queryForObject("SELECT update_version FROM igt_record WHERE record_id = 'IM.R1'", Integer.class));
		// This iManager takes no migration from anywhere
		Exception e = assertThrows(Exception.class, () -> IManager.mvc().perform(post("/igate/migration/record/recv").content("{}")));
		// The request is sent without IManager.signed; MockMvc rethrows the controller's exception
		// wrapped, so its cause must be NoPrivilegeException.
		assertInstanceOf(NoPrivilegeException.class, e.getCause(), e.toString());
	}
}
