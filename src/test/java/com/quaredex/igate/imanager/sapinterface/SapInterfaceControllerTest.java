/*
 * Reads the Z_IGATE_ORDER function's structure through the interface endpoints and registers
 * interface IMI1. It then checks the recognize row and every request and response field. The same
 * structure read through the service endpoints registers service IMS2, which gets an sap.function
 * property and the same eight request fields. Both regist calls are tried once without a required
 * field to see the validation error. clean runs before and after in a finally block.
 */
package com.quaredex.igate.imanager.sapinterface;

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
 * The SAP function structure, read from the stand-in SAP system (stubs/), becomes the request and response records of
 * an interface recognized by the function's name (/igate/sapInterface) or of a service calling it (/igate/sapService);
 * its structures and tables become embedded sub-records.
 */
class SapInterfaceControllerTest {
	private final MockHttpSession session = new MockHttpSession();

	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	/**
	 * Connection parameters and the function name, shared by the interface and the service flow,
	 * where uri is the endpoint prefix.
	 */
	private static MockHttpServletRequestBuilder struct(String uri) {
		return post(uri + "/struct").param("client", "100").param("user", "user").param("passwd", "secret").param("ashost", "127.0.0.1")
				.param("sysnr", "00").param("functionName", "Z_IGATE_ORDER");
	}

	private static void clean(JdbcTemplate jdbc) {
		// Removes the interface's dependent rows before the igt_interface row itself.
		for (String table : new String[] { "igt_interface_recognize", "igt_interface_response", "igt_interface_property", "igt_interface" })
			jdbc.update("DELETE FROM " + table + " WHERE interface_id = 'IMI1'");
		jdbc.update("DELETE FROM igt_service_property WHERE service_id = 'IMS2'");
		jdbc.update("DELETE FROM igt_service WHERE service_id = 'IMS2'");
		jdbc.update("DELETE FROM igt_field WHERE record_id LIKE 'IMI1%' OR record_id LIKE 'IMS2%'");
		jdbc.update("DELETE FROM igt_record WHERE record_id LIKE 'IMI1%' OR record_id LIKE 'IMS2%'");
	}

	private List<String> fields(JdbcTemplate jdbc, String records) {
		return jdbc.queryForList("SELECT record_id || '/' || field_id || '/' || field_type || array_type FROM igt_field WHERE record_id LIKE ? ORDER BY 1",
				String.class, records);
	}

	/**
	 * serviceType is left out, so the first regist call can check that it is required.
	 */
	private static MockHttpServletRequestBuilder registService() {
		return post("/igate/sapService/regist").param("serviceId", "IMS2").param("serviceName", "IM").param("adapterId", "IM.A1")
				.param("privilegeId", "Default").param("serviceGroup", "IM").param("requestRecordId", "IMS2I").param("responseRecordId", "IMS2O");
	}

	@Test
	void registersAnInterfaceAndAServiceFromAFunction() throws Exception {
		JdbcTemplate jdbc = IManager.jdbc();
		clean(jdbc);
		try {
			// struct and the regist that follows are sent with the same session.
			assertEquals("Z_IGATE_ORDER", call(struct("/igate/sapInterface")).at("/object/interfaceName").asText());
			JsonNode json = call(post("/igate/sapInterface/regist").param("interfaceId", "IMI1").param("interfaceName", "IM").param("adapterId", "IM.A1")
					.param("privilegeId", "Default").param("interfaceGroup", "IM").param("interfaceType", "S").param("scheduleType", "N")
					.param("disabledYn", "N").param("requestRecordId", "IMI1I").param("responseRecordId", "IMI1O"));
			assertEquals("success", json.get("result").asText(), json.toString());
			// The interface is recognized when adapter IM.A1 receives the function's name as its
			// telegram value.
			assertEquals("IMI1", jdbc.queryForObject("SELECT interface_id FROM igt_interface_recognize WHERE adapter_id = 'IM.A1' AND telegram_value = 'Z_IGATE_ORDER'",
					String.class));
			// HEADER and ITEMS are type R fields of IMI1I, with array types N and V, and their own
			// fields sit in IMI1I@HEADER and IMI1I@ITEMS.
			assertEquals(List.of("IMI1I/CUSTOMER/TN", "IMI1I/HEADER/RN", "IMI1I/ITEMS/RV", "IMI1I/ORDER_DATE/pN", "IMI1I@HEADER/CHANNEL/TN",
					"IMI1I@HEADER/PRIORITY/IN", "IMI1I@ITEMS/MATERIAL/TN", "IMI1I@ITEMS/QUANTITY/IN"), fields(jdbc, "IMI1I%"));
			assertEquals(List.of("IMI1O/AMOUNT/NN", "IMI1O/ITEMS/RV", "IMI1O/ORDER_NO/TN", "IMI1O/STATUS/IN", "IMI1O@ITEMS/MATERIAL/TN", "IMI1O@ITEMS/QUANTITY/IN"),
					fields(jdbc, "IMI1O%"));

			assertEquals("success", call(struct("/igate/sapService")).get("result").asText());
			assertEquals("serviceType", call(registService()).at("/error/0/field").asText());
			json = call(registService().param("serviceType", "S"));
			assertEquals("success", json.get("result").asText(), json.toString());
			assertEquals("Z_IGATE_ORDER", jdbc.queryForObject("SELECT property_value FROM igt_service_property WHERE service_id = 'IMS2' AND property_key = 'sap.function'",
					String.class));
			// Eight, the same count as the interface's request fields listed above.
			assertEquals(8, fields(jdbc, "IMS2I%").size());
		} finally {
			clean(jdbc);
		}
	}
}
