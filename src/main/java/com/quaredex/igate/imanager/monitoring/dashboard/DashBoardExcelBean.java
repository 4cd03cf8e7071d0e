/*
 * Fills an xlsx template from the web application's /template folder with dashboard chart data
 * sent as comma-separated strings, and returns the workbook as bytes. generateExcel picks the
 * template by type, builds three cell styles with the style helpers, and writes the title into row
 * 1, search-condition pairs into row 3, table headers into row 4 and data rows from row 5 on (all
 * zero-based). getConditionName turns known keys into localized labels for the condition and
 * header cells.
 */
package com.quaredex.igate.imanager.monitoring.dashboard;

import com.quaredex.imanager.message.MessageGenerator;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.springframework.stereotype.Component;

@Component
public class DashBoardExcelBean {

	/**
	 * 차트 Excel
	 */
	public byte[] generateExcel(final HttpServletRequest request, final HashMap excelData) throws Exception {

		// Stays null only if an exception escapes; otherwise it holds the written workbook.
		byte byteExcel[] = null;			// 생성된 엑셀파일 byte[]
		String templateFile = null;			// 템플릿파일 경로
		String type = (String) excelData.get("type");
		
		// 템플릿 유형별 파일명 설정
		switch (type) {
		// Only "line" and "dataTable" pick a template. Any other type leaves templateFile null, so
		// opening the stream below fails, and a null type fails at the switch itself.
		case "line":
			templateFile = request.getServletContext().getRealPath("/template/Monitoring_lineChart.xlsx");
			break;
		case "dataTable":
			templateFile = request.getServletContext().getRealPath("/template/Monitoring_dataTableChart.xlsx");
			break;
		}
		
		// Only the template stream is managed by try-with-resources; the workbook reads from it
		// and is written out inside this block.
		try (FileInputStream fileInputStream = new FileInputStream(templateFile);
			) {
			Row row = null;										// 로우
			Cell cell = null;									// 셀
			Workbook workbook = null;							// 워크북
			Sheet writeSheet = null;							// 쓰기 시트
			String headerData[] = null;							// 테이블 헤더데이터
			String bodyData[] = null;							// 테이블 데이터
			HashMap conditionData = new HashMap();				// 검색 조건
			// Zero-based row index where data rows begin, just under the header row 4.
			int cntRow = 5;										// 데이터 로우 카운트(5row 부터 시작)
			int cntCol = 0;										// 데이터 컬럼 카운트(0col 부터 시작)
	        
			// 엑셀 템플릿 불러오기
			workbook = WorkbookFactory.create(fileInputStream);
						
			writeSheet = workbook.getSheetAt(0);
			
			// 스타일 불러오기
			CellStyle cellStyle_Title = getTitleCellStyle(workbook);
			CellStyle cellStyle_Base = getBaseCellStyle(workbook);
			CellStyle cellStyle_Info = getInfoCellStyle(workbook);
			
			// 설명 : Row 위치 정의
	    	// 1~2row : 제목
	    	// 3row : 검색조건 헤더
	    	// 4row : 테이블 헤더
	    	// 5row~ : 테이블 데이터
			
			// title cell
			row = writeSheet.getRow(1);
			// Rows 1, 3 and 4 are fetched with getRow, so the template has to contain them
			// already; only data rows are created.
			cell = row.createCell(0);
			cell.setCellStyle(cellStyle_Title);
			cell.setCellValue((String) excelData.get("fileName"));
        
			// 검색조건 template 채우기
			if (null != excelData.get("conditionData")) {
				int arrNum = 0; 
				String conditionStringData = (String) excelData.get("conditionData");
				// Expects "key:value" pairs separated by commas. An entry without a colon leaves
				// no keyValue[1] and throws, and text after a second colon is dropped.
				String parseString[] = conditionStringData.split(",");
				row = writeSheet.getRow(3);										// 검색조건 로우
				
				for (int j = 0; j < parseString.length; j++) {
					String[] keyValue = parseString[j].split(":");
				    // A key that repeats keeps its last value.
				    conditionData.put(keyValue[0], keyValue[1]);
				}
			    
			    // Columns follow HashMap iteration order, not input order. Each pair takes two
			    // cells, a label in the info style and the value in the base style, so the third
			    // pair lands in columns 4 and 5.
			    for (Object key : conditionData.keySet()) {		
					cell = row.createCell(arrNum);
					cell.setCellStyle(cellStyle_Info);
					cell.setCellValue(getConditionName((String)key));
					cell = row.createCell(arrNum + 1);
					cell.setCellStyle(cellStyle_Base);
					cell.setCellValue((String) conditionData.get(key));
			    	arrNum = arrNum + 2;
			    }
			}
        
			// 테이블 헤더
			headerData = ((String) excelData.get("headerData")).split(",");		// 헤더(콤마구분) 파싱
			row = writeSheet.getRow(4);											// 테이블 헤더 로우
			
		    for (int i = 0; i < headerData.length; i++) {
				// An empty header gets the localized "time" label: ",CPU,MEM" becomes Time, CPU,
				// MEM. split drops trailing empty entries, so only leading or middle blanks reach
				// this.
				String data = (0 < headerData[i].length()) ? headerData[i] : getConditionName("time");
		        cell = row.createCell(i);
		        cell.setCellStyle(cellStyle_Info);
		        cell.setCellValue(data);
		    }
			
		    // 테이블 데이터
			bodyData = ((String) excelData.get("bodyData")).split(",");			// 데이터(콤마구분) 파싱
		    
		    for (int j = 0; j < bodyData.length; j++) {
				// Body values are row-major. With 3 headers and 7 values, j 0–2 fill row 5, j 3–5
				// fill row 6, and j 6 starts row 7 with a single cell.
				if ((j % headerData.length) == 0) {								// 헤더 개수만큼 채우면 새 로우 생성
			        row = writeSheet.createRow(cntRow);
			        cntRow++;
				}
				cell = row.createCell(cntCol);
				cell.setCellStyle(cellStyle_Base);
				cell.setCellValue(bodyData[j]);
		        // Keeps cntCol equal to j modulo the header count, so each new row starts at
		        // column 0. Every value is stored as text.
		        cntCol = (cntCol < headerData.length - 1) ?  cntCol + 1 : 0; // 다음 컬럼, 마지막 컬럼이면 0으로
			}
	
		    // 생성된 엑셀 write
		    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	        workbook.write(byteArrayOutputStream);
	        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
	        // content.
	        byteArrayOutputStream.close();
	        byteExcel = byteArrayOutputStream.toByteArray();
		} 
		return byteExcel;
	}

	/**
	 * Default Setting Font
	 */
	public Font getBaseFont(Workbook workbook, int size, short color) {
		Font font = workbook.createFont();
		// POI font height is in twentieths of a point, so size 10 becomes 200.
		font.setFontHeight((short) (20 * size));
		font.setFontName("굴림");
		font.setColor(color);
		return font;
	}

	/**
	 * Default Setting CellStyle
	 */
	public XSSFCellStyle getBaseCellStyle(Workbook workbook) {
		// Every call creates a new style and font in the workbook, so generateExcel calls each
		// style method only once.
		XSSFCellStyle cellStyle = (XSSFCellStyle) workbook.createCellStyle();
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setFont(getBaseFont(workbook, 10, IndexedColors.BLACK.getIndex()));
		cellStyle.setBorderTop(BorderStyle.HAIR);
		cellStyle.setBorderBottom(BorderStyle.HAIR);
		cellStyle.setBorderLeft(BorderStyle.HAIR);
		cellStyle.setBorderRight(BorderStyle.HAIR);
		cellStyle.setLocked(true);
		cellStyle.setWrapText(true);
		return cellStyle;
	}

	public XSSFCellStyle getInfoCellStyle(Workbook workbook) {
		// Built on the base style with its font replaced by a bold one and a solid fill from the
		// given RGB bytes; used for labels and header cells.
		XSSFCellStyle cellStyle = getBaseCellStyle(workbook);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		Font font = getBaseFont(workbook, 10, IndexedColors.BLACK.getIndex());
		font.setBold(true);
		cellStyle.setFont(font);
		cellStyle.setFillForegroundColor(new XSSFColor(new byte[] { (byte) 242, (byte) 242, (byte) 242 }, null));
		cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		return cellStyle;
	}

	public XSSFCellStyle getTitleCellStyle(Workbook workbook) {
		// Base style with medium borders and an 18-point bold font, for the title cell.
		XSSFCellStyle cellStyle = getBaseCellStyle(workbook);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setBorderTop(BorderStyle.MEDIUM);
		cellStyle.setBorderBottom(BorderStyle.MEDIUM);
		cellStyle.setBorderLeft(BorderStyle.MEDIUM);
		cellStyle.setBorderRight(BorderStyle.MEDIUM);
		cellStyle.setLocked(true);
		cellStyle.setWrapText(true);
		Font font = getBaseFont(workbook, 18, IndexedColors.BLACK.getIndex());
		font.setBold(true);
		cellStyle.setFont(font);
		return cellStyle;
	}

	/**
	 * 검색조건
	 */
	public String getConditionName(String key) {
		// Known keys map to message entries, passing English text as the second argument. Any
		// other key, such as one from the condition string, is returned unchanged and becomes its
		// own label.
		switch (key) {
		case "targetType":
			return MessageGenerator.getMessage("dashboard.head.target", "Target");
		case "inputType":
			return MessageGenerator.getMessage("dashboard.head.inoutType", "IN / OUT");
		case "datatableRowCnt":
			return MessageGenerator.getMessage("dashboard.row.cnt", "Number of rows");
		case "time":
			return MessageGenerator.getMessage("head.time", "Time");
		default:
			return key;
		}
	}
}
