package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * An operation saved over HTTP has its rule compiled by the JDK compiler into the stored class and its references
 * stored; a rule that does not
 * compile and an update of an object locked by another user are refused. Interfaces export to an Excel sheet.
 */
class PrivilegedMetaControllerTest {
	private final MockHttpSession session = new MockHttpSession();

	private JsonNode save(MockHttpServletRequestBuilder request, String id, int version, String script) throws Exception {
		String rule = "<Operation index=\"0\"><Activities><Script index=\"1\"><Value><![CDATA[" + script
				+ "]]></Value><Transitions/></Script><Query index=\"2\" id=\"T7Q\"><Transitions/></Query></Activities><Transitions/></Operation>";
		String body = "{\"operationId\":\"" + id + "\",\"privilegeId\":\"Default\",\"privateYn\":\"N\",\"operationType\":\"U\",\"operationLogLevel\":\"INFO\","
				+ "\"xaTransactionAttribute\":\"S\",\"operationGroup\":\"T7\",\"updateVersion\":" + version + ",\"operationRuleDirty\":true,\"operationRule\":\""
				+ Base64.getEncoder().encodeToString(rule.getBytes()) + "\"}";
		return IManager.json(IManager.signed(request.param("ext", "1").contentType(MediaType.APPLICATION_JSON).content(body), session));
	}

	private static void clean() {
		IManager.jdbc().update("DELETE FROM igt_reference_query WHERE operation_id IN ('T7Op1', 'T7Op2')");
		IManager.jdbc().update("DELETE FROM igt_operation WHERE operation_id IN ('T7Op1', 'T7Op2')");
	}

	@Test
	void compilesTheRuleAndRefusesBrokenOrLocked() throws Exception {
		IManager.mvc();
		System.setProperty("imanager.operation.workspace", Files.createTempDirectory("operation").toString());
		clean();
		try {
			JsonNode json = save(put("/igate/operation/object"), "T7Op1", 0, "return 1 ;");
			assertEquals("success", json.get("result").asText(), json.toString());
			byte[] clazz = IManager.jdbc().queryForObject("SELECT operation_class FROM igt_operation WHERE operation_id = 'T7Op1'", byte[].class);
			assertEquals(0xCAFEBABE, java.nio.ByteBuffer.wrap(clazz).getInt());
			assertEquals("T7Q", IManager.jdbc().queryForObject("SELECT query_id FROM igt_reference_query WHERE operation_id = 'T7Op1'", String.class));

			assertEquals("EMGM0012", save(put("/igate/operation/object"), "T7Op2", 0, "return ;").at("/error/0/code").asText());

			IManager.jdbc().update("UPDATE igt_operation SET lock_user_id = 'other' WHERE operation_id = 'T7Op1'");
			assertEquals("ResourceLockedException", save(post("/igate/operation/object"), "T7Op1", 1, "return 2 ;").at("/error/0/code").asText());
		} finally {
			clean();
		}
	}

	@Test
	void exportsInterfacesToExcel() throws Exception {
		IManager.jdbc().update("DELETE FROM igt_interface WHERE interface_id = 'T7.I1'");
		IManager.jdbc().update("INSERT INTO igt_interface (interface_id, interface_type, privilege_id, private_yn, update_version) VALUES ('T7.I1', 'O', 'Default', 'N', 1)");
		try {
			byte[] xlsx = IManager.mvc().perform(IManager.signed(post("/igate/interface/exportExcel").param("interfaceId", "T7.I1"), session)).andReturn()
					.getResponse().getContentAsByteArray();
			try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
				assertEquals("T7.I1", workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
			}
		} finally {
			IManager.jdbc().update("DELETE FROM igt_interface WHERE interface_id = 'T7.I1'");
		}
	}
}
