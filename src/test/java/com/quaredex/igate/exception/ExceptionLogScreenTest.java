/*
 * Writes one exception log row by hand, as the runtime's exception manager would store it, and
 * reads it back through iManager's list, object and Excel export endpoints. All three use one
 * signed session. The row is deleted before the test and again in the finally block, so a rerun
 * starts from the same state.
 */
package com.quaredex.igate.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/**
 * iManager's exception log screen on a row as the runtime's exception manager saves it (see InterfaceTestingTest): the
 * list shows the first line of the text, the object and the Excel export the whole text with its causes and the stack.
 */
class ExceptionLogScreenTest {

	@Test
	void showsTheSavedExceptionWithItsCause() throws Exception {
		JdbcTemplate jdbc = IManager.jdbc();
		MockHttpSession session = new MockHttpSession();
		// The Java literal "\\AMT" is one backslash, so text is "[EGCM0073] Fail to parse the
		// field \AMT : " plus cause, a newline, "Caused by: " plus cause again, and a trailing
		// newline.
		String cause = "java.lang.NumberFormatException: Invalid number [ABCDEF (A)]", text = "[EGCM0073] Fail to parse the field \\AMT : " + cause + "\nCaused by: " + cause + "\n";
		// Clears any row left by an earlier run, so the list below finds exactly one.
		jdbc.update("DELETE FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = 'iGateSV2'");
		jdbc.update("INSERT INTO IGT_EXCEPTION_LOG (EXCEPTION_DATE_TIME, EXCEPTION_ID, EXCEPTION_CODE, INSTANCE_ID, TRANSACTION_ID, INTERFACE_ID, EXCEPTION_TEXT, EXCEPTION_STACK) "
				+ "VALUES ('2001-12-03 10:00:00.000', 'SV-1', 'EGCM0073', 'iGateSV2', 'SV0004', 'SVIF4', ?, 'stack')", text);
		try {
			// The list is filtered by both transaction ID and instance ID, matching the inserted
			// row.
			JsonNode list = IManager.json(IManager.signed(get("/igate/exceptionLog/list").param("transactionId", "SV0004").param("instanceId", "iGateSV2"), session));
			// The list shows only the text up to its first newline, so the "Caused by" line is
			// absent here.
			assertEquals("[EGCM0073] Fail to parse the field \\AMT : " + cause, list.at("/object/page/0/exceptionText").asText(), list.toString());
			assertEquals(1, list.at("/object/page").size());
			// A single row is addressed by its composite key of date-time and exception ID.
			JsonNode object = IManager.json(IManager.signed(get("/igate/exceptionLog/object").param("pk.exceptionDateTime", "2001-12-03 10:00:00.000").param("pk.exceptionId", "SV-1"), session));
			assertEquals(text, object.at("/object/exceptionText").asText(), object.toString());
			assertEquals("stack", object.at("/object/exceptionStack").asText());
			// The export holds the stacks too
			byte[] excel = IManager.mvc().perform(IManager.signed(post("/igate/exceptionLog/exportExcel").param("transactionId", "SV0004").param("instanceId", "iGateSV2"), session))
					.andReturn().getResponse().getContentAsByteArray();
			// Row index 1 is read, the row after row 0; the exported row must carry the stack
			// "stack" among its cell strings.
			try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel))) {
				List<String> cells = new ArrayList<>();
				workbook.getSheetAt(0).getRow(1).forEach(cell -> cells.add(cell.getStringCellValue()));
				assertTrue(cells.contains("stack"), cells.toString());
			}
		} finally {
			// Runs even when an assertion fails, so no test row stays behind.
			jdbc.update("DELETE FROM IGT_EXCEPTION_LOG WHERE INSTANCE_ID = 'iGateSV2'");
		}
	}
}
