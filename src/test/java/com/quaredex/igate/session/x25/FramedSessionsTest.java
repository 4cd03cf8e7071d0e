/*
 * Starts a full runtime for instance iGateLD from rows written into a local PostgreSQL database,
 * then calls four outbound socket connectors against loopback peers. start clears earlier LD rows,
 * opens the peer sockets on free ports, inserts instance, adapter, connector, property and deploy
 * rows that point at those ports, and starts the runtime last. Each test starts a daemon peer
 * thread that speaks one framing, then drives call. call takes the connector from the runtime's
 * ConnectorManagerBean, writes through callService and, when a reply is expected, reads through
 * getReply. stop closes the runtime and the sockets and deletes the rows again.
 */
package com.quaredex.igate.session.x25;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.ConnectorManagerBean;
import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.session.udp.DatagramSession;
import com.quaredex.igate.session.udp.MulticastSession;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Outbound calls of the runtime over a UDP session, to a multicast group, and the two X.25 gateway sessions, each to a loopback peer that
 * speaks its framing: a datagram each way, Athena's four-digit length prefix, MegaBox's EOR handshake with its 0xFF
 * escaping and FF EF delimiter.
 */
class FramedSessionsTest {
	/**
	 * Every row the tests add and remove goes through this one template.
	 */
	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
	static DatagramSocket udp;
	static MulticastSocket group;
	static ServerSocket athena, megaBox;
	static GenericXmlApplicationContext runtime;

	static void delete() {
		// Deploy and property rows are deleted before the connector rows they name, then the
		// adapter and the instance; every connector id starting with LD. is matched.
		for (String table : new String[] { "IGT_CONNECTOR_DEPLOY", "IGT_CONNECTOR_PROPERTY", "IGT_CONNECTOR" })
			jdbc.update("DELETE FROM " + table + " WHERE CONNECTOR_ID LIKE 'LD.%'");
		jdbc.update("DELETE FROM IGT_ADAPTER WHERE ADAPTER_ID = 'LD.A'");
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = 'iGateLD'");
	}

	static void connector(String id, Class<?> session, int port) {
		connector(id, session, "127.0.0.1", port);
	}

	static void connector(String id, Class<?> session, String address, int port) {
		jdbc.update("INSERT INTO IGT_CONNECTOR (CONNECTOR_ID, ADAPTER_ID, CONNECTOR_LOG_LEVEL, CONNECTOR_NAME, CONNECTOR_START_YN, CONNECTOR_TYPE, REQUEST_DIRECTION) VALUES (?, 'LD.A', 'INFO', ?, 'Y', 'Socket', 'O')", id, id);
		// Each property is split at its first '=', so a value that itself contains '=' is kept
		// whole. Both timeouts are 3000 milliseconds.
		for (String p : new String[] { "connector.class=com.quaredex.igate.connector.socket.SocketConnector", "session.class=" + session.getName(), "socket.remote.address=" + address,
				"socket.remote.port=" + port, "socket.local.address=127.0.0.1", "session.max=1", "session.test=false", "socket.data.max=1024", "read.timeout=3000", "response.timeout=3000" })
			jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		// Ties the connector to instance iGateLD, the id that start later passes to Runtime.start.
		jdbc.update("INSERT INTO IGT_CONNECTOR_DEPLOY (CONNECTOR_ID, INSTANCE_ID) VALUES (?, 'iGateLD')", id);
	}

	@BeforeAll
	static void start() throws Exception {
		// Rows left by an earlier run that was cut short are removed first, so the inserts below
		// do not collide with them.
		delete();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Each peer binds to port 0 on loopback, and the port it gets goes into its connector's
		// rows.
		udp = new DatagramSocket(0, loopback);
		athena = new ServerSocket(0, 1, loopback);
		megaBox = new ServerSocket(0, 1, loopback);
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES ('iGateLD', 'N', '127.0.0.1', 'iGateLD', 'T', 'INFO')");
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('LD.A', 'LD', 'S', 'US-ASCII', 'B', 'INFO', ' ')");
		connector("LD.UDP", DatagramSession.class, udp.getLocalPort());
		connector("LD.ATH", AthenaSession.class, athena.getLocalPort());
		connector("LD.MEGA", MegaBoxSession.class, megaBox.getLocalPort());
		group = new MulticastSocket(0);
		// The group is joined on the interface of the loopback address, and its local port becomes
		// the connector's remote port.
		group.joinGroup(new InetSocketAddress("239.7.7.7", 0), NetworkInterface.getByInetAddress(loopback));
		connector("LD.MCAST", MulticastSession.class, "239.7.7.7", group.getLocalPort());
		// Started only once every row is in place, since the runtime builds its connectors from
		// those rows.
		runtime = Runtime.start("iGateLD");
	}

	@AfterAll
	static void stop() throws Exception {
		// runtime stays null if start failed before this point.
		if (null != runtime)
			runtime.close();
		udp.close();
		group.close();
		athena.close();
		megaBox.close();
		delete();
	}

	/** A synchronous call through the connector as a service activity makes it: the request written, the reply read. */
	static byte[] call(String connectorId, byte[] request) throws Exception {
		return call(connectorId, request, true);
	}

	static byte[] call(String connectorId, byte[] request, boolean reply) throws Exception {
		// Resets the transaction context on the test thread before each call.
		TransactionContextBean.getInstance().initVariables();
		OutBoundConnector connector = (OutBoundConnector) runtime.getBean(ConnectorManagerBean.class).getConnector(connectorId, true);
		AdapterParameter param = new AdapterParameter();
		param.setAdapterId("LD.A");
		param.setRequestData(request);
		param.setResponseSync(reply);
		connector.getSession(param);
		connector.callService(param);
		// When no reply is expected, nothing is read and null is returned, which is what the
		// multicast test uses.
		if (!reply)
			return null;
		connector.getReply(param);
		// A failure recorded on the parameter is rethrown as an AssertionError, whose message the
		// timeout test searches.
		if (null != param.getException())
			throw new AssertionError(param.getException());
		return (byte[]) param.getResponseData();
	}

	static Thread peer(Peer peer) {
		Thread thread = new Thread(() -> {
			try {
				peer.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so a peer still blocked in receive or accept does not keep the JVM
		// alive; its errors are only printed.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	interface Peer {
		void run() throws Exception;
	}

	@Test
	void datagramRequestAndReply() throws Exception {
		peer(() -> {
			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			udp.receive(packet);
			// "PING" comes back as "OK PING", sent to the address the datagram came from.
			byte[] reply = ("OK " + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
			udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
		});
		assertEquals("OK PING", new String(call("LD.UDP", "PING".getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
	}

	/** A peer that takes the datagram and never answers: the read ends as a timeout. */
	@Test
	void datagramWithoutAnswerTimesOut() throws Exception {
		peer(() -> udp.receive(new DatagramPacket(new byte[100], 100)));
		AssertionError error = assertThrows(AssertionError.class, () -> call("LD.UDP", "PING".getBytes(StandardCharsets.US_ASCII)));
		assertTrue(error.getMessage().contains("[EGRT0094]"), error.getMessage());
	}

	@Test
	void multicastToTheGroup() throws Exception {
		call("LD.MCAST", "NEWS".getBytes(StandardCharsets.US_ASCII), false);
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		// With this timeout, a lost datagram fails the test after 3 seconds instead of hanging it.
		group.setSoTimeout(3000);
		group.receive(packet);
		assertEquals("NEWS", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
	}

	@Test
	void athenaLengthPrefix() throws Exception {
		peer(() -> {
			try (Socket socket = athena.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] length = new byte[4];
				in.readFully(length);
				// The four ASCII digits give the body length, so "HELLO!" arrives as 0006 followed
				// by six bytes.
				byte[] body = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII))];
				in.readFully(body);
				// "REPLY:HELLO!" is 12 bytes, hence the prefix 0012; the asserted result shows the
				// session strips that prefix.
				socket.getOutputStream().write(("0012REPLY:" + new String(body, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
				// Blocks until the client sends more or closes, and only then is the socket closed
				// on this side.
				in.read();
			}
		});
		assertEquals("REPLY:HELLO!", new String(call("LD.ATH", "HELLO!".getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
	}

	@Test
	void megaBoxHandshakeEscapingAndDelimiter() throws Exception {
		// The request holds a 0xFF followed by 0xEF, the same two bytes as the delimiter.
		byte[] request = { 'A', (byte) 0xFF, (byte) 0xEF, 'B' }, reply = { (byte) 0xFF, 'Z' };
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		peer(() -> {
			try (Socket socket = megaBox.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				// Six leading bytes, then two three-byte sequences. The first three bytes the
				// session writes back are asserted to be FF FD 19.
				out.write(new byte[] { 1, 2, 3, 4, 5, 6, (byte) 0xFF, (byte) 0xFB, 0x19, (byte) 0xFF, (byte) 0xFD, 0x19 });
				// First the session's three-byte answer, then the framed request, which is seven
				// bytes long.
				written.write(in.readNBytes(3));
				written.write(in.readNBytes(7));
				// The reply Z is preceded by a doubled 0xFF and ended by FF EF; unescaped, it is
				// FF Z, as asserted.
				out.write(new byte[] { (byte) 0xFF, (byte) 0xFF, 'Z', (byte) 0xFF, (byte) 0xEF });
				in.read();
			}
		});
		assertArrayEquals(reply, call("LD.MEGA", request));
		// A FF EF B is written as A FF FF EF B FF EF: the 0xFF is doubled and FF EF is appended,
		// all after the three-byte answer FF FD 19.
		assertEquals(Arrays.toString(new byte[] { (byte) 0xFF, (byte) 0xFD, 0x19, 'A', (byte) 0xFF, (byte) 0xFF, (byte) 0xEF, 'B', (byte) 0xFF, (byte) 0xEF }),
				Arrays.toString(written.toByteArray()));
	}
}
