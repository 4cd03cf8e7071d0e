/*
 * Seeds the local PostgreSQL igate database with everything one runtime needs, starts that runtime
 * in this JVM, and checks it from three sides. The seeded data is an instance iGateTest with a
 * JMXMP address on one free port, an adapter TEST, a started server socket connector tcpIn on a
 * second free port, a query TEST and the row deploying tcpIn to iGateTest. The checks are a TCP
 * connect to the connector, a read of the query from the runtime's query meta, and the connector's
 * status over JMX. It ends with iManager's instance refresh against the running instance. The same
 * cleanup runs before the test and after all tests, so leftover rows do not collide with the
 * inserts.
 */
package com.quaredex.igate.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.igate.connector.ConnectorManagerMBean;
import com.quaredex.igate.imanager.instance.InstanceService;
import com.quaredex.igate.imanager.jmx.JmxProxyFactory;
import com.quaredex.igate.repository.meta.Query;
import com.quaredex.imanager.repository.InstanceResult;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.ui.ExtendedModelMap;

/**
 * The runtime starts behind the licence with a TCP server connector of test data on a free loopback port, reports
 * it over JMX, and iManager's instance refresh reaches it.
 */
class RuntimeTest {

	/**
	 * Shared by the cleanup and the test; each update runs on its own connection from the
	 * driver-manager data source, with no surrounding transaction.
	 */
	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));

	/**
	 * Binding port 0 lets the operating system pick an unused port; the socket is closed before
	 * returning, so only the number is kept and the runtime binds it later.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@AfterAll
	static void deleteTestData() {
		// Deploy and property rows go before the IGT_CONNECTOR row itself; the same order holds
		// below for instance properties before the instance.
		for (String table : new String[] { "IGT_CONNECTOR_DEPLOY", "IGT_CONNECTOR_PROPERTY", "IGT_CONNECTOR" })
			jdbc.update("DELETE FROM " + table + " WHERE CONNECTOR_ID = ?", "tcpIn");
		jdbc.update("DELETE FROM IGT_ADAPTER WHERE ADAPTER_ID = ?", "TEST");
		jdbc.update("DELETE FROM IGT_QUERY WHERE QUERY_ID = ?", "TEST");
		jdbc.update("DELETE FROM IGT_INSTANCE_PROPERTY WHERE INSTANCE_ID = ?", "iGateTest");
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = ?", "iGateTest");
	}

	@Test
	void startsAConnectorAndAnswersOverJmx() throws Exception {
		// Runs first as well, so rows left by an interrupted earlier run do not break the inserts
		// that follow.
		deleteTestData();
		int jmxPort = freePort(), port = freePort();
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, 'T', 'INFO')", "iGateTest", "iGateTest");
		jdbc.update("INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", "iGateTest", "jmx.service.url", "service:jmx:jmxmp://127.0.0.1:" + jmxPort);
		jdbc.update("INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", "iGateTest", "jmx.service.port", Integer.toString(jmxPort));
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES (?, ?, 'S', 'UTF-8', 'B', 'INFO', ' ')", "TEST", "TEST");
		// CONNECTOR_START_YN 'Y' makes the runtime start the connector; its kind and address come
		// from the property rows below.
		jdbc.update("INSERT INTO IGT_CONNECTOR (CONNECTOR_ID, ADAPTER_ID, CONNECTOR_LOG_LEVEL, CONNECTOR_NAME, CONNECTOR_START_YN, CONNECTOR_TYPE, REQUEST_DIRECTION) VALUES (?, ?, 'INFO', ?, 'Y', 'Socket', 'I')", "tcpIn", "TEST", "tcpIn");
		for (String[] p : new String[][] { { "connector.class", "com.quaredex.igate.connector.socket.ServerSocketConnector" },
				{ "session.class", "com.quaredex.igate.session.tcp.GenericSocketSession" }, { "socket.local.address", "127.0.0.1" }, { "socket.local.port", Integer.toString(port) } })
			jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", "tcpIn", p[0], p[1]);
		// A @Lob column, which the meta caches load outside a transaction
		jdbc.update("INSERT INTO IGT_QUERY (QUERY_ID, QUERY_TYPE, PRIVATE_YN, QUERY_LOG_YN, UPDATE_VERSION, QUERY_STATEMENT) VALUES (?, 'S', 'N', 'N', 0, ?)", "TEST", "SELECT 1");
		// Without this deploy row tcpIn is not tied to iGateTest.
		jdbc.update("INSERT INTO IGT_CONNECTOR_DEPLOY (CONNECTOR_ID, INSTANCE_ID) VALUES (?, ?)", "tcpIn", "iGateTest");

		// Closing the context at the end of the block stops the runtime, its connector and its JMX
		// server.
		try (GenericXmlApplicationContext runtime = Runtime.start("iGateTest")) {
			// The connect succeeds only if the connector is already listening on the port;
			// otherwise the Socket constructor throws and the test fails.
			new Socket("127.0.0.1", port).close();
			// The query meta is keyed by query ID; the statement read back must be the text
			// inserted as the @Lob column.
			assertEquals("SELECT 1", ((Query) ((Meta<String, ?>) runtime.getBean("query")).get("TEST")).getQueryStatement());

			// createBean builds the factory inside the runtime's context, so its dependencies are
			// autowired from that context.
			JmxProxyFactory jmxProxyFactory = runtime.getAutowireCapableBeanFactory().createBean(JmxProxyFactory.class);
			// The proxy reaches instance iGateTest through its stored JMX URL; a running connector
			// reports the status "Normal".
			assertEquals("Normal", jmxProxyFactory.getMBeanProxy("iGateTest", "igate:name=connector", ConnectorManagerMBean.class).getSnapshot("tcpIn").getStatus());

			InstanceService instanceService = new InstanceService();
			// The service is built by hand, so its JMX proxy factory is set by reflection rather
			// than injected.
			ReflectionTestUtils.setField(instanceService, "jmxProxyFactory", jmxProxyFactory);
			ExtendedModelMap model = new ExtendedModelMap();
			// afterUpdated puts a list of InstanceResult under "response" in the model; the first
			// entry must report success, and its response text is shown if it does not.
			instanceService.afterUpdated(IGateInstance.getInstance().instance, null, model);
			InstanceResult result = ((List<InstanceResult>) model.getAttribute("response")).get(0);
			assertTrue(result.isSuccess(), result.getResponse());
		}
	}
}
