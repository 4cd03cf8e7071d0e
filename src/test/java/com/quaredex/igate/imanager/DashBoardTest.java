/*
 * Exercises iManager's monitoring dashboard endpoints with one signed session. The first test
 * renders a line chart into the web app's Excel template and reads cells back. The second walks a
 * container IM.D1 through its lifecycle: it is saved with one component and one user, listed,
 * checked for a duplicate name, renamed and deleted, and its row count is confirmed afterwards.
 * Only the second test touches the container tables; it cleans them before and after.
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

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The monitoring dashboard: the WebSocket address of iMonitor, the targets, a container with its component and user
 * saved, listed for its user, renamed and deleted, and a chart's data written into its Excel template.
 */
class DashBoardTest {
	/**
	 * One session for every request of this test instance.
	 */
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Signs the request with the shared session, performs it and parses the JSON reply.
	 */
	private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		return IManager.json(IManager.signed(request, session));
	}

	/**
	 * Components and users are removed before the container row they belong to.
	 */
	private static void clean(JdbcTemplate jdbc) {
		jdbc.update("DELETE FROM igt_monitor_component WHERE container_id = 'IM.D1'");
		jdbc.update("DELETE FROM igt_monitor_container_user WHERE container_id = 'IM.D1'");
		jdbc.update("DELETE FROM igt_monitor_container WHERE container_id = 'IM.D1'");
	}

	/**
	 * Fills the form fields of one container: size 2 by 1, one user admin and one component
	 * IM.D1.1 named tps, bound through indexed names such as
	 * monitorContainerUsers[0].pk.containerUserId. Only the name differs between save and rename.
	 */
	private static MockHttpServletRequestBuilder container(MockHttpServletRequestBuilder request, String name) {
		return request.param("containerId", "IM.D1").param("containerName", name).param("containerWidth", "2").param("containerHeight", "1")
				.param("remarkYn", "N").param("darkmodeYn", "N").param("monitorContainerUsers[0].pk.containerId", "IM.D1")
				.param("monitorContainerUsers[0].pk.containerUserId", "admin").param("monitorComponents[0].componentId", "IM.D1.1")
				.param("monitorComponents[0].containerId", "IM.D1").param("monitorComponents[0].componentName", "tps");
	}

	@Test
	void writesAChartIntoItsTemplate() throws Exception {
		// The templates are the web app's: a servlet context on its folder
		MockServletContext webapp = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		// The post-processor builds the signed request on the web app's servlet context, so the
		// template is looked up under src/main/webapp. bodyData holds time,value pairs: 10:00 with
		// 5, then 10:01 with 7.
		byte[] xlsx = IManager.mvc().perform(servletContext -> IManager.signed(post("/igate/monitoring/dashboard/generateExcelChart").param("type", "line")
				.param("fileName", "tps").param("conditionData", "targetType:iGate").param("headerData", ",tps").param("bodyData", "10:00,5,10:01,7"), session)
				.buildRequest(webapp)).andReturn().getResponse().getContentAsByteArray();
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xlsx))) {
			Sheet sheet = workbook.getSheetAt(0);
			// Row 1 holds the file name, and row 3 holds the target type from conditionData
			// "targetType:iGate".
			assertEquals("tps", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals("iGate", sheet.getRow(3).getCell(1).getStringCellValue());
			// Row 6 holds the second data pair, joined here as "10:01/7".
			assertEquals("10:01/7", sheet.getRow(6).getCell(0).getStringCellValue() + "/" + sheet.getRow(6).getCell(1).getStringCellValue());
		}
	}

	@Test
	void keepsContainersOfTheUser() throws Exception {
		JdbcTemplate jdbc = IManager.jdbc();
		// Clears any container left by an earlier run before saving a new one.
		clean(jdbc);
		try {
			// iMonitor's address for the dashboards: the seeded iMonitor's monitor.url on its instance address
			assertEquals("ws://127.0.0.1:8083/iMonitor", call(get("/igate/monitoring/dashboard")).get("object").asText());
			// The target list includes the seeded instance iGate.
			assertTrue(call(get("/igate/monitoring/dashboard/targetInfo")).at("/object/instanceList").toString().contains("\"instanceId\":\"iGate\""));
			assertEquals("success", call(get("/igate/monitoring/dashboard/perfItem")).get("result").asText());
			// Saves the container with its component and user in one post.
			assertEquals("success", call(container(post("/igate/monitoring/dashboard/container"), "IM")).get("result").asText());
			// Listing the user's containers returns the saved one with its component.
			JsonNode json = call(get("/igate/monitoring/dashboard/container"));
			assertTrue(json.get("object").toString().contains("\"componentId\":\"IM.D1.1\""), json.toString());
			// A second container of the same name is refused by the client on this check
			assertEquals("true", call(get("/igate/monitoring/dashboard/existEqualsContainerName").param("containerName", "IM")).get("object").asText());
			// The container's registered users are listed; the only one is admin.
			assertEquals("admin", call(get("/igate/monitoring/dashboard/user").param("containerId", "IM.D1")).at("/object/registerDashUserList/0/pk/containerUserId").asText());
			// PUT with the same ID renames the container, and the reply holds the new name IM2.
			assertEquals("IM2", call(container(put("/igate/monitoring/dashboard/container"), "IM2")).at("/object/containerName").asText());
			assertEquals("success", call(delete("/igate/monitoring/dashboard/container").param("containerId", "IM.D1")).get("result").asText());
			// The count reads the table directly, to confirm the delete removed the row.
			assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM igt_monitor_container WHERE container_id = 'IM.D1'", Integer.class));
		} finally {
			// Runs even when an assertion fails, so no container stays behind.
			clean(jdbc);
		}
	}
}
