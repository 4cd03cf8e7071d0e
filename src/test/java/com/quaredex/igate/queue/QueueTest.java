/*
 * Runs a real iGateQS1 runtime against a local PostgreSQL database. start() inserts an instance,
 * an operation script that calls deliver(), and five adapters QS_M, QS_F, QS_S, QS_D and QS_U with
 * queue properties, then starts the runtime; deleteTestData() clears leftovers before that and,
 * after all tests, closes the runtime and removes the rows. deliver() records each attempt and,
 * unless failing is set, each delivery, and the tests poll those lists and SAF rows with waitFor.
 * Each queue test starts and stops its own queue and clears the shared lists in finally, so the
 * next test starts empty.
 */
package com.quaredex.igate.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.igate.adapter.AdapterManagerBean;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.log.SafMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The adapter queues of every mode on the runtime (AdapterManagerBean.loadQueue from the adapter's queue mode): events
 * pushed while the consumer is stopped come out in order once it starts; a failing delivery is retried
 * (queue.retry.count, queue.retry.interval), expires into a SAF message, and is delivered when the SAF row is set
 * ready as iManager's SAF screen does; a SAF message spooled to files while the database was away is stored and
 * resent.
 */
public class QueueTest {

	/**
	 * Seeds and removes the QS_ rows and reads the SAF and database-queue rows the runtime writes.
	 */
	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));

	/** Data of every attempt and of the events delivered. */
	static final List<Object> attempts = Collections.synchronizedList(new ArrayList<>()), delivered = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Volatile, so queue threads see the test thread's switch without delay.
	 */
	static volatile boolean failing;

	static GenericXmlApplicationContext runtime;

	/** Called by the adapter's operation QS_OP for the event test.write. */
	public static void deliver(AdapterParameter param) {
		attempts.add(param.getAdapterId() + ":" + param.getRequestData());
		if (failing)
			throw new IllegalStateException("refused");
		delivered.add(param.getAdapterId() + ":" + param.getRequestData());
	}

	@BeforeAll
	static void start() throws Exception {
		// Clears leftovers of an aborted run; runtime is still null here, so only the delete
		// statements run.
		deleteTestData();
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES ('iGateQS1', 'N', '127.0.0.1', 'iGateQS1', 'T', 'INFO')");
		// The script calls deliver(param) and returns 0 for every test.write event.
		Runtime.storeScript(jdbc, "QS_OP", QueueTest.class.getName() + ".deliver(param) ; return 0 ;");
		// QS_U is a memory queue that does not keep order
		for (char mode : "MFSDU".toCharArray()) {
			String id = "QS_" + mode;
			jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES (?, ?, 'S', 'UTF-8', 'B', 'INFO', ?)", id, id, 'U' == mode ? "M" : Character.toString(mode));
			jdbc.update("INSERT INTO IGT_ADAPTER_QUEUE_DEPLOY (ADAPTER_ID, INSTANCE_ID) VALUES (?, 'iGateQS1')", id);
			jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES (?, 'test.write', 'QS_OP', 'N')", id);
			// autoStart false keeps pushed events queued until startQueue; retry.count 1 with a
			// 100 interval gives a failing event two attempts, the two x entries checked later,
			// before it becomes a SAF message.
			for (String[] p : new String[][] { { "queue.autoStart", "false" }, { "queue.retry.count", "1" }, { "queue.retry.interval", "100" }, { "queue.ordered", Boolean.toString('U' != mode) } })
				jdbc.update("INSERT INTO IGT_ADAPTER_PROPERTY (ADAPTER_ID, PROPERTY_KEY, PROPERTY_VALUE) VALUES (?, ?, ?)", id, p[0], p[1]);
		}
		runtime = Runtime.start("iGateQS1");
	}

	@AfterAll
	static void deleteTestData() {
		if (null != runtime)
			runtime.close();
		// The backslash escapes the LIKE wildcard _, so only ids beginning with the literal QS_
		// match; the other tables are cleared before IGT_ADAPTER.
		for (String table : new String[] { "IGT_SAF_MESSAGE", "IGT_DB_QUEUE", "IGT_ADAPTER_PROPERTY", "IGT_ADAPTER_OPERATION", "IGT_ADAPTER_QUEUE_DEPLOY", "IGT_ADAPTER" })
			jdbc.update("DELETE FROM " + table + " WHERE ADAPTER_ID LIKE 'QS\\_%'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID = 'QS_OP'");
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = 'iGateQS1'");
	}

	@ParameterizedTest
	@ValueSource(chars = { 'M', 'F', 'S', 'D' })
	void deliversInOrderRetriesAndResendsTheSafMessage(char mode) throws Exception {
		String id = "QS_" + mode;
		// Sets up this thread's transaction context before pushing.
		TransactionContextBean.getInstance().initVariables();
		for (String data : new String[] { "m0", "m1", "m2" })
			AdapterManagerBean.push(parameter(id, data), 0);
		// Nothing is attempted yet because the queue has not been started.
		assertTrue(attempts.isEmpty());

		AdapterManagerBean.getInstance().startQueue(id);
		try {
			waitFor(() -> 3 == delivered.size());
			// Delivery order must match push order m0, m1, m2 for each ordered mode.
			assertEquals(List.of(id + ":m0", id + ":m1", id + ":m2"), delivered);

			failing = true;
			AdapterManagerBean.push(parameter(id, "x"), 0);
			// Waits until the expired event is stored as a SAF row with status 'E' for this
			// adapter.
			waitFor(() -> 0 < jdbc.queryForObject("SELECT COUNT(*) FROM IGT_SAF_MESSAGE WHERE ADAPTER_ID = ? AND SAF_STATUS = 'E'", Integer.class, id));
			// Exactly three first attempts, then x twice: the first try and one retry.
			assertEquals(List.of(id + ":m0", id + ":m1", id + ":m2", id + ":x", id + ":x"), attempts);

			failing = false;
			String safId = jdbc.queryForObject("SELECT SAF_ID FROM IGT_SAF_MESSAGE WHERE ADAPTER_ID = ? AND SAF_STATUS = 'E'", String.class, id);
			// With failing cleared, status 'R' makes the queue resend; x becomes the fourth
			// delivery and the row then moves to 'D'.
			jdbc.update("UPDATE IGT_SAF_MESSAGE SET SAF_STATUS = 'R' WHERE SAF_ID = ?", safId);
			waitFor(() -> 4 == delivered.size());
			assertEquals(id + ":x", delivered.get(3));
			waitFor(() -> "D".equals(jdbc.queryForObject("SELECT SAF_STATUS FROM IGT_SAF_MESSAGE WHERE SAF_ID = ?", String.class, safId)));
		} finally {
			failing = false;
			attempts.clear();
			delivered.clear();
			// Stopped in finally, so a failed run leaves the queue stopped and the lists empty for
			// the next mode.
			AdapterManagerBean.getInstance().stopQueue(id);
		}
	}

	/** A queue that does not keep order retries a failed delivery while no other event comes. */
	@Test
	void unorderedQueueRetriesWhileIdle() throws Exception {
		// The cast relies on QS_U being a memory queue; retryValues fills once the first delivery
		// fails, and clearing failing lets the retry succeed with no further push.
		MemoryQueue queue = (MemoryQueue) AdapterManagerBean.getInstance().getQueue("QS_U");
		TransactionContextBean.getInstance().initVariables();
		AdapterManagerBean.getInstance().startQueue("QS_U");
		try {
			failing = true;
			AdapterManagerBean.push(parameter("QS_U", "u"), 0);
			waitFor(() -> !queue.retryValues.isEmpty());
			failing = false;
			waitFor(() -> delivered.contains("QS_U:u"));
		} finally {
			failing = false;
			attempts.clear();
			delivered.clear();
			AdapterManagerBean.getInstance().stopQueue("QS_U");
		}
	}

	/** A database queue refuses an event it cannot serialize rather than filing it empty. */
	@Test
	void databaseQueueRefusesAnEventItCannotSerialize() throws Exception {
		AdapterManagerBean.getInstance().getQueue("QS_D").getQueueHome().mkdirs(); // where a failed store is filed
		TransactionContextBean.getInstance().initVariables();
		// A list holding a plain Object cannot be serialized, so push must throw IGateException
		// with code EGRT0119, and the count check shows that no row with a null MESSAGE was left.
		AdapterParameter parameter = parameter("QS_D", null);
		parameter.setRequestData(List.of(new Object()));
		assertEquals("EGRT0119", assertThrows(IGateException.class, () -> AdapterManagerBean.push(parameter, 0)).code);
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM IGT_DB_QUEUE WHERE ADAPTER_ID = 'QS_D' AND MESSAGE IS NULL", Integer.class));
	}

	@Test
	void storesAndResendsASafMessageSpooledWhileTheDatabaseWasAway() throws Exception {
		AbstractQueue queue = AdapterManagerBean.getInstance().getQueue("QS_M");
		TransactionContextBean.getInstance().initVariables();
		// Builds the SAF message from a queue value without storing it; status 'R' marks it for
		// resending once loaded.
		SafMessage saf = queue.doCreateSafMessage(queue.createQueueValue(parameter("QS_M", "spooled"), 0));
		saf.setSafStatus('R');
		// the files saveSafMessage writes when the database is away
		File spooled = new File(queue.getQueueHome(), saf.getPk().getCreateDateTime() + "-" + saf.getPk().getInstanceId() + "-" + saf.getPk().getSafId());
		queue.getQueueHome().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(spooled + ".saf"))) {
			out.writeObject(saf);
		}
		new File(spooled + ".chk").createNewFile();

		// After start, the test expects delivery, a stored row with status 'D', and both spool
		// files gone.
		AdapterManagerBean.getInstance().startQueue("QS_M");
		try {
			waitFor(() -> delivered.contains("QS_M:spooled"));
			waitFor(() -> "D".equals(jdbc.queryForObject("SELECT SAF_STATUS FROM IGT_SAF_MESSAGE WHERE SAF_ID = ?", String.class, saf.getPk().getSafId())));
			assertFalse(new File(spooled + ".saf").exists() || new File(spooled + ".chk").exists());
		} finally {
			delivered.clear();
			attempts.clear();
			AdapterManagerBean.getInstance().stopQueue("QS_M");
		}
	}

	static AdapterParameter parameter(String adapterId, String data) {
		AdapterParameter parameter = new AdapterParameter();
		parameter.setAdapterId(adapterId);
		parameter.setAdapterEvent("test.write");
		parameter.setRequestData(data);
		return parameter;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 20 s; once the deadline passes while the condition is false,
		// assertTrue fails with "timed out".
		for (long end = System.currentTimeMillis() + 20000L; !condition.getAsBoolean(); Thread.sleep(50L))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}
}
