/*
 * Reads the Order.wsdl resource through the struct endpoint and checks the SOAP action it finds.
 * It then calls regist without an adapter id, expecting an error on that field, and calls it again
 * with one, expecting success. The stored service properties and the request and response
 * sub-record fields are checked in the database. The rows are removed before the test and again in
 * a finally block, so a failed run leaves nothing behind.
 */
package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * A WSDL document read by /igate/webservice/struct becomes, by /regist, a service with its SOAP properties and its
 * request and response records, the schema's elements as embedded sub-records.
 */
class WebServiceImportTest {
	private final MockHttpSession session = new MockHttpSession();

	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	/**
	 * Deletes by id prefix, which also covers the "IMS1I@..." and "IMS1O@..." sub-records.
	 */
	private static void clean(JdbcTemplate jdbc) {
		jdbc.update("DELETE FROM igt_service_property WHERE service_id = 'IMS1'");
		jdbc.update("DELETE FROM igt_service WHERE service_id = 'IMS1'");
		jdbc.update("DELETE FROM igt_field WHERE record_id LIKE 'IMS1%'");
		jdbc.update("DELETE FROM igt_record WHERE record_id LIKE 'IMS1%'");
	}

	/**
	 * adapterId is left out, so a test can send it bare to see validation fail or add the
	 * parameter to make it pass.
	 */
	private MockHttpServletRequestBuilder regist() {
		return post("/igate/webservice/regist").param("service", "OrderService").param("endpoint", "OrderPort").param("operation", "GetOrder")
				.param("serviceId", "IMS1").param("serviceName", "IM").param("serviceType", "S").param("privilegeId", "Default")
				.param("serviceGroup", "IM").param("requestRecordId", "IMS1I").param("responseRecordId", "IMS1O");
	}

	@Test
	void registersAServiceFromAWsdl() throws Exception {
		JdbcTemplate jdbc = IManager.jdbc();
		clean(jdbc);
		try {
			// The resource's URL string is sent as the address, so the document comes from the
			// test classpath.
			JsonNode json = call(post("/igate/webservice/struct").param("address", getClass().getResource("/webservice/Order.wsdl").toString()));
			assertEquals("urn:import#GetOrder", json.at("/object/serviceList/0/operationList/0/soapAction").asText(), json.toString());
			assertEquals("adapterId", call(regist()).at("/error/0/field").asText());
			json = call(regist().param("adapterId", "IM.A1"));
			assertEquals("success", json.get("result").asText(), json.toString());
			// Ordered by property key, giving the SOAP action first and the path second.
			assertEquals(List.of("urn:import#GetOrder", "/soap/order"),
					jdbc.queryForList("SELECT property_value FROM igt_service_property WHERE service_id = 'IMS1' ORDER BY property_key", String.class));
			// The join only matches record ids that have "@" after the service's request or
			// response record id, so only the embedded element records are listed.
			assertEquals(List.of("IMS1I@GetOrder/item/V", "IMS1I@GetOrder/orderNo/N", "IMS1O@GetOrderResponse/amount/N"),
					jdbc.queryForList("SELECT f.record_id || '/' || field_id || '/' || array_type FROM igt_field f JOIN igt_service s ON f.record_id LIKE s.request_record_id || '@%' "
							+ "OR f.record_id LIKE s.response_record_id || '@%' WHERE s.service_id = 'IMS1' ORDER BY 1", String.class));
		} finally {
			clean(jdbc);
		}
	}
}
