/*
 * Drives the privileged meta endpoints through MockMvc with one session. savesEveryPrivilegedType
 * builds each body from a row of TYPES in write and takes it through PUT create, POST update, GET
 * read and DELETE. refresh reduces each write's answer to the seeded iGate's refresh outcome.
 * compilesTheRuleAndRefusesForbiddenWrites saves operations whose rule save builds and
 * Base64-encodes, then checks the stored class bytes, the stored query reference and the refusals
 * by error code. exportsInterfacesToExcel opens the exported workbook with Apache POI, and each
 * test deletes its rows before it runs and again in finally.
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

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Each privileged type is created, updated, read and deleted over HTTP, stamped with the version and the user, its
 * embedded records and fields with it, and each write is answered by the runtimes' refresh over JMX. An operation
 * saved over HTTP has its rule compiled by the JDK compiler into the stored class and its references stored, which the
 * referencing search finds; a rule that does not compile, an object of a business privilege the user lacks, an update
 * from a stale version and one of an object private to or locked by another user are refused. Interfaces export to an
 * Excel sheet.
 */
class PrivilegedMetaControllerTest {
	/**
	 * %s takes the record id; a text field f1 of length 4 shared by MA_R1 and the embedded record
	 * MA_IFR.
	 */
	private static final String FIELD = "{\"pk\":{\"recordId\":\"%s\",\"fieldId\":\"f1\"},\"fieldName\":\"f1\",\"fieldType\":\"T\",\"fieldLength\":4}";

	/**
	 * URL, table, key field and id, the other fields of a new object (JSON) and the description field an update
	 * changes; the fields of a record, and an interface with its embedded request record, saved and deleted with it.
	 */
	private static final String[][] TYPES = { //
			{ "/igate/query", "igt_query", "queryId", "MA_Q1", "\"queryType\":\"S\",\"dataSource\":\"MA\",\"queryStatement\":\"SELECT 1\",\"queryLogYn\":\"N\",\"queryGroup\":\"MA\"",
					"queryDesc" },
			{ "/igate/record", "igt_record", "recordId", "MA_R1", "\"recordType\":\"I\",\"recordGroup\":\"MA\",\"fields\":[" + FIELD.replace("%s", "MA_R1") + "]", "recordDesc",
					"igt_field WHERE record_id = 'MA_R1'" },
			{ "/igate/mapping", "igt_mapping", "mappingId", "MA_M1", "\"mappingType\":\"I\",\"mappingGroup\":\"MA\"", "mappingDesc" },
			{ "/igate/interface", "igt_interface", "interfaceId", "MA_IF1",
					"\"interfaceType\":\"O\",\"adapterId\":\"MA.A1\",\"scheduleType\":\"N\",\"disabledYn\":\"N\",\"interfaceGroup\":\"MA\",\"requestRecordId\":\"MA_IFR\","
							+ "\"requestRecordObject\":{\"recordId\":\"MA_IFR\",\"recordType\":\"E\",\"privilegeId\":\"Default\",\"privateYn\":\"N\",\"fields\":["
							+ FIELD.replace("%s", "MA_IFR") + "]}",
					"interfaceDesc", "igt_record WHERE record_id = 'MA_IFR'" },
			{ "/igate/service", "igt_service", "serviceId", "MA_S1", "\"serviceType\":\"S\",\"adapterId\":\"MA.A1\",\"serviceGroup\":\"MA\"", "serviceDesc" } };

	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Puts the script in CDATA inside a Script activity, adds a Query activity with id T7Q, and
	 * Base64-encodes the rule. It sends the rule with operationRuleDirty true; privilege, version
	 * and script are the parts the refusal cases vary.
	 */
	private JsonNode save(MockHttpServletRequestBuilder request, String id, String privilege, int version, String script) throws Exception {
		String rule = "<Operation index=\"0\"><Activities><Script index=\"1\"><Value><![CDATA[" + script
				+ "]]></Value><Transitions/></Script><Query index=\"2\" id=\"T7Q\"><Transitions/></Query></Activities><Transitions/></Operation>";
		// The JSON body is assembled by string concatenation, so id and privilege must not contain
		// quotes.
		String body = "{\"operationId\":\"" + id + "\",\"privilegeId\":\"" + privilege + "\",\"privateYn\":\"N\",\"operationType\":\"U\",\"operationLogLevel\":\"INFO\","
				+ "\"xaTransactionAttribute\":\"S\",\"operationGroup\":\"T7\",\"updateVersion\":" + version + ",\"operationRuleDirty\":true,\"operationRule\":\""
				+ Base64.getEncoder().encodeToString(rule.getBytes()) + "\"}";
		return IManager.json(IManager.signed(request.param("ext", "1").contentType(MediaType.APPLICATION_JSON).content(body), session));
	}

	/**
	 * Deletes the fields of MA_R1 and MA_IFR and the embedded record MA_IFR first, then each
	 * type's own row by its key.
	 */
	private static void cleanTypes() {
		IManager.jdbc().update("DELETE FROM igt_field WHERE record_id IN ('MA_R1', 'MA_IFR')");
		IManager.jdbc().update("DELETE FROM igt_record WHERE record_id = 'MA_IFR'");
		for (String[] type : TYPES)
			IManager.jdbc().update("DELETE FROM " + type[1] + " WHERE " + type[2].replaceAll("([A-Z])", "_$1").toLowerCase() + " = ?", type[3]);
	}

	/**
	 * tableWhere is a table name, optionally followed by a WHERE clause, so one helper counts both
	 * the embedded rows of index 6 and the key row.
	 */
	private static int count(String tableWhere) {
		return IManager.jdbc().queryForObject("SELECT COUNT(*) FROM " + tableWhere, Integer.class);
	}

	/**
	 * The body holds the key and id, privilegeId Default, privateYn N, the type's other fields,
	 * its description set to desc, and the version. That version is 0 for the create and 1 for the
	 * update of the row just created.
	 */
	private JsonNode write(MockHttpServletRequestBuilder request, String[] type, String desc, int version) throws Exception {
		String body = "{\"" + type[2] + "\":\"" + type[3] + "\",\"privilegeId\":\"Default\",\"privateYn\":\"N\"," + type[4] + ",\"" + type[5] + "\":\"" + desc
				+ "\",\"updateVersion\":" + version + "}";
		return IManager.json(IManager.signed(request.param("ext", "1").contentType(MediaType.APPLICATION_JSON).content(body), session));
	}

	/**
	 * The seeded iGate's refresh result of a write, a failure as nothing listens at its JMX address.
	 */
	private static String refresh(JsonNode json) {
		// The write itself must succeed; only then is the iGate entry of the response array looked
		// for.
		assertEquals("success", json.get("result").asText(), json.toString());
		for (JsonNode result : json.get("response"))
			if ("iGate".equals(result.get("instanceId").asText()))
				return result.get("success").asText();
		// With no iGate entry the whole body is returned, so the comparison with false fails and
		// prints it.
		return json.toString();
	}

	@Test
	void savesEveryPrivilegedType() throws Exception {
		cleanTypes();
		try {
			for (String[] type : TYPES) {
				// PUT creates with version 0; refresh must report false for the iGate entry.
				assertEquals("false", refresh(write(put(type[0] + "/object"), type, "one", 0)), type[0]);
				// Only record and interface rows have index 6, the record's field row or the
				// interface's embedded record row, expected once after the create and gone after
				// the delete.
				if (6 < type.length)
					assertEquals(1, count(type[6]), type[0]);
				// POST updates with version 1, the value the create left; the read below then
				// expects the description two, version 2 and user admin.
				assertEquals("false", refresh(write(post(type[0] + "/object"), type, "two", 1)), type[0]);
				JsonNode json = IManager.json(IManager.signed(get(type[0] + "/object").param(type[2], type[3]), session));
				assertEquals("two 2 admin", json.at("/object/" + type[5]).asText() + " " + json.at("/object/updateVersion").asText() + " "
						+ json.at("/object/updateUserId").asText(), type[0] + json);
				assertEquals("false", refresh(IManager.json(IManager.signed(delete(type[0] + "/object").param(type[2], type[3]), session))), type[0]);
				// The key row is gone after the delete, counted with the same column name
				// derivation as cleanTypes.
				assertEquals(0, count(type[1] + " WHERE " + type[2].replaceAll("([A-Z])", "_$1").toLowerCase() + " = '" + type[3] + "'"), type[0]);
				if (6 < type.length)
					assertEquals(0, count(type[6]), type[0]);
			}
		} finally {
			cleanTypes();
		}
	}

	private static void clean() {
		IManager.jdbc().update("DELETE FROM igt_reference_query WHERE operation_id IN ('T7Op1', 'T7Op2')");
		IManager.jdbc().update("DELETE FROM igt_operation WHERE operation_id IN ('T7Op1', 'T7Op2')");
	}

	@Test
	void compilesTheRuleAndRefusesForbiddenWrites() throws Exception {
		IManager.mvc();
		// The operation workspace property is pointed at a new temporary directory for this run.
		System.setProperty("imanager.operation.workspace", Files.createTempDirectory("operation").toString());
		clean();
		try {
			// A valid script saves under privilege Default with version 0.
			JsonNode json = save(put("/igate/operation/object"), "T7Op1", "Default", 0, "return 1 ;");
			assertEquals("success", json.get("result").asText(), json.toString());
			byte[] clazz = IManager.jdbc().queryForObject("SELECT operation_class FROM igt_operation WHERE operation_id = 'T7Op1'", byte[].class);
			// The stored operation_class starts with the Java class file magic 0xCAFEBABE, so the
			// column holds compiled bytecode.
			assertEquals(0xCAFEBABE, java.nio.ByteBuffer.wrap(clazz).getInt());
			// The Query activity T7Q in the rule is stored as a row of igt_reference_query, which
			// referencingQuery finds by queryId.
			assertEquals("T7Q", IManager.jdbc().queryForObject("SELECT query_id FROM igt_reference_query WHERE operation_id = 'T7Op1'", String.class));
			assertEquals("T7Op1", IManager.json(IManager.signed(get("/igate/operation/referencingQuery").param("queryId", "T7Q"), session))
					.at("/object/0/operationId").asText());

			// A bare return ; is refused with EMGM0012, while return 1 ; was accepted above.
			assertEquals("EMGM0012", save(put("/igate/operation/object"), "T7Op2", "Default", 0, "return ;").at("/error/0/code").asText());
			// MA is a privilege the signed user lacks; the error message ends with that privilege
			// id.
			json = save(put("/igate/operation/object"), "T7Op2", "MA", 0, "return 1 ;");
			assertEquals("NoPrivilegeException", json.at("/error/0/code").asText(), json.toString());
			assertTrue(json.at("/error/0/message").asText().endsWith(": MA"), json.toString());
			// T7Op1 now has version 1, so an update sent with version 0 is refused as stale with
			// EMC00023.
			assertEquals("EMC00023", save(post("/igate/operation/object"), "T7Op1", "Default", 0, "return 2 ;").at("/error/0/code").asText());

			// Marked private and last updated by another user, so even an update with the current
			// version 1 is refused.
			IManager.jdbc().update("UPDATE igt_operation SET private_yn = 'Y', update_user_id = 'other' WHERE operation_id = 'T7Op1'");
			assertEquals("NoPrivilegeException", save(post("/igate/operation/object"), "T7Op1", "Default", 1, "return 2 ;").at("/error/0/code").asText());
			// Public again but locked by another user, so the same update gives
			// ResourceLockedException.
			IManager.jdbc().update("UPDATE igt_operation SET private_yn = 'N', lock_user_id = 'other' WHERE operation_id = 'T7Op1'");
			assertEquals("ResourceLockedException", save(post("/igate/operation/object"), "T7Op1", "Default", 1, "return 2 ;").at("/error/0/code").asText());
		} finally {
			clean();
		}
	}

	@Test
	void exportsInterfacesToExcel() throws Exception {
		IManager.jdbc().update("DELETE FROM igt_interface WHERE interface_id = 'T7.I1'");
		// Only the columns the export needs are seeded; the id is expected in the first cell of
		// row index 1 of the first sheet.
		IManager.jdbc().update("INSERT INTO igt_interface (interface_id, interface_type, privilege_id, private_yn, update_version) VALUES ('T7.I1', 'O', 'Default', 'N', 1)");
		try {
			// The export is a binary workbook, so the raw response bytes are read rather than
			// JSON.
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
