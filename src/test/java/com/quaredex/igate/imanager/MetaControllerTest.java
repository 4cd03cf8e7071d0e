package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A cached meta type over HTTP: each write is answered by the runtimes' refresh over JMX, one result per instance; the
 * seeded iGate row names a JMX address nothing listens on, so its result is a failure while the save stands.
 */
class MetaControllerTest {
	private final MockHttpSession session = new MockHttpSession();

	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	private static String iGateResult(JsonNode json) {
		for (JsonNode result : json.get("response"))
			if ("iGate".equals(result.get("instanceId").asText()))
				return result.get("success").asText();
		return json.toString();
	}

	@Test
	void savesExceptionCodesAndRefreshesRuntimes() throws Exception {
		IManager.jdbc().update("DELETE FROM igt_exception_code WHERE exception_code = 'T7.E1'");
		try {
			assertEquals("EMC00020", call(put("/igate/exceptionCode/object").param("exceptionDesc", "x")).at("/error/0/code").asText());
			JsonNode json = call(put("/igate/exceptionCode/object").param("exceptionCode", "T7.E1").param("exceptionDesc", "one"));
			assertEquals("success", json.get("result").asText(), json.toString());
			assertEquals("false", iGateResult(json));
			assertEquals("false", iGateResult(call(post("/igate/exceptionCode/object").param("exceptionCode", "T7.E1").param("exceptionDesc", "two"))));
			assertEquals("two", call(get("/igate/exceptionCode/list").param("exceptionCode", "T7.E1")).at("/object/page/0/exceptionDesc").asText());
			assertEquals("false", iGateResult(call(delete("/igate/exceptionCode/object").param("exceptionCode", "T7.E1"))));
			assertEquals(0, IManager.jdbc().queryForObject("SELECT COUNT(*) FROM igt_exception_code WHERE exception_code = 'T7.E1'", Integer.class));
		} finally {
			IManager.jdbc().update("DELETE FROM igt_exception_code WHERE exception_code = 'T7.E1'");
		}
	}
}
