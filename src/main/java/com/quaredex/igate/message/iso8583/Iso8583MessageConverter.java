/*
 * Converts ISO 8583 style messages between records and byte buffers, on top of the fixed-layout
 * plain converter. Fields before offsetMti are handled as plain fixed fields, the field at
 * offsetMti is the MTI, and every later field is a data element looked up by its index id in a
 * per-class Iso8583DataElementMap. When composing, doCompose records in bitmapFields which
 * elements were written, and compose inserts the bitmaps right after the MTI once the top-level
 * record is done. When parsing, the MTI step reads the bitmaps and precomputes each present
 * element's offset and length, and doParse then jumps to those offsets. The protected encoding
 * fields pick the wire form of the MTI, bitmaps, length prefixes, numbers and binary data.
 */
package com.quaredex.igate.message.iso8583;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.exception.IGateMessageException;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.plain.FixedPlainMessageConverter;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.BcdCodec;
import com.quaredex.igate.util.Numeric;
import com.quaredex.igate.util.NumericCodec;
import com.quaredex.igate.util.StringCodec;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.BinaryCodec;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;

/**
 * Subclasses change the wire format by setting the encoding fields after calling a constructor
 * here, and by overriding createIso8583DataElementMap.
 */
public class Iso8583MessageConverter extends FixedPlainMessageConverter {

	/**
	 * Codes stored in the encoding fields: raw bytes, packed BCD, ASCII hex text, or plain
	 * characters.
	 */
	public static final char ENCODING_RAW = 'r';
	public static final char ENCODING_BCD = 'b';
	public static final char ENCODING_HEX = 'h';
	public static final char ENCODING_CHAR = 'c';

	/**
	 * While composing, only the presence of a key in bitmapFields matters and the entries stay
	 * zero-filled. While parsing, offset and length give where an element's body starts and how
	 * many bytes it takes. sourceLength is the declared length (digits, bits or characters), and
	 * encoding also writes the digit count into it.
	 */
	private static class BitmapField {
		final int offset;
		final int length;
		int sourceLength;

		public BitmapField(int offset, int length, int sourceLength) {
			this.offset = offset;
			this.length = length;
			this.sourceLength = sourceLength;
		}

	}

	/**
	 * Shared by all instances and keyed by the concrete class, so each subclass builds its element
	 * map once and reuses it.
	 */
	private static Map<Class<? extends Iso8583MessageConverter>, Iso8583DataElementMap> iso8583DataElementMaps = new ConcurrentHashMap<Class<? extends Iso8583MessageConverter>, Iso8583DataElementMap>();

	/**
	 * Byte offset where the MTI starts; fields before it form a plain fixed header. The
	 * constructor sets it to 0, meaning there is no header.
	 */
	protected int offsetMti;
	protected char encodingMti;
	protected char encodingBitmap;
	protected char encodingLength;
	protected char encodingNumber;
	protected char encodingBinary;

	protected Iso8583DataElementMap iso8583DataElementMap;
	protected Iso8583DataElement currentDataElement;

	/**
	 * Index in the compose data list at which the bitmaps are inserted, one past the MTI entry.
	 */
	private int bitmapPosition;
	private Map<Integer, BitmapField> bitmapFields = new HashMap<Integer, BitmapField>();
	private BitmapField currentBitmapField;

	/**
	 * The data must be a byte array; null gives a zero-length buffer.
	 */
	public Iso8583MessageConverter(Adapter adapter, Object data) {
		this(adapter, (byte[]) data, 0, null != data ? ((byte[]) data).length : 0);
	}

	public Iso8583MessageConverter(Adapter adapter, byte[] buffer, int offset, int length) {
		super(adapter, buffer, offset, length);

		offsetMti = 0;
		encodingMti = ENCODING_CHAR;
		encodingBitmap = ENCODING_HEX;
		encodingLength = ENCODING_CHAR;
		encodingNumber = ENCODING_CHAR;
		encodingBinary = ENCODING_RAW;

		// getClass() is used so that a subclass gets its own map from its own
		// createIso8583DataElementMap.
		iso8583DataElementMap = iso8583DataElementMaps.get(getClass());
		if (null == iso8583DataElementMap) {
			iso8583DataElementMap = createIso8583DataElementMap();
			iso8583DataElementMaps.put(getClass(), iso8583DataElementMap);
		}
	}

	/**
	 * Only the top-level record, the one with no parent, builds bitmaps, so nested records don't
	 * emit them and the bitmaps reflect every element written under it.
	 */
	public void compose(Record record, Log log) throws IGateException {
		super.compose(record, log);

		if (null == record.getParent()) {
			generateBitmaps();
		}
	}

	/**
	 * The offset is the count of bytes composed so far and decides which part is being written:
	 * header, MTI, or data element. The MTI branch saves where the bitmaps will go, so it must run
	 * before generateBitmaps.
	 */
	protected boolean doCompose(FieldImpl field, Object value) throws Exception {
		currentDataElement = null;

		int offset = getComposeDataLength();

		if (offset < offsetMti) {
			return super.doCompose(field, value);
		} else if (offset == offsetMti) {
			bitmapPosition = getComposeDataCount() + 1;
			return super.doCompose(field, value);
		} else {
			String index = field.getIndexId();
			if (null != index) {
				currentDataElement = iso8583DataElementMap.getDataElement(Integer.parseInt(index));
				if (null == currentDataElement) {
					throw new IGateMessageException("EGCM0051", "[EGCM0051] Invalid field index {1} at {0}", field.getPath(), index);
				}
				// A fresh holder is created before the super call because encoding and formatting
				// write sourceLength into it during that call.
				currentBitmapField = new BitmapField(0, 0, 0);
				if (super.doCompose(field, value)) {
					bitmapFields.put(currentDataElement.bitmapIndex, currentBitmapField);
					// An element in the secondary range sets bit 1, and one in the tertiary range
					// also sets bit 65, so the bitmaps that announce them get emitted. For
					// example, element 70 adds keys 70 and 1.
					if (65 <= currentDataElement.bitmapIndex) {
						bitmapFields.put(1, new BitmapField(0, 0, 0));
					}
					if (129 <= currentDataElement.bitmapIndex) {
						bitmapFields.put(65, new BitmapField(0, 0, 0));
					}
					return true;
				}
				return false;
			} else {
				throw new IGateMessageException("EGCM0051", "[EGCM0051] Invalid field index {1} at {0}", field.getPath(), "");
			}
		}
	}

	/**
	 * Parsing of the MTI triggers parseBitmaps, which advances past the bitmaps and fills
	 * bitmapFields. Each later field is found by its index id. If the id is absent from the bitmap
	 * the field is skipped (returns false). Otherwise the cursor moves to the stored body offset,
	 * skipping any length prefix. For example, at pos 20 with a stored offset of 23 it advances 3.
	 */
	protected boolean doParse(FieldImpl field) throws Exception {
		int pos = getCurrentOffset();
		currentBitmapField = null;

		if (pos < offsetMti) {
			return super.doParse(field);
		} else if (pos == offsetMti) {
			boolean ret = super.doParse(field);
			parseBitmaps(field.getPath());
			return ret;
		} else {
			String index = field.getIndexId();
			if (null != index) {
				int bitmapIndex = Integer.parseInt(index);
				currentBitmapField = bitmapFields.get(bitmapIndex);
				if (null == currentBitmapField) {
					return false;
				} else {
					currentDataElement = iso8583DataElementMap.getDataElement(bitmapIndex);
					appendOffset(currentBitmapField.offset - pos);
					return super.doParse(field);
				}
			} else {
				throw new IGateMessageException("EGCM0051", "[EGCM0051] Invalid field index {1} at {0}", field.getPath(), "");
			}
		}
	}

	/**
	 * Variable-length numbers keep their natural digit string. Fixed ones are widened to the
	 * element's dataLength through NumericCodec. Outside data elements the base handling applies.
	 */
	protected Object encodingNumeric(Field field, Numeric source) throws IGateException {
		if (null != currentDataElement && null != source) {
			if (0 < currentDataElement.variableLength) {
				return source.toString();
			}
			return NumericCodec.encode(new Numeric(source, currentDataElement.dataLength, field.getScale()), numericSign, 0);
		} else {
			return super.encodingNumeric(field, source);
		}
	}

	/**
	 * Adjusts encoded bytes to the element's rules and emits its length prefix through addLength.
	 */
	protected byte[] formatting(FieldImpl field, byte[] source) throws IGateException {
		int sourceLength, byteLength;

		if (null != source) {
			if (null != currentDataElement) {
				switch (currentDataElement.dataType) {
				// Binary: the variable-length prefix counts bits (8 bytes gives 64). A fixed field
				// must match exactly: 64 bits become 64 characters, (64+3)>>2 = 16 hex characters,
				// or (64+7)>>3 = 8 raw bytes.
				case 'b':
					sourceLength = source.length;
					switch (encodingBinary) {
					case ENCODING_CHAR:
						source = BinaryCodec.toAsciiString(source).getBytes(charset);
						byteLength = currentDataElement.dataLength;
						break;
					case ENCODING_HEX:
						source = StringCodec.encode(new String(Hex.encodeHex(source)), "US-ASCII");
						byteLength = currentDataElement.dataLength + 3 >> 2;
						break;
					case ENCODING_RAW:
						byteLength = currentDataElement.dataLength + 7 >> 3;
						break;
					default:
						throw new IllegalStateException("never come here " + encodingBinary);
					}
					if (0 < currentDataElement.variableLength) {
						addLength(sourceLength << 3);
					} else {
						if (source.length != byteLength) {
							throw new IGateMessageException("EGCM0078", "[EGCM0078] The field {0}''s length is {1}. but the actual value is {2}", field.getPath(), Integer.toString(byteLength),
									Integer.toString(source.length));
						}
					}
					break;
				case 'n':
					// The numeric prefix is the digit count saved by encoding, not the byte count,
					// so with BCD 5 digits give prefix 5.
					if (0 < currentDataElement.variableLength) {
						addLength(currentBitmapField.sourceLength);
					}
					break;
				case 's':
					// Text is cut to at most dataLength. Its prefix is the resulting byte length;
					// a fixed field is trimmed or padded to exactly dataLength.
					if (0 < currentDataElement.variableLength) {
						if (source.length > currentDataElement.dataLength) {
							source = trimming(field, source, currentDataElement.dataLength);
						}
						addLength(source.length);
					} else {
						if (source.length > currentDataElement.dataLength) {
							source = trimming(field, source, currentDataElement.dataLength);
						} else if (source.length < currentDataElement.dataLength) {
							source = padding(field, source, currentDataElement.dataLength);
						}
					}
					break;
				default:
					throw new IllegalStateException("never come here " + currentDataElement.dataType);
				}
			}
		}
		return source;
	}

	/**
	 * The MTI is 4 characters or 2 BCD bytes. After the MTI, the length comes from the entry
	 * parseBitmaps stored, so a data element can only be read after its bitmap bit was found.
	 */
	protected int getLength(FieldImpl field) throws IGateException {
		int pos = getCurrentOffset();
		if (pos < offsetMti) {
			return field.getLength();
		} else if (pos == offsetMti) {
			switch (encodingMti) {
			case ENCODING_BCD:
				return 2;
			case ENCODING_CHAR:
				return 4;
			default:
				throw new IllegalStateException("never come here " + encodingMti);
			}
		} else if (null != currentBitmapField) {
			return currentBitmapField.length;
		} else {
			throw new IllegalStateException("never come here");
		}
	}

	/**
	 * For BCD numbers the digit count is kept in sourceLength before packing, because formatting
	 * and the length prefix need digits, not packed bytes. A BCD MTI is packed as 4 digits.
	 */
	protected byte[] encoding(FieldImpl field, String source) throws IGateException {
		if (null != currentDataElement) {
			switch (currentDataElement.dataType) {
			case 'n':
				switch (encodingNumber) {
				case ENCODING_BCD:
					char[] number = source.toCharArray();
					currentBitmapField.sourceLength = number.length;
					return encodingBcdCodec(field, number, number.length);
				case ENCODING_CHAR:
					currentBitmapField.sourceLength = source.length();
					return super.encoding(field, source);
				default:
					throw new IllegalStateException("never come here " + encodingNumber);
				}
			case 's':
				return super.encoding(field, source);
			default:
				throw new IllegalStateException("never come here");
			}
		} else if (getCurrentOffset() == offsetMti) {
			switch (encodingMti) {
			case ENCODING_BCD:
				return BcdCodec.encoding(source.toCharArray(), 4);
			case ENCODING_CHAR:
				return super.encoding(field, source);
			default:
				throw new IllegalStateException("never come here " + encodingMti);
			}
		} else {
			return super.encoding(field, source);
		}
	}

	/**
	 * A BCD number is unpacked using the digit count from the parsed length rather than len2 and
	 * len1.
	 */
	protected String decoding(FieldImpl field, int len2, int len1) throws IGateException {
		if (null != currentDataElement) {
			switch (currentDataElement.dataType) {
			case 'n':
				switch (encodingNumber) {
				case ENCODING_BCD:
					return new String(decodingBcdCodec(field, buffer, getCurrentOffset(), currentBitmapField.sourceLength));
				case ENCODING_CHAR:
					return super.decoding(field, len2, len1);
				default:
					throw new IllegalStateException("never come here " + encodingNumber);
				}
			case 's':
				return super.decoding(field, len2, len1);
			default:
				throw new IllegalStateException("never come here " + currentDataElement.dataType);
			}
		} else if (getCurrentOffset() == offsetMti) {
			switch (encodingMti) {
			case ENCODING_BCD:
				return new String(BcdCodec.decoding(buffer, getCurrentOffset(), 4));
			case ENCODING_CHAR:
				return super.decoding(field, len2, len1);
			default:
				throw new IllegalStateException("never come here " + encodingMti);
			}
		} else {
			return super.decoding(field, len2, len1);
		}
	}

	/**
	 * Inside a data element, text read under character or hex binary encoding is turned back into
	 * raw bytes, for example "0101..." into bits or hex pairs into bytes.
	 */
	protected byte[] getRawData(int len) throws Exception {
		byte[] rawData = super.getRawData(len);

		if (null != currentDataElement) {
			switch (encodingBinary) {
			case ENCODING_CHAR:
				rawData = BinaryCodec.fromAscii(new String(rawData, StandardCharsets.US_ASCII).toCharArray());
				break;
			case ENCODING_HEX:
				rawData = Hex.decodeHex(new String(rawData, StandardCharsets.US_ASCII).toCharArray());
				break;
			case ENCODING_RAW:
				break;
			default:
				throw new IllegalStateException("never come here " + encodingBinary);
			}
		}
		return rawData;
	}

	protected Iso8583DataElementMap createIso8583DataElementMap() {
		return new Iso8583DataElementMap();
	}

	/**
	 * Writes the length prefix in the element's variableLength width. BCD and character forms use
	 * variableLength digits. Raw uses two big-endian bytes when variableLength is over 2,
	 * otherwise one byte, so 300 becomes 0x01 0x2C.
	 */
	protected void addLength(int length) throws IGateException {
		byte[] len;
		switch (encodingLength) {
		case ENCODING_BCD:
			addComposeData(BcdCodec.encoding(length, currentDataElement.variableLength));
			break;
		case ENCODING_CHAR:
			addComposeData(NumericCodec.encode(new Numeric(null, Integer.valueOf(length), currentDataElement.variableLength, 0), false, 0).getBytes(charset));
			break;
		case ENCODING_RAW:
			if (2 < currentDataElement.variableLength) {
				len = new byte[2];
				len[1] = (byte) (0xff & length);
				len[0] = (byte) (0xff & (length >> 8));
				addComposeData(len);
			} else {
				len = new byte[1];
				len[0] = (byte) (0xff & length);
				addComposeData(len);
			}
			break;
		default:
			throw new IllegalStateException("never come here " + encodingLength);
		}
	}

	/**
	 * The primary bitmap always goes at bitmapPosition. The secondary and tertiary follow it only
	 * when bits 1 and 65 are set, so the inserts keep ascending order.
	 */
	private void generateBitmaps() throws IGateException {
		generateBitmaps(1, bitmapPosition);

		if (bitmapFields.containsKey(1)) {
			generateBitmaps(65, bitmapPosition + 1);
		}
		if (bitmapFields.containsKey(65)) {
			generateBitmaps(129, bitmapPosition + 2);
		}
	}

	/**
	 * Encodes the 64 bits from base to base+63 and inserts them at the given compose index. The
	 * character form is 64 ASCII '0'/'1' bytes. The hex form is 16 lowercase hex digits with masks
	 * 8, 4, 2, 1, so bits 2 and 3 at base 1 give '6'. The raw form is 8 bytes, most significant
	 * bit first.
	 */
	private void generateBitmaps(int base, int pos) throws IGateException {
		byte[] bitmapBuffer;

		switch (encodingBitmap) {
		case ENCODING_CHAR:
			bitmapBuffer = new byte[Byte.SIZE << 3];
			for (int ix = 0; (Byte.SIZE << 3) > ix; ix++) {
				bitmapBuffer[ix] = (bitmapFields.containsKey(base++) ? "1" : "0").getBytes(StandardCharsets.US_ASCII)[0];
			}
			break;
		case ENCODING_HEX:
			bitmapBuffer = new byte[Byte.SIZE << 1];
			for (int ix = 0; (Byte.SIZE << 1) > ix; ix++) {
				int digit = 0, mask = 0x08;
				for (int iy = 0; Byte.SIZE > iy; iy += 2) {
					if (bitmapFields.containsKey(base)) {
						digit += mask;
					}
					base++;
					mask >>= 1;
				}
				bitmapBuffer[ix] = Integer.toHexString(digit).getBytes(StandardCharsets.US_ASCII)[0];
			}
			break;
		case ENCODING_RAW:
			bitmapBuffer = new byte[Byte.SIZE];
			for (int ix = 0; Byte.SIZE > ix; ix++) {
				int digit = 0, mask = 0x80;
				for (int iy = 0; Byte.SIZE > iy; iy++) {
					if (bitmapFields.containsKey(base)) {
						digit += mask;
					}
					base++;
					mask >>= 1;
				}
				bitmapBuffer[ix] = (byte) digit;
			}
			break;
		default:
			throw new IllegalStateException("never come here " + encodingBitmap);
		}
		addComposeData(pos, bitmapBuffer);
	}

	/**
	 * Bit 1 announces a secondary bitmap (bits 65 to 128) and bit 65 a tertiary one (129 to 192).
	 * Both are removed because they are not data elements. The TreeSet then walks elements in
	 * ascending order, which is their wire order, and returns the end offset.
	 */
	protected int parseBitmaps(String path) throws IGateException {
		Set<Integer> bitmap = new TreeSet<Integer>();

		parseBitmaps(bitmap, 1);
		if (bitmap.contains(1)) {
			bitmap.remove(1);
			parseBitmaps(bitmap, 1 + (Byte.SIZE << 3));
		}
		if (bitmap.contains(65)) {
			bitmap.remove(65);
			parseBitmaps(bitmap, 1 + (Byte.SIZE << 4));
		}

		int pos = getCurrentOffset();
		// lenInfo[0]: bytes occupied, lenInfo[1]: declared data length
		int[] lenInfo = new int[2];
		for (Integer index : bitmap) {
			Iso8583DataElement iso8583DataElement = iso8583DataElementMap.getDataElement(index);
			if (null == iso8583DataElement) {
				throw new IGateMessageException("EGCM0051", "[EGCM0051] Invalid field index {1} at {0}", path, index.toString());
			}
			// A variable element starts with a prefix. For example, a two-character prefix "12" at
			// pos 30 puts the body at 32 with 12 bytes, and the next element at 44.
			if (0 < iso8583DataElement.variableLength) {
				lenInfo[1] = parseVariableLength(lenInfo, pos, iso8583DataElement);
				pos += lenInfo[0];
			} else {
				lenInfo[1] = iso8583DataElement.dataLength;
			}
			lenInfo[0] = parseBodyLength(pos, iso8583DataElement, lenInfo[1]);
			// Negative lengths or a body running past the buffer end are rejected before the entry
			// is stored.
			if (0 > lenInfo[1] || 0 > lenInfo[0] || buffer.length - pos < lenInfo[0]) {
				throw new IGateMessageException("EGCM0078", "[EGCM0078] The field {0}''s length is {1}. but the actual value is {2}", path, Integer.toString(lenInfo[1]),
						Integer.toString(Math.max(0, buffer.length - pos)));
			}
			bitmapFields.put(index, new BitmapField(pos, lenInfo[0], lenInfo[1]));
			pos += lenInfo[0];
		}
		return pos;
	}

	/**
	 * Reads one 64-bit bitmap at the current offset and advances past it: 64 characters, 16 hex
	 * characters, or 8 raw bytes. A character that is not a valid digit raises
	 * NumberFormatException.
	 */
	private void parseBitmaps(Set<Integer> bitmap, int base) throws IGateException {
		String bitmapStr;

		switch (encodingBitmap) {
		case ENCODING_CHAR:
			bitmapStr = new String(buffer, getCurrentOffset(), Byte.SIZE << 3, charset);
			appendOffset(Byte.SIZE << 3);
			for (int ix = 0; (Byte.SIZE << 3) > ix; ix++) {
				int digit = Character.digit(bitmapStr.charAt(ix), 2);
				if (-1 == digit) {
					throw new NumberFormatException("Invalid bitmap : " + bitmapStr);
				}
				if (1 == digit) {
					bitmap.add(base);
				}
				base++;
			}
			break;
		case ENCODING_HEX:
			bitmapStr = new String(buffer, getCurrentOffset(), Byte.SIZE << 1, charset);
			appendOffset(Byte.SIZE << 1);
			for (int ix = 0; (Byte.SIZE << 1) > ix; ix++) {
				int digit = Character.digit(bitmapStr.charAt(ix), 16);
				if (-1 == digit) {
					throw new NumberFormatException("Invalid bitmap : " + bitmapStr);
				}
				for (int mask = 0x08, iy = 0; Byte.SIZE > iy; iy += 2) {
					if (0 != (mask & digit)) {
						bitmap.add(base);
					}
					base++;
					mask >>= 1;
				}
			}
			break;
		case ENCODING_RAW:
			for (int ix = 0; Byte.SIZE > ix; ix++) {
				int digit = buffer[getCurrentOffset()];
				appendOffset(1);
				for (int mask = 0x80, iy = 0; Byte.SIZE > iy; iy++) {
					if (0 != (mask & digit)) {
						bitmap.add(base);
					}
					base++;
					mask >>= 1;
				}
			}
			break;
		default:
			throw new IllegalStateException("never come here " + encodingBitmap);
		}
	}

	/**
	 * Hook so subclasses can change BCD unpacking for numeric elements.
	 */
	protected char[] decodingBcdCodec(FieldImpl field, byte[] value, int offset, int length) {
		return BcdCodec.decoding(value, offset, length);
	}

	/**
	 * Hook so subclasses can change BCD packing for numeric elements.
	 */
	protected byte[] encodingBcdCodec(FieldImpl field, char[] value, int length) {
		return BcdCodec.encoding(value, length);
	}

	/**
	 * Returns the declared length and stores the prefix's byte size in lenInfo[0]. BCD takes
	 * (digits+1)>>1 bytes, so 3 digits take 2 bytes. Character takes variableLength bytes. Raw
	 * takes variableLength-1 bytes, read big-endian and unsigned, matching addLength.
	 */
	protected int parseVariableLength(int[] lenInfo, int pos, Iso8583DataElement iso8583DataElement) throws NumberFormatException, IGateException {
		switch (encodingLength) {
		case ENCODING_BCD:
			lenInfo[0] = iso8583DataElement.variableLength + 1 >> 1;
			return Integer.parseInt(new String(BcdCodec.decoding(buffer, pos, iso8583DataElement.variableLength)));
		case ENCODING_CHAR:
			lenInfo[0] = iso8583DataElement.variableLength;
			return Integer.parseInt(new String(buffer, pos, iso8583DataElement.variableLength, charset));
		case ENCODING_RAW:
			lenInfo[0] = iso8583DataElement.variableLength - 1;
			if (2 < iso8583DataElement.variableLength) {
				return (Byte.toUnsignedInt(buffer[pos]) << 8) + Byte.toUnsignedInt(buffer[pos + 1]);
			}
			return Byte.toUnsignedInt(buffer[pos]);
		default:
			throw new IllegalStateException("never come here " + encodingLength);
		}
	}

	/**
	 * Converts a declared length into body bytes. BCD numbers take (digits+1)>>1, so 5 digits take
	 * 3 bytes. Binary takes one byte per bit as characters, (bits+3)>>2 as hex, or (bits+7)>>3
	 * raw.
	 */
	protected int parseBodyLength(int pos, Iso8583DataElement iso8583DataElement, int length) {
		switch (iso8583DataElement.dataType) {
		case 's':
			return length;
		case 'n':
			switch (encodingNumber) {
			case ENCODING_CHAR:
				return length;
			case ENCODING_BCD:
				return length + 1 >> 1;
			default:
				throw new IllegalStateException("never come here " + encodingNumber);
			}
		case 'b':
			switch (encodingBinary) {
			case ENCODING_CHAR:
				return length;
			case ENCODING_HEX:
				return length + 3 >> 2;
			case ENCODING_RAW:
				return length + 7 >> 3;
			default:
				throw new IllegalStateException("never come here " + encodingBinary);
			}
		default:
			throw new IllegalStateException("never come here " + iso8583DataElement.dataType);
		}
	}

}
