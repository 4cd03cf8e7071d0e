package com.quaredex.igate.activity.adapter.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.activity.interfaces.OnlineInterfaceTest;
import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.file.FileProtocolMessageConverter;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.util.FileUtils;
import com.quaredex.igate.util.logging.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The file transfer protocols of the financial networks on the real runtime: an adapter's file.activity names the
 * protocol that FileProtocol runs, the sending side from its adapter's request.write operation on an outbound
 * socket session, the other side from the request.read operation of an inbound socket connector on loopback (or,
 * for a protocol with only the bank's side, a {@link Peer} in the network's place); the message layouts are record
 * meta named by the adapter's file.message.record.&lt;code&gt; properties, each family's laid out to its dataOffset.
 */
class FileProtocolTest {

	/**
	 * A local PostgreSQL database "igate" must be reachable. This test's rows are found by the
	 * "FP" id prefix and by INSTANCE.
	 */
	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
	static final String INSTANCE = "iGateFP1";
	/**
	 * BASIC_ISO_DATE gives 8 digits yyyyMMdd; substring(4) leaves the 4 digits MMdd used in some
	 * file names.
	 */
	static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

	/** The activities, each stored as FP + its name, of classes under activity.adapter.file unless named in full. */
	static final String[] ACTIVITIES = { "FileProtocol=FileProtocol", "ActiveRoundRobineSession=com.quaredex.igate.activity.connector.ActiveRoundRobineSession",
			"KftcBatch=kftc.KftcBatch", "Kfb0600=kfb.Kfb0600", "KftcGiro=kftc.KftcGiro", "LgupEdi=lgup.LgupEdi", "KftcEFT=kftc.KftcEFT", "KsdStandardIBatch=ksd.KsdStandardIBatch", "KsdStandardIII=ksd.KsdStandardIII",
			"KsdRetirementPension=ksd.KsdRetirementPension",
			"KsnetTcp=ksnet.KsnetTcp", "KdbOnlending=kdb.KdbOnlending", "KeximOnlending=kexim.KeximOnlending", "CcrsLoan=ccrs.CcrsLoan",
			"GiaCommonBatchStream=gia.GiaCommonBatchStream", "KedCreditBureauBatch=ked.KedCreditBureauBatch",
			"KedDbTransfer=ked.KedDbTransfer", "KedDbTransferKfb=ked.KedDbTransferKfb", "MappingFileToFile=com.quaredex.igate.activity.interfaces.MappingFileToFile",
			"WriteRequest=com.quaredex.igate.activity.connector.WriteRequest" };

	static final Log LOG = LogFactory.getLog(FileProtocolTest.class);
	static GenericXmlApplicationContext runtime;
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Deleting first stops rows left by a run that stopped early from clashing with the
		// inserts below.
		deleteTestData();
		dir = Files.createTempDirectory("fileprotocol");
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, 'T', 'INFO')", INSTANCE, INSTANCE);
		for (String activity : ACTIVITIES) {
			// "KftcBatch=kftc.KftcBatch" gives id FPKftcBatch, name KftcBatch and class
			// com.quaredex.igate.activity.adapter.file.kftc.KftcBatch.
			String[] a = activity.split("=");
			jdbc.update("INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES (?, ?, ?, 'A', 'INFO')", "FP" + a[0],
					a[1].startsWith("com.") ? a[1] : "com.quaredex.igate.activity.adapter.file." + a[1], a[0]);
		}
		// All rows are written before Runtime.start. Runtime.storeOperation, called from
		// operation(), runs before it too, so it cannot depend on a running runtime.
		kftc0600();
		kfb0600();
		kftc0200();
		lgup();
		kftcEft();
		ksd();
		ksnet();
		kdb();
		ccrs();
		gia();
		ked();
		runtime = Runtime.start(INSTANCE);
	}

	@AfterAll
	static void stop() throws Exception {
		// start() may fail before runtime is assigned.
		if (null != runtime)
			runtime.close();
		deleteTestData();
	}

	static void deleteTestData() {
		// Child rows go before their parents: deploy and property before connector, field before
		// record, and IGT_INSTANCE last.
		for (String table : new String[] { "IGT_CONNECTOR_DEPLOY", "IGT_CONNECTOR_PROPERTY", "IGT_CONNECTOR" })
			jdbc.update("DELETE FROM " + table + " WHERE CONNECTOR_ID LIKE 'FP%'");
		// Services are named as their adapters, so their ids carry the same FP prefix.
		jdbc.update("DELETE FROM IGT_SERVICE_PROPERTY WHERE SERVICE_ID LIKE 'FP%'");
		jdbc.update("DELETE FROM IGT_INTERFACE_SERVICE WHERE INTERFACE_ID LIKE 'FP%'");
		for (String table : new String[] { "IGT_INTERFACE_RECOGNIZE", "IGT_INTERFACE_POLICY", "IGT_INTERFACE", "IGT_ADAPTER_OPERATION", "IGT_ADAPTER_PROPERTY", "IGT_ADAPTER", "IGT_SERVICE", "IGT_FILE_REPOSITORY", "IGT_BATCH_LOG" })
			jdbc.update("DELETE FROM " + table + " WHERE ADAPTER_ID LIKE 'FP%'");
		jdbc.update("DELETE FROM IGT_FIELD WHERE RECORD_ID LIKE 'FP%'");
		jdbc.update("DELETE FROM IGT_RECORD WHERE RECORD_ID LIKE 'FP%'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID LIKE 'FP%'");
		jdbc.update("DELETE FROM IGT_ACTIVITY WHERE ACTIVITY_ID LIKE 'FP%'");
		jdbc.update("DELETE FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = ?", INSTANCE);
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = ?", INSTANCE);
	}

	static int port = 21400;

	/**
	 * A free port for an inbound connector, which takes a fixed one: from this test's range, outside the ephemeral
	 * ports that outbound sessions take meanwhile.
	 */
	static int freePort() throws Exception {
		// Probes 21400 to 21599 on loopback. It throws only when a port at or past 21599 is taken.
		for (;; port++)
			try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
				// The probe socket closes on return so the connector can bind the port. The
				// post-increment stops the next call from handing out the same port before it is
				// bound.
				return port++;
			} catch (java.io.IOException e) {
				if (21599 <= port)
					throw e;
			}
	}

	/** A record of fields "ID TYPE LENGTH [DEFAULT]" or "ID R SUBRECORD" (a single sub-record). */
	static void record(String id, String... fields) {
		// RECORD_ID doubles as the name. Fields keep their argument order: FIELD_ORDER counts from
		// 0 and FIELD_INDEX from "0001".
		jdbc.update("INSERT INTO IGT_RECORD (RECORD_ID, RECORD_NAME, RECORD_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES (?, ?, 'R', 'N', 0)", id, id);
		for (int i = 0; i < fields.length; i++) {
			// Split on single spaces, so a default value cannot contain a space. "ResponseCode T 3
			// 000" gives length 3 and default "000".
			String[] f = fields[i].split(" ");
			// A sub-record field has length 0 and names its record in SUB_RECORD_ID.
			boolean sub = "R".equals(f[1]);
			jdbc.update("INSERT INTO IGT_FIELD (RECORD_ID, FIELD_ID, FIELD_NAME, FIELD_ORDER, FIELD_INDEX, FIELD_TYPE, FIELD_LENGTH, FIELD_SCALE, FIELD_REQUIRE_YN, FIELD_HIDDEN_YN, ARRAY_TYPE, SUB_RECORD_ID, FIELD_DEFAULT_VALUE) VALUES (?, ?, ?, ?, ?, ?, ?, 0, 'N', 'N', 'N', ?, ?)",
					id, f[0], f[0], i, String.format("%04d", i + 1), f[1], sub ? 0 : Integer.parseInt(f[2]), sub ? f[2] : null, 3 < f.length ? f[3] : null);
		}
	}

	/** A message record: HEAD then BODY. */
	static void message(String id, String head, String... body) {
		// The body record is written first, then referenced by the message's BODY field as id +
		// "B".
		record(id + "B", body);
		record(id, "HEAD R " + head, "BODY R " + id + "B");
	}

	static void adapter(String id, String... properties) {
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES (?, ?, 'S', 'US-ASCII', 'B', 'INFO', ' ')", id, id);
		for (String p : properties)
			jdbc.update("INSERT INTO IGT_ADAPTER_PROPERTY (ADAPTER_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
	}

	static void connector(String id, String adapterId, char direction, String... properties) {
		jdbc.update("INSERT INTO IGT_CONNECTOR (CONNECTOR_ID, ADAPTER_ID, CONNECTOR_LOG_LEVEL, CONNECTOR_NAME, CONNECTOR_START_YN, CONNECTOR_TYPE, REQUEST_DIRECTION) VALUES (?, ?, 'INFO', ?, 'Y', 'Socket', ?)",
				id, adapterId, id, Character.toString(direction));
		for (String p : properties)
			jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		jdbc.update("INSERT INTO IGT_CONNECTOR_DEPLOY (CONNECTOR_ID, INSTANCE_ID) VALUES (?, ?)", id, INSTANCE);
	}

	/**
	 * The two sides of a protocol on loopback: adapter S sends from its outbound connector (request.write: a session,
	 * then FileProtocol in mode sendMode), adapter R takes the connection on its inbound connector (request.read:
	 * FileProtocol in mode readMode). Both run the protocol named by file.activity and have a file service.
	 */
	static void sides(String prefix, String sendMode, String readMode, String[] common, String[] session, String[] send, String[] read, String... serviceProperties) throws Exception {
		// The same port is the receiver's local port and the sender's remote port.
		int port = freePort();
		// The sender gets common + send and the receiver common + read. Both use the same session
		// properties.
		sender(prefix, sendMode, port, concat(common, send), session, serviceProperties);
		adapter(prefix + "R", concat(common, read));
		service(prefix + "R");
		operation(prefix + "R", "request.read", fileProtocol(readMode));
		connector(prefix + "In", prefix + "R", 'I', concat(session, "connector.class=com.quaredex.igate.connector.socket.ServerSocketConnector", "socket.local.address=127.0.0.1",
				"socket.local.port=" + port));
	}

	/** The sending side alone: adapter S of the prefix, its service and its outbound connector to the port. */
	static void sender(String prefix, String sendMode, int port, String[] properties, String[] session, String... serviceProperties) throws Exception {
		adapter(prefix + "S", properties);
		service(prefix + "S");
		for (String p : serviceProperties)
			jdbc.update("INSERT INTO IGT_SERVICE_PROPERTY (SERVICE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", prefix + "S", p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		// The session activity comes first, then FileProtocol runs on it.
		operation(prefix + "S", "request.write", "<Activity id=\"FPActiveRoundRobineSession\">" + PARAM + "</Activity>", fileProtocol(sendMode));
		// One session only, and session.test=false.
		connector(prefix + "Out", prefix + "S", 'O', concat(session, "connector.class=com.quaredex.igate.connector.socket.SocketConnector", "socket.remote.address=127.0.0.1",
				"socket.remote.port=" + port, "session.max=1", "session.test=false"));
	}

	/** The adapter's file service, named as the adapter. */
	static void service(String adapterId) {
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, ADAPTER_ID, SERVICE_NAME, SERVICE_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES (?, ?, ?, 'F', 'N', 0)", adapterId, adapterId, adapterId);
	}

	/** The file.message.record.CODE properties: each group "LAYOUT=CODE,CODE..." names the layout prefix + LAYOUT for its codes. */
	static String[] records(String prefix, String... groups) {
		// records("FPK", "0600=0600,0610") gives "file.message.record.0600=FPK0600" and
		// "file.message.record.0610=FPK0600".
		return Arrays.stream(groups).flatMap(g -> Arrays.stream(g.substring(g.indexOf('=') + 1).split(",")).map(c -> "file.message.record." + c + "=" + prefix + g.substring(0, g.indexOf('='))))
				.toArray(String[]::new);
	}

	static String[] concat(String[] a, String... b) {
		// a itself is left unchanged; the result is a new array.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	static final String CONVERTER = "converter.fileProtocol=com.quaredex.igate.message.file.FileProtocolMessageConverter";
	/** Packets led by their 4-digit length. */
	static final String[] L4 = { "packet.mode=L", "packet.header.encode=D", "packet.header.offset=0", "packet.header.length=4" };

	/** The connector properties of a GenericSocketSession with these; reads wait 5 s. */
	static String[] session(String... properties) {
		// read.timeout is in milliseconds.
		return concat(properties, "session.class=com.quaredex.igate.session.tcp.GenericSocketSession", "read.timeout=5000");
	}

	static final String PARAM = "<Parameter from=\"Variable\"><Value>param</Value></Parameter>";

	static String fileProtocol(String mode) {
		// The mode's value keeps its quotes, e.g. "S" for mode S, as a String constant.
		return "<Activity id=\"FPFileProtocol\"><Parameter from=\"Constant\" type=\"String\"><Value>\"" + mode + "\"</Value></Parameter>" + PARAM + "</Activity>";
	}

	/** The adapter's operation for the event: Start, then the nodes in order. */
	static void operation(String adapterId, String event, String... nodes) throws Exception {
		// "FPKS" and "request.write" give operation id "FPKS_request_write".
		String id = adapterId + "_" + event.replace('.', '_');
		StringBuilder rule = new StringBuilder("<Operation><Variables><Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/></Variables><Activities>");
		rule.append("<Start index=\"0\">").append(PARAM).append("</Start>");
		StringBuilder transitions = new StringBuilder();
		for (int i = 1; i <= nodes.length; i++) {
			// Each node must begin with its own opening tag, because the first '>' takes the
			// index: <Activity id="FPFileProtocol"> becomes <Activity id="FPFileProtocol"
			// index="1">.
			rule.append(nodes[i - 1].replaceFirst(">", " index=\"" + i + "\">"));
			// The nodes run as a straight chain: Start (0) → 1 → ... → n → end.
			transitions.append("<Transition from=\"" + (i - 1) + "\" to=\"" + i + "\" order=\"0\"/>");
		}
		transitions.append("<Transition from=\"" + nodes.length + "\" to=\"end\" order=\"0\"/>");
		Runtime.storeOperation(jdbc, id, rule.append("</Activities><Transitions>").append(transitions).append("</Transitions></Operation>").toString().getBytes(StandardCharsets.UTF_8));
		jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES (?, ?, ?, 'N')", adapterId, event, id);
	}

	/** A file repository row of this instance; a sending one is of the service named as its adapter. */
	static void file(char mode, String adapterId, String fileName, Path path, long length, long offset, char status) {
		// The file name is also the transaction id. Only sending rows carry an interface service,
		// the service named as the adapter.
		jdbc.update("INSERT INTO IGT_FILE_REPOSITORY (FILE_MODE, ADAPTER_ID, FILE_DATE, FILE_NAME, FILE_SEQUENCE, FILE_PATH, FILE_LENGTH, FILE_OFFSET, FILE_STATUS, DELIVERY_COUNT, CREATE_DATE_TIME, INSTANCE_ID, TRANSACTION_ID, INTERFACE_SERVICE_ID) VALUES (?, ?, ?, ?, 0, ?, ?, ?, ?, 0, ?, ?, ?, ?)",
				Character.toString(mode), adapterId, TODAY, fileName, path.toString(), length, offset, Character.toString(status), "2000-01-01 00:00:00.000", INSTANCE, fileName,
				'S' == mode ? adapterId : null);
	}

	/** Sends the waiting files of the adapter as its request.write event does (one file, or the list), on this thread. */
	static void send(String adapterId, String... fileNames) throws Exception {
		// The key (mode 'S', adapter, TODAY, name, sequence 0) matches the rows file() inserts.
		List<FileRepository> files = Arrays.stream(fileNames).map(n -> FileUtils.SINGLETON.getFileRepository(new FileRepositoryPK('S', adapterId, TODAY, n, 0))).toList();
		// A single name passes the repository itself; several names pass the list.
		event(adapterId, "request.write", 1 == files.size() ? files.get(0) : files);
	}

	/** Runs the adapter's operation for the event on this thread. */
	static void event(String adapterId, String event, Object requestData) throws Exception {
		TransactionContextBean.getInstance().initVariables();
		LogManager.startTransactionLogging();
		AdapterParameter adapterParameter = new AdapterParameter();
		adapterParameter.setAdapterId(adapterId);
		adapterParameter.setAdapterEvent(event);
		adapterParameter.setResponseSync(false);
		adapterParameter.setRequestData(requestData);
		AdapterManagerBean.onEvent(adapterParameter);
	}

	/** Sends the data as the file name from adapter S of the prefix; the file is done. */
	static void send(String prefix, String name, byte[] data) throws Exception {
		Path source = Files.write(dir.resolve(name + ".send"), data);
		// A waiting ('W') sending row at offset 0 for the whole length.
		file('S', prefix + "S", name, source, data.length, 0, 'W');
		send(prefix + "S", name);
		// The send is done by the time the event returns on this thread.
		assertEquals("D", status('S', prefix + "S", name));
	}

	/** The row's status, offset and path once the receiving side has finished with it. */
	static Map<String, Object> received(String adapterId, String fileName) throws Exception {
		Map<String, Object> row = null;
		// Polls up to 100 × 100 ms, about 10 s. 'A' and 'E' count as not yet finished. Returns
		// null if no row appeared, or the last unfinished row.
		for (int i = 0; i < 100; i++) {
			row = jdbc.queryForList("SELECT FILE_STATUS, FILE_OFFSET, FILE_PATH FROM IGT_FILE_REPOSITORY WHERE FILE_MODE = 'R' AND ADAPTER_ID = ? AND FILE_NAME = ?", adapterId, fileName)
					.stream().findFirst().orElse(null);
			if (null != row && !"A".equals(row.get("FILE_STATUS")) && !"E".equals(row.get("FILE_STATUS")))
				break;
			Thread.sleep(100);
		}
		return row;
	}

	static String status(char mode, String adapterId, String fileName) {
		return jdbc.queryForObject("SELECT FILE_STATUS FROM IGT_FILE_REPOSITORY WHERE FILE_MODE = ? AND ADAPTER_ID = ? AND FILE_NAME = ?", String.class, Character.toString(mode), adapterId, fileName);
	}

	/** Sends the data as the file name from adapter S of the prefix and gives what adapter R received. */
	static byte[] transfer(String prefix, String name, byte[] data) throws Exception {
		send(prefix, name, data);
		Map<String, Object> row = received(prefix + "R", name);
		// A finished receiving row has its offset at the file's full length.
		assertEquals((long) data.length, ((Number) row.get("FILE_OFFSET")).longValue());
		return Files.readAllBytes(Path.of((String) row.get("FILE_PATH")));
	}

	/**
	 * A network's side on loopback for a protocol that only has the bank's side: it speaks the adapter's own layouts
	 * through the adapter's file protocol converter, each message framed by a 4-digit length (or, where the layout
	 * holds it, led by its 4-digit length of the rest); the handler answers each message read and says whether more
	 * follow.
	 */
	static class Peer {
		interface Handler {
			boolean answer(Peer peer, Record message) throws Exception;
		}

		final ServerSocket server;
		final String adapterId;
		/**
		 * Whether the 4-digit length belongs to the message record itself rather than framing it.
		 */
		final boolean lengthInMessage;
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DataInputStream in;
		OutputStream out;
		/** The length of each message, which then has no length header; 0: led by its length. */
		int fixed;

		Peer(String adapterId, boolean lengthInMessage) throws Exception {
			this.adapterId = adapterId;
			this.lengthInMessage = lengthInMessage;
			// Port 0 takes any free port; the sender is pointed at getLocalPort().
			server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		}

		void serve(Handler handler) {
			Thread thread = new Thread(() -> {
				try (Socket socket = server.accept()) {
					// After 10 s without data a read throws, and the thread ends with a logged
					// warning.
					socket.setSoTimeout(10000);
					in = new DataInputStream(socket.getInputStream());
					out = socket.getOutputStream();
					// Each read blocks for the next message until the handler returns false.
					while (handler.answer(this, read()))
						;
				} catch (Exception e) {
					LOG.warn(e.getMessage(), e);
				}
			});
			// A daemon thread, so a peer still waiting does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		Adapter adapter() throws Exception {
			return MessageBeans.SINGLETON.adapterManager.get(adapterId);
		}

		byte[] packet() throws Exception {
			// With fixed set, each message is exactly that many bytes and has no header.
			if (0 < fixed) {
				byte[] data = new byte[fixed];
				in.readFully(data);
				return data;
			}
			byte[] length = new byte[4];
			in.readFully(length);
			// The 4 ASCII digits, e.g. "0042" for 42 bytes following.
			int size = Integer.parseInt(new String(length, StandardCharsets.US_ASCII));
			// With the length in the message, the header stays in front of the data for the
			// converter: 4 + size bytes.
			byte[] data = new byte[lengthInMessage ? 4 + size : size];
			System.arraycopy(length, 0, data, 0, lengthInMessage ? 4 : 0);
			in.readFully(data, lengthInMessage ? 4 : 0, size);
			return data;
		}

		Record read() throws Exception {
			return MessageBeans.SINGLETON.createFileProtocolConverter(adapter(), packet()).parseInterfaceFileProtocol(null, LOG);
		}

		/** Writes the message with the fields set: path, value, path, value ... */
		void write(Record message, Object... fields) throws Exception {
			for (int i = 0; i < fields.length; i += 2)
				message.setFieldValue((String) fields[i], fields[i + 1]);
			MessageConverter converter = MessageBeans.SINGLETON.createFileProtocolConverter(adapter(), null);
			converter.compose(message, LOG);
			byte[] data = (byte[]) converter.getComposeValue();
			// The length counts the rest of the message: a composed 100-byte message gets "0096"
			// in its first 4 bytes. Otherwise a separate 4-digit length of the whole message goes
			// first, unless messages are fixed.
			if (lengthInMessage)
				System.arraycopy(String.format("%04d", data.length - 4).getBytes(StandardCharsets.US_ASCII), 0, data, 0, 4);
			else if (0 == fixed)
				out.write(String.format("%04d", data.length).getBytes(StandardCharsets.US_ASCII));
			out.write(data);
		}

		/** A new message of the layout named for the code. */
		Record create(String code) throws Exception {
			return ((FileProtocolMessageConverter) MessageBeans.SINGLETON.createFileProtocolConverter(adapter(), null)).createRecord(code);
		}

		void readRaw(long length) throws Exception {
			// The cast to int holds for the test sizes.
			byte[] data = new byte[(int) length];
			in.readFully(data);
			raw.write(data);
		}
	}

	static byte[] content(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = (byte) ('A' + i % 26);
		return data;
	}

	// KFTC 0600 ---------------------------------------------------------------------------------------------------

	/**
	 * KFTC 0600 (KftcBatch, dataOffset 34): a 4-digit length header, then HEAD (organization, message code, file
	 * transfer code, transfer code, file name, response code), then the message's BODY; 0320/0310 data after block,
	 * sequence and data size. Packets of 80 bytes carry 42 data bytes, two sequences to a block.
	 */
	static void kftc0600() throws Exception {
		record("FPKH", "Length N 4", "OrganizationCode T 6", "MessageCode T 4", "FileTransfer T 1", "TransferCode T 1", "FileName T 8", "ResponseCode T 3");
		message("FPK0600", "FPKH", "Transmit T 10", "ProcessCode T 3", "UserId T 8", "Password T 16");
		message("FPK0630", "FPKH", "FileName T 8", "FileSize N 12", "DataSize N 4");
		message("FPK0620", "FPKH", "BlockNo N 4", "SequenceNo N 3");
		message("FPK0300", "FPKH", "BlockNo N 4", "SequenceNo N 3", "MissingCount N 3", "MissingSequences T 4");
		message("FPK0320", "FPKH", "BlockNo N 4", "SequenceNo N 3", "DataSize N 4", "Data A -1");
		String[] common = concat(records("FPK", "0600=0600,0610", "0630=0630,0640", "0620=0620", "0300=0300", "0320=0320,0310"), "file.activity=FPKftcBatch",
				CONVERTER, "file.message.offset=10", "file.message.length=4",
				"file.organization=FPBANK", "file.block.sequenceNo=2", "file.mode.record=false");
		String[] session = session(concat(L4, "socket.data.max=80"));
		sides("FPK", "S", "C", common, session, new String[0], new String[] { "file.unknownInterface=true" });
		// FPKS also asks the center for files: file.receive runs the session, then FileProtocol in
		// mode R.
		operation("FPKS", "file.receive", "<Activity id=\"FPActiveRoundRobineSession\">" + PARAM + "</Activity>", fileProtocol("R"));
	}

	/**
	 * A bank sends a file to the center, which already holds the first two sequences (84 bytes) from an earlier,
	 * broken transfer, and 16 bytes past it that it never acknowledged: the center answers 0640 with that offset and
	 * the bank goes on from block 2, over those bytes.
	 */
	@Test
	void kftc0600RestartsFromTheReceivedOffset() throws Exception {
		// "FPK0" followed by MMdd.
		String name = "FPK0" + TODAY.substring(4);
		byte[] data = content(200);
		Path source = Files.write(dir.resolve("kftc.send"), data);
		// the earlier part, in lower case, so the result shows which bytes came again
		Path target = Files.write(dir.resolve("kftc.recv"), new String(data, 0, 100, StandardCharsets.US_ASCII).toLowerCase().getBytes(StandardCharsets.US_ASCII));
		file('S', "FPKS", name, source, data.length, 0, 'W');
		// The receiver's row is in error ('E') at offset 84, which is two sequences of 42. Its
		// file holds 100 bytes.
		file('R', "FPKR", name, target, data.length, 84, 'E');
		send("FPKS", name);
		assertEquals("D", status('S', "FPKS", name));
		Map<String, Object> row = received("FPKR", name);
		assertEquals(200L, ((Number) row.get("FILE_OFFSET")).longValue());
		// Bytes 0–83 stay lower case and bytes 84–199 arrive again: 84 + 116 = 200.
		byte[] expected = (new String(data, 0, 84, StandardCharsets.US_ASCII).toLowerCase() + new String(data, 84, 116, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
		assertArrayEquals(expected, Files.readAllBytes(target));
	}

	/**
	 * The bank asks the center for its files (file.receive: FileProtocol in mode R): the center, which sends when
	 * the bank's file transfer code says so, sends the file it keeps waiting for the bank.
	 */
	@Test
	void kftc0600CenterSendsTheWaitingFileToTheBank() throws Exception {
		String name = "FPK1" + TODAY.substring(4);
		byte[] data = content(130);
		// The waiting file is a sending row of FPKR, the center's side.
		file('S', "FPKR", name, Files.write(dir.resolve("center.send"), data), data.length, 0, 'W');
		// A null request: the bank's FPKS side starts the exchange itself.
		event("FPKS", "file.receive", null);
		assertEquals("D", status('S', "FPKR", name));
		Map<String, Object> row = received("FPKS", name);
		assertArrayEquals(data, Files.readAllBytes(Path.of((String) row.get("FILE_PATH"))));
	}

	// KFB 0600 ----------------------------------------------------------------------------------------------------

	/**
	 * KFB 0600 (dataOffset 51): 9 bytes, the 4-digit length, then HEAD (organization, message code, transfer code,
	 * file name, file date, response code (000 unless set), record length), then BODY; a file is a header record
	 * (block 0), body records in blocks of two sequences and a trailer record (block 9999), each acknowledged by 0330.
	 */
	static void kfb0600() throws Exception {
		record("FPBH", "Prefix T 9", "Length N 4", "OrganizationCode T 3", "MessageCode T 4", "TransferCode T 1", "FileName T 8", "FileDate T 8", "ResponseCode T 3 000",
				"FileSize N 4");
		message("FPB0600", "FPBH", "FileTransfer T 1", "Transmit T 10", "ProcessCode T 3", "UserId T 8", "Password T 8", "TransferTotal N 8");
		message("FPB0620", "FPBH", "FileTransfer T 1", "BlockNo N 4", "SequenceNo N 3");
		message("FPB0300", "FPBH", "FileTransfer T 1", "BlockNo N 4", "SequenceNo N 3", "MissingCount N 3", "MissingSequences T 4");
		message("FPB0320", "FPBH", "FileTransfer T 1", "BlockNo N 4", "SequenceNo N 3", "DataSize N 3", "Data A -1");
		String[] common = concat(records("FPB", "0600=0600,0610", "0620=0620", "0300=0300", "0320=0320,0310,0330"), "file.activity=FPKfb0600",
				CONVERTER, "file.message.offset=16", "file.message.length=4",
				"file.organization=FPB", "file.block.sequenceNo=2");
		String[] session = session("packet.mode=L", "packet.header.encode=D", "packet.header.offset=9", "packet.header.length=4", "socket.data.max=85");
		// file.body.length is a service property of the sender.
		sides("FPB", "S", "C", common, session, new String[0], new String[] { "file.unknownInterface=true" }, "file.body.length=10");
	}

	/** A bank sends a file of a header, body records of 10 bytes (three to a packet) and a trailer to the center. */
	@Test
	void kfb0600SendsHeaderBodyAndTrailer() throws Exception {
		byte[] data = content(150);
		// 150 bytes give 15 body records of 10 bytes.
		assertArrayEquals(data, transfer("FPB", "FPB00001", data));
	}

	// KFTC 0200 ---------------------------------------------------------------------------------------------------

	/**
	 * KFTC 0200 (KftcGiro, dataOffset 40): a 4-digit length header, then HEAD (message code, file transfer code,
	 * transfer code, a file name of file code, organization, sequence and date, response code), then BODY; the whole
	 * file goes as 0700 sequences, then the 0420 missing check for all of them.
	 */
	static void kftc0200() throws Exception {
		record("FPGH", "Length N 4", "MessageCode T 4", "FileTransfer T 1", "TransferCode T 1", "FileName T 20", "ResponseCode T 3");
		message("FPG0200", "FPGH", "Transmit T 10", "UserId T 8", "Password T 16");
		message("FPG0400", "FPGH", "FileSize N 12");
		message("FPG0420", "FPGH", "SequenceNo N 6");
		message("FPG0430", "FPGH", "SequenceNo N 6", "MissingCount N 3", "MissingSequences T 10");
		message("FPG0700", "FPGH", "SequenceNo N 6", "DataSize N 5", "Data A -1");
		String[] common = concat(records("FPG", "0200=0200,0210,0220,0230", "0400=0400,0410,0440,0450", "0420=0420", "0430=0430", "0700=0700,0710"), "file.activity=FPKftcGiro",
				CONVERTER, "file.message.offset=4", "file.message.length=4");
		String[] session = session(concat(L4, "socket.data.max=80"));
		sides("FPG", "S", "C", common, session, new String[0], new String[] { "file.unknownInterface=true" });
	}

	/** A bank sends a giro file (five sequences of 36 bytes) to the center. */
	@Test
	void kftc0200SendsAllSequencesThenChecksMissing() throws Exception {
		byte[] data = content(170);
		// 12 characters + 8 date digits fill the 20-character FileName.
		assertArrayEquals(data, transfer("FPG", "FPGIROFPB000" + TODAY, data));
	}

	// LG U+ EDI ---------------------------------------------------------------------------------------------------

	static Peer lgup;

	/**
	 * LG U+ EDI: HEAD (message code, response code), then BODY: 003/030 and 007/070 open and close the session,
	 * 100/110 start a file, whose bytes then go raw, and the network confirms them with 130.
	 */
	static void lgup() throws Exception {
		record("FPLH", "MessageCode T 3", "ResponseCode T 3");
		message("FPL003", "FPLH", "UserId T 8", "Password T 8", "FileTransfer T 2", "FileName T 20", "TransferCode T 3", "StartTime T 12", "EndTime T 12", "Peer T 8",
				"Commsize N 5");
		message("FPL100", "FPLH", "FileName T 20", "FileSize N 12", "TransferCode T 3", "Peer T 8", "Continuation T 3");
		// This peer frames each message with a separate 4-digit length.
		lgup = new Peer("FPLS", false);
		sender("FPL", "S", lgup.server.getLocalPort(),
				concat(records("FPL", "003=003,030,007,070", "100=100,110,130"), "file.activity=FPLgupEdi", "file.userId=FPUSER",
						CONVERTER, "file.message.offset=0", "file.message.length=3"),
				session(concat(L4, "packet.protocol=true", "socket.data.max=100")));
		operation("FPLS", "file.receive", "<Activity id=\"FPActiveRoundRobineSession\">" + PARAM + "</Activity>", fileProtocol("R"));
	}

	/** The bank sends a file to LG U+: the network takes the announced size raw and confirms it. */
	@Test
	void lgupSendsTheFileRaw() throws Exception {
		byte[] data = content(150);
		lgup.serve((peer, message) -> {
			switch ((String) message.getFieldValue("HEAD\\MessageCode")) {
			case "003":
				// The received message is reused for the answer, with only the codes changed.
				peer.write(message, "HEAD\\MessageCode", "030", "HEAD\\ResponseCode", "000");
				return true;
			case "100":
				peer.write(message, "HEAD\\MessageCode", "110", "HEAD\\ResponseCode", "000", "BODY\\FileName", "FPLREMOTE");
				// After answering 110, the peer reads exactly FileSize raw bytes before confirming
				// with 130.
				peer.readRaw(((Number) message.getFieldValue("BODY\\FileSize")).longValue());
				peer.write(message, "HEAD\\MessageCode", "130", "HEAD\\ResponseCode", "000");
				return true;
			default:
				// Any other code, here 007, is answered 070 and ends the loop.
				peer.write(message, "HEAD\\MessageCode", "070", "HEAD\\ResponseCode", "000");
				return false;
			}
		});
		send("FPL", "FPL00001", data);
		assertArrayEquals(data, lgup.raw.toByteArray());
		// The FileName of the 110 answer is kept as the row's remote name.
		assertEquals("FPLREMOTE", jdbc.queryForObject("SELECT FILE_REMOTE_NAME FROM IGT_FILE_REPOSITORY WHERE ADAPTER_ID = 'FPLS'", String.class));
	}

	/** The bank asks LG U+ for its files (file.receive): the network sends one, its bytes raw, and the bank confirms them. */
	@Test
	void lgupReceivesTheFileRaw() throws Exception {
		byte[] data = content(250);
		List<String> codes = new ArrayList<>();
		lgup.serve((peer, message) -> {
			String code = (String) message.getFieldValue("HEAD\\MessageCode");
			// Requests have an empty response code after trimming, e.g. "003/".
			codes.add(code + "/" + message.getFieldValue("HEAD\\ResponseCode").toString().trim());
			switch (code) {
			case "003":
				peer.write(message, "HEAD\\MessageCode", "030", "HEAD\\ResponseCode", "000");
				// The peer offers the file unasked, then writes its bytes straight to the socket.
				peer.write(peer.create("100"), "HEAD\\MessageCode", "100", "BODY\\FileName", "FPLIN001", "BODY\\FileSize", data.length, "BODY\\TransferCode", "NEW",
						"BODY\\Continuation", "END");
				peer.out.write(data);
				return true;
			case "007":
				peer.write(message, "HEAD\\MessageCode", "070", "HEAD\\ResponseCode", "000");
				return false;
			default:
				// The bank's 110 and 130 answers are only recorded.
				return true;
			}
		});
		event("FPLS", "file.receive", null);
		assertEquals(List.of("003/", "110/000", "130/000", "007/"), codes);
		Map<String, Object> row = received("FPLS", "FPLIN001");
		assertArrayEquals(data, Files.readAllBytes(Path.of((String) row.get("FILE_PATH"))));
	}

	// KFTC EFT ----------------------------------------------------------------------------------------------------

	static Peer eft;

	/**
	 * KFTC EFT (LG U+ EDI's messages on a 40-byte HEAD whose Business field carries organization and peer, the
	 * HeaderedFileProtocolMessageConverter's HEAD and BODY): the file's bytes go in packets after a HEAD whose
	 * Business is sequence and length (bytes 15 to 35).
	 */
	static void kftcEft() throws Exception {
		// HEAD is 3 + 3 + 9 + 20 + 5 = 40 bytes; Business is bytes 15 to 35.
		record("FPEH", "MessageCode T 3", "ResponseCode T 3", "Filler T 9", "Business T 20", "Filler2 T 5");
		record("FPE003", "UserId T 8", "Password T 8", "FileTransfer T 2", "FileName T 20", "TransferCode T 3", "StartTime T 12", "EndTime T 12");
		record("FPE100", "FileName T 20", "FileSize N 12", "TransferCode T 3", "Peer T 8", "Continuation T 3");
		eft = new Peer("FPES", false);
		sender("FPE", "S", eft.server.getLocalPort(),
				concat(records("FPE", "003=003,030,007,070", "100=100,110,130", "H=HEAD"), "file.activity=FPKftcEFT", "file.organization=FPB",
						"converter.fileProtocol=com.quaredex.igate.message.file.HeaderedFileProtocolMessageConverter", "file.message.offset=0", "file.message.length=3"),
				session(concat(L4, "packet.protocol=true", "socket.data.max=120")));
	}

	/** The bank sends an EFT file: the network takes the packets until the announced size and confirms it. */
	@Test
	void kftcEftSendsSequencedPackets() throws Exception {
		byte[] data = content(150);
		List<String> business = new ArrayList<>();
		eft.serve((peer, message) -> {
			business.add(((String) message.getFieldValue("HEAD\\Business")).trim());
			switch ((String) message.getFieldValue("HEAD\\MessageCode")) {
			case "003":
				peer.write(message, "HEAD\\MessageCode", "030", "HEAD\\ResponseCode", "000");
				return true;
			case "100":
				peer.write(message, "HEAD\\MessageCode", "110", "HEAD\\ResponseCode", "000");
				// Packets are read until the bytes collected reach the announced size.
				for (long size = ((Number) message.getFieldValue("BODY\\FileSize")).longValue(); peer.raw.size() < size;) {
					byte[] packet = peer.packet();
					business.add(new String(packet, 0, 35, StandardCharsets.US_ASCII));
					// Data starts after the 40-byte HEAD. Its length is the 10 digits at bytes 25
					// to 35, the second half of Business.
					peer.raw.write(packet, 40, Integer.parseInt(new String(packet, 25, 10, StandardCharsets.US_ASCII)));
				}
				peer.write(message, "HEAD\\MessageCode", "130", "HEAD\\ResponseCode", "000");
				return true;
			default:
				peer.write(message, "HEAD\\MessageCode", "070", "HEAD\\ResponseCode", "000");
				return false;
			}
		});
		send("FPE", "FPEFT001", data);
		assertArrayEquals(data, eft.raw.toByteArray());
		// 150 bytes go as a packet of 80 and a last one of 70, numbered 1 and 2.
		assertEquals(List.of("FPB099", "FPB099FPEFT001", "SNDNXT         00000000010000000080", "SNDEND         00000000020000000070", "FPB099"), business);
	}

	// KSD ---------------------------------------------------------------------------------------------------------

	/**
	 * KSD standard I batch (dataOffset 61): one flat record whose first 4 digits are the whole length, the data a
	 * run of 8-digit sequences each with a record of the service's file.body.length; every message of the sender
	 * is its own request.read on the receiving side, the session keeping that the transfer was opened (0800/002).
	 * KSD standard III and retirement pension: a flat H0000000/T0000000 (H000/T000 with a response code) record
	 * around the file's bytes sent raw.
	 */
	static void ksd() throws Exception {
		record("FPD", "Length N 4", "OrganizationCode T 11", "MessageCode T 4", "ProcessCode T 3", "FileName T 12", "ResponseCode T 2", "Transmit T 14", "SequenceNo N 8",
				"DataSize N 3", "Data A -1");
		String[] common = { "file.activity=FPKsdStandardIBatch", CONVERTER, "file.message.record=FPD", "file.organization=FPKSD" };
		// The length header counts its own 4 digits, as the record's Length is the whole length.
		String[] session = session(concat(L4, "packet.header.compensation=-4", "socket.data.max=133"));
		sides("FPD", "S", "R", common, session, new String[0], new String[0], "file.body.length=10");
		// its received file FPKSD0000001 is copied by the interface FPDIF to the service FPDO, which writes it to a directory
		jdbc.update("INSERT INTO IGT_INTERFACE_RECOGNIZE (ADAPTER_ID, TELEGRAM_VALUE, INTERFACE_ID) VALUES ('FPDR', 'FPKSD0000001', 'FPDIF')");
		jdbc.update("INSERT INTO IGT_INTERFACE_POLICY (ADAPTER_ID, INTERFACE_TYPE, INSTANCE_ID) VALUES ('FPDR', 'S', ?)", INSTANCE);
		OnlineInterfaceTest.operation("FPDIF", "<Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/><Variable name=\"service\" type=\"com.quaredex.igate.repository.meta.InterfaceService\"/>",
				"<Start>" + PARAM + "</Start>", "<Script><Value>service = (com.quaredex.igate.repository.meta.InterfaceService) param.getInterface().getInterfaceServices().get(0) ; return 0 ;</Value></Script>",
				"<Activity id=\"FPMappingFileToFile\">" + PARAM + OnlineInterfaceTest.variable("service") + "</Activity>");
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, INTERFACE_OPERATION, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) VALUES ('FPDIF', 'FPDR', 'FPDIF', 'S', 'FPDIF', ' ', 'N', 'N', 0)");
		jdbc.update("INSERT INTO IGT_INTERFACE_SERVICE (INTERFACE_ID, SERVICE_ID, SERVICE_ORDER) VALUES ('FPDIF', 'FPDO', 0)");
		adapter("FPDO");
		service("FPDO");
		operation("FPDO", "request.write", "<Activity id=\"FPActiveRoundRobineSession\">" + PARAM + "</Activity>", "<Activity id=\"FPWriteRequest\">" + PARAM + "</Activity>");
		// LocalFileSession writes the copied file under dir/ksd.
		connector("FPDOFile", "FPDO", 'O', "connector.class=com.quaredex.igate.connector.OutBoundConnector", "session.class=com.quaredex.igate.session.file.LocalFileSession",
				"file.dir=" + dir.resolve("ksd"));
		record("FPT", "MessageCode T 8", "FileName T 12", "FileSize N 12");
		sides("FPT", "S", "R", new String[] { "file.activity=FPKsdStandardIII", CONVERTER, "file.message.record=FPT" }, session(concat(L4, "packet.protocol=true",
				"socket.data.max=64")), new String[0], new String[0]);
		record("FPP", "MessageCode T 4", "ResponseCode T 4", "FileName T 12", "FileSize N 12");
		sides("FPP", "S", "R", new String[] { "file.activity=FPKsdRetirementPension", CONVERTER, "file.message.record=FPP" }, session(concat(L4,
				"packet.protocol=true", "socket.data.max=64")), new String[0], new String[0]);
	}

	/** A file of 10-byte records goes four records to a message, each acknowledged with the last sequence. */
	@Test
	void ksdSendsSequencedRecords() throws Exception {
		byte[] data = content(150);
		assertArrayEquals(data, transfer("FPD", "FPKSD0000001", data));
		assertEquals(150L, jdbc.queryForObject("SELECT FILE_LENGTH FROM IGT_FILE_REPOSITORY WHERE FILE_MODE = 'R' AND ADAPTER_ID = 'FPDR'", Long.class));
		// copied by its interface, then written out by the sending poller
		for (int i = 0; i < 100 && !"D".equals(jdbc.queryForList("SELECT FILE_STATUS FROM IGT_FILE_REPOSITORY WHERE FILE_MODE = 'S' AND ADAPTER_ID = 'FPDO'", String.class)
				.stream().findFirst().orElse(null)); i++)
			Thread.sleep(100);
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("ksd/FPKSD0000001")));
		// a file the receiver already holds done, as the first of its session: it answers the file sent and the send completes
		file('R', "FPDR", "FPKSD0000002", dir.resolve("FPKSD0000001.send"), data.length, data.length, 'D');
		// send() asserts that this send also ends done.
		send("FPD", "FPKSD0000002", data);
	}

	/**
	 * KSD standard III: the receiver answers the sender's H0000000 with what it holds of the file, 100 of 250 bytes
	 * from a broken transfer, and the sender goes on raw from there to the T0000000 that closes the file.
	 */
	@Test
	void ksdStandardIIIRestartsFromTheReceivedOffset() throws Exception {
		byte[] data = content(250);
		// the earlier part, in lower case, so the result shows which bytes came again
		String held = new String(data, 0, 100, StandardCharsets.US_ASCII).toLowerCase();
		// The receiver holds the first 100 bytes in error ('E'), lower-cased.
		file('R', "FPTR", "FPKSD3000001", Files.write(dir.resolve("ksd3.recv"), held.getBytes(StandardCharsets.US_ASCII)), data.length, 100, 'E');
		// 100 lower-case bytes followed by the remaining 150 as sent.
		assertArrayEquals((held + new String(data, 100, 150, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII), transfer("FPT", "FPKSD3000001", data));
	}

	/** A retirement pension file goes raw between H000 and T000, each answered with 0000. */
	@Test
	void ksdRetirementPensionSendsTheFileRaw() throws Exception {
		byte[] data = content(150);
		assertArrayEquals(data, transfer("FPP", "FPKSDRP00001", data));
	}

	// KSNET -------------------------------------------------------------------------------------------------------

	static Peer ksnet;

	/**
	 * KSNET TCP (dataOffset 100): one flat record led by the 4-digit length of the rest; the file's records go as
	 * 0710100 sequences of a block (count and record length), the block closed by the 0400100/0420100 missing check.
	 */
	static void ksnet() throws Exception {
		record("FPN", "Length N 4", "MessageCode T 7", "OrganizationCode T 8", "FileName T 8", "Peer T 8", "Transmit T 15", "BlockNo N 4", "SequenceNo N 3",
				"ResponseCode T 2", "TransferCode T 1", "StartDate T 6", "EndDate T 6", "RecvRange T 1", "DataSize N 4", "FileSize N 4", "MissingCount N 3", "Filler T 16",
				"Data A -1");
		// KSNET's 4-digit length belongs to the record itself.
		ksnet = new Peer("FPNS", true);
		sender("FPN", "S", ksnet.server.getLocalPort(),
				new String[] { "file.activity=FPKsnetTcp", CONVERTER, "file.message.record=FPN",
						"file.organization=FPBANK" },
				session(concat(L4, "socket.data.max=160")),
				"file.body.length=10");
	}

	/** The bank sends a file of 10-byte records to KSNET, six to a sequence, and closes the block with a missing check. */
	@Test
	void ksnetSendsBlocksOfRecords() throws Exception {
		byte[] data = content(150);
		List<String> codes = new ArrayList<>();
		ksnet.serve((peer, message) -> {
			String code = (String) message.getFieldValue("MessageCode");
			codes.add(code + " " + message.getFieldValue("FileName").toString().trim() + " " + message.getFieldValue("SequenceNo"));
			switch (code) {
			case "0710100":
				// Data bytes are DataSize × FileSize, e.g. 6 × 10 = 60. 150 bytes give sequences
				// of 60, 60 and 30.
				peer.raw.write((byte[]) message.getFieldValue("Data"), 0, ((Number) message.getFieldValue("DataSize")).intValue() * ((Number) message.getFieldValue("FileSize")).intValue());
				return true;
			case "0400100":
				peer.write(message, "MessageCode", "0420100", "ResponseCode", "00", "MissingCount", 0, "Data", "111".getBytes(StandardCharsets.US_ASCII));
				return true;
			default:
				// The answer changes the third digit: 0700100 becomes 0720100, any other code gets
				// 1, e.g. 0800100 becomes 0810100. Only 0800900 ends the loop.
				peer.write(message, "MessageCode", code.substring(0, 2) + ("0700100".equals(code) ? "2" : "1") + code.substring(3), "ResponseCode", "00");
				return !"0800900".equals(code);
			}
		});
		send("FPN", "FPNET001_PEER0001", data);
		assertArrayEquals(data, ksnet.raw.toByteArray());
		// Messages outside the file carry an empty file name.
		assertEquals(List.of("0800100  0", "0700100 FPNET001 0", "0710100 FPNET001 1", "0710100 FPNET001 2", "0710100 FPNET001 3", "0400100 FPNET001 3", "0800800  0", "0800900  0"),
				codes);
	}

	// KDB / KEXIM -------------------------------------------------------------------------------------------------

	/**
	 * KDB and KEXIM on-lending (KFTC 0600 with dataOffset 50, a 4-character data size and no packet fitting): the
	 * same HEAD and BODY as KFTC 0600, a longer file name; KEXIM's bank sends to KDB's center.
	 */
	static void kdb() throws Exception {
		record("FPOH", "Length N 4", "OrganizationCode T 8", "MessageCode T 4", "FileTransfer T 1", "TransferCode T 1", "FileName T 22", "ResponseCode T 3");
		message("FPO0600", "FPOH", "Transmit T 10", "ProcessCode T 3", "UserId T 8", "Password T 16");
		message("FPO0630", "FPOH", "FileName T 22", "FileSize N 12");
		message("FPO0620", "FPOH", "BlockNo N 4", "SequenceNo N 3");
		message("FPO0300", "FPOH", "BlockNo N 4", "SequenceNo N 3", "MissingCount N 3", "MissingSequences T 4");
		// DataSize here is a 4-character text field, not numeric.
		message("FPO0320", "FPOH", "BlockNo N 4", "SequenceNo N 3", "DataSize T 4", "Data A -1");
		String[] common = concat(records("FPO", "0600=0600,0610", "0630=0630,0640", "0620=0620", "0300=0300", "0320=0320,0310"),
				CONVERTER, "file.message.offset=12", "file.message.length=4",
				"file.organization=FPBANK01", "file.block.sequenceNo=2");
		String[] session = session(concat(L4, "socket.data.max=104"));
		String[] send = { "file.activity=FPKeximOnlending" }, read = { "file.activity=FPKdbOnlending", "file.unknownInterface=true" };
		sides("FPO", "S", "C", common, session, send, read, "file.body.length=10");
		// outside record mode: the first packet carries the file name, the data packets an LRC
		sides("FPU", "S", "C", concat(common, "file.mode.record=false"), session, send, read, "file.body.length=10");
	}

	/** The bank sends 10-byte records, five to a sequence (the service's record length), to the center; and outside record mode. */
	@Test
	void kdbKeximOnlendingSendsRecords() throws Exception {
		byte[] data = content(170);
		// "FPK0" + MMdd + "ONLENDING00001" is 4 + 4 + 14 = 22 characters, the FileName length.
		assertArrayEquals(data, transfer("FPO", "FPK0" + TODAY.substring(4) + "ONLENDING00001", data));
		assertArrayEquals(data, transfer("FPU", "FPK0" + TODAY.substring(4) + "ONLENDING00002", data));
	}

	// CCRS --------------------------------------------------------------------------------------------------------

	/**
	 * CCRS loan (dataOffset 51): HEAD led by its 6-digit length of the rest, then BODY; a file of a 96-byte header
	 * (block 0), records of the service's length in blocks of two sequences and a 60-byte trailer (block 9999). No
	 * message is written again on a read timeout, so one the other side passes over fails the transfer.
	 */
	static void ccrs() throws Exception {
		record("FPCH", "Length N 6", "OrganizationCode T 3", "MessageCode T 4", "TransferCode T 1", "FileName T 8", "FileDate T 8", "ResponseCode T 3 000", "FileSize N 4",
				"Filler T 14");
		message("FPC0600", "FPCH", "FileTransfer T 1", "BlockNo N 4", "SequenceNo N 3", "Transmit T 10", "ProcessCode T 3", "UserId T 8", "Password T 8", "TransferTotal N 8");
		message("FPC0620", "FPCH", "FileTransfer T 1", "BlockNo N 4", "SequenceNo N 3");
		message("FPC0300", "FPCH", "FileTransfer T 1", "BlockNo N 4", "SequenceNo N 3", "MissingCount N 3", "MissingSequences T 4");
		message("FPC0320", "FPCH", "FileTransfer T 1", "BlockNo N 4", "SequenceNo N 3", "DataSize N 3", "Data A -1");
		String[] common = concat(records("FPC", "0600=0600,0610", "0620=0620", "0300=0300", "0320=0320,0310,0330"), "file.activity=FPCcrsLoan",
				CONVERTER, "file.message.offset=9", "file.message.length=4",
				"file.organization=FPC", "file.block.sequenceNo=2", "file.write.retry=0");
		// Packets are led by a 6-digit length instead of L4's 4 digits.
		String[] session = session("packet.mode=L", "packet.header.encode=D", "packet.header.offset=0", "packet.header.length=6", "socket.data.max=181");
		sides("FPC", "S", "C", common, session, new String[0], new String[0], "file.body.length=10");
	}

	/** A bank sends a loan file (header, 30 records of 10 bytes, thirteen to a sequence, trailer) to the center. */
	@Test
	void ccrsLoanSendsHeaderBodyAndTrailer() throws Exception {
		// 456 = 96-byte header + 30 records of 10 bytes + 60-byte trailer.
		byte[] data = content(456);
		assertArrayEquals(data, transfer("FPC", "FPCLOAN1", data));
	}

	// GIA ---------------------------------------------------------------------------------------------------------

	static Peer gia;

	/**
	 * GIA common batch stream (dataOffset 190): fixed 190-byte messages whose FileSize counts the message too; a
	 * file goes as its 0600 message followed by its bytes raw, confirmed by 0610.
	 */
	static void gia() throws Exception {
		record("FPA", "FileSize N 10", "HDB_DAT_GBN T 1", "OrganizationCode T 3", "Peer T 3", "MessageCode T 4", "ProcessCode T 6", "TransferCode T 1", "ResponseCode T 3",
				"Transmit T 17", "FileDate T 8", "HDB_TOT_FILE N 3", "HDB_CUR_FILE N 3", "FileName T 30", "HDB_CUR_TOT N 3", "FileSequence N 3", "Filler T 92");
		String[] common = { "file.activity=FPGiaCommonBatchStream", CONVERTER,
				"file.message.record=FPA", "file.insurance=FPI", "file.bank=FPB" };
		// Every message is 190 bytes in both directions, with no length header.
		String[] session = session("packet.mode=F", "packet.fixed.in=190", "packet.fixed.out=190", "socket.data.max=4096");
		sides("FPA", "S", "R", common, session, new String[0], new String[0]);
		// the same sending to a network peer, which takes messages of 190 bytes
		gia = new Peer("FPVS", false);
		// The peer reads 190-byte messages without a length header.
		gia.fixed = 190;
		// The same common and session as FPA, with no service properties.
		sender("FPV", "S", gia.server.getLocalPort(), common, session);
	}

	/**
	 * An insurer sends a file: its 0600 message, then the bytes raw up to the size the message gives. A file split in
	 * two pieces (base name + sequence + "-" + total), both waiting, goes to the network as pieces 1 and 2, each once.
	 */
	@Test
	void giaStreamsTheFileAfterItsMessage() throws Exception {
		byte[] data = content(5000);
		assertArrayEquals(data, transfer("FPA", "FPAGIA00001", data));
		// Base name "FPVGIA", sequences 01 and 02, total 2.
		String[] pieces = { "FPVGIA01-2", "FPVGIA02-2" };
		for (String piece : pieces)
			file('S', "FPVS", piece, Files.write(dir.resolve(piece + ".send"), data), data.length, 0, 'W');
		List<String> sent = new ArrayList<>();
		gia.serve((peer, message) -> {
			String code = (String) message.getFieldValue("MessageCode");
			if ("0600".equals(code)) {
				sent.add(((String) message.getFieldValue("FileName")).trim());
				// FileSize counts the 190-byte message too: 5000 data bytes give 5190.
				peer.readRaw(((Number) message.getFieldValue("FileSize")).longValue() - 190);
			}
			// The answer sets the third digit to 1, e.g. 0600 becomes 0610.
			peer.write(message, "MessageCode", code.substring(0, 2) + "1" + code.substring(3), "ResponseCode", "000");
			// The message with ProcessCode 063000 ends the loop.
			return !"063000".equals(message.getFieldValue("ProcessCode"));
		});
		send("FPVS", pieces);
		assertEquals(List.of(pieces), sent);
		// The last piece's row ends done.
		assertEquals("D", status('S', "FPVS", pieces[1]));
	}

	// KED ---------------------------------------------------------------------------------------------------------

	/**
	 * KED credit bureau batch (dataOffset 28): HEAD (file transfer code, message code, response code, organization,
	 * file name), then the message's own fields; a file of 900-byte records (the code's default length; its first and
	 * last are header and trailer) goes in 0320 sequences of whole records, the block closed by 0620/0300. KED DB
	 * transfer: the same led by the 4-digit length of the rest, each 0320 with its count of records, all records
	 * data. KED DB transfer (KFB): a HEAD led by the 4-digit whole length; a header record (block 0), body records
	 * and a trailer record (block 9999) of the service's length, each acknowledged by 0330.
	 */
	static void ked() throws Exception {
		record("FPJH", "FileTransfer T 4", "MessageCode T 4", "ResponseCode T 3", "OrganizationCode T 4", "FileName T 8");
		// These records are HEAD followed by their own fields, without a BODY sub-record.
		record("FPJ0600", "HEAD R FPJH", "Transmit T 10", "FileDate T 8");
		record("FPJ0700", "HEAD R FPJH", "Transmit T 10", "ProcessCode T 3", "FileDate T 8", "FileSize N 7");
		record("FPJ0620", "HEAD R FPJH", "Transmit T 10", "BlockNo N 3", "SequenceNo N 2");
		record("FPJ0300", "HEAD R FPJH", "Transmit T 10", "BlockNo N 3", "SequenceNo N 2", "MissingSequences T 100");
		record("FPJ0320", "HEAD R FPJH", "BlockNo N 3", "SequenceNo N 2", "Data A -1");
		String[] common = concat(records("FPJ", "0600=0600,0610,0720,0730,0800,0810", "0700=0700,0710", "0620=0620", "0300=0300", "0320=0320,0310"),
				"file.activity=FPKedCreditBureauBatch", CONVERTER, "file.message.offset=4", "file.message.length=4", "file.organization=FPKD");
		String[] session = session(concat(L4, "packet.protocol=true", "socket.data.max=1828"));
		sides("FPJ", "S", "R", common, session, new String[0], new String[0]);
		record("FPXH", "Length N 4", "FileTransfer T 4", "MessageCode T 4", "ResponseCode T 3", "OrganizationCode T 4", "FileName T 8");
		record("FPX0600", "HEAD R FPXH", "Transmit T 10", "FileDate T 8");
		record("FPX0700", "HEAD R FPXH", "Transmit T 10", "ProcessCode T 3", "FileDate T 8", "FileSize N 7");
		record("FPX0620", "HEAD R FPXH", "Transmit T 10", "BlockNo N 3", "SequenceNo N 2");
		record("FPX0300", "HEAD R FPXH", "Transmit T 10", "BlockNo N 3", "SequenceNo N 2", "MissingSequences T 100");
		record("FPX0320", "HEAD R FPXH", "BlockNo N 3", "SequenceNo N 2", "DataSize N 3", "Data A -1");
		sides("FPX", "S", "R",
				concat(records("FPX", "0600=0600,0610,0720,0730,0800,0810,0820", "0700=0700,0710", "0620=0620", "0300=0300", "0320=0320,0310"),
						"file.activity=FPKedDbTransfer", CONVERTER, "file.message.offset=8", "file.message.length=4", "file.organization=FPKD"),
				session(concat(L4, "socket.data.max=1835")), new String[0], new String[0]);
		record("FPYH", "Length N 4", "MessageCode T 4", "ResponseCode T 3 000", "OrganizationCode T 4", "FileName T 8", "Transmit T 10", "TransferCode T 1",
				"FileTransfer T 1");
		// FileSize defaults to 0.
		record("FPY0600", "HEAD R FPYH", "FileDate T 8", "ProcessCode T 3", "FileSize N 5 0");
		record("FPY0620", "HEAD R FPYH", "BlockNo N 4", "SequenceNo N 3");
		record("FPY0300", "HEAD R FPYH", "BlockNo N 4", "SequenceNo N 3", "MissingSequences T 100");
		record("FPY0320", "HEAD R FPYH", "BlockNo N 4", "SequenceNo N 3", "DataSize N 5", "Data A -1");
		sides("FPY", "S", "R",
				concat(records("FPY", "0600=0600,0610", "0620=0620", "0300=0300", "0320=0320,0310,0330"), "file.activity=FPKedDbTransferKfb", CONVERTER,
						"file.message.offset=4", "file.message.length=4", "file.organization=FPKD"),
				session(concat(L4, "packet.header.compensation=-4", "socket.data.max=150")), new String[0], new String[0], "file.body.length=10");
	}

	/** A file of three 900-byte records goes to the receiver as two sequences, which knows it by record count. */
	@Test
	void kedSendsWholeRecords() throws Exception {
		// 2700 = 3 records of 900 bytes.
		byte[] data = content(2700);
		assertArrayEquals(data, transfer("FPJ", "FPKED001", data));
	}

	/** A DB transfer file of three 900-byte records goes as two sequences, each giving its count of records. */
	@Test
	void kedDbTransferSendsRecordCounts() throws Exception {
		byte[] data = content(2700);
		assertArrayEquals(data, transfer("FPX", "FPKEDDB0", data));
	}

	/** A DB transfer (KFB) file of a header, 10-byte records (ten to a sequence) and a trailer. */
	@Test
	void kedDbTransferSendsHeaderBodyAndTrailer() throws Exception {
		byte[] data = content(200);
		assertArrayEquals(data, transfer("FPY", "FPKEDDB1", data));
	}
}
