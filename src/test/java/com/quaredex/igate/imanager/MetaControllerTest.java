/*
 * Each test drives the meta screens through requests signed on one shared mock session and checks
 * the JSON answer and the table rows behind it. The TYPES table drives the main loop: for each
 * type it holds the URL, the table, the condition on the test's rows, the creation fields and the
 * update field, and with() turns those field strings into request parameters. refresh() turns the
 * answer of a write into one comparable string, and clean() removes every row the tests can
 * create, both before and after each test.
 */
package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The meta types over HTTP: each is created, listed, read, updated and deleted through its URLs, and each write of a
 * cached type is answered by the runtimes' refresh over JMX, one result per instance; the seeded iGate row names a JMX
 * address nothing listens on, so its result is a failure while the save stands. The list pages by key; a missing
 * required field, a duplicate key or rule priority and a user without the write privilege are refused; restriction
 * rules are renumbered in priority order and page by it; a mapping dictionary's details are saved, replaced and deleted with it.
 */
class MetaControllerTest {
	/**
	 * URL, table, the condition on the table's MA rows, the fields of a new object and the field an update changes;
	 * types whose saves refresh no runtime are marked uncached.
	 */
	private static final String[][] TYPES = { //
			{ "/igate/exceptionCode", "igt_exception_code", "exception_code = 'MA.E1'", "exceptionCode=MA.E1", "exceptionDesc=two" },
			{ "/igate/adapter", "igt_adapter", "adapter_id = 'MA.A1'", "adapterId=MA.A1&charset=UTF-8&endian=B&queueMode=N&queueLogLevel=INFO",
					"adapterDesc=two" },
			{ "/igate/connector", "igt_connector", "connector_id = 'MA.C1'",
					"connectorId=MA.C1&connectorType=Socket&connectorLogLevel=INFO&connectorStartYn=N&requestDirection=I", "connectorDesc=two" },
			{ "/igate/instance", "igt_instance", "instance_id = 'MA.I1'",
					"instanceId=MA.I1&instanceType=A&logLevel=INFO&instanceAddress=127.0.0.1&instanceNode=MA&downStatus=N", "logLevel=DEBUG", "uncached" },
			{ "/igate/activity", "igt_activity", "activity_id = 'MA.Act1'",
					"activityId=MA.Act1&activityType=C&activityClassName=x.Y&activityLogLevel=INFO&activityGroup=MA", "activityDesc=two" },
			{ "/igate/job", "igt_job", "job_id = 'MA.J1'", "jobId=MA.J1&operationId=MA.Op&jobType=C&cronExpression=0 0 0 * * ?&jobLogLevel=INFO",
					"jobDesc=two" },
			{ "/igate/calendar", "igt_calendar", "calendar_id = 'MA.Cal1'", "calendarId=MA.Cal1", "calendarDesc=two" },
			{ "/igate/interfacePolicy", "igt_interface_policy", "adapter_id = 'MA.A1'", "pk.adapterId=MA.A1&pk.interfaceType=O&operationId=MA.Op",
					"operationId=MA.Op2" },
			{ "/igate/servicePolicy", "igt_service_policy", "adapter_id = 'MA.A1'", "pk.adapterId=MA.A1&pk.serviceType=S&activityId=MA.Act",
					"activityId=MA.Act2" },
			{ "/igate/interfaceRecognize", "igt_interface_recognize", "adapter_id = 'MA.A1'", "pk.adapterId=MA.A1&pk.telegramValue=MA1&interfaceId=MA.I",
					"interfaceId=MA.I2" },
			{ "/igate/serviceRecognize", "igt_service_recognize", "adapter_id = 'MA.A1'", "pk.adapterId=MA.A1&pk.telegramValue=MA1&serviceId=MA.S",
					"serviceId=MA.S2" },
			{ "/igate/interfaceRestriction", "igt_interface_restriction", "rule_id = 'MA.R1'",
					"ruleId=MA.R1&rulePriority=9001&whitelistYn=N&startTime=000000&endTime=235959&restrictionMessage=no&enableYn=N", "restrictionMessage=two" },
			{ "/igate/serviceRestriction", "igt_service_restriction", "rule_id = 'MA.R1'",
					"ruleId=MA.R1&rulePriority=9001&whitelistYn=N&startTime=000000&endTime=235959&restrictionMessage=no&enableYn=N", "restrictionMessage=two" },
			{ "/igate/onlineHeaderMappingPolicy", "igt_online_header_mapping", "interface_adapter_id = 'MA.A1'",
					"pk.interfaceAdapterId=MA.A1&pk.serviceAdapterId=MA.A2", "requestMappingId=MA.M2" },
			{ "/igate/mappingDictionary", "igt_mapping_dictionary", "dictionary_name = 'MA.D1'", "dictionaryName=MA.D1", "dictionaryDesc=two", "uncached" },
			{ "/igate/javaProject", "igt_java_project", "project_id = 'MA.P1'", "projectId=MA.P1&projectType=A&projectArtifact=x", "projectDesc=two" },
			{ "/igate/threadPool", "igt_thread_pool", "thread_pool_id = 'MA.TP1'", "threadPoolId=MA.TP1&threadMin=1&threadMax=2", "threadPoolDesc=two" },
			{ "/igate/standardCode", "igt_standard_code", "adapter_id = 'MA.A1'", "pk.adapterId=MA.A1&pk.standardCode=MA1", "message1=two" },
			{ "/igate/message", "igt_message", "message_code = 'MA1'", "pk.messageCode=MA1&pk.messageLocale=ko&messageCategory=MA&messageFormat=one",
					"messageFormat=two", "uncached" },
			{ "/igate/externalLine", "igt_external_line", "external_line_id = 'MA.L1'", "externalLineId=MA.L1", "externalLineDesc=two", "uncached" },
			{ "/igate/transactionContext", "igt_transaction_context", "variable_id = 'MA.V1'", "variableId=MA.V1&variableType=String",
					"variableDesc=two" },
			{ "/igate/fieldMeta", "igt_field_meta", "meta_domain = 'MA'", "pk.metaDomain=MA&pk.fieldId=MA1&fieldName=one&fieldType=S", "fieldDesc=two",
					"uncached" } };

	/**
	 * Shared by every signed call, so the tests that use call run as that session's user; the
	 * privilege test builds its own session.
	 */
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Signs the request on the shared session and parses the JSON answer.
	 */
	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	/**
	 * The request with the fields "a=1&amp;b=2", a later value of a field replacing an earlier one.
	 */
	private static MockHttpServletRequestBuilder with(MockHttpServletRequestBuilder request, String... fields) {
		// The map holds one value per name. For example, with(req, "a=1&b=2", "b=3") sends a=1 and
		// b=3, with a keeping its first position.
		Map<String, String> params = new LinkedHashMap<>();
		for (String field : fields)
			for (String pair : field.split("&"))
				params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		// param adds a value to any that a name already has, so the map is what keeps an update
		// field given twice to one value.
		params.forEach(request::param);
		return request;
	}

	/**
	 * The refresh results of a write: none for an uncached type, else the seeded iGate's, a failure.
	 */
	private static String refresh(JsonNode json, boolean cached) {
		// The write itself must report success; only then are the refresh results looked at.
		assertEquals("success", json.get("result").asText(), json.toString());
		// An uncached type gets back its response as text, which the caller expects to be "[]".
		if (!cached)
			return json.get("response").toString();
		// A cached type returns the success flag of the iGate instance's result, which the caller
		// expects to be "false".
		for (JsonNode result : json.get("response"))
			if ("iGate".equals(result.get("instanceId").asText()))
				return result.get("success").asText();
		// With no iGate entry the whole body is returned, which cannot equal the expected flag, so
		// the assertion fails and shows the body.
		return json.toString();
	}

	private static void clean() {
		// Removes the dictionary details before the dictionary rows that the loop below deletes.
		IManager.jdbc().update("DELETE FROM igt_mapping_dictionary_detail WHERE dictionary_name = 'MA.D1'");
		for (String[] type : TYPES)
			IManager.jdbc().update("DELETE FROM " + type[1] + " WHERE " + type[2]);
		// MA.E2 and the rule ids MA.R2 and MA.R3 come from the paging and reorder tests and are
		// not in TYPES.
		IManager.jdbc().update("DELETE FROM igt_exception_code WHERE exception_code = 'MA.E2'");
		for (String table : new String[] { "igt_interface_restriction", "igt_service_restriction" })
			IManager.jdbc().update("DELETE FROM " + table + " WHERE rule_id LIKE 'MA.%'");
	}

	@Test
	void savesEveryMetaTypeAndRefreshesRuntimes() throws Exception {
		clean();
		try {
			for (String[] type : TYPES) {
				// A cached type has five entries; an uncached one has a sixth, "uncached".
				boolean cached = 5 == type.length;
				// The update field is split at its first '='. For example, "exceptionDesc=two"
				// gives the field exceptionDesc and the value two.
				String expected = cached ? "false" : "[]", field = type[4].substring(0, type[4].indexOf('=')), value = type[4].substring(field.length() + 1);
				// Creates the object from its fields and checks the refresh results of the write.
				assertEquals(expected, refresh(call(with(put(type[0] + "/object"), type[3])), cached), type[0]);
				// Listing with the new object's fields as filters from page 0 finds exactly that
				// one row.
				assertEquals(1, call(with(get(type[0] + "/list").param("_pageNo", "0"), type[3])).at("/object/page").size(), type[0]);
				// The update sends the key fields together with the changed field, which is added
				// to or replaces the value from type[3].
				assertEquals(expected, refresh(call(with(post(type[0] + "/object"), type[3], type[4])), cached), type[0]);
				// Reading the object back by its key shows the updated value.
				assertEquals(value, call(with(get(type[0] + "/object"), type[3])).at("/object/" + field).asText(), type[0]);
				assertEquals(expected, refresh(call(with(delete(type[0] + "/object"), type[3])), cached), type[0]);
				// After the delete, none of the type's test rows remain in its table.
				assertEquals(0, IManager.jdbc().queryForObject("SELECT COUNT(*) FROM " + type[1] + " WHERE " + type[2], Integer.class), type[0]);
			}
		} finally {
			clean();
		}
	}

	@Test
	void refusesAMissingFieldAndPagesTheList() throws Exception {
		clean();
		try {
			// A write without the key exceptionCode is refused as EMC00020.
			assertEquals("EMC00020", call(put("/igate/exceptionCode/object").param("exceptionDesc", "x")).at("/error/0/code").asText());
			call(put("/igate/exceptionCode/object").param("exceptionCode", "MA.E1"));
			call(put("/igate/exceptionCode/object").param("exceptionCode", "MA.E2"));
			// Writing MA.E2 a second time is refused as EMC00022.
			assertEquals("EMC00022", call(put("/igate/exceptionCode/object").param("exceptionCode", "MA.E2")).at("/error/0/code").asText());
			// The filter MA.E with one row a page gives MA.E1 first.
			JsonNode first = call(get("/igate/exceptionCode/list").param("exceptionCode", "MA.E").param("_pageSize", "1"));
			assertEquals("MA.E1", first.at("/object/page/0/exceptionCode").asText(), first.toString());
			String link = first.at("/object/pages/1/keyUrl").asText();
			// The link to page 2 carries the key of the row it starts at.
			assertEquals("exceptionCode=MA.E2", link);
			// with() splits the link back into parameters.
			JsonNode second = call(with(get("/igate/exceptionCode/list").param("_pageNo", "2"), link));
			assertEquals("MA.E2", second.at("/object/page/0/exceptionCode").asText(), second.toString());
		} finally {
			clean();
		}
	}

	@Test
	void reordersAndPagesRestrictionRules() throws Exception {
		clean();
		try {
			for (String type : new String[] { "interface", "service" }) {
				String url = "/igate/" + type + "Restriction", table = "igt_" + type + "_restriction";
				// MA.R1 goes in at priority 9002 and MA.R2 at 9001.
				for (String rule : new String[] { "ruleId=MA.R1&rulePriority=9002", "ruleId=MA.R2&rulePriority=9001" })
					call(with(put(url + "/object"), "whitelistYn=N&startTime=000000&endTime=235959&restrictionMessage=no&enableYn=N", rule));
				// MA.R3 asks for priority 9001, which MA.R2 already holds, and is refused as
				// EMC00022.
				assertEquals("EMC00022", call(with(put(url + "/object"), "ruleId=MA.R3&rulePriority=9001&whitelistYn=N&startTime=000000"
						+ "&endTime=235959&restrictionMessage=no&enableYn=N")).at("/error/0/code").asText(), url);
				assertEquals("OK", call(get(url + "/reorder").param("ruleId", "MA.")).get("response").asText(), url);
				// Reordering renumbers by priority: MA.R2, at 9001, becomes 5, and MA.R1, at 9002,
				// becomes 10.
				assertEquals("[MA.R2, MA.R1]", IManager.jdbc().queryForList("SELECT rule_id FROM " + table + " WHERE rule_id LIKE 'MA.%' AND rule_priority IN (5, 10)"
						+ " ORDER BY rule_priority", String.class).toString(), url);
				JsonNode first = call(get(url + "/list").param("ruleId", "MA.").param("_pageSize", "1"));
				assertEquals("MA.R2", first.at("/object/page/0/ruleId").asText(), first.toString());
				// The list pages by priority, so the next page's link carries both the rule id and
				// the new priority 10.
				assertEquals("ruleId=MA.R1&rulePriority=10", first.at("/object/pages/1/keyUrl").asText(), first.toString());
				assertEquals("MA.R1", call(with(get(url + "/list").param("_pageNo", "2"), first.at("/object/pages/1/keyUrl").asText())).at("/object/page/0/ruleId").asText(), url);
			}
		} finally {
			clean();
		}
	}

	@Test
	void refusesWritesToAUserWithoutTheWritePrivilege() throws Exception {
		clean();
		MockHttpSession viewer = new MockHttpSession();
		// The viewer session is built by hand, holding a security context with the authorities
		// ROLE_AdapterEditor and Default, and its requests are sent unsigned.
		viewer.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, new SecurityContextImpl(
				new UsernamePasswordAuthenticationToken("viewer", null, AuthorityUtils.createAuthorityList("ROLE_AdapterEditor", "Default"))));
		try {
			JsonNode json = IManager.json(put("/igate/exceptionCode/object").param("exceptionCode", "MA.E1").session(viewer));
			assertEquals("NoPrivilegeException", json.at("/error/0/code").asText(), json.toString());
			// The refused write left no row behind.
			assertEquals(0, IManager.jdbc().queryForObject("SELECT COUNT(*) FROM igt_exception_code WHERE exception_code = 'MA.E1'", Integer.class));
			// The screen opens in View mode for the viewer and in Open mode for the signed
			// session.
			assertEquals("View", IManager.json(get("/igate/exceptionCode").session(viewer)).get("viewMode").asText());
			assertEquals("Open", call(get("/igate/exceptionCode")).get("viewMode").asText());
		} finally {
			clean();
		}
	}

	@Test
	void savesAMappingDictionaryWithItsDetails() throws Exception {
		clean();
		// One detail as JSON, filled in with a target field path and a mapping expression.
		String detail = "{\"pk\":{\"targetFieldPath\":\"%s\"},\"mappingExpression\":\"%s\"}";
		// Reads the details back as path=expression, sorted by the first column so the list order
		// is fixed.
		String details = "SELECT target_field_path || '=' || mapping_expression FROM igt_mapping_dictionary_detail WHERE dictionary_name = 'MA.D1' ORDER BY 1";
		try {
			String body = "{\"dictionaryName\":\"MA.D1\",\"mappingDictionaryDetails\":[" + String.format(detail, "a", "1") + "," + String.format(detail, "b", "2") + "]}";
			JsonNode json = call(put("/igate/mappingDictionary/object").param("ext", "1").contentType(MediaType.APPLICATION_JSON).content(body));
			assertEquals("success", json.get("result").asText(), json.toString());
			assertEquals("[a=1, b=2]", IManager.jdbc().queryForList(details, String.class).toString());
			body = "{\"dictionaryName\":\"MA.D1\",\"mappingDictionaryDetails\":[" + String.format(detail, "b", "3") + "]}";
			// The update sends only b=3, which replaces the whole set of details, so a=1 is gone.
			json = call(post("/igate/mappingDictionary/object").param("ext", "1").contentType(MediaType.APPLICATION_JSON).content(body));
			assertEquals("success", json.get("result").asText(), json.toString());
			assertEquals("[b=3]", IManager.jdbc().queryForList(details, String.class).toString());
			json = call(get("/igate/mappingDictionary/get").param("ext", "1").contentType(MediaType.APPLICATION_JSON).content("{\"dictionaryName\":\"MA.D1\"}"));
			assertEquals("3", json.at("/object/mappingDictionaryDetails/0/mappingExpression").asText(), json.toString());
			// Deleting the dictionary by its name also removes its details, as the empty list
			// below shows.
			call(delete("/igate/mappingDictionary/object").param("dictionaryName", "MA.D1"));
			assertEquals("[]", IManager.jdbc().queryForList(details, String.class).toString());
		} finally {
			clean();
		}
	}
}
