/*
 * Runs two runtimes of the LDC cluster group, one in this JVM and one in a child JVM started from
 * this class's main, over rows written straight into the PostgreSQL repository. The test seeds
 * both instances, a broadcast connector deployed only on the child and a script operation that
 * prints what it reads, then waits for a two-member view. It drives the child through its standard
 * input, reads the child's output from a temporary log file, and deletes the seeded rows before
 * and after the run.
 */
package com.quaredex.igate.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.igate.activity.adapter.BroadcastRequest;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.cluster.connector.BroadcastConnector;
import com.quaredex.igate.cluster.connector.BroadcastSession;
import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.notice.INotice;
import com.quaredex.igate.repository.meta.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Two runtimes of the cluster group LDC, this JVM's iGateLDC1 and iGateLDC2 in a child JVM: a notice for a waiter
 * of the first sent on the second wakes it, and a broadcast request reaches the second's BroadcastConnector.
 */
class ClusterRuntimesTest {
	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
	static final String CLUSTER = "com.quaredex.igate.Cluster";

	/**
	 * Connector child rows go before the connector, and adapter operations before the adapter; the
	 * LIKE underscore matches one character, so iGateLDC1 and iGateLDC2 are both cleared.
	 */
	static void delete() {
		for (String table : new String[] { "IGT_CONNECTOR_DEPLOY", "IGT_CONNECTOR_PROPERTY", "IGT_CONNECTOR" })
			jdbc.update("DELETE FROM " + table + " WHERE CONNECTOR_ID = 'LDC.B'");
		jdbc.update("DELETE FROM IGT_ADAPTER_OPERATION WHERE ADAPTER_ID = 'LDC.A'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID = 'LdcBroadcastRead'");
		jdbc.update("DELETE FROM IGT_ADAPTER WHERE ADAPTER_ID = 'LDC.A'");
		jdbc.update("DELETE FROM IGT_INSTANCE_PROPERTY WHERE INSTANCE_ID LIKE 'iGateLDC_'");
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID LIKE 'iGateLDC_'");
	}

	/**
	 * The port is found free by opening and closing a socket on port 0, so it is only probably
	 * still free when the runtime binds it.
	 */
	static void instance(String id) throws Exception {
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, 'T', 'INFO')", id, id);
		try (ServerSocket socket = new ServerSocket(0)) {
			for (String[] p : new String[][] { { "cluster.group", "LDC" }, { "cluster.port", Integer.toString(socket.getLocalPort()) } })
				jdbc.update("INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, p[0], p[1]);
		}
	}

	/**
	 * The second runtime: started as args[0] in the cluster, it prints "started", then notices each "key value" line
	 * of its input and prints the result; it stops when its input ends.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		// Closing the context when input ends shuts this member down; the parent ends the input by
		// closing the child's stdin.
		try (GenericXmlApplicationContext runtime = Runtime.start(args[0], CLUSTER)) {
			System.out.println("started");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
			// Each line must be a key and a value split by a space: "K1 V1" notices K1 with V1 and
			// prints the result, which the test expects as "noticed true"; a line without a space
			// throws.
			for (String line; null != (line = in.readLine());)
				System.out.println("noticed " + ((INotice<Object>) runtime.getBean("notice")).notice(line.split(" ")[0], line.split(" ")[1]));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void noticeAndBroadcastReachTheOtherRuntime() throws Exception {
		delete();
		instance("iGateLDC1");
		instance("iGateLDC2");
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('LDC.A', 'LDC', 'S', 'US-ASCII', 'B', 'INFO', ' ')");
		jdbc.update("INSERT INTO IGT_CONNECTOR (CONNECTOR_ID, ADAPTER_ID, CONNECTOR_LOG_LEVEL, CONNECTOR_NAME, CONNECTOR_START_YN, CONNECTOR_TYPE, REQUEST_DIRECTION) VALUES ('LDC.B', 'LDC.A', 'INFO', 'LDC.B', 'Y', 'Broadcast', 'I')");
		for (Class<?> type : new Class<?>[] { BroadcastConnector.class, BroadcastSession.class })
			jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('LDC.B', ?, ?)", type == BroadcastConnector.class ? "connector.class" : "session.class", type.getName());
		// Deployed only on iGateLDC2, so the broadcast request sent from this JVM must reach the
		// child to run.
		jdbc.update("INSERT INTO IGT_CONNECTOR_DEPLOY (CONNECTOR_ID, INSTANCE_ID) VALUES ('LDC.B', 'iGateLDC2')");
		Runtime.storeScript(jdbc, "LdcBroadcastRead", "System.out.println(\"broadcast \" + param.getRemoteAddr() + \" \" + new String((byte[]) param.getRequestData())) ; return 0 ;");
		jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES ('LDC.A', 'request.read', 'LdcBroadcastRead', 'N')");

		Path log = Files.createTempFile("iGateLDC2", ".log");
		Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Digate.home=" + Files.createTempDirectory("igate"),
				ClusterRuntimesTest.class.getName(), "iGateLDC2").redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Resources close in reverse order: the runtime first, then the child's input, which ends
		// the child's read loop before destroy.
		try (OutputStream input = other.getOutputStream(); GenericXmlApplicationContext runtime = Runtime.start("iGateLDC1", CLUSTER)) {
			ClusterChannel channel = runtime.getBean(ClusterChannel.class);
			// Waits up to 240 tries at 500 ms, about two minutes, for a two-member view, failing
			// early with the log if the child has exited.
			for (int i = 0; 2 > channel.getClusterView().size(); i++) {
				assertTrue(other.isAlive() && i < 240, () -> "no cluster of two:\n" + log);
				Thread.sleep(500);
			}
			INotice<Object> notice = (INotice<Object>) runtime.getBean("notice");
			// The waiter for K1 is registered before the child is told to notice it.
			notice.add("K1");
			input.write("K1 V1\n".getBytes(StandardCharsets.US_ASCII));
			input.flush();
			assertEquals("V1", notice.wait("K1", 20000));

			AdapterParameter request = new AdapterParameter();
			request.setRemoteAddr("10.0.0.9");
			request.setRequestData("HELLO".getBytes(StandardCharsets.US_ASCII));
			new BroadcastRequest(new Activity("LdcBroadcast")).execute("LDC.B", request);
			// Polls the child's log up to 40 times at 500 ms, about 20 s.
			for (int i = 0; !Files.readString(log).contains("broadcast 10.0.0.9 HELLO"); i++) {
				assertTrue(i < 40, () -> "no broadcast:\n" + log);
				Thread.sleep(500);
			}
			assertTrue(Files.readString(log).contains("noticed true"));
		} finally {
			other.destroy();
			delete();
		}
	}
}
