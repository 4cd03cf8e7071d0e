/*
 * Each test seeds rows straight into the tables through a JdbcTemplate under keys starting with
 * LG, drives the screens with requests signed on one shared mock session, and checks both the JSON
 * answer and the rows left behind. The seeded rows are deleted before the test runs and again in a
 * finally block, so a run that stopped halfway cannot leave rows that clash with keys or add to
 * counts in the next run. The helpers call, schedule, status and send keep the request building
 * and the row lookups out of the test bodies.
 */
package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;
import com.quaredex.imanager.marshaller.JsonMarshaller;

import java.io.ByteArrayInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The log screens of iManager on the log rows the runtimes and iLogger write: the data transaction, batch and file logs
 * page by page, the reserved schedule rows set ready or cancelled for the runtime's scheduler, the log statistics and
 * their workbook, and the reply emulation, test case and test suite screens.
 */
class LogScreensTest {
	/**
	 * One session is shared by every request a test makes, so each signed call carries the same
	 * session.
	 */
	private final MockHttpSession session = new MockHttpSession();
	/**
	 * Taken once per test instance and used both to seed rows and to read back the state that the
	 * screens leave.
	 */
	private final JdbcTemplate jdbc = IManager.jdbc();

	/**
	 * Signs the request on the shared session and returns the response body parsed as JSON by
	 * IManager.json.
	 */
	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	@Test
	void pagesTheTransactionBatchAndFileLogs() throws Exception {
		// Clears any LG rows left from an earlier run before seeding, so the page sizes and the
		// newest-first order asserted below count only this test's rows.
		jdbc.update("DELETE FROM IGT_DATA_TRANSACTION_LOG WHERE TRANSACTION_ID LIKE 'LG%'");
		jdbc.update("DELETE FROM IGT_BATCH_LOG WHERE LOG_ID LIKE 'LG%'");
		try {
			// Seeds LG1 and LG2 with start and log times 10:00:01 and 10:00:02, so LG2 is the
			// newest row in both tables.
			for (int i = 1; i <= 2; i++) {
				jdbc.update("INSERT INTO IGT_DATA_TRANSACTION_LOG (TRANSACTION_DATE, TRANSACTION_ID, ADAPTER_ID, INSTANCE_ID, INTERFACE_ID, STATUS, TRANSACTION_START_TIME) "
						+ "VALUES ('20011203', ?, 'LG.AD', 'iGateLG1', 'LG.IF', 'D', ?)", "LG" + i, "2001-12-03 10:00:0" + i + ".000");
				jdbc.update("INSERT INTO IGT_BATCH_LOG (LOG_DATE_TIME, LOG_ID, ADAPTER_ID, INSTANCE_ID, LOG_CODE, FILE_NAME) VALUES (?, ?, 'LG.AD', 'iGateLG1', 'FRQ', ?)",
						"2001-12-03 10:00:0" + i + ".000", "LG" + i, "f" + i + ".txt");
			}
			// Newest first, one row a page: the second page is reached by the first page's link to it
			JsonNode first = call(get("/igate/dataTransactionLog/list").param("interfaceId", "LG.IF").param("_pageSize", "1"));
			assertEquals("LG2", first.at("/object/page/0/pk/transactionId").asText(), first.toString());
			// The second page is asked for as page 2, with the key fields that the first page's
			// link to page 2 carries.
			MockHttpServletRequestBuilder next = get("/igate/dataTransactionLog/list").param("_pageNo", "2");
			// keyUrl is a query string such as "a=x&b=y"; each pair is split at its first '=', and
			// a pair without one would make substring throw.
			for (String pair : first.at("/object/pages/1/keyUrl").asText().split("&"))
				next.param(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			assertEquals("LG1", call(next).at("/object/page/0/pk/transactionId").asText());

			// Both batch rows carry adapter LG.AD, so the unpaged list holds exactly two.
			assertEquals(2, call(get("/igate/batchLog/list").param("adapterId", "LG.AD")).at("/object/page").size());
			// The upper bound given to the minute covers that whole minute
			JsonNode files = call(get("/igate/fileLog/list").param("adapterId", "LG.AD").param("fromLogDateTime", "2001-12-03 10:00:00").param("toLogDateTime",
					"2001-12-03 10:00:00"));
			// Newest first again: f2.txt, logged at 10:00:02, leads f1.txt at 10:00:01.
			assertEquals("f2.txt", files.at("/object/page/0/fileName").asText(), files.toString());
			assertEquals(2, files.at("/object/page").size());
			// A log that is not there
			assertEquals("EMGM0011", call(get("/igate/dataTransactionLog/object").param("pk.transactionDate", "20011203").param("pk.transactionId", "LG9")).at("/error/0/code")
					.asText());
		} finally {
			// Runs even when an assertion above fails, so both tables lose their LG rows in every
			// case.
			jdbc.update("DELETE FROM IGT_DATA_TRANSACTION_LOG WHERE TRANSACTION_ID LIKE 'LG%'");
			jdbc.update("DELETE FROM IGT_BATCH_LOG WHERE LOG_ID LIKE 'LG%'");
		}
	}

	/**
	 * Posts the full key of one reserved schedule, made of instance, time, schedule LG.JOB and
	 * type J, to the given action.
	 */
	private JsonNode schedule(String action, String time) throws Exception {
		return call(post("/igate/reservedSchedule/" + action).param("pk.instanceId", "iGateLG1").param("pk.reserveDateTime", time)
				.param("pk.reserveSchedule", "LG.JOB").param("pk.scheduleType", "J"));
	}

	/**
	 * Looks a row up by instance and time only, which is enough because each seeded row has its
	 * own hour.
	 */
	private String status(String time) {
		return jdbc.queryForObject("SELECT EXECUTE_STATUS FROM IGT_RESERVED_SCHEDULE WHERE INSTANCE_ID = 'iGateLG1' AND RESERVE_DATE_TIME = ?", String.class, time);
	}

	@Test
	void setsReservedSchedulesReadyOrCancelled() throws Exception {
		jdbc.update("DELETE FROM IGT_RESERVED_SCHEDULE WHERE INSTANCE_ID = 'iGateLG1'");
		// One row for each case: E is a failed run, W is a waiting run and A is a running run, one
		// hour apart. Each row gets an exception message and id, so the test can see that the
		// ready move clears them.
		String[][] rows = { { "2001-12-03 10:00:00.000", "E" }, { "2001-12-03 11:00:00.000", "W" }, { "2001-12-03 12:00:00.000", "A" } };
		for (String[] row : rows)
			jdbc.update("INSERT INTO IGT_RESERVED_SCHEDULE (INSTANCE_ID, RESERVE_DATE_TIME, RESERVE_SCHEDULE, SCHEDULE_TYPE, EXECUTE_STATUS, EXCEPTION_MESSAGE, EXCEPTION_ID) "
					+ "VALUES ('iGateLG1', ?, 'LG.JOB', 'J', ?, 'failed', 'LGX')", row[0], row[1]);
		try {
			// A failed run is made ready again without its exception; a waiting one is cancelled
			assertEquals("OK", schedule("updateReady", "2001-12-03 10:00:00.000").at("/response").asText());
			assertEquals("R", status("2001-12-03 10:00:00.000"));
			// queryForObject returns null for a NULL column, so this checks that the ready move
			// cleared EXCEPTION_ID.
			assertEquals(null, jdbc.queryForObject("SELECT EXCEPTION_ID FROM IGT_RESERVED_SCHEDULE WHERE RESERVE_DATE_TIME = '2001-12-03 10:00:00.000' AND INSTANCE_ID = 'iGateLG1'", String.class));
			assertEquals("OK", schedule("updateCancel", "2001-12-03 11:00:00.000").at("/response").asText());
			assertEquals("C", status("2001-12-03 11:00:00.000"));
			// A running one is neither
			JsonNode json = schedule("updateCancel", "2001-12-03 12:00:00.000");
			assertTrue(json.at("/error/0/message").asText().endsWith("Not a valid execute status"), json.toString());
			assertEquals("A", status("2001-12-03 12:00:00.000"));
		} finally {
			jdbc.update("DELETE FROM IGT_RESERVED_SCHEDULE WHERE INSTANCE_ID = 'iGateLG1'");
		}
	}

	@Test
	void sumsLogStatisticsAndWritesTheirWorkbook() throws Exception {
		// Removes only the LG. adapters' statistics, so other rows in the table do not count
		// toward the sums.
		jdbc.update("DELETE FROM IGT_LOG_STATS WHERE ADAPTER_ID LIKE 'LG.%'");
		// Two minutes of one interface from two iLoggers, and a service on another adapter
		Object[][] rows = { { "2001-12-03 10:00", "I", "LG.A1", "LG.IF", "iLoggerLG1", 3, 2, 1, 2, 300, 200 }, { "2001-12-03 10:01", "I", "LG.A1", "LG.IF", "iLoggerLG2", 1, 1, 0, 1, 100, 100 },
				{ "2001-12-03 10:02", "O", "LG.A2", "LG.SV", "iLoggerLG1", 5, 5, 0, 5, 50, 30 } };
		// Each Object[] row fills the eleven placeholders in order, and the other seven numeric
		// columns are set to zero.
		for (Object[] row : rows)
			jdbc.update("INSERT INTO IGT_LOG_STATS (LOG_DATE_TIME, STATS_TYPE, ADAPTER_ID, INTERFACE_SERVICE_ID, LOG_INSTANCE_ID, REQUEST_COUNT, SUCCESS_COUNT, EXCEPTION_COUNT, "
					+ "RESPONSE_COUNT, RESPONSE_TOTAL, RESPONSE_MAX, TIMEOUT_COUNT, FILE_SIZE_TOTAL, FILE_SIZE_MAX, MESSAGE_SUCCESS_COUNT, MESSAGE_EXCEPTION_COUNT, DB_SUCCESS_ROW_COUNT, "
					+ "DB_EXCEPTION_ROW_COUNT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 0, 0, 0, 0, 0)", row);
		try {
			// searchType D groups by day, and a from and to on the same date take in the rows at
			// 10:00 to 10:02. The statsType is a single space and the adapter filter is the prefix
			// LG.
			JsonNode json = call(get("/igate/logStatistics/onlineAdapterList").param("pk.statsType", " ").param("pk.adapterId", "LG.").param("searchType", "D")
					.param("fromDateTime", "2001-12-03 00:00:00").param("toDateTime", "2001-12-03 00:00:00"));
			JsonNode first = json.at("/object/page/0");
			// The day rows fall into one row per adapter: LG.A1 holds both interface minutes and
			// LG.A2 holds the service.
			assertEquals(2, json.at("/object/page").size(), json.toString());
			// LG.A1's two minutes add to 3+1=4 requests, 2+1=3 successes, 1+0=1 exception and
			// 2+1=3 responses. The response total of 300+100=400 is shown as 133, that is 400/3
			// truncated, and the maximum is the larger of 200 and 100.
			assertEquals("2001-12-03 LG.A1 4 3 1 3 133 200", first.at("/pk/logDateTime").asText() + " " + first.at("/pk/adapterId").asText() + " " + first.at("/requestCount").asText()
					+ " " + first.at("/successCount").asText() + " " + first.at("/exceptionCount").asText() + " " + first.at("/responseCount").asText() + " "
					+ first.at("/responseTotal").asText() + " " + first.at("/responseMax").asText());
			// By hour, the services only
			json = call(get("/igate/logStatistics/onlineServiceList").param("pk.statsType", " ").param("searchType", "H").param("fromDateTime", "2001-12-03 10:00:00")
					.param("toDateTime", "2001-12-03 10:00:00").param("pk.interfaceServiceId", "LG."));
			// Hour 10 of LG.SV holds the one service row, with its 5 requests.
			assertEquals("2001-12-03 10 LG.SV 5", json.at("/object/page/0/pk/logDateTime").asText() + " " + json.at("/object/page/0/pk/interfaceServiceId").asText() + " "
					+ json.at("/object/page/0/requestCount").asText(), json.toString());
			// The interface rows of LG.IF are not in this list, although their id also starts with
			// LG.
			assertEquals(1, json.at("/object/page").size());
			// A search without its dates covers today
			assertEquals(0, call(get("/igate/logStatistics/onlineAdapterList").param("pk.statsType", " ").param("pk.adapterId", "LG.").param("searchType", "D"))
					.at("/object/page").size());

			byte[] excel = IManager.mvc().perform(IManager.signed(post("/igate/logStatistics/generateExcelOnlineInterface").param("pk.statsType", "I").param("searchType", "D")
					.param("pk.interfaceServiceId", "LG.").param("fromDateTime", "2001-12-03 00:00:00").param("toDateTime", "2001-12-03 00:00:00"), session)).andReturn()
					.getResponse().getContentAsByteArray();
			// try-with-resources closes the workbook when the checks end, whether they pass or
			// fail.
			try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel))) {
				Sheet sheet = workbook.getSheetAt(0);
				// One header row and one data row: both iLoggers' minutes of LG.IF merge into one
				// row for the day.
				assertEquals(2, sheet.getPhysicalNumberOfRows());
				Row header = sheet.getRow(0), row = sheet.getRow(1);
				// Columns are found by their header text, so the test does not depend on column
				// order; a header that is missing leaves -1, and getCell(-1) then fails.
				int pk = -1, requests = -1;
				for (int c = 0; c < header.getLastCellNum(); c++) {
					if ("pk".equals(header.getCell(c).getStringCellValue()))
						pk = c;
					else if ("requestCount".equals(header.getCell(c).getStringCellValue()))
						requests = c;
				}
				// The count is written as text and equals the 3+1 requests of the two iLoggers.
				assertEquals("4", row.getCell(requests).getStringCellValue());
				// The pk cell holds the row's key as JSON, which is parsed with the marshaller's
				// own ObjectMapper.
				assertEquals("LG.IF", JsonMarshaller.objectMapper.readTree(row.getCell(pk).getStringCellValue()).at("/interfaceServiceId").asText());
			}
		} finally {
			jdbc.update("DELETE FROM IGT_LOG_STATS WHERE ADAPTER_ID LIKE 'LG.%'");
		}
	}

	/**
	 * Deletes each dependent row before the row it names: the reply emulations and properties
	 * before the service, the scenarios before the suite, and the validations before the test
	 * case. Run before and after the test.
	 */
	private void cleanTestData() {
		jdbc.update("DELETE FROM IGT_REPLY_EMULATE WHERE SERVICE_ID = 'LG.SV1'");
		jdbc.update("DELETE FROM IGT_SERVICE_PROPERTY WHERE SERVICE_ID = 'LG.SV1'");
		jdbc.update("DELETE FROM IGT_SERVICE WHERE SERVICE_ID = 'LG.SV1'");
		jdbc.update("DELETE FROM IGT_TEST_SUITE_SCENARIO WHERE TEST_SUITE_ID = 'LG.TS1'");
		jdbc.update("DELETE FROM IGT_TEST_SUITE WHERE TEST_SUITE_ID = 'LG.TS1'");
		jdbc.update("DELETE FROM IGT_TEST_CASE_VALIDATE WHERE INTERFACE_ID = 'LG.IF1'");
		jdbc.update("DELETE FROM IGT_TEST_CASE WHERE INTERFACE_ID = 'LG.IF1'");
	}

	/**
	 * Sends the object as a JSON body together with the ext=1 parameter, the form that every
	 * object write in this test uses.
	 */
	private JsonNode send(MockHttpServletRequestBuilder request, String json) throws Exception {
		return call(request.param("ext", "1").contentType("application/json").content(json));
	}

	@Test
	void savesReplyEmulationsTestCasesAndSuites() throws Exception {
		cleanTestData();
		// The service is seeded directly, because the reply emulation switches a property of an
		// existing service and the test reads that property back.
		jdbc.update("INSERT INTO IGT_SERVICE (SERVICE_ID, ADAPTER_ID, SERVICE_NAME, SERVICE_TYPE, PRIVATE_YN, UPDATE_VERSION) VALUES ('LG.SV1', 'LG.AD', 'LG.SV1', 'S', 'N', 0)");
		try {
			// A reply emulation switches its service's emulate.reply.enable on
			JsonNode json = send(put("/igate/replyEmulate/object"), "{\"pk\":{\"serviceId\":\"LG.SV1\",\"replyId\":\"Normal\"},\"replyGroup\":\"LG\",\"replyData\":\"QUJD\",\"replyYn\":true}");
			assertEquals("LG.SV1", json.at("/object/pk/serviceId").asText(), json.toString());
			// The save itself writes the service property row, set to true, in
			// IGT_SERVICE_PROPERTY.
			assertEquals("true", jdbc.queryForObject("SELECT PROPERTY_VALUE FROM IGT_SERVICE_PROPERTY WHERE SERVICE_ID = 'LG.SV1' AND PROPERTY_KEY = 'emulate.reply.enable'", String.class));
			assertEquals("Normal", call(get("/igate/replyEmulate/referencingService").param("serviceId", "LG.SV1")).at("/object/0/pk/replyId").asText());
			json = call(get("/igate/replyEmulate/object").param("pk.serviceId", "LG.SV1").param("pk.replyId", "Normal"));
			// The reply data comes back as the same text that was sent.
			assertEquals("QUJD", json.at("/object/replyData").asText(), json.toString());
			assertEquals("true", json.at("/object/replyYn").asText());
			// and deleting its last one switches it off
			call(delete("/igate/replyEmulate/object").param("pk.serviceId", "LG.SV1").param("pk.replyId", "Normal"));
			assertEquals("false", jdbc.queryForObject("SELECT PROPERTY_VALUE FROM IGT_SERVICE_PROPERTY WHERE SERVICE_ID = 'LG.SV1' AND PROPERTY_KEY = 'emulate.reply.enable'", String.class));

			// The test case carries one nested validation, which is saved into its own table with
			// the case's key.
			json = send(put("/igate/testCase/object"), "{\"pk\":{\"interfaceId\":\"LG.IF1\",\"testCaseId\":\"TC1\"},\"testInstance\":\"iGateLG1\",\"testCaseGroup\":\"LG\","
					+ "\"testCaseData\":\"QUJD\",\"testCaseValidates\":[{\"pk\":{\"interfaceId\":\"LG.IF1\",\"testCaseId\":\"TC1\",\"testCaseValidateId\":\"V1\"},\"fieldPath\":\"RESULT\",\"validateMethod\":\"E\",\"expectedValue\":\"00\"}]}");
			assertEquals("TC1", json.at("/object/pk/testCaseId").asText(), json.toString());
			// queryForObject expects exactly one validation row for LG.IF1.
			assertEquals("00", jdbc.queryForObject("SELECT EXPECTED_VALUE FROM IGT_TEST_CASE_VALIDATE WHERE INTERFACE_ID = 'LG.IF1'", String.class));
			assertEquals("TC1", call(get("/igate/testCase/referencingInterface").param("interfaceId", "LG.IF1")).at("/object/0/pk/testCaseId").asText());

			// The suite has one scenario, which points at the LG.IF1/TC1 case saved above.
			json = send(put("/igate/testSuite/object"), "{\"testSuiteId\":\"LG.TS1\",\"testSuiteGroup\":\"LG\",\"testSuiteScenario\":[{\"pk\":{\"testSuiteId\":\"LG.TS1\",\"interfaceId\":\"LG.IF1\","
					+ "\"testCaseId\":\"TC1\"},\"testCaseOrder\":1}]}");
			assertEquals("LG.TS1", json.at("/object/testSuiteId").asText(), json.toString());
			// The suite is found again by the key of the test case it uses.
			json = call(get("/igate/testSuite/referencingTestCase").param("pk.interfaceId", "LG.IF1").param("pk.testCaseId", "TC1"));
			assertEquals("LG.TS1", json.at("/object/0/testSuiteId").asText(), json.toString());

			// The same test case again is refused
			assertEquals("EMC00022", send(put("/igate/testCase/object"), "{\"pk\":{\"interfaceId\":\"LG.IF1\",\"testCaseId\":\"TC1\"},\"testCaseGroup\":\"LG\"}").at("/error/0/code").asText());
		} finally {
			// Runs whether the asserts pass or fail, so a failed run leaves no LG rows behind.
			cleanTestData();
		}
	}
}
