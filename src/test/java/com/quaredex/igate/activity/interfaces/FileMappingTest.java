package com.quaredex.igate.activity.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.message.file.FileConverterWrapper;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.util.FileUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * File interfaces on the real runtime: a file received on the adapter FLIN (a header, two body lines and a trailer of
 * fixed length, line feed delimited) is picked up by the repository poller, starts its interface, and the interface's
 * operation maps its lines through the file converters: into a new sending file (MappingFileToFile), into one online
 * service request per body line (MappingFileToOnline) and into a table batch (MappingFileToTable), the last two through
 * the service adapter's queue to its request.write operation; and the rows of a table extract go into a sending file
 * (MappingTableToFile).
 */
public class FileMappingTest {

	/**
	 * Both test classes use this database, so each keeps its rows apart by ID prefix: FL here.
	 */
	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
	/**
	 * Every line is 10 characters plus a line feed, 11 bytes, which is FLIN's file.body.length.
	 * All ASCII, so its length() is also its byte count: 4 lines × 11 = 44.
	 */
	static final String INSTANCE = "iGateFL1", RECEIVED = "HD20261212\nalpha 0012\nbeta  0034\nTR00000002\n";
	static GenericXmlApplicationContext runtime;

	/** Request data of the service adapters' request.write, as their operation hands it over. */
	static final List<String> delivered = Collections.synchronizedList(new ArrayList<>());

	/** Called by the request.write operations of FLONLINE and FLTABLE. */
	public static void deliver(AdapterParameter param) {
		// Byte data is decoded as UTF-8. Any other object is appended through its string form,
		// which is how the table batch in fileToTable shows as one bracketed list.
		Object data = param.getRequestData();
		delivered.add(param.getAdapterId() + ":" + (data instanceof byte[] ? new String((byte[]) data, StandardCharsets.UTF_8) : data));
	}

	/**
	 * Runs before setup as well as after, so rows left by an interrupted run cannot collide with
	 * the inserts. Rows that name an adapter, interface, service, mapping or record are deleted
	 * before that row itself.
	 */
	static void deleteTestData() {
		jdbc.update("DELETE FROM IGT_FILE_REPOSITORY WHERE INSTANCE_ID = ?", INSTANCE);
		for (String table : new String[] { "IGT_BATCH_LOG", "IGT_ADAPTER_OPERATION", "IGT_ADAPTER_PROPERTY", "IGT_ADAPTER_QUEUE_DEPLOY", "IGT_INTERFACE_POLICY", "IGT_SAF_MESSAGE",
				"IGT_ADAPTER" })
			jdbc.update("DELETE FROM " + table + " WHERE ADAPTER_ID LIKE 'FL%'");
		for (String table : new String[] { "IGT_INTERFACE_SERVICE", "IGT_INTERFACE_PROPERTY", "IGT_INTERFACE" })
			jdbc.update("DELETE FROM " + table + " WHERE INTERFACE_ID LIKE 'FL%'");
		for (String table : new String[] { "IGT_SERVICE_PROPERTY", "IGT_SERVICE" })
			jdbc.update("DELETE FROM " + table + " WHERE SERVICE_ID LIKE 'FL%'");
		for (String table : new String[] { "IGT_MAPPING_RULE_DETAIL", "IGT_MAPPING_RULE_SOURCE", "IGT_MAPPING_RULE", "IGT_MAPPING_DETAIL", "IGT_MAPPING" })
			jdbc.update("DELETE FROM " + table + " WHERE MAPPING_ID LIKE 'FL%'");
		jdbc.update("DELETE FROM IGT_FIELD WHERE RECORD_ID LIKE 'FL%'");
		jdbc.update("DELETE FROM IGT_RECORD WHERE RECORD_ID LIKE 'FL%'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID LIKE 'FL%'");
		jdbc.update("DELETE FROM IGT_ACTIVITY WHERE ACTIVITY_ID LIKE 'FL%'");
		jdbc.update("DELETE FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = ?", INSTANCE);
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = ?", INSTANCE);
	}

	/** A record of fields "ID type length" or "ID R subRecord" (one sub record). */
	static void record(String id, String... fields) {
		// Fields are "ID type length" or "ID R subRecord". A sub record gets length 0 and
		// SUB_RECORD_ID set. FIELD_ORDER counts from 0 and FIELD_INDEX from 1 in four digits: the
		// first field is order 0, index "0001".
		jdbc.update("INSERT INTO IGT_RECORD (RECORD_ID, RECORD_NAME, RECORD_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES (?, ?, 'R', 'N', 0)", id, id);
		for (int i = 0; i < fields.length; i++) {
			String[] f = fields[i].split(" ");
			boolean sub = "R".equals(f[1]);
			jdbc.update("INSERT INTO IGT_FIELD (RECORD_ID, FIELD_ID, FIELD_NAME, FIELD_ORDER, FIELD_INDEX, FIELD_TYPE, FIELD_LENGTH, FIELD_SCALE, FIELD_REQUIRE_YN, FIELD_HIDDEN_YN, ARRAY_TYPE, SUB_RECORD_ID) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, 0, 'N', 'N', 'N', ?)", id, f[0], f[0], i, String.format("%04d", i + 1), f[1], sub ? 0 : Integer.parseInt(f[2]), sub ? f[2] : null);
		}
	}

	/** A mapping from the source record; each rule is "targetForm:target=source,target=source". */
	static void mapping(String id, String target, String source, String... rules) {
		// Each rule gets its own order from 1, its target form (header, body or trailer), the
		// target record and the source at parameter 0. Example: "body:\\body\\AMT=$0\\body\\AMT"
		// is form body, path \body\AMT, expression $0\body\AMT. Expressions are split on ',' and
		// '=', so they cannot contain either.
		jdbc.update("INSERT INTO IGT_MAPPING (MAPPING_ID, MAPPING_NAME, MAPPING_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES (?, ?, 'O', 'N', 0)", id, id);
		for (int order = 1; order <= rules.length; order++) {
			String[] rule = rules[order - 1].split(":");
			jdbc.update("INSERT INTO IGT_MAPPING_DETAIL (MAPPING_ID, MAPPING_ORDER, TARGET_FORM) VALUES (?, ?, ?)", id, order, rule[0]);
			jdbc.update("INSERT INTO IGT_MAPPING_RULE (MAPPING_ID, MAPPING_ORDER, RECORD_ID) VALUES (?, ?, ?)", id, order, target);
			jdbc.update("INSERT INTO IGT_MAPPING_RULE_SOURCE (MAPPING_ID, MAPPING_ORDER, PARAMETER_ORDER, RECORD_ID) VALUES (?, ?, 0, ?)", id, order, source);
			String[] details = rule[1].split(",");
			for (int i = 0; i < details.length; i++)
				jdbc.update("INSERT INTO IGT_MAPPING_RULE_DETAIL (MAPPING_ID, MAPPING_ORDER, MAPPING_DETAIL_NO, TARGET_FIELD_PATH, MAPPING_EXPRESSION, SIMPLE_MAPPING_YN) VALUES (?, ?, ?, ?, ?, 'Y')", id,
						order, i, details[i].split("=")[0], details[i].split("=")[1]);
		}
	}

	/**
	 * A blank queue mode deploys no queue. Any other mode, 'M' here, deploys the adapter's queue
	 * on this instance. The properties are key, value pairs, so an odd count throws.
	 */
	static void adapter(String id, char queueMode, String... properties) {
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES (?, ?, 'S', 'UTF-8', 'B', 'INFO', ?)", id, id,
				Character.toString(queueMode));
		if (' ' != queueMode)
			jdbc.update("INSERT INTO IGT_ADAPTER_QUEUE_DEPLOY (ADAPTER_ID, INSTANCE_ID) VALUES (?, ?)", id, INSTANCE);
		for (int i = 0; i < properties.length; i += 2)
			jdbc.update("INSERT INTO IGT_ADAPTER_PROPERTY (ADAPTER_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, properties[i], properties[i + 1]);
	}

	/** The interface of files received on FLIN: its operation runs the mapping activity for its one service. */
	static void fileInterface(String id, String activity, String serviceId, String serviceAdapter, String serviceRecord, String mappingId) throws Exception {
		// FLNoReplyServiceActivity is the ID start() derives from service.NoReplyServiceActivity.
		// serviceRecord and mappingId may be null, as for FLIFCOPY.
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, ADAPTER_ID, SERVICE_NAME, SERVICE_TYPE, SERVICE_ACTIVITY, REQUEST_RECORD_ID, PRIVATE_YN, UPDATE_VERSION) VALUES (?, ?, ?, 'S', 'FLNoReplyServiceActivity', ?, 'N', 0)",
				serviceId, serviceAdapter, serviceId, serviceRecord);
		// The script takes the interface's first service into "service", then FL<activity> runs
		// with param and that service.
		OnlineInterfaceTest.operation(id, "<Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/><Variable name=\"service\" type=\"com.quaredex.igate.repository.meta.InterfaceService\"/>",
				"<Start>" + OnlineInterfaceTest.PARAM + "</Start>",
				"<Script><Value>service = (com.quaredex.igate.repository.meta.InterfaceService) param.getInterface().getInterfaceServices().get(0) ; return 0 ;</Value></Script>",
				"<Activity id=\"FL" + activity + "\">" + OnlineInterfaceTest.PARAM + OnlineInterfaceTest.variable("service") + "</Activity>");
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, INTERFACE_OPERATION, REQUEST_RECORD_ID, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) VALUES (?, 'FLIN', ?, 'S', ?, 'FLIFILE', ' ', 'N', 'N', 0)",
				id, id, id);
		jdbc.update("INSERT INTO IGT_INTERFACE_SERVICE (INTERFACE_ID, SERVICE_ID, SERVICE_ORDER, REQUEST_MAPPING_ID) VALUES (?, ?, 0, ?)", id, serviceId, mappingId);
	}

	@BeforeAll
	static void start() throws Exception {
		deleteTestData();
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, 'T', 'INFO')", INSTANCE, INSTANCE);
		// ID is "FL" plus the text after the first dot. For example, interfaces.MappingFileToFile
		// becomes FLMappingFileToFile with class
		// com.quaredex.igate.activity.interfaces.MappingFileToFile.
		for (String activity : new String[] { "interfaces.MappingFileToFile", "interfaces.MappingFileToOnline", "interfaces.MappingFileToTable", "service.NoReplyServiceActivity" })
			jdbc.update("INSERT INTO IGT_ACTIVITY (ACTIVITY_ID, ACTIVITY_CLASS_NAME, ACTIVITY_NAME, ACTIVITY_TYPE, ACTIVITY_LOG_LEVEL) VALUES (?, ?, ?, 'A', 'INFO')",
					"FL" + activity.substring(activity.indexOf('.') + 1), "com.quaredex.igate.activity." + activity, activity);
		// the received file: header HD and date, bodies of name and amount, trailer TR and count, 10 bytes and a line feed each
		record("FLIHEAD", "KIND T 2", "DATE T 8");
		record("FLIBODY", "NAME T 6", "AMT N 4");
		record("FLITRAIL", "KIND T 2", "CNT N 8");
		record("FLIFILE", "header R FLIHEAD", "body R FLIBODY", "trailer R FLITRAIL");
		// the mapped file: header the date, bodies of amount and name, trailer the count; an online or table row: amount and name
		record("FLOHEAD", "DATE T 8");
		record("FLOBODY", "AMT N 6", "NAME T 6");
		record("FLOTRAIL", "CNT N 4");
		record("FLOFILE", "header R FLOHEAD", "body R FLOBODY", "trailer R FLOTRAIL");
		mapping("FLMFILE", "FLOFILE", "FLIFILE", "header:\\header\\DATE=$0\\header\\DATE", "body:\\body\\AMT=$0\\body\\AMT,\\body\\NAME=$0\\body\\NAME", "trailer:\\trailer\\CNT=$0\\trailer\\CNT");
		// FLMROW maps only the body lines, onto the flat FLOBODY, so its target paths have no
		// \body level.
		mapping("FLMROW", "FLOBODY", "FLIFILE", "body:\\AMT=$0\\body\\AMT,\\NAME=$0\\body\\NAME");

		String converter = "com.quaredex.igate.message.plain.FixedPlainMessageConverter";
		adapter("FLIN", ' ', "converter.message", converter, "file.line.delimiter", "0a", "file.body.length", "11");
		// Ties FLIN's type S interfaces to this instance.
		jdbc.update("INSERT INTO IGT_INTERFACE_POLICY (ADAPTER_ID, INTERFACE_TYPE, INSTANCE_ID) VALUES ('FLIN', 'S', ?)", INSTANCE);
		adapter("FLOUT", ' ', "converter.message", converter, "file.line.delimiter", "0a", "file.body.length", "13");
		fileInterface("FLIFFILE", "MappingFileToFile", "FLSVFILE", "FLOUT", "FLOFILE", "FLMFILE");
		jdbc.update("INSERT INTO IGT_SERVICE_PROPERTY (SERVICE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('FLSVFILE', 'file.header.length', '9'), ('FLSVFILE', 'file.trailer.length', '5')");
		// without a mapping, copied line by line to CR LF lines of the same layout
		fileInterface("FLIFCOPY", "MappingFileToFile", "FLSVCOPY", "FLOUT", null, null);
		jdbc.update("INSERT INTO IGT_INTERFACE_PROPERTY (INTERFACE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('FLIFCOPY', 'file.header.length', '11'), ('FLIFCOPY', 'file.trailer.length', '11')");
		jdbc.update("INSERT INTO IGT_SERVICE_PROPERTY (SERVICE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('FLSVCOPY', 'file.line.delimiter', '0d0a'), ('FLSVCOPY', 'file.body.length', '12'), "
				+ "('FLSVCOPY', 'file.header.length', '12'), ('FLSVCOPY', 'file.trailer.length', '12')");
		// Both are queued ('M') on this instance. Their request.write operation only hands the
		// request to deliver.
		for (String kind : new String[] { "ONLINE", "TABLE" }) {
			adapter("FL" + kind, 'M', "converter.message", converter);
			OnlineInterfaceTest.operation("FL" + kind + "WRITE", "<Variable name=\"param\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/>", "<Start>" + OnlineInterfaceTest.PARAM + "</Start>",
					"<Script><Value>" + FileMappingTest.class.getName() + ".deliver(param) ; return 0 ;</Value></Script>");
			jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES (?, 'request.write', ?, 'N')", "FL" + kind, "FL" + kind + "WRITE");
		}
		fileInterface("FLIFONLINE", "MappingFileToOnline", "FLSVONLINE", "FLONLINE", "FLOBODY", "FLMROW");
		// read as lines of any length up to the delimiter, through a buffer larger than the file
		jdbc.update("INSERT INTO IGT_INTERFACE_PROPERTY (INTERFACE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('FLIFONLINE', 'file.buffer.length', '64')");
		fileInterface("FLIFTABLE", "MappingFileToTable", "FLSVTABLE", "FLTABLE", "FLOBODY", "FLMROW");
		// rows of a table extract (AMT, NAME) into the same sending file layout
		mapping("FLMTABLE", "FLOFILE", "FLOBODY", "body:\\body\\AMT=$0\\AMT,\\body\\NAME=$0\\NAME");
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, INTERFACE_NAME, INTERFACE_TYPE, REQUEST_RECORD_ID, SCHEDULE_TYPE, DISABLED_YN, PRIVATE_YN, UPDATE_VERSION) VALUES ('FLIFROWS', 'FLIN', 'FLIFROWS', 'S', 'FLOBODY', ' ', 'N', 'N', 0)");
		jdbc.update("INSERT INTO IGT_INTERFACE_PROPERTY (INTERFACE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('FLIFROWS', 'table.name', 'rows.txt')");
		// Reuses FLSVFILE, so the rows land in the FLOUT layout with header length 9 and trailer
		// length 5.
		jdbc.update("INSERT INTO IGT_INTERFACE_SERVICE (INTERFACE_ID, SERVICE_ID, SERVICE_ORDER, REQUEST_MAPPING_ID) VALUES ('FLIFROWS', 'FLSVFILE', 0, 'FLMTABLE')");
		// Started only after every meta row has been written.
		runtime = Runtime.start(INSTANCE);
	}

	@AfterAll
	static void stop() {
		// Null when start() failed before the runtime came up.
		if (null != runtime)
			runtime.close();
		deleteTestData();
	}

	/** Receives the file for the interface as a file session does, and waits for the poller to hand it to the interface. */
	static void receive(String interfaceId, String name) throws Exception {
		TransactionContextBean.getInstance().initVariables();
		FileRepository received = new FileRepository();
		// Mode 'R' on FLIN under today's date as yyyyMMdd (e.g. 20261212). Each test passes its
		// own name.
		received.setPk(new FileRepositoryPK('R', "FLIN", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), name, 0));
		// Saved as 'A' while the content is written and its length set. Only the switch to 'D'
		// below offers it to the poller.
		received.setFileStatus('A');
		received.setInterfaceServiceId(interfaceId);
		FileUtils.SINGLETON.saveFileRepository(received, true);
		Files.writeString(Path.of(received.getFilePath()), RECEIVED);
		received.setFileLength(RECEIVED.length());
		FileUtils.SINGLETON.updateLength(received);
		received.setFileStatus('D');
		FileUtils.SINGLETON.updateStatus(received, false);
		char status = 'D';
		// Up to 100 × 100 ms = 10 s, ending early on 'H' or 'F'. A file still at 'D' fails the
		// assertion with 'D'.
		for (int i = 0; i < 100 && 'H' != status && 'F' != status; i++) {
			Thread.sleep(100);
			status = FileUtils.SINGLETON.getFileRepository(received.getPk()).getFileStatus();
		}
		assertEquals('H', status);
	}

	static void waitFor(int count) throws Exception {
		// Gives up after 10 s without failing; the caller's assertion then shows what did arrive.
		for (int i = 0; i < 100 && delivered.size() < count; i++)
			Thread.sleep(100);
	}

	/** The file of that name that the received file became, ready to send on FLOUT. */
	static String sending(String name) throws Exception {
		List<String> paths = jdbc.queryForList("SELECT FILE_PATH FROM IGT_FILE_REPOSITORY WHERE ADAPTER_ID = 'FLOUT' AND FILE_MODE = 'S' AND FILE_NAME = ? AND FILE_STATUS = 'R'",
				String.class, name);
		// Exactly one file of that name in status 'R' on FLOUT. The test names differ, so tests do
		// not find each other's files.
		assertEquals(1, paths.size());
		return Files.readString(Path.of(paths.get(0)));
	}

	@Test
	void fileToFile() throws Exception {
		receive("FLIFFILE", "file.txt");
		// Numbers are right aligned and zero padded, text is left aligned and space padded. 0012
		// becomes 000012, "beta" becomes "beta  ", and the count 00000002 becomes 0002.
		assertEquals("20261212\n000012alpha \n000034beta  \n0002\n", sending("file.txt"));
		receive("FLIFCOPY", "copy.txt");
		assertEquals(RECEIVED.replace("\n", "\r\n"), sending("copy.txt"));
	}

	/** The rows of a table extract, in one chunk, written by MappingTableToFile as the interface's step does. */
	@Test
	void tableToFile() throws Exception {
		TransactionContextBean.getInstance().initVariables();
		AdapterParameter param = new AdapterParameter();
		param.setAdapterId("FLIN");
		param.setInterface(MessageBeans.SINGLETON.interfaceManager.get("FLIFROWS"));
		param.setScheduledTimestamp(new Date());
		// Begin and end in the same call: the status check expects the file finished, 'R', after
		// this one call.
		param.setTableBegin(true);
		param.setTableEnd(true);
		ValueArray rows = new ValueArray();
		rows.add(new ValueObject().put("AMT", new BigDecimal(12)).put("NAME", "alpha"));
		rows.add(new ValueObject().put("AMT", new BigDecimal(34)).put("NAME", "beta"));
		new MappingTableToFile(new Activity()).execute(param, param.getInterface().getInterfaceServices().get(0), rows);
		FileRepository sending = (FileRepository) param.getResponseData();
		assertEquals('R', FileUtils.SINGLETON.getFileRepository(sending.getPk()).getFileStatus());
		// FLMTABLE has no header or trailer rule, so those lines are all blanks: 8 and 4 spaces,
		// each plus the line feed.
		assertEquals(" ".repeat(8) + "\n000012alpha \n000034beta  \n" + " ".repeat(4) + "\n", Files.readString(Path.of(sending.getFilePath())));
	}

	/**
	 * The interface reads lines up to the delimiter through a buffer larger than the file (file.buffer.length); an
	 * empty line is a line of its own.
	 */
	@Test
	void fileToOnline() throws Exception {
		// The list is shared by the tests, so it must start empty.
		delivered.clear();
		receive("FLIFONLINE", "online.txt");
		waitFor(2);
		// One request per body line; neither header nor trailer is delivered.
		assertEquals(List.of("FLONLINE:000012alpha ", "FLONLINE:000034beta  "), delivered);
		FileRepository file = new FileRepository();
		// Adds an empty line after the first body line.
		Path path = Files.writeString(Files.createTempFile("online", ".txt"), RECEIVED.replace("0012\n", "0012\n\n"));
		file.setFilePath(path.toString());
		List<String> lines = new ArrayList<>();
		// The reader is closed before the delete below.
		try (FileConverterWrapper reader = new FileConverterWrapper(MessageBeans.SINGLETON.interfaceManager.get("FLIFONLINE"), file, LogFactory.getLog(FileMappingTest.class))) {
			while (!reader.isEOF())
				lines.add(new String((byte[]) reader.readLine(), StandardCharsets.UTF_8));
		}
		Files.delete(path);
		// Lines come back without their delimiter, so the empty line is an empty array.
		assertEquals(List.of("HD20261212", "alpha 0012", "", "beta  0034", "TR00000002"), lines);
	}

	@Test
	void fileToTable() throws Exception {
		delivered.clear();
		receive("FLIFTABLE", "table.txt");
		waitFor(1);
		// Unlike the online path, both body lines arrive together in one batch.
		assertEquals(List.of("FLTABLE:[{AMT:(000012) NAME:(alpha )},{AMT:(000034) NAME:(beta  )}]"), delivered);
	}
}
