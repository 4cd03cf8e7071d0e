/*
 * Calls the console's common page endpoints under /igate/page/common, each as one signed GET with
 * at most one parameter, and checks the answers against the test resources. Bad input comes back
 * as an error code in the JSON body: an unknown locale as FileNotFoundException, and a menuUrl
 * that climbs out with /../ as IllegalArgumentException.
 */
package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * The common page services of the console: message bundle, session check, custom scripts and page information (test
 * resources stand for the web app's files), grid columns, title and logo.
 */
class PageTest {
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Reads param as one name and value pair, so only param[0] and param[1] are sent;
	 * IManager.mvc() runs first so the console exists before signing.
	 */
	private JsonNode call(String path, String... param) throws Exception {
		IManager.mvc();
		return IManager.json(IManager.signed(0 == param.length ? get("/igate/page/common" + path) : get("/igate/page/common" + path).param(param[0], param[1]), session));
	}

	@Test
	void servesThePageFiles() throws Exception {
		JsonNode json = call("/messages", "locale", "en");
		assertTrue(json.get("object").isObject(), json.toString());
		assertEquals("FileNotFoundException", call("/messages", "locale", "xx").at("/error/0/code").asText());
		assertEquals("true", call("/validateSession").get("object").asText());
		assertEquals("var customImport = 1;\n", call("/setInfo", "menuUrl", "/import/page").get("object").asText());
		assertEquals("IllegalArgumentException", call("/setInfo", "menuUrl", "/../WEB-INF/pageInfo/import/page").at("/error/0/code").asText());
		assertEquals("var pageInfoImport = 1;\n", call("/pageInfo", "menuUrl", "/import/page").get("object").asText());
		// A custom page answers popupId and viewMode at the top level of the body rather than
		// under object.
		json = call("/custom/import/page.html", "popupId", "p1");
		assertEquals("p1", json.get("popupId").asText(), json.toString());
		assertEquals("View", json.get("viewMode").asText());
		assertTrue(call("/columns").get("object").asText().contains("<columns/>"));
		assertEquals("[dev] - iManager", call("/title").get("object").asText());
		assertTrue(call("/logoFileName", "type", "login").get("object").isNull());
	}
}
