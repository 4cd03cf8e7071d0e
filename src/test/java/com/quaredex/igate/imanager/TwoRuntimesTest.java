/*
 * Sets up database rows for two runtime instances, four adapters, three operations, a service, a
 * scheduled interface and two jobs, then starts each runtime as a child JVM that runs this class's
 * main, and waits until it reports that it has started. Each runtime reports a delivery through
 * the operation QS_DLV, which calls delivered and so adds a row to QS_DELIVERED naming the item
 * and the instance. The tests poll that table and the framework's own tables with waitFor, and
 * they call IManager endpoints in this JVM with a signed mock session. deleteTestData runs before
 * setup and again after all tests.
 */
package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.IManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.SerializationUtils;

/**
 * Two runtimes iGateQS2 and iGateQS4, each in its own JVM on one database and one shared queue folder, with iManager
 * in this JVM: iManager's SAF screen sets a SAF message ready and the runtime delivers it; a batch job run from
 * iManager's job control queues its service request and writes its result, and an interrupted one says so; a
 * shared-file and a DB queue deliver each event once between the two; a reserved schedule runs once in the cluster.
 */
public class TwoRuntimesTest {
	/**
	 * Each child JVM loads this class too, so delivered writes through its own copy of this
	 * connection to the same database.
	 */
	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));

	/**
	 * Index 0 is iGateQS2 and index 1 is iGateQS4. Both stay null until start launches them, so
	 * deleteTestData skips them when start calls it first.
	 */
	static final Process[] runtimes = new Process[2];

	/**
	 * Auto-flushing stream to iGateQS2's standard input, set at the end of start. Each println
	 * becomes one event line for main. iGateQS4 gets no commands and takes part only through the
	 * shared queues.
	 */
	static PrintStream commands;

	/**
	 * The session holds the signed login that call reuses for every request a test sends.
	 */
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * A runtime of the test in its own JVM: started as instance args[0], it prints "started", pushes the events
	 * "adapterId data" read from its input, and stops when its input ends.
	 */
	public static void main(String[] args) throws Exception {
		// The context is closed when the input ends, which lets the parent's waitFor in
		// deleteTestData return instead of destroying the process.
		try (GenericXmlApplicationContext runtime = Runtime.start(args[0])) {
			// The parent scans the redirected log for this word between two line breaks, so it
			// must be printed alone on its own line.
			System.out.println("started");
			System.out.flush();
			TransactionContextBean.getInstance().initVariables();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// Reads until end of input, which comes when deleteTestData closes the parent's end of
			// the pipe.
			for (String line; null != (line = in.readLine());) {
				AdapterParameter parameter = new AdapterParameter();
				// Splits on a single space, for example "QS_SHS s3" gives adapter QS_SHS and data
				// s3. The data therefore cannot contain a space, and a line without one throws and
				// ends main. The event test.write matches the QS_DLV mapping that start gives to
				// every adapter except QS_RSA.
				parameter.setAdapterId(line.split(" ")[0]);
				parameter.setAdapterEvent("test.write");
				parameter.setRequestData(line.split(" ")[1]);
				AdapterManagerBean.push(parameter, 0);
			}
		}
	}

	/** Called in a runtime by the operation QS_DLV: notes the event or interface run and the instance. */
	public static void delivered(AdapterParameter param) {
		// An event gives "adapter:data", such as "QS_SAF:saf". A scheduled interface run gives
		// "QS_RSV@" plus its formatted scheduled time, so two runs of the same slot yield the same
		// item.
		String item = null == param.getInterface() ? param.getAdapterId() + ":" + param.getRequestData()
				: param.getInterface().getInterfaceId() + "@" + PatternUtils.dateFormatConverter.format(param.getScheduledTimestamp());
		// The instance id comes from the runtime that ran the operation, which lets the tests tell
		// which of the two delivered.
		jdbc.update("INSERT INTO QS_DELIVERED (ITEM, INSTANCE_ID) VALUES (?, ?)", item, IGateInstance.getInstance().getInstanceId());
	}

	@BeforeAll
	static void start() throws Exception {
		// Clears rows left by an earlier run, and drops QS_DELIVERED so the CREATE below cannot
		// fail. It also keeps old job results from satisfying the waits early.
		deleteTestData();
		jdbc.execute("CREATE TABLE QS_DELIVERED (ITEM varchar(100), INSTANCE_ID varchar(20))");
		int jmxPort;
		// Binding port 0 yields a free port. The socket is closed at once so that iGateQS2 can
		// bind it for JMX, the only instance given JMX properties.
		try (ServerSocket socket = new ServerSocket(0)) {
			jmxPort = socket.getLocalPort();
		}
		// Both instances are registered with the same address and with their own id as node.
		for (String id : new String[] { "iGateQS2", "iGateQS4" })
			jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES (?, 'N', '127.0.0.1', ?, 'T', 'INFO')", id, id);
		jdbc.update("INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('iGateQS2', 'jmx.service.url', ?)", "service:jmx:jmxmp://127.0.0.1:" + jmxPort);
		jdbc.update("INSERT INTO IGT_INSTANCE_PROPERTY (INSTANCE_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES ('iGateQS2', 'jmx.service.port', ?)", Integer.toString(jmxPort));

		// Three placeholders: the variables, the Start parameters and a script body that gets " ;
		// return 0 ;" appended. The transitions run Start (0), then Script (1), then end.
		String start = "<Operation><Variables>%s</Variables><Activities><Start index=\"0\">%s</Start><Script index=\"1\"><Value>%s ; return 0 ;</Value></Script></Activities>"
				+ "<Transitions><Transition from=\"0\" to=\"1\" order=\"0\"/><Transition from=\"1\" to=\"end\" order=\"0\"/></Transitions></Operation>";
		// A Start parameter that is read from the named variable.
		String param = "<Parameter from=\"Variable\"><Value>%s</Value></Parameter>";
		// Every delivery mapping below points to this script, which passes its param to delivered
		// in the runtime.
		Runtime.storeScript(jdbc, "QS_DLV", TwoRuntimesTest.class.getName() + ".delivered(param) ; return 0 ;");
		String jobVariables = "<Variable name=\"id\" type=\"String\"/><Variable name=\"time\" type=\"Object\"/><Variable name=\"p\" type=\"String\"/>";
		// The Start activity takes id, time and p, in that order.
		String jobStart = String.format(param, "id") + String.format(param, "time") + String.format(param, "p");
		// QS_JOBOP sleeps for p parsed as milliseconds. QS_JOB2 gives it 600000, so it only ends
		// early when it is interrupted.
		Runtime.storeOperation(jdbc, "QS_JOBOP", String.format(start, jobVariables, jobStart, "Thread.sleep(Long.parseLong(p))").getBytes(StandardCharsets.UTF_8));
		// a batch job: ExecuteBatch pushes the request of the service QS_SV to its adapter's queue
		Runtime.storeOperation(jdbc, "QS_BATCH", String.format(start, jobVariables + "<Variable name=\"ap\" type=\"com.quaredex.igate.adapter.AdapterParameter\"/>", jobStart,
				"ap = new com.quaredex.igate.adapter.AdapterParameter() ; ap.setRequestData(id)").replace("</Activities>",
						"<Activity id=\"ExecuteBatch\" index=\"2\"><Parameter from=\"Constant\" type=\"String\"><Value>\"QS_SV\"</Value></Parameter>" + String.format(param, "ap") + "</Activity></Activities>")
				.replace("<Transition from=\"1\" to=\"end\" order=\"0\"/>", "<Transition from=\"1\" to=\"2\" order=\"0\"/><Transition from=\"2\" to=\"end\" order=\"0\"/>").getBytes(StandardCharsets.UTF_8));

		// QS_SAF has a memory queue on iGateQS2; QS_SHS a shared-file and QS_SHD a DB queue on both
		String[][] adapters = { { "QS_SAF", "M", "iGateQS2" }, { "QS_SHS", "S", "iGateQS2", "iGateQS4" }, { "QS_SHD", "D", "iGateQS2", "iGateQS4" }, { "QS_RSA", " " } };
		// Each entry holds the adapter id, the queue mode and, from index 2 on, the instances its
		// queue is deployed to. QS_RSA has mode " " and no deployment.
		for (String[] adapter : adapters) {
			jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES (?, ?, 'S', 'UTF-8', 'B', 'INFO', ?)", adapter[0], adapter[0], adapter[1]);
			// QS_RSA is served through its interface, so it maps request.extract to QS_DLV. The
			// others map the test.write event that main and the SAF test push.
			jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES (?, ?, 'QS_DLV', 'N')", adapter[0], " ".equals(adapter[1]) ? "request.extract" : "test.write");
			// Starts at 2 so that only the instance entries become deploy rows.
			for (int i = 2; i < adapter.length; i++)
				jdbc.update("INSERT INTO IGT_ADAPTER_QUEUE_DEPLOY (ADAPTER_ID, INSTANCE_ID) VALUES (?, ?)", adapter[0], adapter[i]);
		}
		// The service that QS_BATCH's ExecuteBatch names. Its requests go to QS_SAF's queue.
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, ADAPTER_ID, PRIVATE_YN, UPDATE_VERSION) VALUES ('QS_SV', 'QS_SAF', 'N', 0)");
		// Maps the batch request's event to QS_DLV, so a run of QS_JOB1 appears as the item
		// "QS_SAF:QS_JOB1". That item shows that the script copied the id into the request data.
		jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES ('QS_SAF', 'request.write', 'QS_DLV', 'N')");
		// A reserved ('B') interface of both, run by the instance of its policy, at every third second of the next ten
		// minutes (of this hour and the next)
		LocalDateTime now = LocalDateTime.now();
		// For example, at 10:55 the list is 55,56,57,58,59,0,1,2,3,4 and the hours are 10,11. The
		// % 60 and % 24 wrap past the hour and past midnight, so the slots that matter fall within
		// the next ten minutes.
		StringBuilder minutes = new StringBuilder(Integer.toString(now.getMinute()));
		for (int i = 1; i < 10; i++)
			minutes.append(',').append((now.getMinute() + i) % 60);
		// The policy names iGateQS2 as the instance for interfaces of type QS on QS_RSA.
		jdbc.update("INSERT INTO IGT_INTERFACE_POLICY (ADAPTER_ID, INTERFACE_TYPE, INSTANCE_ID) VALUES ('QS_RSA', 'QS', 'iGateQS2')");
		// Reserved schedule type 'B', with a cron expression that fires every 3 seconds in the
		// listed minutes and hours.
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, CRON_EXPRESSION, DISABLED_YN, INTERFACE_TYPE, PRIVATE_YN, SCHEDULE_TYPE, UPDATE_VERSION) VALUES ('QS_RSV', 'QS_RSA', ?, 'N', 'QS', 'N', 'B', 0)",
				String.format("0/3 %s %d,%d * * ?", minutes, now.getHour(), (now.getHour() + 1) % 24));
		// a manual batch job and one that sleeps until it is interrupted
		for (String[] job : new String[][] { { "QS_JOB1", "0", "QS_BATCH" }, { "QS_JOB2", "600000", "QS_JOBOP" } }) {
			// Manual jobs with no concurrent execution and result logging on, so each run leaves
			// an IGT_JOB_RESULT row.
			jdbc.update("INSERT INTO IGT_JOB (JOB_ID, JOB_NAME, JOB_TYPE, CONCURRENT_EXECUTE_YN, JOB_LOG_LEVEL, LOG_RESULT_YN, OPERATION_ID) VALUES (?, ?, 'M', 'N', 'INFO', 'Y', ?)", job[0], job[0], job[2]);
			// The only job parameter is the one at order 0: "0" for QS_JOB1 and the sleep length
			// for QS_JOB2.
			jdbc.update("INSERT INTO IGT_JOB_PARAMETER (JOB_ID, PARAMETER_ORDER, PARAMETER_VALUE) VALUES (?, 0, ?)", job[0], job[1]);
			// Both jobs run only on iGateQS2, the instance the result query in
			// runsABatchJobAndInterruptsAnother filters on.
			jdbc.update("INSERT INTO IGT_JOB_DEPLOY (JOB_ID, INSTANCE_ID) VALUES (?, 'iGateQS2')", job[0]);
		}

		IManager.mvc();
		// One folder is passed to both runtimes as igate.queue.shared, while each runtime gets its
		// own temporary igate.home.
		Path shared = Files.createTempDirectory("shared");
		for (int i = 0; i < 2; i++) {
			Path log = Files.createTempFile("iGateQS", ".log");
			// Uses this JVM's java binary and classpath, so the child can load this class and the
			// framework. Stderr is merged into the log that the loop below scans.
			runtimes[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Digate.home=" + Files.createTempDirectory("igate"),
					"-Digate.queue.shared=" + shared, TwoRuntimesTest.class.getName(), 0 == i ? "iGateQS2" : "iGateQS4").redirectErrorStream(true).redirectOutput(log.toFile()).start();
			// Polls every 500 ms for up to 240 tries, about two minutes, and fails early if the
			// process dies. The message shows the log file's path. The runtimes start one after
			// the other.
			for (int n = 0; !Files.readString(log).contains("\nstarted\n"); n++) {
				// A copy of i, because the message lambda needs an effectively final variable.
				int index = i;
				assertTrue(runtimes[index].isAlive() && n < 240, () -> "the runtime did not start:\n" + log);
				Thread.sleep(500);
			}
		}
		// Auto-flush makes each println reach the runtime without a manual flush.
		commands = new PrintStream(runtimes[0].getOutputStream(), true);
	}

	@AfterAll
	static void deleteTestData() throws Exception {
		for (Process runtime : runtimes)
			if (null != runtime) {
				// Closing stdin ends main's read loop. A runtime that takes longer than 60 s to
				// stop is destroyed.
				runtime.getOutputStream().close();
				if (!runtime.waitFor(60L, TimeUnit.SECONDS))
					runtime.destroy();
			}
		// Rows are deleted only by the ids this test created, so other data in the same database
		// stays.
		jdbc.execute("DROP TABLE IF EXISTS QS_DELIVERED");
		jdbc.update("DELETE FROM IGT_INTERFACE WHERE INTERFACE_ID = 'QS_RSV'");
		jdbc.update("DELETE FROM IGT_SERVICE WHERE SERVICE_ID = 'QS_SV'");
		for (String table : new String[] { "IGT_SAF_MESSAGE", "IGT_DB_QUEUE", "IGT_INTERFACE_POLICY", "IGT_ADAPTER_OPERATION", "IGT_ADAPTER_QUEUE_DEPLOY", "IGT_ADAPTER" })
			jdbc.update("DELETE FROM " + table + " WHERE ADAPTER_ID IN ('QS_SAF', 'QS_SHS', 'QS_SHD', 'QS_RSA')");
		for (String table : new String[] { "IGT_JOB_RESULT", "IGT_JOB_DEPLOY", "IGT_JOB_PARAMETER", "IGT_JOB" })
			jdbc.update("DELETE FROM " + table + " WHERE JOB_ID IN ('QS_JOB1', 'QS_JOB2')");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID IN ('QS_DLV', 'QS_JOBOP', 'QS_BATCH')");
		for (String table : new String[] { "IGT_RESERVED_SCHEDULE", "IGT_EXCEPTION_LOG", "IGT_INSTANCE_PROPERTY", "IGT_INSTANCE" })
			jdbc.update("DELETE FROM " + table + " WHERE INSTANCE_ID IN ('iGateQS2', 'iGateQS4')");
	}

	/**
	 * Sends the request signed with this test's session and returns the parsed JSON response.
	 */
	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	@Test
	void deliversASafMessageThatIManagerSetsReady() throws Exception {
		// This parameter is serialized as the stored SAF message, with an empty serialized map as
		// its context.
		AdapterParameter parameter = new AdapterParameter();
		parameter.setAdapterId("QS_SAF");
		parameter.setAdapterEvent("test.write");
		parameter.setRequestData("saf");
		// The same formatted time is stored as CREATE_DATE_TIME and sent back below as part of the
		// message key.
		String created = PatternUtils.dateFormatConverter.format(System.currentTimeMillis());
		jdbc.update("INSERT INTO IGT_SAF_MESSAGE (ADAPTER_ID, CREATE_DATE_TIME, INSTANCE_ID, SAF_ID, MESSAGE, CONTEXT, PRIORITY, SAF_STATUS) VALUES ('QS_SAF', ?, 'iGateQS2', 'QS1', ?, ?, 0, 'E')",
				created, SerializationUtils.serialize(parameter), SerializationUtils.serialize(new HashMap<String, Object>()));
		// The message is still 'E' after 1.5 s, which shows that the runtime does not deliver it
		// before IManager acts.
		Thread.sleep(1500L);
		assertEquals("E", status());

		// The four key parts must match the inserted row exactly for IManager to find it.
		JsonNode json = call(post("/igate/safMessage/updateReady").param("pk.adapterId", "QS_SAF").param("pk.createDateTime", created).param("pk.instanceId", "iGateQS2").param("pk.safId", "QS1"));
		assertEquals("OK", json.at("/response").asText(), json.toString());
		// The runtime sets 'D' once it has delivered the message.
		waitFor(() -> "D".equals(status()));
		// Exactly one delivery, made by iGateQS2, the only instance the QS_SAF queue is deployed
		// to.
		assertEquals(List.of("iGateQS2"), jdbc.queryForList("SELECT INSTANCE_ID FROM QS_DELIVERED WHERE ITEM = 'QS_SAF:saf'", String.class));
	}

	/**
	 * queryForObject in Spring's JdbcTemplate throws unless exactly one row matches. That holds
	 * here, because the message is inserted before any call.
	 */
	private static String status() {
		return jdbc.queryForObject("SELECT SAF_STATUS FROM IGT_SAF_MESSAGE WHERE SAF_ID = 'QS1'", String.class);
	}

	@Test
	void runsABatchJobAndInterruptsAnother() throws Exception {
		// The response carries a success flag per entry, and only the first entry is checked.
		JsonNode json = call(post("/igate/job/control").param("command", "execute").param("jobId", "QS_JOB1"));
		assertEquals("true", json.at("/response/0/success").asText(), json.toString());
		// Concatenates the success flag, a space and the exception message or ''. A clean success
		// therefore reads "Y ".
		String result = "SELECT SUCCESS_YN || ' ' || COALESCE(EXCEPTION_MESSAGE, '') FROM IGT_JOB_RESULT WHERE JOB_ID = ? AND INSTANCE_ID = 'iGateQS2'";
		waitFor(() -> !jdbc.queryForList(result, String.class, "QS_JOB1").isEmpty());
		assertEquals("Y ", jdbc.queryForObject(result, String.class, "QS_JOB1"));
		// Waits for the request that the job's batch pushed, so that QS_JOB1's whole path is
		// confirmed before QS_JOB2 starts.
		waitFor(() -> !jdbc.queryForList("SELECT ITEM FROM QS_DELIVERED WHERE ITEM = 'QS_SAF:QS_JOB1'").isEmpty());

		call(post("/igate/job/control").param("command", "execute").param("jobId", "QS_JOB2"));
		// interrupted once it runs
		waitFor(() -> {
			try {
				call(post("/igate/job/control").param("command", "interrupt").param("jobId", "QS_JOB2"));
				Thread.sleep(300L);
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so they are rethrown unchecked
				// and end the wait.
				throw new IllegalStateException(e);
			}
			return !jdbc.queryForList(result, String.class, "QS_JOB2").isEmpty();
		});
		// A failed run with a message that starts with this code.
		assertTrue(jdbc.queryForObject(result, String.class, "QS_JOB2").startsWith("N [EGRT0041]"));
		// its exception row tells of the interruption
		String stack = "SELECT EXCEPTION_STACK FROM IGT_EXCEPTION_LOG l JOIN IGT_JOB_RESULT r ON l.EXCEPTION_ID = r.EXCEPTION_ID WHERE r.JOB_ID = 'QS_JOB2'";
		// The log row is awaited separately, since it may be written after the result row.
		waitFor(() -> !jdbc.queryForList(stack, String.class).isEmpty());
		assertTrue(jdbc.queryForObject(stack, String.class).contains("java.lang.InterruptedException: sleep interrupted"));
	}

	@Test
	void sharedQueuesDeliverEachEventOnceBetweenTwoRuntimes() throws Exception {
		// All 20 events go in through iGateQS2's input, with data s0..s9 on the shared-file queue
		// and d0..d9 on the DB queue. Either runtime may deliver them.
		for (int i = 0; i < 10; i++) {
			commands.println("QS_SHS s" + i);
			commands.println("QS_SHD d" + i);
		}
		// The escaped underscore in the LIKE pattern matches a literal "_", so only QS_SHS and
		// QS_SHD items are counted.
		String count = "SELECT COUNT(*) FROM QS_DELIVERED WHERE ITEM LIKE 'QS\\_SH%'";
		waitFor(() -> 20 <= jdbc.queryForObject(count, Integer.class));
		// The extra wait gives any duplicate delivery time to arrive before the counts are
		// compared.
		Thread.sleep(2000L);
		// 20 distinct items and 20 rows together mean that each event was delivered exactly once.
		assertEquals(20, jdbc.queryForObject("SELECT COUNT(DISTINCT ITEM) FROM QS_DELIVERED WHERE ITEM LIKE 'QS\\_SH%'", Integer.class));
		assertEquals(20, jdbc.queryForObject(count, Integer.class));
	}

	@Test
	void aReservedScheduleRunsOnceInTheCluster() throws Exception {
		String runs = "SELECT ITEM, INSTANCE_ID FROM QS_DELIVERED WHERE ITEM LIKE 'QS\\_RSV@%'";
		// Two runs take about 3 s, since slots are 3 s apart. They fall within waitFor's 30 s
		// because the cron covers the current minute.
		waitFor(() -> 2 <= jdbc.queryForList(runs).size());
		Thread.sleep(1000L);
		Map<Object, Object> instances = new HashMap<>();
		// put returns the previous instance for the same item. A non-null value means the same
		// scheduled slot ran twice.
		for (Map<String, Object> run : jdbc.queryForList(runs))
			assertEquals(null, instances.put(run.get("ITEM"), run.get("INSTANCE_ID")), run.toString());
		// Every run came from iGateQS2, the instance named by the interface policy.
		assertEquals(Set.of("iGateQS2"), Set.copyOf(instances.values()));
		// iGateQS4 never reserved the schedule, and iGateQS2 has at least one reservation of
		// QS_RSV in status 'D'.
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM IGT_RESERVED_SCHEDULE WHERE INSTANCE_ID = 'iGateQS4'", Integer.class));
		assertTrue(0 < jdbc.queryForObject("SELECT COUNT(*) FROM IGT_RESERVED_SCHEDULE WHERE INSTANCE_ID = 'iGateQS2' AND RESERVE_SCHEDULE = 'QS_RSV' AND EXECUTE_STATUS = 'D'", Integer.class));
	}

	/**
	 * Checks the condition first, so a condition that already holds passes at once. Otherwise it
	 * rechecks every 200 ms and fails with "timed out" after 30 s. Exceptions from the condition
	 * propagate.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000L; !condition.getAsBoolean(); Thread.sleep(200L))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}
}
