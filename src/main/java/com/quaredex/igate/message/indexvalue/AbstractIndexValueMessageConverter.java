package com.quaredex.igate.message.indexvalue;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.ArrayImpl;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.plain.FixedPlainMessageConverter;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.Numeric;
import com.quaredex.igate.util.NumericCodec;
import com.quaredex.imanager.message.MessageLog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatFlagsException;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Index Value 메시지 변환 추상 구현 클래스
 */
public abstract class AbstractIndexValueMessageConverter extends FixedPlainMessageConverter {

	/** 매체 유형 */
	public static final String MEDIA_INDEX = "index";

	/** Delimiter First Byte */
	public static final byte DELIMITER_BYTE_BASE = 0x1B;

	/** Body Delimiter Second Byte */
	public static final byte DELIMITER_BYTE_BODY = 0x01;

	/** Header Delimiter Second Byte */
	public static final byte DELIMITER_BYTE_HEADER = 0x02;

	/** Field Delimiter Second Byte */
	public static final byte DELIMITER_BYTE_FIELD = 0x03;

	/** Column Delimiter Second Byte */
	public static final byte DELIMITER_BYTE_COLUMN = 0x04;

	/** Body Delimiter */
	public static final byte[] DELIMITER_BODY = { DELIMITER_BYTE_BASE, DELIMITER_BYTE_BODY };

	/** Header Delimiter */
	public static final byte[] DELIMITER_HEADER = { DELIMITER_BYTE_BASE, DELIMITER_BYTE_HEADER };

	/** Field Delimiter */
	public static final byte[] DELIMITER_FIELD = { DELIMITER_BYTE_BASE, DELIMITER_BYTE_FIELD };

	/** Column Delimiter */
	public static final byte[] DELIMITER_COLUMN = { DELIMITER_BYTE_BASE, DELIMITER_BYTE_COLUMN };

	/** Single Field Index Type */
	public static final char TYPE_FIELD = 'F';

	/** 배열 Index Type */
	public static final char TYPE_GRID = 'G';

	/** 배열 헤더 */
	public static final byte[] GRID_HEADER = "00000000   ".getBytes();

	/** Record Data Header 속성 */
	public static final String RECORD_DATA_HEADER = "DataHeader";

	/** 배열 필드 제거 여부 */
	protected boolean eliminateArray = true;

	/** 필드 제거 여부 */
	protected boolean eliminateField = true;

	/** Field Index 파싱을 위한 Map */
	private Map<String, Integer> indexValueFields;

	/** Index Value 영역의 끝 위치(최대 비교 위치) */
	private int indexValueEnd;

	/** 배열일 경우 Row 수 */
	private int gridRows = 0;

	/** Current Field Index */
	private int curColumn;

	/** 배열일 경우 Column 수 */
	private int gridColumns;

	/** 배열 조합 여부 */
	private boolean grid = false;

	/**
	 * 생성자
	 *
	 * @param adapter {@link Adapter}
	 * @param buffer Parsing할 Buffer 또는 Message 구조체
	 */
	public AbstractIndexValueMessageConverter(Adapter adapter, Object buffer) {

		super(adapter, (byte[]) buffer);
	}

	/**
	 * 생성자
	 * 
	 * @param adapter {@link Adapter}
	 * @param buffer 데이터 Byte Buffer
	 * @param offset 데이터 시작 offset
	 * @param length 길이
	 */
	public AbstractIndexValueMessageConverter(Adapter adapter, byte[] buffer, int offset, int length) {

		super(adapter, buffer, offset, length);
	}

	@Override
	public String getMediaType() {

		return MEDIA_INDEX;
	}

	@Override
	public void compose(Record record, Log log) throws IGateException {

		int composeLength = getComposeDataLength();

		boolean header = isHeader(record, composeLength);

		super.compose(record, log);

		// Header records are written by the fixed-length base logic with no delimiter. A body
		// record gets a delimiter only when it actually added bytes. 'v' records end with the body
		// delimiter; records with the DataHeader option end with the header delimiter.
		if (!header && composeLength < getComposeDataLength()) {

			// Body Record
			if ('v' == record.getType())
				addComposeData(DELIMITER_BODY);
			else if (record.getFieldOptions().containsKey(RECORD_DATA_HEADER))
				addComposeData(DELIMITER_HEADER);
		}
	}

	@Override
	public void parse(Record record, Log log) throws IGateException {

		int startIndex = getCurrentOffset();

		if (isHeader(record, startIndex)) {

			super.parse(record, log);

			return;
		}

		int index = -1;

		// Index Value 일 경우 전문에서 필드 인덱스를 추출
		if ('v' == record.getType()) {

			// A fresh index map is built per 'v' record. doParse and parse(ArrayImpl) look fields
			// up in it, so it must exist before super.parse runs.
			this.indexValueFields = new HashMap<>();

			// The returned position is the end of the index value area. The finally block moves
			// the offset there.
			index = parseIndexValueBody(this.indexValueFields, startIndex, log);
		}

		try {

			// 배열 필드는 offset을 잡아 놓고 수동 루핑
			if (0 < this.gridRows) {

				// After the columns the base parse consumed, any remaining columns of the row are
				// skipped. Each step skips the value up to the next delimiter plus the 2-byte
				// column delimiter.
				super.parse(record, log);

				while (this.gridColumns > this.curColumn) {

					appendOffset(getLength(getCurrentOffset()) + DELIMITER_COLUMN.length);

					this.curColumn += 1;
				}

				this.curColumn = 0;

			} else {

				super.parse(record, log);
			}

		} finally {

			// index is only non-negative for 'v' records. This releases the map and jumps past the
			// whole body, whatever the field parse left the offset at, even on exceptions.
			if (0 <= index) {

				// 전문에서 임시로 추출한 필드 인덱스 Map 해제
				this.indexValueFields.clear();
				this.indexValueFields = null;

				appendOffset(index - getCurrentOffset());
			}
		}
	}

	@Override
	protected void compose(ArrayImpl array, Log log) throws IGateException {

		if (isHeader(array, getComposeDataLength())) {

			super.compose(array, log);

			return;
		}

		int rows = array.getSize();
		int columns = 0;

		if (0 < rows) {

			// Column 수 계산
			Field field = array.getField(0);

			// A row that is a Record has one column per child field. Any other element counts as a
			// single column.
			columns = field instanceof Record ? ((Record) field).getSize() : 1;
		}

		// 배열 필드 제거이고 컬럼수가 0이면 삭제
		if (0 >= columns && this.eliminateArray)
			return;

		// Grid Index
		addComposeData(composeIndex(array));

		// Grid 헤더 부분 공백 처리
		addComposeData(GRID_HEADER);

		// Grid ROW 조합
		addComposeData(NumericCodec.encode(new Numeric(null, rows, 5, 0), false, 0).getBytes(StandardCharsets.US_ASCII));

		// Grid COL 조합
		addComposeData(
				NumericCodec.encode(new Numeric(null, columns, 3, 0), false, 0).getBytes(StandardCharsets.US_ASCII));

		// While set, doCompose writes plain values followed by a column delimiter instead of index
		// plus field delimiter. It is reset in finally so later fields are not composed as grid
		// columns.
		this.grid = true;

		try {

			super.compose(array, log);

			// 마지막 Field Delimiter
			addComposeData(DELIMITER_FIELD);

		} finally {

			this.grid = false;
		}
	}

	@Override
	protected void parse(ArrayImpl array, Log log) throws IGateException {

		if (isHeader(array, getCurrentOffset())) {

			super.parse(array, log);

			return;
		}

		// Index value Body에서 추출한 필드 offset 조회
		Integer i = this.indexValueFields.get(array.getIndexId());

		// 없을 경우 return
		if (null == i)
			return;

		// The map holds the offset just after the 5-byte index, so the 11-byte grid header is
		// skipped. What follows is a 5-digit row count and then a 3-digit column count.
		appendOffset(i + GRID_HEADER.length - getCurrentOffset());

		try {

			// Row 추출
			this.gridRows = Integer.parseInt(new String(this.buffer, getCurrentOffset(), 5, this.charset));

			appendOffset(5);

			// Column 추출
			this.gridColumns = Integer.parseInt(new String(this.buffer, getCurrentOffset(), 3, this.charset));

			appendOffset(3);

			this.curColumn = 0;

			super.parse(array, log);

		} finally {

			// gridRows doubles as the "inside a grid" flag for doParse and getLength. Resetting it
			// ends column-delimiter handling.
			this.gridRows = 0;
		}
	}

	@Override
	protected boolean hasArraySize(Array array) {

		// Outside the header, arrays always report a size, taken from the parsed grid row count.
		return !isHeader(array, getCurrentOffset()) || super.hasArraySize(array);
	}

	@Override
	protected int getArraySize(Array array) throws IGateException {

		return (isHeader(array, getCurrentOffset())) ? super.getArraySize(array) : gridRows;
	}

	@Override
	protected boolean doCompose(FieldImpl field, Object value) throws Exception {

		if (isHeader(field, getComposeDataLength()))
			return super.doCompose(field, value);

		if (this.grid) {

			// Grid cells carry no index. Each value, even an empty one, is followed by a column
			// delimiter so columns stay aligned.
			boolean ret = super.doCompose(field, value);

			addComposeData(DELIMITER_COLUMN);

			return ret;
		}

		// Outside grids, a field without an index id cannot be addressed in the body, so it is not
		// written.
		if (null == field.getIndexId())
			return false;

		// 필드 Index 조합
		addComposeData(composeIndex(field));

		boolean ret = super.doCompose(field, value);

		// 값이 없고 필드 삭제이면
		if (!ret && this.eliminateField) {

			// Field 조합을 전부 제거
			removeLastComposeData();

		} else {

			addComposeData(DELIMITER_FIELD);
		}

		return ret;
	}

	@Override
	protected boolean doParse(FieldImpl field) throws Exception {

		if (isHeader(field, getCurrentOffset()))
			return super.doParse(field);

		// Inside a grid, fields are read positionally, one column at a time, instead of through
		// the index map.
		if (0 < gridRows) {

			// Column 수 까지 파싱한 여부 조회
			if (this.gridColumns <= this.curColumn)
				return false;

			// Column 파싱
			boolean ret = super.doParse(field);

			// Column delimiter
			appendOffset(DELIMITER_COLUMN.length);

			this.curColumn += 1;

			// 배열의 결과면 남은 Column 만큼 건너 뜀
			if (0 <= field.getArrayIndex()) {

				while (this.gridColumns > this.curColumn) {

					appendOffset(getLength(getCurrentOffset()) + DELIMITER_COLUMN.length);

					this.curColumn += 1;
				}

				this.curColumn = 0;
			}

			return ret;
		}

		// Index value body에서 추출한 필드 offset 조회
		Integer i = this.indexValueFields.get(field.getIndexId());

		// Body에 해당 필드가 없을 경우 return
		if (null == i)
			return false;

		// 정상 offset으로 이동후 parsing
		appendOffset(i - getCurrentOffset());

		return super.doParse(field);
	}

	@Override
	protected byte[] formatting(FieldImpl field, byte[] data) throws IGateException {

		// Body values are written as is. Only header fields get the fixed-length padding or
		// trimming.
		return isHeader(field, getComposeDataLength()) ? super.formatting(field, data) : data;
	}

	@Override
	protected int getLength(FieldImpl field) throws IGateException {

		int startIndex = getCurrentOffset();

		// Body field length is not fixed; it runs up to the next delimiter.
		return isHeader(field, startIndex) ? super.getLength(field) : getLength(startIndex);
	}

	/**
	 * 해당 필드가 헤더 필드인지 반환
	 *
	 * @param field {@link Field}
	 * @param index Parsing 시작 index
	 * @return 헤더 필드 여부
	 */
	protected abstract boolean isHeader(Field field, int index);

	/**
	 * 필드의 Index를 byte 배열로 반환
	 *
	 * @param field {@link Field}
	 * @return Index byte 배열
	 * @throws IGateException
	 */
	protected byte[] composeIndex(Field field) throws IGateException {

		// The index is a type letter plus the index id, forced to exactly 5 bytes. For example,
		// 'F' + "1234" gives "F1234" unchanged, while a shorter id is padded.
		byte[] indexBuf = ((field.isArray() ? TYPE_GRID : TYPE_FIELD) + field.getIndexId())
				.getBytes(StandardCharsets.US_ASCII);

		if (indexBuf.length > 5)
			indexBuf = trimming(field, indexBuf, 5);
		else if (indexBuf.length < 5)
			indexBuf = padding(field, indexBuf, 5);

		return indexBuf;
	}

	/**
	 * Index Value Body 영역 parsing
	 *
	 * @param map Index Value Body 영역 추출 Map
	 * @param index 파싱 시작 위치
	 * @param log {@link Log}
	 * @return 파싱 종료 위치
	 * @throws IGateException
	 */
	protected int parseIndexValueBody(Map<String, Integer> map, int index, final Log log) throws IGateException {

		String key;

		// The loop runs until the body delimiter or the end of the buffer. Header delimiters
		// between fields are stepped over.
		loop: while (this.length > index) {

			if (DELIMITER_BYTE_BASE == this.buffer[index]) {

				if (this.length <= index + 1)
					break loop;

				// 전문 및 헤더의 구분자
				switch (this.buffer[index + 1]) {

					case DELIMITER_BYTE_BODY:

						index += 2;

						break loop;

					case DELIMITER_BYTE_HEADER:

						index += 2;

						continue loop;

					default:

						// A 0x1B followed by anything but a body or header byte at a field start
						// is rejected as malformed.
						throw new IllegalFormatFlagsException("offset: " + index);
				}
			}

			// 필드 인덱스
			index += 1;

			key = new String(this.buffer, index, 4, this.charset);

			index += 4;

			// key = 필드 인덱스, value = 필드 offset
			if (null != map.put(key, index) && null != log && log.isWarnEnabled())
				MessageLog.debug(log, "EGCM0053", "[EGCM0053] Duplicate field index {0}", new Object[] { key });

			// This scans to the end of the field value. Column delimiters do not end a field, so a
			// whole grid is one entry.
			inner: for (; this.length > index; index++) {

				if (DELIMITER_BYTE_BASE == this.buffer[index]) {

					if (this.length <= index + 1)
						break loop;

					// 전문 끝, 헤더 또는 Field 구분자 (Column 구분자는 건너 뜀)
					switch (this.buffer[index + 1]) {

						case DELIMITER_BYTE_BODY:

							index += 2;

							break loop;

						case DELIMITER_BYTE_HEADER:
						case DELIMITER_BYTE_FIELD:

							index += 2;

							break inner;

						default:

							break;
					}
				}
			}
		}

		// 파싱 종료 위치 저장
		this.indexValueEnd = index;

		return index;
	}

	/**
	 * Index value 필드의 byte 크기 조회
	 *
	 * @param index 파싱 시작 offset
	 * @return byte 크기
	 * @throws IGateException
	 */
	protected int getLength(int index) throws IGateException {

		// Scanning stops at indexValueEnd, but buffer[i + 1] is read whenever a 0x1B is found
		// before it.
		for (int i = index; this.indexValueEnd > i; i++) {

			if (DELIMITER_BYTE_BASE == this.buffer[i]) {

				switch (this.buffer[i + 1]) {

					// 필드 구분자, 헤더 또는 전문 끝
					case DELIMITER_BYTE_BODY:
					case DELIMITER_BYTE_HEADER:
					case DELIMITER_BYTE_FIELD:

						return i - index;

					// Column 구분자
					case DELIMITER_BYTE_COLUMN:

						// A column delimiter only ends a value inside a grid. Elsewhere it is
						// treated as part of the value.
						if (0 < this.gridRows)
							return i - index;

						break;
				}
			}
		}

		// If no delimiter is found, the value runs to the end of the index value area.
		return this.indexValueEnd - index;
	}
}
