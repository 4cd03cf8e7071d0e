/*
 * Drives the create, list, read, update and delete handlers over HTTP through the IManager
 * fixture, using one signed-in session per test instance. Rows with the T8 prefix are cleaned
 * before and after each test, by plain SQL. Paging is checked by following the keyUrl of the next
 * page that the first page returns. Errors are read from the code at /error/0/code of the JSON
 * answer.
 */
package com.quaredex.imanager.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The inherited handlers of the console's controllers, through the dispatcher of the real iManager context.
 */
class DaoControllerTest {
	/**
	 * JUnit builds a new instance for each test, so each test method gets its own session.
	 */
	private final MockHttpSession session = new MockHttpSession();

	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	@Test
	void createsListsByPageAndDeletesAdapters() throws Exception {
		IManager.jdbc().update("DELETE FROM igt_adapter WHERE adapter_id LIKE 'T8.%'");
		for (String id : new String[] { "T8.A1", "T8.A2", "T8.A3" })
			assertEquals("success", call(put("/igate/adapter/object").param("adapterId", id).param("adapterType", "HTTP").param("charset", "UTF-8")
					.param("endian", "B").param("queueMode", "N").param("queueLogLevel", "INFO")).get("result").asText());
		// Creating the same id a second time is refused with EMC00022 instead of success.
		assertEquals("EMC00022", call(put("/igate/adapter/object").param("adapterId", "T8.A1").param("adapterType", "HTTP")
				.param("charset", "UTF-8").param("endian", "B").param("queueMode", "N").param("queueLogLevel", "INFO")).at("/error/0/code").asText());

		// With a page size of 2 and three matching ids, the first page holds T8.A1 and T8.A2.
		JsonNode first = call(get("/igate/adapter/list").param("adapterId", "T8.").param("_pageSize", "2")).get("object");
		assertEquals("T8.A1,T8.A2", ids(first.get("page"), "adapterId"));
		// The second page's keyUrl carries the key of its first row, "adapterId=T8.A3", and is
		// used with _pageNo to fetch it.
		assertEquals("adapterId=T8.A3", first.at("/pages/1/keyUrl").asText());
		JsonNode second = call(get("/igate/adapter/list?adapterId=T8.A3").param("_pageNo", "2")).get("object");
		assertEquals("T8.A3", ids(second.get("page"), "adapterId"));

		for (String id : new String[] { "T8.A1", "T8.A2", "T8.A3" })
			assertEquals("success", call(delete("/igate/adapter/object").param("adapterId", id)).get("result").asText());
		// After the deletes, reading T8.A1 returns EMGM0011.
		assertEquals("EMGM0011", call(get("/igate/adapter/object").param("adapterId", "T8.A1")).at("/error/0/code").asText());
	}

	@Test
	void refusesStaleAndUnprivilegedRecordUpdates() throws Exception {
		IManager.jdbc().update("DELETE FROM igt_record WHERE record_id = 'T8.R1'");
		try {
			assertEquals("success", call(record(put("/igate/record/object"))).get("result").asText());
			// Version 0 is refused as stale with EMC00023, while version 1 passes that check
			// below, so the created row holds version 1.
			assertEquals("EMC00023", call(record(post("/igate/record/object")).param("updateVersion", "0")).at("/error/0/code").asText());
			// The privilege is changed directly in the database, so the following update with the
			// right version fails only on privilege.
			IManager.jdbc().update("UPDATE igt_record SET privilege_id = 'Other' WHERE record_id = 'T8.R1'");
			assertEquals("NoPrivilegeException", call(record(post("/igate/record/object")).param("updateVersion", "1")).at("/error/0/code").asText());
		} finally {
			IManager.jdbc().update("DELETE FROM igt_record WHERE record_id = 'T8.R1'");
		}
	}

	private static MockHttpServletRequestBuilder record(MockHttpServletRequestBuilder request) {
		return request.param("recordId", "T8.R1").param("privilegeId", "Default").param("privateYn", "N").param("recordType", "c")
				.param("recordGroup", "T8");
	}

	@Test
	void readsLogsByPageNewestFirst() throws Exception {
		IManager.jdbc().update("DELETE FROM igt_batch_log WHERE log_id LIKE 'T8.%'");
		try {
			// The log times end in 1, 2 and 3, and the ids are T8.L1 to T8.L3, so newest first
			// means L3, L2, L1.
			for (int i = 1; i <= 3; i++)
				IManager.jdbc().update("INSERT INTO igt_batch_log (log_date_time, log_id, adapter_id, file_sequence, table_sequence) VALUES (?, ?, 'T8.AD', 0, 0)",
						"2026121200000" + i, "T8.L" + i);
			JsonNode first = call(get("/igate/batchLog/list").param("adapterId", "T8.AD").param("_pageSize", "2")).get("object");
			assertEquals("T8.L3,T8.L2", ids(first.get("page"), "pk"));
			// The next page is fetched by appending the first page's keyUrl to the query string.
			JsonNode second = call(MockMvcRequestBuilders.get("/igate/batchLog/list?" + first.at("/pages/1/keyUrl").asText()).param("_pageNo", "2"))
					.get("object");
			assertEquals("T8.L1", ids(second.get("page"), "pk"));
		} finally {
			IManager.jdbc().update("DELETE FROM igt_batch_log WHERE log_id LIKE 'T8.%'");
		}
	}

	/**
	 * Joins the values with commas; for "pk" it reads the nested /pk/logId, otherwise the named
	 * field.
	 */
	private static String ids(JsonNode page, String property) {
		StringBuilder ids = new StringBuilder();
		for (JsonNode row : page)
			ids.append(0 == ids.length() ? "" : ",").append("pk".equals(property) ? row.at("/pk/logId").asText() : row.get(property).asText());
		return ids.toString();
	}
}
