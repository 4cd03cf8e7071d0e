// Stand-in for TmaxSoft WebT's tmax.webt.WebtBuffer (a typed buffer: CARRAY bytes or keyed fields, with its call header).
package tmax.webt;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import tmax.common.BufferAccess;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtHeader;

/**
 * Holds the bytes of a CARRAY buffer (type 4) or the fields of a field buffer (type 2).
 */
public abstract class WebtBuffer implements BufferAccess, Serializable {
	private static final long serialVersionUID = 1L;
	protected final int bufferType;
	protected String charset;
	protected WebtHeader header;
	protected byte[] bytes;
	protected final Map<Integer, WebtField> fields = new LinkedHashMap<Integer, WebtField>();

	protected WebtBuffer(int bufferType, String charset, WebtHeader header) {
		this.bufferType = bufferType;
		this.charset = charset;
		this.header = header;
	}

	/**
	 * A new CARRAY buffer.
	 */
	public static WebtBuffer createCarrayBuffer(String charset) {
		return new WebtCarrayBuffer(charset);
	}

	/**
	 * 2 for a field buffer, 4 for CARRAY.
	 */
	public int getBufferType() {
		return bufferType;
	}

	/**
	 * The buffer type's name.
	 */
	public String getBufferTypeString() {
		return 4 == bufferType ? "CARRAY" : 2 == bufferType ? "FIELD" : Integer.toString(bufferType);
	}

	/**
	 * Keeps the bytes as given (the flag is taken as callers give it and not used).
	 */
	public void setBytes(byte[] bytes, boolean flag) {
		this.bytes = bytes;
	}

	/**
	 * The bytes put in.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * The fields in the order they were made.
	 */
	public WebtField[] getFields() throws WebtBufferException {
		return fields.values().toArray(new WebtField[0]);
	}

	/**
	 * The charset of text values.
	 */
	public void setDefaultCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * The call header (service name and flags).
	 */
	public WebtHeader getHeader() {
		return header;
	}
}
