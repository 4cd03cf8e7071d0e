/*
 * Turns lists of objects into an xlsx download and reads such files back into objects. write
 * converts each object to a Jackson tree, takes the union of their property names as the columns
 * and writes one row per object, storing arrays and objects as JSON text. read takes the first row
 * of the first sheet as the column names and rebuilds a tree per later row, parsing JSON-looking
 * cells back into structures before converting the tree to the requested type. The download
 * methods for calendars, interfaces and services and the calendar upload all go through this pair.
 */
package com.quaredex.igate.imanager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quaredex.igate.imanager.calendar.CalendarDownloadBean;
import com.quaredex.igate.imanager.calendar.CalendarUploadBean;
import com.quaredex.igate.imanager.interfaces.InterfaceDownloadBean;
import com.quaredex.igate.imanager.service.ServiceDownloadBean;
import com.quaredex.igate.repository.meta.Calendar;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.imanager.marshaller.JsonMarshaller;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Excel (xlsx) export and import of the console's lists: one sheet, a header row of property names
 * and one row per object; nested values are written as JSON text, so an exported calendar file
 * imports back as it was.
 */
@Component
public class ExcelFileBean implements CalendarDownloadBean, CalendarUploadBean, InterfaceDownloadBean, ServiceDownloadBean {

	/**
	 * Writes the objects to the response as the download &lt;name&gt;.xlsx.
	 */
	public static void write(HttpServletResponse response, String name, List<?> list) throws Exception {
		List<JsonNode> nodes = new ArrayList<>();
		// Insertion order keeps the columns in the order the properties first appear, and a
		// property that only some objects have still gets its column; an empty list gives an empty
		// header row.
		Set<String> columns = new LinkedHashSet<>();
		for (Object object : list) {
			JsonNode node = JsonMarshaller.objectMapper.valueToTree(object);
			nodes.add(node);
			node.fieldNames().forEachRemaining(columns::add);
		}
		try (Workbook workbook = new XSSFWorkbook()) {
			Sheet sheet = workbook.createSheet(name);
			Row header = sheet.createRow(0);
			int c = 0;
			for (String column : columns)
				header.createCell(c++).setCellValue(column);
			int r = 1;
			for (JsonNode node : nodes) {
				Row row = sheet.createRow(r++);
				c = 0;
				for (String column : columns) {
					JsonNode value = node.get(column);
					// Missing and null values leave the cell absent, which read turns back into an
					// absent property.
					if (null != value && !value.isNull())
						row.createCell(c).setCellValue(value.isContainerNode() ? value.toString() : value.asText());
					// The column index moves on even when no cell was written, so later values
					// stay under their own header.
					c++;
				}
			}
			// URLEncoder writes a space as "+", which a filename* value would not decode, so "My
			// Calendar.xlsx" becomes "My%20Calendar.xlsx".
			String fileName = URLEncoder.encode(name + ".xlsx", StandardCharsets.UTF_8).replaceAll("\\+", "%20");
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"; filename*=UTF-8''" + fileName);
			workbook.write(response.getOutputStream());
			response.flushBuffer();
		}
	}

	/**
	 * Reads the objects of a file written by {@link #write(HttpServletResponse, String, List)}.
	 */
	public static <X> List<X> read(InputStream inputStream, Class<X> valueType) throws Exception {
		List<X> list = new ArrayList<>();
		// DataFormatter returns every cell as the text it displays, so numbers and dates also
		// reach the tree as strings for Jackson to convert.
		DataFormatter formatter = new DataFormatter();
		try (Workbook workbook = new XSSFWorkbook(inputStream)) {
			Iterator<Row> rows = workbook.getSheetAt(0).iterator();
			// A file with no rows at all yields an empty list.
			if (!rows.hasNext())
				return list;
			List<String> columns = new ArrayList<>();
			rows.next().forEach(cell -> columns.add(formatter.formatCellValue(cell)));
			while (rows.hasNext()) {
				Row row = rows.next();
				ObjectNode node = JsonMarshaller.objectMapper.createObjectNode();
				for (int c = 0; c < columns.size(); c++) {
					String text = null == row.getCell(c) ? "" : formatter.formatCellValue(row.getCell(c));
					JsonNode tree;
					// Only text that parses completely as JSON is taken as a structure; "[draft"
					// or "[1] x" fails, parseJson returns null and the cell is kept as plain text.
					if ((text.startsWith("[") || text.startsWith("{")) && null != (tree = parseJson(text)))
						node.set(columns.get(c), tree);
					else if (!text.isEmpty())
						node.put(columns.get(c), text);
				}
				list.add(JsonMarshaller.objectMapper.treeToValue(node, valueType));
			}
		}
		return list;
	}

	private static JsonNode parseJson(String text) {
		try {
			// FAIL_ON_TRAILING_TOKENS rejects text that has more after its first JSON value.
			return JsonMarshaller.objectMapper.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(text);
		} catch (JsonProcessingException e) {
			return null;
		}
	}

	@Override
	public void downloadFile(HttpServletRequest request, HttpServletResponse response, Calendar paramBean, List<Calendar> result) throws Exception {
		write(response, "Calendar", result);
	}

	@Override
	public List<Calendar> getExcelUpload(MultipartFile uploadFile) throws Exception {
		// The upload stream is closed once the workbook has been read.
		try (InputStream inputStream = uploadFile.getInputStream()) {
			return read(inputStream, Calendar.class);
		}
	}

	@Override
	public void downloadFile(HttpServletRequest servletRequest, HttpServletResponse response, Interface entity, List<Interface> list) throws Exception {
		write(response, "Interface", list);
	}

	@Override
	public void downloadFile(HttpServletRequest servletRequest, HttpServletResponse response, Service serviceObject, List<Service> serviceList)
			throws Exception {
		write(response, "Service", serviceList);
	}
}
