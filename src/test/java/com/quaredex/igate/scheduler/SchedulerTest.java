/*
 * End-to-end test of the runtime's scheduler on instance iGateQS3 against a local PostgreSQL
 * database. start() seeds an adapter, a QS_RUN script that calls ran(), cron interfaces with and
 * without a holiday, a trigger-waiting interface and housekeeping system properties, and then
 * starts the runtime. Every scheduled or triggered run calls back into ran(), which appends to the
 * shared runs list that the tests poll through waitFor. deleteTestData runs once before seeding to
 * clear leftovers and again after all tests, where it first closes the runtime. All tests share
 * one runtime, so each checks only its own interface ids or rows.
 */
package com.quaredex.igate.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.InterfaceTrigger;
import com.quaredex.igate.context.Runtime;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.util.PatternUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The scheduler of the runtime: an interface scheduled by cron runs at its times and not on a holiday of its
 * calendar; a reserved interface that waits for a trigger runs when triggered, and a time left untriggered is reported;
 * the housekeeping tasks, run by their cron settings, delete only what is older than their duration
 * settings.
 */
public class SchedulerTest {

	/**
	 * Shared by seeding, cleanup and the assertions; it connects to the same database the runtime
	 * uses.
	 */
	static final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));

	/**
	 * Each prefix gets a ".delete.cron" and a ".save.duration" system property, which are set
	 * before the runtime starts and cleared in deleteTestData.
	 */
	static final String[] HOUSEKEEPING = { "igate.queue.saf", "igate.batchLog", "igate.file", "igate.exception" };

	/** Interface id and fire time of every scheduled run. */
	static final List<String> runs = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Null until start() finishes, which lets deleteTestData run first without closing anything.
	 */
	static GenericXmlApplicationContext runtime;

	/** Called by the operation QS_RUN of the adapter's request.extract event. */
	public static void ran(AdapterParameter param) {
		// An entry looks like "QS_WORK@" plus the formatted fire time, or "QS_TRIG@trigger" when
		// the run has no scheduled timestamp; the cron test relies on the formatted time ending in
		// two-digit seconds, a dot and three-digit milliseconds.
		runs.add(param.getInterface().getInterfaceId() + "@" + (null == param.getScheduledTimestamp() ? "trigger" : PatternUtils.dateFormatConverter.format(param.getScheduledTimestamp())));
	}

	@BeforeAll
	static void start() throws Exception {
		// Clears rows left over from an earlier aborted run, so the inserts below do not collide
		// with them.
		deleteTestData();
		jdbc.update("INSERT INTO IGT_INSTANCE (INSTANCE_ID, DOWN_STATUS, INSTANCE_ADDRESS, INSTANCE_NODE, INSTANCE_TYPE, LOG_LEVEL) VALUES ('iGateQS3', 'N', '127.0.0.1', 'iGateQS3', 'T', 'INFO')");
		// The stored script hands the adapter parameter to ran() and returns 0.
		Runtime.storeScript(jdbc, "QS_RUN", SchedulerTest.class.getName() + ".ran(param) ; return 0 ;");
		jdbc.update("INSERT INTO IGT_ADAPTER (ADAPTER_ID, ADAPTER_NAME, ADAPTER_TYPE, CHARSET, ENDIAN, QUEUE_LOG_LEVEL, QUEUE_MODE) VALUES ('QS_SCH', 'QS_SCH', 'S', 'UTF-8', 'B', 'INFO', ' ')");
		jdbc.update("INSERT INTO IGT_ADAPTER_OPERATION (ADAPTER_ID, ADAPTER_EVENT, OPERATION_ID, DISABLED_YN) VALUES ('QS_SCH', 'request.extract', 'QS_RUN', 'N')");
		// Assigns the adapter's interfaces of type QS to this instance, so the runtime started
		// below schedules them.
		jdbc.update("INSERT INTO IGT_INTERFACE_POLICY (ADAPTER_ID, INTERFACE_TYPE, INSTANCE_ID) VALUES ('QS_SCH', 'QS', 'iGateQS3')");
		// QS_WORK's calendar has no holiday, QS_HOLIDAY's has today
		for (String id : new String[] { "QS_WORK", "QS_HOLIDAY" }) {
			// Saturdays and Sundays are not holidays in either calendar, so only the holiday row
			// below separates the two interfaces.
			jdbc.update("INSERT INTO IGT_CALENDAR (CALENDAR_ID, CALENDAR_NAME, SATURDAY_YN, SUNDAY_YN) VALUES (?, ?, 'N', 'N')", id, id);
			// Both fire every two seconds, on the even seconds.
			jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, CALENDAR_ID, CRON_EXPRESSION, DISABLED_YN, INTERFACE_TYPE, PRIVATE_YN, SCHEDULE_TYPE, UPDATE_VERSION) "
					+ "VALUES (?, 'QS_SCH', ?, '0/2 * * * * ?', 'N', 'QS', 'N', 'D', 0)", id, id);
		}
		// Dropping the dashes turns the ISO yyyy-MM-dd date into the eight-digit yyyyMMdd form.
		jdbc.update("INSERT INTO IGT_CALENDAR_HOLIDAY (CALENDAR_ID, HOLIDAY_DATE) VALUES ('QS_HOLIDAY', ?)", LocalDate.now().toString().replace("-", ""));
		// QS_TRIG waits for a trigger ('T') at every second second of the next ten minutes (of this hour and the next)
		LocalDateTime now = LocalDateTime.now();
		// The minute field lists the current minute and the next nine, wrapping at 60; for
		// example, at minute 55 it is 55,56,57,58,59,0,1,2,3,4.
		StringBuilder minutes = new StringBuilder(Integer.toString(now.getMinute()));
		for (int i = 1; i < 10; i++)
			minutes.append(',').append((now.getMinute() + i) % 60);
		// The hour field holds this hour and the next, modulo 24 (23 gives "23,0"), so minutes
		// that wrap past 59 still fall on a listed hour; the interface has no calendar and
		// schedule type 'T'.
		jdbc.update("INSERT INTO IGT_INTERFACE (INTERFACE_ID, ADAPTER_ID, CRON_EXPRESSION, DISABLED_YN, INTERFACE_TYPE, PRIVATE_YN, SCHEDULE_TYPE, UPDATE_VERSION) VALUES ('QS_TRIG', 'QS_SCH', ?, 'N', 'QS', 'N', 'T', 0)",
				String.format("0/2 %s %d,%d * * ?", minutes, now.getHour(), (now.getHour() + 1) % 24));

		// Every housekeeping task each second, keeping 10 days
		for (String property : HOUSEKEEPING) {
			// Each housekeeping task runs every second and keeps 10 days, so the 11-day-old rows
			// in the housekeeping test go quickly.
			System.setProperty(property + ".delete.cron", "* * * * * ?");
			System.setProperty(property + ".save.duration", "10");
		}
		runtime = Runtime.start("iGateQS3");
	}

	@AfterAll
	static void deleteTestData() {
		if (null != runtime)
			runtime.close();
		for (String property : HOUSEKEEPING) {
			System.clearProperty(property + ".delete.cron");
			System.clearProperty(property + ".save.duration");
		}
		// In PostgreSQL LIKE the backslash escapes the underscore, so only ids that begin with the
		// literal "QS_" match.
		jdbc.update("DELETE FROM IGT_INTERFACE WHERE INTERFACE_ID LIKE 'QS\\_%'");
		jdbc.update("DELETE FROM IGT_RESERVED_SCHEDULE WHERE INSTANCE_ID = 'iGateQS3'");
		jdbc.update("DELETE FROM IGT_CALENDAR_HOLIDAY WHERE CALENDAR_ID LIKE 'QS\\_%'");
		jdbc.update("DELETE FROM IGT_CALENDAR WHERE CALENDAR_ID LIKE 'QS\\_%'");
		// Rows that name the adapter are deleted before the adapter row itself.
		for (String table : new String[] { "IGT_INTERFACE_POLICY", "IGT_ADAPTER_OPERATION", "IGT_ADAPTER" })
			jdbc.update("DELETE FROM " + table + " WHERE ADAPTER_ID = 'QS_SCH'");
		jdbc.update("DELETE FROM IGT_OPERATION WHERE OPERATION_ID = 'QS_RUN'");
		for (String table : new String[] { "IGT_SAF_MESSAGE", "IGT_BATCH_LOG", "IGT_FILE_REPOSITORY", "IGT_EXCEPTION_LOG" })
			jdbc.update("DELETE FROM " + table + " WHERE INSTANCE_ID = 'iGateQS3'");
		jdbc.update("DELETE FROM IGT_INSTANCE WHERE INSTANCE_ID = 'iGateQS3'");
	}

	@Test
	void runsAnInterfaceAtItsCronTimesButNotOnAHoliday() throws Exception {
		// Waits for at least two QS_WORK runs, which gives QS_HOLIDAY the same ticks in which it
		// could have fired.
		waitFor(() -> 2 <= runs.stream().filter(run -> run.startsWith("QS_WORK@")).count());
		// A snapshot, because the scheduler keeps appending to runs during the checks.
		List<String> seen = new ArrayList<>(runs);
		assertTrue(seen.stream().noneMatch(run -> run.startsWith("QS_HOLIDAY@")), seen.toString());
		for (String run : seen)
			if (run.startsWith("QS_WORK@")) {
				// at the even seconds of 0/2, once each
				assertEquals(0, Integer.parseInt(run.substring(run.length() - 6, run.length() - 4)) % 2, run);
				assertTrue(run.endsWith(".000"), run);
				// Each fire time must appear only once, so no tick ran the interface twice.
				assertEquals(1, Collections.frequency(seen, run), run);
			}
	}

	@Test
	void aTriggeredInterfaceRunsOnItsTriggerAndAnUntriggeredTimeIsReported() throws Exception {
		// The status and the message are joined with a space, so "W " is a waiting row with no
		// message; the ORDER BY lists the reserved rows in time order.
		String rows = "SELECT EXECUTE_STATUS || ' ' || COALESCE(EXCEPTION_MESSAGE, '') FROM IGT_RESERVED_SCHEDULE WHERE INSTANCE_ID = 'iGateQS3' AND RESERVE_SCHEDULE = 'QS_TRIG' AND SCHEDULE_TYPE = 'I' ORDER BY RESERVE_DATE_TIME";
		// Waits until the scheduler has reserved a time for QS_TRIG that is waiting for a trigger.
		waitFor(() -> jdbc.queryForList(rows, String.class).contains("W "), "reserved");
		// as the activity TriggerInterface does
		AdapterParameter parameter = new AdapterParameter();
		parameter.setInterface(MessageBeans.SINGLETON.interfaceManager.get("QS_TRIG"));
		InterfaceTrigger.executeInterface(parameter, true);
		// The run is expected to be recorded as soon as executeInterface returns.
		assertTrue(runs.contains("QS_TRIG@trigger"));
		// The trigger must have marked a reserved row as done.
		assertTrue(jdbc.queryForList(rows, String.class).contains("D "));
		// A later reserved time passes with no trigger and must end in 'E' with the EGRT0120
		// message; times come every two seconds, so this happens within the 20-second wait.
		waitFor(() -> jdbc.queryForList(rows, String.class).contains("E [EGRT0120] The interface QS_TRIG was not triggered"), "not triggered");
	}

	@Test
	void housekeepingDeletesOnlyWhatIsOlderThanItsSetting() throws Exception {
		// The 11-day file row points at this real file, so removing the row is expected to remove
		// the file too.
		Path file = Files.createTempFile("QS", ".frp");
		// 11 days is older than the 10-day setting and must be deleted; 9 days is younger and must
		// stay.
		for (int days : new int[] { 11, 9 }) {
			ZonedDateTime time = ZonedDateTime.now().minusDays(days);
			// The timestamps use the same converter as the runtime's own timestamps, so the
			// housekeeping age comparison sees them in its format.
			String at = PatternUtils.dateFormatConverter.format(Date.from(time.toInstant()));
			String id = "QS" + days;
			jdbc.update("INSERT INTO IGT_SAF_MESSAGE (ADAPTER_ID, CREATE_DATE_TIME, INSTANCE_ID, SAF_ID, PRIORITY, SAF_STATUS) VALUES ('QS_SCH', ?, 'iGateQS3', ?, 0, 'E')", at, id);
			jdbc.update("INSERT INTO IGT_BATCH_LOG (LOG_DATE_TIME, LOG_ID, INSTANCE_ID, FILE_SEQUENCE, TABLE_SEQUENCE) VALUES (?, ?, 'iGateQS3', 0, 0)", at, id);
			jdbc.update("INSERT INTO IGT_EXCEPTION_LOG (EXCEPTION_DATE_TIME, EXCEPTION_ID, INSTANCE_ID) VALUES (?, ?, 'iGateQS3')", at, id);
			// FILE_DATE takes the first eight characters of the standard format, and only the
			// 11-day row gets a real file path.
			jdbc.update("INSERT INTO IGT_FILE_REPOSITORY (ADAPTER_ID, FILE_DATE, FILE_MODE, FILE_NAME, FILE_SEQUENCE, INSTANCE_ID, FILE_PATH, FILE_STATUS, FILE_LENGTH, FILE_OFFSET, DELIVERY_COUNT) "
					+ "VALUES ('QS_SCH', ?, 'R', ?, 0, 'iGateQS3', ?, 'D', 0, 0, 0)", PatternUtils.dateFormatStandard.format(Date.from(time.toInstant())).substring(0, 8), id,
					11 == days ? file.toString() : "none");
		}
		String[] counts = { "SELECT COUNT(*) FROM IGT_SAF_MESSAGE WHERE INSTANCE_ID = 'iGateQS3' AND SAF_ID = ?", "SELECT COUNT(*) FROM IGT_BATCH_LOG WHERE INSTANCE_ID = 'iGateQS3' AND LOG_ID = ?",
				"SELECT COUNT(*) FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = 'iGateQS3' AND EXCEPTION_ID = ?", "SELECT COUNT(*) FROM IGT_FILE_REPOSITORY WHERE INSTANCE_ID = 'iGateQS3' AND FILE_NAME = ?" };
		for (String count : counts) {
			// For each table, waits until the old row is gone, then checks that the recent row is
			// still there.
			waitFor(() -> 0 == jdbc.queryForObject(count, Integer.class, "QS11"), count);
			assertEquals(1, jdbc.queryForObject(count, Integer.class, "QS9"), count);
		}
		assertFalse(Files.exists(file));
	}

	static void waitFor(BooleanSupplier condition, String... what) throws InterruptedException {
		// Checks the condition, sleeps 100 ms between checks and fails after 20 seconds; the
		// optional labels are joined into the failure message.
		for (long end = System.currentTimeMillis() + 20000L; !condition.getAsBoolean(); Thread.sleep(100L))
			assertTrue(System.currentTimeMillis() < end, "timed out " + String.join("", what));
	}
}
