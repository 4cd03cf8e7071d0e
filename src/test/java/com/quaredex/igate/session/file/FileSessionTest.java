/*
 * Integration test of the file sessions of outbound connectors and of the runtime's file
 * repository pollers, against a local PostgreSQL database. start() runs an embedded SFTP server on
 * loopback whose root is a temporary directory, seeds an instance, two adapters, connectors and a
 * small operation, and then starts the runtime. sendAndReceive registers a repository file, sends
 * it through a connector, checks the copy on disk and the 'D' status, and then reads the directory
 * back while holding the receive poller's guard. The FTP and FTPS tests start an FTP server per
 * call and add their connector after the runtime is up, so they start it themselves. stop() closes
 * the runtime before it stops the SSH server and deletes the rows.
 */
package com.quaredex.igate.session.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.OutBoundConnector;
import com.quaredex.igate.context.ConnectorManagerBean;
import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.session.AbstractSession;
import com.quaredex.igate.session.ftp.FtpClientSession;
import com.quaredex.igate.session.ftp.FtpsClientSession;
import com.quaredex.igate.util.FileUtils;


import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * File sessions of an outbound connector send a registered repository file to a directory (local, SFTP server on
 * loopback) and receive it back into the repository, each row ending 'D'; the runtime's repository pollers send and
 * dispatch files on their own.
 */
class FileSessionTest {

	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
	/**
	 * Started once in start() and shared by all tests; stop() closes it.
	 */
	protected static GenericXmlApplicationContext runtime;
	static SshServer sshd;
	/**
	 * The root of the SFTP virtual file system and the FTP user's home; the local connectors write
	 * to subdirectories of it, so every transfer can be checked on disk.
	 */
	protected static Path remote;

	/**
	 * Used both before seeding, to clear leftovers, and after all tests.
	 */
	static void deleteTestData() {
		for (String table : new String[] { "IGT_CONNECTOR_DEPLOY", "IGT_CONNECTOR_PROPERTY", "IGT_CONNECTOR" })
			jdbc.update("DELETE FROM " + table + " WHERE CONNECTOR_ID LIKE 'fileTest%'");
		for (String table : new String[] { "IGT_BATCH_LOG", "IGT_FILE_REPOSITORY", "IGT_ADAPTER_OPERATION", "IGT_INTERFACE_POLICY", "IGT_INTERFACE", "IGT_SERVICE", "IGT_ADAPTER" })
			jdbc.update("DELETE FROM " + table + " WHERE ADAPTER_ID LIKE 'FILE%'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID LIKE 'FilePoll%'");
		jdbc.update("DELETE FROM IGT_ACTIVITY WHERE ACTIVITY_ID LIKE 'FilePoll%'");
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = 'iGateFileTest'");
	}

	/**
	 * The extra properties come as key/value pairs; an odd count indexes past the end of the array
	 * on the last pair. Every connector gets type 'File', direction 'O' and a deployment to
	 * iGateFileTest.
	 */
	protected static void connector(String id, String adapterId, String sessionClass, String... properties) {
		jdbc.update("INSERT INTO IGT_CONNECTOR (CONNECTOR_ID, ADAPTER_ID, CONNECTOR_LOG_LEVEL, CONNECTOR_NAME, CONNECTOR_START_YN, CONNECTOR_TYPE, REQUEST_DIRECTION) VALUES (?, ?, 'INFO', ?, 'Y', 'File', 'O')", id, adapterId, id);
		jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, 'connector.class', 'com.quaredex.igate.connector.OutBoundConnector')", id);
		jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, 'session.class', ?)", id, sessionClass);
		for (int i = 0; i < properties.length; i += 2)
			jdbc.update("INSERT INTO IGT_CONNECTOR_PROPERTY (CONNECTOR_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, properties[i], properties[i + 1]);
		jdbc.update("INSERT INTO IGT_CONNECTOR_DEPLOY (CONNECTOR_ID, INSTANCE_ID) VALUES (?, 'iGateFileTest')", id);
	}

	@BeforeAll
	static void start() throws Exception {
		deleteTestData();
		remote = Files.createTempDirectory("remote");
		// The SFTP connector's file.dir is "/in", which must exist under the server root.
		Files.createDirectory(remote.resolve("in"));
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back with getPort() for the
		// connector property.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Accepts only the user and password given to the SFTP connector.
		sshd.setPasswordAuthenticator((user, password, session) -> "igate".equals(user) && "secret".equals(password));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// Maps the SFTP root "/" to remote, so "/in" on the server is remote/in locally.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(remote));
		sshd.start();

		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES ('iGateFileTest', 'N', '127.0.0.1', 'iGateFileTest', 'T', 'INFO')");
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('FILETEST', 'FILETEST', 'S', 'UTF-8', 'B', 'INFO', ' ')");
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, SERVICE_NAME, ADAPTER_ID, PRIVATE_YN, UPDATE_VERSION) VALUES ('FILETEST', 'FILETEST', 'FILETEST', 'N', 0)");
		connector("fileTestLocal", "FILETEST", LocalFileSession.class.getName(), "file.dir", remote.resolve("local").toString());
		connector("fileTestOverwrite", "FILETEST", LocalFileSession.class.getName(), "file.dir", remote.resolve("overwrite").toString(), "mode.overwrite", "true");
		connector("fileTestSftp", "FILETEST", "com.quaredex.igate.session.sftp.JSchSession", "socket.remote.address", "127.0.0.1", "socket.remote.port",
				Integer.toString(sshd.getPort()), "user.id", "igate", "user.password", "secret", "file.dir", "/in");
		// FILEPOLL: its sending files go out through request.write, its received files start the interface FILEPOLLIF
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('FILEPOLL', 'FILEPOLL', 'S', 'UTF-8', 'B', 'INFO', ' ')");
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, SERVICE_NAME, ADAPTER_ID, PRIVATE_YN, UPDATE_VERSION) VALUES ('FILEPOLL', 'FILEPOLL', 'FILEPOLL', 'N', 0)");
		connector("fileTestPoll", "FILEPOLL", LocalFileSession.class.getName(), "file.dir", remote.resolve("poll").toString());
		// Both activity ids get the "FilePoll" prefix, which the cleanup relies on.
		for (String activity : new String[] { "ActiveRoundRobineSession", "WriteRequest" })
			jdbc.update("INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES (?, ?, ?, 'A', 'INFO')", "FilePoll" + activity,
					"com.quaredex.igate.activity.connector." + activity, activity);
		// Start, then a session activity, then WriteRequest, each receiving the param variable.
		operation("FilePollWrite", START, "<Activity id=\"FilePollActiveRoundRobineSession\">" + PARAM + "</Activity>", "<Activity id=\"FilePollWriteRequest\">" + PARAM + "</Activity>");
		jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES ('FILEPOLL', 'request.write', 'FilePollWrite', 'N')");
		// An operation with only a Start node, run by the interface FILEPOLLIF.
		operation("FilePollInterface", START);
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, INTERFACE_OPERATION, DISABLED_YN, PRIVATE_YN, SCHEDULE_TYPE, UPDATE_VERSION) VALUES ('FILEPOLLIF', 'FILEPOLL', 'FILEPOLLIF', 'S', 'FilePollInterface', 'N', 'N', ' ', 0)");
		jdbc.update("INSERT INTO IGT_INTERFACE_POLICY (ADAPTER_ID, INTERFACE_TYPE, INSTANCE_ID) VALUES ('FILEPOLL', 'S', 'iGateFileTest')");
		// Started only after all the rows above exist; the FTP connectors are inserted later and
		// started by hand.
		runtime = Runtime.start("iGateFileTest");
	}

	/**
	 * Every node gets the operation's "param" variable as its parameter.
	 */
	static final String PARAM = "<Parameter from=\"Variable\"><Value>param</Value></Parameter>", START = "<Start>" + PARAM + "</Start>";

	/** An operation of the given nodes in order, compiled as iManager's OperationService does. */
	static void operation(String id, String... nodes) throws Exception {
		// Declares the single variable "param" of type AdapterParameter that the nodes refer to.
		StringBuilder rule = new StringBuilder("<Operation><Variables><Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/></Variables><Activities>");
		StringBuilder transitions = new StringBuilder();
		for (int i = 0; i < nodes.length; i++) {
			// Puts an index attribute into each node's first tag; for example, "<Start>" becomes
			// "<Start index=\"0\">".
			rule.append(nodes[i].replaceFirst(">", " index=\"" + i + "\">"));
			// The transitions chain the nodes in order, with the last one going to "end"; with
			// three nodes they are 0→1, 1→2 and 2→end.
			transitions.append("<Transition from=\"" + i + "\" to=\"" + (i + 1 < nodes.length ? Integer.toString(i + 1) : "end") + "\" order=\"0\"/>");
		}
		byte[] xml = rule.append("</Activities><Transitions>").append(transitions).append("</Transitions></Operation>").toString().getBytes(StandardCharsets.UTF_8);
		Runtime.storeOperation(jdbc, id, xml);
	}

	@AfterAll
	static void stop() throws Exception {
		// The runtime is closed first, so its connectors and pollers stop before the server and
		// the rows go away.
		if (null != runtime)
			runtime.close();
		sshd.stop();
		deleteTestData();
	}

	/**
	 * Sends "name" through the connector, then reads the connector's directory back into the repository.
	 */
	protected static void sendAndReceive(String connectorId, String name, Path sent) throws Exception {
		TransactionContextBean.getInstance().initVariables();
		FileRepository send = new FileRepository();
		// A sending file ('S') with today's date in yyyyMMdd form and sequence 0.
		send.setPk(new FileRepositoryPK('S', "FILETEST", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), name, 0));
		send.setFileStatus('R');
		send.setInterfaceServiceId("FILETEST");
		// The file path is read from the record right after this call, so the save supplies it;
		// the content is written there and then the length is recorded.
		FileUtils.SINGLETON.saveFileRepository(send, true);
		Files.writeString(Path.of(send.getFilePath()), "hello " + connectorId);
		send.setFileLength(Files.size(Path.of(send.getFilePath())));
		FileUtils.SINGLETON.updateLength(send);

		OutBoundConnector connector = (OutBoundConnector) runtime.getBean(ConnectorManagerBean.class).getConnector(connectorId, true);
		AdapterParameter param = new AdapterParameter();
		param.setAdapterId("FILETEST");
		param.setRequestData(send);
		// No response is awaited; the send has finished when callService returns, as the
		// assertions right after require.
		param.setResponseSync(false);
		connector.getSession(param);
		connector.callService(param);
		assertEquals("hello " + connectorId, Files.readString(sent));
		assertEquals('D', FileUtils.SINGLETON.getFileRepository(send.getPk()).getFileStatus());

		// The runtime's poller of received files takes none on meanwhile (it would expire this one, of no interface):
		// the test holds its reentry guard
		AtomicBoolean polling = (AtomicBoolean) ReflectionTestUtils.getField(runtime.getBean(AdapterManagerBean.class), "fileReceiveding");
		// Spins every 10 ms until the poller is not running and the flag flips from false to true;
		// the finally block sets it back.
		while (!polling.compareAndSet(false, true))
			Thread.sleep(10L);
		try {
			param = new AdapterParameter();
			param.setAdapterId("FILETEST");
			// A fresh parameter with no request data; after readRequest, the request data holds
			// the collection of received repository files.
			connector.getSession(param);
			try {
				((AbstractSession) param.getSession()).readRequest(param);
			} finally {
				// The session is released even when the read throws.
				param.getSession().release();
			}
			FileRepository received = ((Collection<FileRepository>) param.getRequestData()).iterator().next();
			// Only the part after the last '/' is compared, so "ftp/c.txt" matches "c.txt"; a name
			// without a slash gives lastIndexOf -1 and compares in full.
			assertEquals(name.substring(name.lastIndexOf('/') + 1), received.getPk().getFileName());
			assertEquals('D', FileUtils.SINGLETON.getFileRepository(received.getPk()).getFileStatus());
			assertEquals("hello " + connectorId, Files.readString(Path.of(received.getFilePath())));
		} finally {
			polling.set(false);
		}
	}

	/**
	 * The repository pollers: a file registered for sending goes out through the adapter's request.write and ends 'D';
	 * a received file starts its interface and ends 'H'; a cancelled file stays.
	 */
	@Test
	void repositoryPolling() throws Exception {
		TransactionContextBean.getInstance().initVariables();
		String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		// A sending file ready to go ('R'), a received file in 'D' for FILEPOLLIF, and a cancelled
		// sending file ('C').
		FileRepository send = new FileRepository(), received = new FileRepository(), cancelled = new FileRepository();
		send.setPk(new FileRepositoryPK('S', "FILEPOLL", today, "p.txt", 0));
		send.setFileStatus('R');
		send.setInterfaceServiceId("FILEPOLL");
		cancelled.setPk(new FileRepositoryPK('S', "FILEPOLL", today, "c.txt", 0));
		cancelled.setFileStatus('C');
		cancelled.setInterfaceServiceId("FILEPOLL");
		received.setPk(new FileRepositoryPK('R', "FILEPOLL", today, "q.txt", 0));
		received.setFileStatus('D');
		received.setInterfaceServiceId("FILEPOLLIF");
		for (FileRepository file : new FileRepository[] { send, received, cancelled }) {
			FileUtils.SINGLETON.saveFileRepository(file, true);
			Files.writeString(Path.of(file.getFilePath()), "polled");
			// 6 is the length of "polled".
			file.setFileLength(6);
			FileUtils.SINGLETON.updateLength(file);
		}
		// Polls every 100 ms for up to 100 rounds (about 10 seconds) until both expected statuses
		// appear; the assertions below then report whichever did not.
		for (int i = 0; i < 100 && ('D' != FileUtils.SINGLETON.getFileRepository(send.getPk()).getFileStatus()
				|| 'H' != FileUtils.SINGLETON.getFileRepository(received.getPk()).getFileStatus()); i++)
			Thread.sleep(100);
		assertEquals('D', FileUtils.SINGLETON.getFileRepository(send.getPk()).getFileStatus());
		// The poll connector's directory must hold the sent file with unchanged content.
		assertEquals("polled", Files.readString(remote.resolve("poll/p.txt")));
		// The cancelled file must not have been sent, and its status must not change.
		assertFalse(Files.exists(remote.resolve("poll/c.txt")));
		assertEquals('C', FileUtils.SINGLETON.getFileRepository(cancelled.getPk()).getFileStatus());
		assertEquals('H', FileUtils.SINGLETON.getFileRepository(received.getPk()).getFileStatus());
	}

	@Test
	void localFileSession() throws Exception {
		sendAndReceive("fileTestLocal", "a.txt", remote.resolve("local/a.txt"));
		// in overwrite mode, over an older and longer file of that name
		Files.createDirectories(remote.resolve("overwrite"));
		// The existing content is longer than "hello fileTestOverwrite", so the equality check in
		// sendAndReceive fails if a tail of the old file is left behind.
		Files.writeString(remote.resolve("overwrite/b.txt"), "an older file, longer than the one sent");
		sendAndReceive("fileTestOverwrite", "b.txt", remote.resolve("overwrite/b.txt"));
	}

	@Test
	void sftpThroughJSch() throws Exception {
		// The JSch connector writes to "/in", which the SFTP server maps to remote/in.
		sendAndReceive("fileTestSftp", "b.txt", remote.resolve("in/b.txt"));
	}

	/**
	 * Sends and receives through the connector of the given session class and the served FTP server (explicit TLS on
	 * the control connection when a key store is given).
	 */
	static void ftp(String connectorId, String sessionClass, Path keyStore, String name) throws Exception {
		Files.createDirectories(remote.resolve("ftp"));
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 gives a free port, read back from the factory's listener after the server starts.
		listener.setPort(0);
		if (null != keyStore) {
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keyStore.toFile());
			ssl.setKeystorePassword("secret");
			// The key store password must match the -storepass that ftpsPutAndGet passes to
			// keytool.
			listener.setSslConfiguration(ssl.createSslConfiguration());
		}
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("igate");
		user.setPassword("secret");
		user.setHomeDirectory(remote.toString());
		// Without write permission, the server rejects the upload.
		user.setAuthorities(java.util.List.of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			int port = factory.getListener("default").getPort();
			connector(connectorId, "FILETEST", sessionClass, "socket.remote.address", "127.0.0.1", "socket.remote.port", Integer.toString(port), "user.id", "igate",
					"user.password", "secret", "file.dir", "/ftp", "mode.passive", "true", "socket.security.trustManager", "false");
			ConnectorManagerBean connectors = runtime.getBean(ConnectorManagerBean.class);
			// The connector row is inserted after the runtime has started, so the connector is
			// started explicitly.
			connectors.start(connectorId);
			sendAndReceive(connectorId, "ftp/" + name, remote.resolve("ftp/" + name));
		} finally {
			// The server stops even when the transfer or its checks fail.
			server.stop();
		}
	}

	@Test
	void ftpPutAndGet() throws Exception {
		ftp("fileTestFtp", FtpClientSession.class.getName(), null, "c.txt");
	}

	/** FTPS: the same transfer after AUTH TLS, the server's certificate from a key store made by keytool. */
	@Test
	void ftpsPutAndGet() throws Exception {
		// The key store sits next to the remote directory, named after it with a ".p12" suffix.
		Path keyStore = remote.resolveSibling(remote.getFileName() + ".p12");
		// Runs the running JDK's keytool to make an EC key pair valid for one day in a PKCS12
		// store, and requires exit code 0.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-alias", "ftps", "-dname", "CN=localhost",
				"-validity", "1", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "secret").inheritIO().start().waitFor());
		ftp("fileTestFtps", FtpsClientSession.class.getName(), keyStore, "d.txt");
	}
}
