/*
 * Exercises the SFTP view of the file repository end to end. A FileRepository row, saved through
 * the Hibernate template, points at a file under a temp directory. A ServerSocketConnector running
 * SshdSession serves that file, and a JSch client lists and reads it over a loopback connection.
 * context builds the Spring beans the connector and FileUtils need and is opened before the
 * connector starts, while connector creates the host key and the meta row. Rows saved for adapter
 * SFTP.TEST are deleted in a finally block, whether the test passes or fails.
 */
package com.quaredex.igate.session.sftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.SftpException;
import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.socket.ServerSocketConnector;
import com.quaredex.igate.context.CalendarManager;
import com.quaredex.igate.context.HandMade;
import com.quaredex.igate.context.MetaManager;
import com.quaredex.igate.repository.RepositoryMappingTest;
import com.quaredex.igate.repository.log.BatchLog;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Connector;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.InterfaceRecognize;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.rule.activity.Activity;
import com.quaredex.igate.rule.activity.ActivityManager;
import com.quaredex.igate.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The file repository seen through the embedded SFTP server: a client lists a date and reads a file iGate
 * keeps to send; a read whose real file is missing fails and may be retried once the file is in place.
 */
class SshdSessionTest {

	/** Stands in for the adapter's event operations. */
	static class Adapters extends AdapterManagerBean {
		@Override
		protected boolean doEvent(AdapterParameter parameter) {
			// Returns false for every event.
			return false;
		}
	}

	@Test
	void aClientListsAndReadsARepositoryFile(@TempDir Path home) throws Exception {
		// Both templates come from RepositoryMappingTest, the same source the context's log beans
		// use.
		HibernateTemplate template = RepositoryMappingTest.template();
		TransactionTemplate tx = RepositoryMappingTest.transactionTemplate();
		// hello.frp is written now; late.frp is only a path, and its file is created later in the
		// test.
		Path file = Files.writeString(home.resolve("hello.frp"), "hello sftp"), late = home.resolve("late.frp");
		// The row names hello.txt but points at hello.frp, so the name the client lists comes from
		// the row, not from the file on disk.
		tx.execute(s -> template.save(entry("hello.txt", file)));
		try (AnnotationConfigApplicationContext context = context(home)) {
			// The meta sets socket.local.port 0, so the port is chosen at bind time and read back
			// below through getListenAddress.
			ServerSocketConnector connector = new ServerSocketConnector(connector(home), HandMade.adapter("SFTP.TEST"));
			connector.start();
			try {
				com.jcraft.jsch.Session session = new JSch().getSession("user", "127.0.0.1", ((InetSocketAddress) connector.getListenAddress()).getPort());
				session.setPassword("secret");
				session.setTimeout(10000);
				// The host key is generated anew on each run, so host key checking is turned off.
				session.setConfig("StrictHostKeyChecking", "no");
				session.connect(5000);
				try {
					ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
					sftp.connect(5000);
					List<String> names = new ArrayList<>();
					// The client lists /20261212, the date that entry puts into every row's key.
					for (Object entry : (Vector<?>) sftp.ls("/20261212"))
						names.add(((ChannelSftp.LsEntry) entry).getFilename());
					assertTrue(names.contains("hello.txt"), names.toString());
					assertEquals("hello sftp", new String(sftp.get("/20261212/hello.txt").readAllBytes(), StandardCharsets.UTF_8));
					// The row for late.txt is saved while late.frp does not yet exist.
					tx.execute(s -> template.save(entry("late.txt", late)));
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Reading it now fails because the real file is missing.
					assertThrows(SftpException.class, () -> sftp.get("/20261212/late.txt", out));
					Files.writeString(late, "late");
					// The same get now succeeds with no wait and no reconnect, and out then holds
					// only "late".
					sftp.get("/20261212/late.txt", out);
					assertEquals("late", out.toString(StandardCharsets.UTF_8));
					sftp.disconnect();
				} finally {
					session.disconnect();
				}
			} finally {
				connector.stop(true);
			}
		} finally {
			tx.execute(s -> {
				// Both repository rows and batch logs are matched on adapter id SFTP.TEST, which
				// covers rows the reads may have written.
				template.deleteAll(template.findByCriteria(DetachedCriteria.forClass(FileRepository.class).add(Restrictions.eq("pk.adapterId", "SFTP.TEST"))));
				template.deleteAll(template.findByCriteria(DetachedCriteria.forClass(BatchLog.class).add(Restrictions.eq("adapterId", "SFTP.TEST"))));
				return null;
			});
		}
	}

	/** A file iGate keeps to send for the service SFTP.SVC. */
	static FileRepository entry(String name, Path file) {
		FileRepository fileRepository = new FileRepository();
		// The date part of the key, 20261212, becomes the directory the client lists, and name
		// becomes the listed file name.
		fileRepository.setPk(new FileRepositoryPK('S', "SFTP.TEST", "20261212", name, 0));
		fileRepository.setFilePath(file.toString());
		fileRepository.setFileStatus('R');
		fileRepository.setInterfaceServiceId("SFTP.SVC");
		fileRepository.setCreateDateTime("2026-12-12 00:00:00.000");
		fileRepository.setInstanceId("TEST");
		return fileRepository;
	}

	/** An inbound server socket connector serving SSH, with a host key made by keytool. */
	static Connector connector(Path home) throws Exception {
		Path keyStore = home.resolve("host.p12");
		// keytool from the running JDK writes an EC secp256r1 key pair into a PKCS12 store in the
		// temp directory; a non-zero exit fails the test before the connector is built.
		assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1",
				"-alias", "host", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit").inheritIO().start().waitFor());
		// user.id and user.password match the credentials the JSch client sends, and the key store
		// is the one just created.
		Connector meta = HandMade.connector("sftpServer", "session.class", "com.quaredex.igate.session.sftp.SshdSession", "listener.status",
				"com.quaredex.igate.connector.sftp.SshdConnectorStatusListener", "session.test", "false", "socket.local.address", "127.0.0.1", "socket.local.port", "0",
				"socket.data.max", "65536", "socket.security.keyStore.path", keyStore.toString(), "socket.security.keyStore.type", "PKCS12", "user.id", "user",
				"user.password", "secret");
		meta.setRequestDirection('I');
		return meta;
	}

	/**
	 * The beans a server socket connector, the SFTP subsystem and the file repository look up, with an
	 * instance licensed for file connectors (DESIGN.md).
	 */
	static AnnotationConfigApplicationContext context(Path home) throws Exception {
		// The files directory lies inside the temp home, so each run starts with none of the files
		// from earlier runs.
		System.setProperty("igate.file.dir", home.resolve("files").toString());
		AnnotationConfigApplicationContext context = HandMade.context(HandMade.instance(new Adapters(), "com.quaredex.igate.connector.File"), 8);
		// Both log templates are HibernateTemplates from RepositoryMappingTest, the source the
		// test itself saves rows through.
		for (String name : new String[] { "logTemplate", "logBatchTemplate" })
			context.getBeanFactory().registerSingleton(name, RepositoryMappingTest.template());
		for (String name : new String[] { "logTransactionTemplate", "logBatchTransactionTemplate" })
			context.getBeanFactory().registerSingleton(name, RepositoryMappingTest.transactionTemplate());
		context.getBeanFactory().registerSingleton("interfaceRecognize", new MetaManager<>(InterfaceRecognize.class));
		// A failed send may be retried at once: the adapter allows one retry with no interval.
		context.getBeanFactory().registerSingleton("service", new MetaManager<String, Service>(Service.class) {
			@Override
			public Service get(String id) {
				Service service = new Service();
				service.setServiceProperty(new HashMap<>());
				return service;
			}
		});
		context.getBeanFactory().registerSingleton("interface", new MetaManager<>(Interface.class));
		context.getBeanFactory().registerSingleton("adapter", new MetaManager<String, Adapter>(Adapter.class) {
			@Override
			public Adapter get(String id) {
				// Every adapter id gets the same two retry settings.
				return HandMade.adapter(id, "file.retry.count=1", "file.retry.interval=0");
			}
		});
		context.getBeanFactory().registerSingleton("calendar", new CalendarManager());
		context.getBeanFactory().registerSingleton("activity", new ActivityManager() {
			@Override
			public Activity getActivity(String activityId) {
				// No activity is configured, so every lookup returns null.
				return null;
			}
		});
		context.register(FileUtils.class);
		// refresh runs only after all singletons are registered and FileUtils is added, so
		// FileUtils is created with them in place.
		context.refresh();
		return context;
	}
}
