/*
 * Converts message fields to and from a flat byte layout. When composing, doCompose turns each
 * value into bytes: numeric primitives go through a shared 8-byte ByteBuffer in the adapter's byte
 * order, and strings use the adapter charset. The subclass formatting hook shapes those bytes, and
 * the result is appended to a chunk list whose total length is tracked, so getComposeValue can
 * join the chunks. When parsing, doParse reads getLength(field) bytes from the input at a moving
 * offset, decodes them and advances the offset. Variable arrays with a "FixedSize" option are
 * padded to that physical count while composing and trimmed back to the logical count after
 * parsing.
 */
package com.quaredex.igate.message.plain;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.exception.IGateMessageException;
import com.quaredex.igate.message.AbstractMessageConverter;
import com.quaredex.igate.message.Array;
import com.quaredex.igate.message.ArrayImpl;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.message.FieldImpl;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.ByteUtils;
import com.quaredex.igate.util.Numeric;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.LinkedList;

import org.apache.commons.logging.Log;

/**
 * Subclasses supply the byte width of each field (getLength) and the final shape of each composed
 * chunk (formatting).
 */
public abstract class PlainMessageConverter extends AbstractMessageConverter {

	public static final String MEDIA_PLAIN = "plain";

	/**
	 * Chunks kept in compose order; the add and remove helpers keep size equal to the sum of their
	 * lengths.
	 */
	private final LinkedList<byte[]> buffers = new LinkedList<byte[]>();

	/**
	 * Scratch buffer reused by every numeric conversion; 8 bytes is enough for a long or a double.
	 */
	private final ByteBuffer byteBuffer;
	protected final byte[] buffer;
	protected final int length;
	/**
	 * Read position in buffer; it starts at the constructor offset and is moved by doParse or
	 * appendOffset.
	 */
	private int offset;

	private int size;
	/**
	 * FixedSize item count of the array currently being handled, or 0 when it has none.
	 */
	private int sizePhysical;
	/**
	 * Actual item count of that array; items at or beyond it are padding.
	 */
	private int sizeLogical;

	protected Charset charset;

	protected boolean numericSign;

	public PlainMessageConverter(final Adapter adapter, final byte[] buffer, final int offset, final int length) {
		super(adapter);

		this.buffer = buffer;
		this.offset = offset;
		this.length = length;

		// Charset.forName throws for an unknown or malformed charset name, so construction fails
		// early.
		this.charset = Charset.forName(adapter.getCharset());

		byteBuffer = ByteBuffer.allocate(8);
		// Any endian setting other than ENDIAN_BIG yields little-endian.
		byteBuffer.order(Adapter.ENDIAN_BIG == adapter.getEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
	}

	@Override
	public String getMediaType() {
		return MEDIA_PLAIN;
	}

	@Override
	public Object getComposeValue() {
		// Chunks are copied in list order; with no chunks the result is a zero-length array.
		final byte[] buf = new byte[size];
		int pos = 0;
		for (final byte[] b : buffers) {
			System.arraycopy(b, 0, buf, pos, b.length);
			pos += b.length;
		}
		return buf;
	}

	@Override
	public Object getParseData() {
		return buffer;
	}

	@Override
	public String dump() throws IGateException {
		return ByteUtils.hexDump(buffer, charset);
	}

	@Override
	protected void compose(final ArrayImpl array, final Log log) throws IGateException {
		// FixedSize is read only for variable arrays, and a non-numeric value makes parseInt
		// throw.
		final String fixedSize = array.isVariable() ? array.getFieldOptions().getProperty("FixedSize") : null;
		sizePhysical = null != fixedSize ? Integer.parseInt(fixedSize) : 0;
		// For example, with FixedSize 5 and 2 items, indexes 2 to 4 are inserted so 5 items are
		// composed, then removed again from 4 down to 2. With more items than FixedSize, nothing
		// is inserted or removed.
		if (0 < sizePhysical) {
			sizeLogical = array.getSize();
			for (int idx = sizeLogical; sizePhysical > idx; ++ idx)
				array.insertItem(idx);
		} else
			sizeLogical = 0;
		// Local copies are needed because nested arrays composed inside super.compose overwrite
		// the fields.
		final int logical = sizeLogical, physical = sizePhysical;

		super.compose(array, log);

		if (logical < physical)
			for (int idx = physical - 1; logical <= idx; -- idx)
				array.removeItem(idx);
	}

	@Override
	protected void parse(final ArrayImpl array, final Log log) throws IGateException {
		// Outer values are saved because findArraySize for this array and nested ones overwrites
		// the fields. Zeroing them means an array without FixedSize keeps sizePhysical at 0 and is
		// not trimmed.
		final int outerLogical = sizeLogical, outerPhysical = sizePhysical;
		sizeLogical = sizePhysical = 0;

		super.parse(array, log);

		// After parsing a fixed-size block, items beyond the logical count are dropped; e.g.
		// logical 2 and physical 5 removes indexes 4 down to 2.
		if (sizeLogical < sizePhysical)
			for (int idx = sizePhysical - 1; sizeLogical <= idx; -- idx)
				array.removeItem(idx);
		sizeLogical = outerLogical;
		sizePhysical = outerPhysical;
	}

	@Override
	protected int findArraySize(final Array array) throws IGateException {
		final String fixedSize = array.isVariable() ? array.getFieldOptions().getProperty("FixedSize") : null;
		// The logical count from the base converter is kept for trimming in parse, while the
		// physical count is returned so that FixedSize items are read.
		sizeLogical = super.findArraySize(array);
		if (null != fixedSize)
			return sizePhysical = Integer.parseInt(fixedSize);
		return sizeLogical;
	}

	@Override
	protected boolean hasArraySize(final Array array) {
		return false;
	}

	@Override
	protected int getArraySize(final Array array) throws IGateException {
		return 0;
	}

	/**
	 * Receives the raw bytes, or null when the value is null. A null return makes doCompose add
	 * nothing and return false.
	 */
	protected abstract byte[] formatting(FieldImpl field, byte[] data) throws IGateException;

	protected int getCurrentOffset() {
		return offset;
	}

	/**
	 * Lets subclasses move the read position, for example to skip bytes that no field reads.
	 */
	protected void appendOffset(final int mod) {
		offset += mod;
	}

	protected int getComposeDataCount() {
		return buffers.size();
	}

	protected int getComposeDataLength() {
		return size;
	}

	protected void addComposeData(final byte[] source) {
		buffers.add(source);
		size += source.length;
	}

	/**
	 * Inserts at a chunk index, shifting later chunks, and still counts the bytes in size.
	 */
	protected void addComposeData(final int pos, final byte[] source) {
		buffers.add(pos, source);
		size += source.length;
	}

	protected byte[] getComposeData(final int pos) {
		return buffers.get(pos);
	}

	/**
	 * LinkedList.removeLast throws NoSuchElementException when no chunk is left.
	 */
	protected byte[] removeLastComposeData() {
		final byte[] buf = buffers.removeLast();
		size -= buf.length;
		return buf;
	}

	/**
	 * A negative result makes doParse consume the rest of the input.
	 */
	protected abstract int getLength(FieldImpl field) throws IGateException;

	@Override
	protected boolean doCompose(final FieldImpl field, final Object value) throws Exception {
		byte[] buf;

		final String codecId = field.getCodecId();

		// A codec takes precedence over the field type; its output must be a byte[].
		if (null != codecId)
			buf = formatting(field, (byte[]) encodingCodec(codecId, field, value));

		else
			switch (field.getFieldType()) {

			case Byte:
				if (null != value) {
					buf = new byte[1];
					// Only the low 8 bits survive; for example, 300 becomes 44.
					buf[0] = ((Number) value).byteValue();
					buf = formatting(field, buf);
				} else
					buf = formatting(field, null);
				break;

			case Short:
				if (null != value) {
					buf = new byte[2];
					// clear, put, flip and get write the value in the adapter's order; for
					// example, short 258 becomes 01 02 in big-endian and 02 01 in little-endian.
					byteBuffer.clear();
					byteBuffer.putShort(((Number) value).shortValue());
					byteBuffer.flip();
					byteBuffer.get(buf);
					buf = formatting(field, buf);
				} else
					buf = formatting(field, null);
				break;

			case Int:
				if (null != value) {
					buf = new byte[4];
					byteBuffer.clear();
					byteBuffer.putInt(((Number) value).intValue());
					byteBuffer.flip();
					byteBuffer.get(buf);
					buf = formatting(field, buf);
				} else
					buf = formatting(field, null);
				break;

			case Long:
				if (null != value) {
					buf = new byte[8];
					byteBuffer.clear();
					byteBuffer.putLong(((Number) value).longValue());
					byteBuffer.flip();
					byteBuffer.get(buf);
					buf = formatting(field, buf);
				} else
					buf = formatting(field, null);
				break;

			case Float:
				if (null != value) {
					buf = new byte[4];
					byteBuffer.clear();
					byteBuffer.putFloat(((Number) value).floatValue());
					byteBuffer.flip();
					byteBuffer.get(buf);
					buf = formatting(field, buf);
				} else
					buf = formatting(field, null);
				break;

			case Double:
				if (null != value) {
					buf = new byte[8];
					byteBuffer.clear();
					byteBuffer.putDouble(((Number) value).doubleValue());
					byteBuffer.flip();
					byteBuffer.get(buf);
					buf = formatting(field, buf);
				} else
					buf = formatting(field, null);
				break;

			case String:
				buf = formatting(field, null != value ? encoding(field, (String) value) : null);
				break;

			case Numeric:
			case PackedDecimal:
				// The number is first rendered to a string by encodingNumeric, then encoded with
				// the charset.
				buf = formatting(field, null != value ? encoding(field, (String) encodingNumeric(field, (Numeric) value)) : null);
				break;

			case Raw:
				buf = formatting(field, (byte[]) value);
				break;

			default:
				return false;
			}

		// A null buffer means the field adds no bytes.
		if (null != buf) {
			addComposeData(buf);
			return true;
		}
		return false;
	}

	@Override
	protected boolean doParse(final FieldImpl field) throws Exception {
		Object value;

		int fieldLength = getLength(field);

		// A negative length always passes this check and is resolved below; for example, length
		// 20, offset 12 and fieldLength -1 give 8.
		if (length - offset < fieldLength)
			throw new IGateMessageException("EGCM0078", "[EGCM0078] The field {0}''s length is {1}. but the actual value is {2}", field.getPath(), Integer.toString(fieldLength), Integer
					.toString(length - offset));

		if (0 > fieldLength)
			fieldLength = length - offset;

		final String codecId = field.getCodecId();

		if (null != codecId)
			decodingCodec(codecId, field, getBytes(fieldLength));

		else
			switch (field.getFieldType()) {

			case Byte:
				byteBuffer.clear();
				// Copying more than 8 bytes overflows the scratch buffer, and fewer bytes than the
				// type's width makes the following get underflow; both throw.
				byteBuffer.put(buffer, offset, fieldLength);
				byteBuffer.flip();
				field.setValue(byteBuffer.get());
				break;

			case Short:
				byteBuffer.clear();
				byteBuffer.put(buffer, offset, fieldLength);
				byteBuffer.flip();
				field.setValue(byteBuffer.getShort());
				break;

			case Int:
				byteBuffer.clear();
				byteBuffer.put(buffer, offset, fieldLength);
				byteBuffer.flip();
				field.setValue(byteBuffer.getInt());
				break;

			case Long:
				byteBuffer.clear();
				byteBuffer.put(buffer, offset, fieldLength);
				byteBuffer.flip();
				field.setValue(byteBuffer.getLong());
				break;

			case Float:
				byteBuffer.clear();
				byteBuffer.put(buffer, offset, fieldLength);
				byteBuffer.flip();
				field.setValue(byteBuffer.getFloat());
				break;

			case Double:
				byteBuffer.clear();
				byteBuffer.put(buffer, offset, fieldLength);
				byteBuffer.flip();
				field.setValue(byteBuffer.getDouble());
				break;

			case String:
				// The value ends at the first zero byte; for example, a 10-byte field holding
				// "ABC" followed by zeros gives valueLength 3.
				int valueLength = 0;
				while (fieldLength > valueLength && 0 != buffer[offset + valueLength])
					++valueLength;
				// decoding returns null for a zero-length value, so an all-zero field leaves the
				// value unset.
				if (null != (value = decoding(field, valueLength, fieldLength)))
					field.setValue(value);
				break;

			case Numeric:
			case PackedDecimal:
				valueLength = 0;
				while (fieldLength > valueLength && 0 != buffer[offset + valueLength])
					++valueLength;
				if (null != (value = decoding(field, valueLength, fieldLength)))
					field.setValue(decodingNumeric(field, (String) value));
				break;

			case Raw:
				// A zero-length raw field leaves the value unset.
				if (0 < fieldLength)
					field.setValue(getRawData(fieldLength));
				break;

			default:
				return false;
			}

		// A hex dump of the consumed bytes is kept as the raw value, except in runtime mode or for
		// Raw fields.
		if (!(isRuntime || Field.FieldType.Raw == field.getFieldType()))
			field.setRawValue(ByteUtils.hexDump(buffer, offset, fieldLength));

		// The full field width is consumed even when a string ended early at a zero byte.
		offset += fieldLength;

		return field.isDirty();
	}

	/**
	 * Copies from the current offset without moving it; doParse advances the offset afterwards.
	 */
	protected byte[] getBytes(final int len) {
		final byte[] byteBuffer = new byte[len];
		System.arraycopy(buffer, offset, byteBuffer, 0, len);
		return byteBuffer;
	}

	protected byte[] encoding(final FieldImpl field, final String source) throws IGateException {
		return source.getBytes(charset);
	}

	protected String decoding(final FieldImpl field, final int valueLength, final int fieldLength) throws IGateException {
		return 0 < valueLength ? new String(buffer, offset, valueLength, charset) : null;
	}

	protected byte[] getRawData(final int length) throws Exception {
		return 0 < length ? getBytes(length) : null;
	}

}
