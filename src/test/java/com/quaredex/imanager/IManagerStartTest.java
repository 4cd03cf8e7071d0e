/*
 * Exercises the shared IManager fixture, which builds the real context once per JVM. A signed-in
 * adapter list returns a row inserted by plain SQL. A page path under /app is forwarded to
 * /index.htm. A request without credentials is redirected to the sign-in page.
 */
package com.quaredex.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * iManager starts behind the licence: a signed-in list answers JSON, /app/** forwards to the page, an unsigned
 * request is sent to the sign-in.
 */
class IManagerStartTest {

	@Test
	void listsAdaptersSignedIn() throws Exception {
		// The row is deleted before the insert, so one left by an earlier run does not break it.
		IManager.jdbc().update("DELETE FROM igt_adapter WHERE adapter_id = ?", "T9.A1");
		IManager.jdbc().update("INSERT INTO igt_adapter (adapter_id, adapter_type, charset, endian, queue_mode, queue_log_level) VALUES (?, ?, ?, ?, ?, ?)",
				"T9.A1", "HTTP", "UTF-8", "B", "N", "INFO");
		try {
			// The filter value "T9." matches the inserted id T9.A1.
			JsonNode json = IManager.json(IManager.signed(get("/igate/adapter/list").param("adapterId", "T9."), new MockHttpSession()));
			assertEquals("success", json.get("result").asText(), json.toString());
			// The pointer reads the adapterId of the first row in object.page; the whole JSON is
			// the failure message.
			assertEquals("T9.A1", json.at("/object/page/0/adapterId").asText(), json.toString());
		} finally {
			IManager.jdbc().update("DELETE FROM igt_adapter WHERE adapter_id = ?", "T9.A1");
		}
	}

	@Test
	void forwardsAppToIndex() throws Exception {
		MockHttpServletResponse response = IManager.mvc().perform(IManager.signed(get("/app/adapter/list"), new MockHttpSession())).andReturn()
				.getResponse();
		assertEquals("/index.htm", response.getForwardedUrl());
	}

	@Test
	void refusesUnsigned() throws Exception {
		MockHttpServletResponse response = IManager.mvc().perform(get("/igate/adapter/list")).andReturn().getResponse();
		// With no Authorization header, the security filter answers 302 instead of the list.
		assertEquals(302, response.getStatus());
		assertTrue(response.getRedirectedUrl().endsWith("/login"));
	}
}
