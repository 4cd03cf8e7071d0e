package com.quaredex.igate.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.IManager;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/**
 * The file repository screen: POST /igate/fileRepository/updateReady and /updateCancel move a row to the status the
 * runtime's pollers act on (a file to send 'R', a received file 'D') or out of their reach ('C'), and refuse a row whose
 * status allows no such move. The row is the hand-over: FileSessionTest.repositoryPolling shows the runtime sending an
 * 'R' row, dispatching a 'D' row and leaving a 'C' row.
 */
class FileRepositoryStatusTest {
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Keys the row by mode and name; the date 20261212 and sequence 0 match the inserted rows.
	 */
	private JsonNode call(String action, char mode, String name) throws Exception {
		return IManager.json(IManager.signed(post("/igate/fileRepository/" + action).param("pk.fileMode", Character.toString(mode)).param("pk.adapterId", "FLREPO")
				.param("pk.fileDate", "20261212").param("pk.fileName", name).param("pk.fileSequence", "0"), session));
	}

	private static String status(JdbcTemplate jdbc, char mode, String name) {
		return jdbc.queryForObject("SELECT FILE_STATUS FROM IGT_FILE_REPOSITORY WHERE ADAPTER_ID = 'FLREPO' AND FILE_MODE = ? AND FILE_NAME = ?", String.class,
				Character.toString(mode), name);
	}

	@Test
	void setsFilesReadyOrCancelled() throws Exception {
		JdbcTemplate jdbc = IManager.jdbc();
		jdbc.update("DELETE FROM IGT_FILE_REPOSITORY WHERE ADAPTER_ID = 'FLREPO'");
		// Each row is mode, name and status: a failed send, a sent file, a handled and a failed
		// receipt, and one in progress. DELIVERY_COUNT is inserted as 3 so a reset shows.
		String[][] rows = { { "S", "failed.txt", "E" }, { "S", "sent.txt", "D" }, { "R", "handled.txt", "H" }, { "R", "failed.txt", "F" }, { "S", "sending.txt", "A" } };
		for (String[] row : rows)
			jdbc.update("INSERT INTO IGT_FILE_REPOSITORY (ADAPTER_ID, FILE_DATE, FILE_MODE, FILE_NAME, FILE_SEQUENCE, FILE_STATUS, DELIVERY_COUNT, FILE_LENGTH, FILE_OFFSET, INSTANCE_ID) "
					+ "VALUES ('FLREPO', '20261212', ?, ?, 0, ?, 3, 0, 0, 'iGateFL0')", row[0], row[1], row[2]);
		try {
			assertEquals("OK", call("updateReady", 'S', "sent.txt").at("/response").asText());
			assertEquals("R", status(jdbc, 'S', "sent.txt"));
			// Making a sent file ready again resets its delivery count from 3 to 0.
			assertEquals(0, jdbc.queryForObject("SELECT DELIVERY_COUNT FROM IGT_FILE_REPOSITORY WHERE ADAPTER_ID = 'FLREPO' AND FILE_MODE = 'S' AND FILE_NAME = 'sent.txt'", Integer.class));
			// A received file made ready goes to 'D', the status its dispatcher acts on, not 'R'.
			call("updateReady", 'R', "handled.txt");
			assertEquals("D", status(jdbc, 'R', "handled.txt"));
			call("updateCancel", 'S', "failed.txt");
			assertEquals("C", status(jdbc, 'S', "failed.txt"));
			call("updateCancel", 'R', "failed.txt");
			assertEquals("C", status(jdbc, 'R', "failed.txt"));

			// A row in progress ('A') is refused both ways: the reply has no "response" and its
			// status stays 'A'.
			for (String action : new String[] { "updateCancel", "updateReady" }) {
				JsonNode json = call(action, 'S', "sending.txt");
				assertTrue(json.at("/response").isMissingNode(), json.toString());
				assertEquals("A", status(jdbc, 'S', "sending.txt"));
			}
		} finally {
			jdbc.update("DELETE FROM IGT_FILE_REPOSITORY WHERE ADAPTER_ID = 'FLREPO'");
		}
	}
}
