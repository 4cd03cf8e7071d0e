/*
 * Contract for line-based file converters: positioning, raw line input and output, and
 * Record-level parseLine and composeLine, closed to release the file.
 */
package com.quaredex.igate.message.file;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;

public interface IFileConverter extends AutoCloseable {

	public long getPosition() throws IGateException;

	public void setPosition(final long position) throws IGateException;

	public boolean isEOF() throws IGateException;

	public Object readLine() throws IGateException;

	public void writeLine(final Object line) throws IGateException;

	public Record getFileRecord();

	public LineType parseLine() throws IGateException;

	public void composeLine(final LineType lineType) throws IGateException;

	/**
	 * parseLine returns EOF when no line is left to read.
	 */
	public enum LineType {
		Header, Body, Trailer, EOF
	}
}
