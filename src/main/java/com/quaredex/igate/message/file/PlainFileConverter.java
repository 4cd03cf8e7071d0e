/*
 * Reads and writes lines as raw bytes in one of two layouts. With a delimiter and a positive
 * file.buffer.length, lines may have any length and are split at the delimiter, and bytes read
 * past it stay in fileBuffer for the next call. Otherwise every line has a fixed size, header and
 * trailer sizes may differ from the body's, and any delimiter is counted inside that size. Writing
 * puts the delimiter between lines and, unless eliminated, once more at close; lines default to
 * FixedPlainMessageConverter.
 */
package com.quaredex.igate.message.file;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.plain.FixedPlainMessageConverter;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class PlainFileConverter extends FileConverter {

	public static final String FILE_BODY_LENGTH = "file.body.length";
	public static final String FILE_LINE_DELIMITER = "file.line.delimiter";
	public static final String FILE_LINE_DELIMITER_ELIMINATE = "file.line.delimiter.eliminate";
	public static final String FILE_BUFFER_LENGTH = "file.buffer.length";

	/**
	 * In delimited mode all three lengths are 0, which readLine and getPosition test to tell the
	 * modes apart.
	 */
	protected final int headerLength;
	protected final int bodyLength;
	protected final int trailerLength;
	protected final byte[] delimiter;
	protected final boolean eliminateDelimiter;
	/**
	 * A direct buffer sized to the largest fixed length, or to file.buffer.length in delimited
	 * mode; when reading delimited lines it carries read-ahead bytes between calls, and when
	 * writing it stages the delimiter and chunks of a line.
	 */
	protected final ByteBuffer fileBuffer;

	public PlainFileConverter(final Interface interfaceMeta, final FileRepository fileRepository, final Log log)
			throws IGateException {
		super(interfaceMeta, fileRepository, log);
		String delimiterStr = interfaceMeta.getProperty(FILE_LINE_DELIMITER, (String) null);
		if (null == delimiterStr) {
			delimiterStr = this.adapter.getProperty(FILE_LINE_DELIMITER, (String) null);
		}
		if (!StringUtils.isBlank(delimiterStr)) {
			try {
				// The delimiter is configured as a hex string, two digits per byte; a blank or
				// missing value means no delimiter.
				this.delimiter = Hex.decodeHex(delimiterStr);
			} catch (DecoderException e) {
				throw new IllegalArgumentException(FILE_LINE_DELIMITER + '=' + delimiterStr, e);
			}
		} else {
			this.delimiter = new byte[0];
		}
		// Only the writing side reads this option, in close.
		this.eliminateDelimiter = false;
		// A buffer length counts only when there is a delimiter; without one, a positive
		// file.body.length is required, else IllegalArgumentException.
		int lineSize = 0 < this.delimiter.length ? interfaceMeta.getProperty(FILE_BUFFER_LENGTH, 0) : 0;
		if (0 >= lineSize) {
			lineSize = 0 < this.delimiter.length ? this.adapter.getProperty(FILE_BUFFER_LENGTH, 0) : 0;
		}
		if (0 < lineSize) {
			this.trailerLength = this.bodyLength = this.headerLength = 0;
			this.fileBuffer = ByteBuffer.allocateDirect(lineSize);
		} else {
			lineSize = interfaceMeta.getProperty(FILE_BODY_LENGTH, 0);
			if (0 >= lineSize) {
				lineSize = this.adapter.getProperty(FILE_BODY_LENGTH, 0);
			}
			if (0 >= lineSize)
				throw new IllegalArgumentException(FILE_BODY_LENGTH + '=' + lineSize);
			this.bodyLength = lineSize;
			// Header and trailer lengths come only from the Interface itself and default to the
			// body length; header 50, body 100 and trailer 80 give a 100-byte buffer.
			this.headerLength = this.hasHeader ? interfaceMeta.getProperty(FILE_HEADER_LENGTH, this.bodyLength)
					: this.bodyLength;
			this.trailerLength = this.hasTrailer ? interfaceMeta.getProperty(FILE_TRAILER_LENGTH, this.bodyLength)
					: this.bodyLength;
			this.fileBuffer = ByteBuffer.allocateDirect(this.bodyLength > this.headerLength
					? (this.bodyLength > this.trailerLength ? this.bodyLength : this.trailerLength)
					: (this.headerLength > this.trailerLength ? this.headerLength : this.trailerLength));
		}
	}

	public PlainFileConverter(final Service service, final FileRepository fileRepository, final Log log)
			throws IGateException {
		super(service, fileRepository, log);
		String delimiterStr = service.getProperty(FILE_LINE_DELIMITER, (String) null);
		if (null == delimiterStr) {
			delimiterStr = this.adapter.getProperty(FILE_LINE_DELIMITER, (String) null);
		}
		if (!StringUtils.isBlank(delimiterStr)) {
			try {
				this.delimiter = Hex.decodeHex(delimiterStr);
			} catch (DecoderException e) {
				throw new IllegalArgumentException(FILE_LINE_DELIMITER + '=' + delimiterStr, e);
			}
		} else {
			this.delimiter = new byte[0];
		}
		delimiterStr = service.getProperty(FILE_LINE_DELIMITER_ELIMINATE, (String) null);
		if (null == delimiterStr) {
			delimiterStr = this.adapter.getProperty(FILE_LINE_DELIMITER_ELIMINATE, (String) null);
		}
		// Any value but "true", case ignored, keeps the final delimiter at close.
		this.eliminateDelimiter = null != delimiterStr ? Boolean.parseBoolean(delimiterStr) : false;
		int lineSize = 0 < this.delimiter.length ? service.getProperty(FILE_BUFFER_LENGTH, 0) : 0;
		if (0 >= lineSize) {
			lineSize = 0 < this.delimiter.length ? this.adapter.getProperty(FILE_BUFFER_LENGTH, 0) : 0;
		}
		if (0 < lineSize) {
			this.trailerLength = this.bodyLength = this.headerLength = 0;
			this.fileBuffer = ByteBuffer.allocateDirect(lineSize);
		} else {
			lineSize = service.getProperty(FILE_BODY_LENGTH, 0);
			if (0 >= lineSize) {
				lineSize = this.adapter.getProperty(FILE_BODY_LENGTH, 0);
			}
			if (0 >= lineSize)
				throw new IllegalArgumentException(FILE_BODY_LENGTH + '=' + lineSize);
			this.bodyLength = lineSize;
			this.headerLength = this.hasHeader ? service.getProperty(FILE_HEADER_LENGTH, this.bodyLength) : this.bodyLength;
			this.trailerLength = this.hasTrailer ? service.getProperty(FILE_TRAILER_LENGTH, this.bodyLength) : this.bodyLength;
			this.fileBuffer = ByteBuffer.allocateDirect(this.bodyLength > this.headerLength
					? (this.bodyLength > this.trailerLength ? this.bodyLength : this.trailerLength)
					: (this.headerLength > this.trailerLength ? this.headerLength : this.trailerLength));
		}
	}

	@Override
	public long getPosition() throws IGateException {
		long position = super.getPosition();
		// Bytes read ahead into the buffer are not consumed yet
		if (null != this.interfaceMeta && 0 >= this.bodyLength) {
			position -= this.fileBuffer.position();
		}
		return position;
	}

	@Override
	public Object readLine() throws IGateException {
		boolean readedDelimiter = true;
		try {
			if (0 < this.bodyLength) {
				this.fileBuffer.position(0);
				// The first line uses the header length only when a header is configured.
				if (this.hasHeader && this.first) {
					this.fileBuffer.limit(this.headerLength);
				} else if (!this.hasTrailer) {
					this.fileBuffer.limit(this.bodyLength);
				} else {
					// A trailer is chosen when the bytes left equal the trailer length, or that
					// length less the delimiter if the file's last line lacks one: size 500,
					// position 420 and trailer 80 select the trailer.
					long position = this.fileChannel.position();
					long size = this.fileChannel.size();
					this.fileBuffer.limit(size == position + this.trailerLength
							|| size == position + this.trailerLength - this.delimiter.length ? this.trailerLength
									: this.bodyLength);
				}
				// Reads until the slice is full; at end of file only a shortfall exactly as long
				// as the delimiter is allowed, meaning the last line has no delimiter, and any
				// other shortfall raises EOFException, reported as EGCM0011.
				while (this.fileBuffer.hasRemaining()) {
					if (0 <= this.fileChannel.read(this.fileBuffer))
						continue;
					if (this.delimiter.length != this.fileBuffer.remaining())
						throw new EOFException();
					readedDelimiter = false;
					break;
				}
				// The delimiter is cut off the returned bytes: with a body length of 102 and a
				// 2-byte delimiter a line yields 100 bytes, and a last line of only 100 bytes also
				// yields 100.
				byte[] lineBuffer = new byte[readedDelimiter ? this.fileBuffer.position() - this.delimiter.length
						: this.fileBuffer.position()];
				this.fileBuffer.flip();
				this.fileBuffer.get(lineBuffer);
				return lineBuffer;
			} else {
				// Tops up the buffer after any leftover bytes until it is full or the file ends,
				// then copies everything buffered for the search.
				while (this.fileBuffer.hasRemaining() && 0 <= this.fileChannel.read(this.fileBuffer)) {
				}
				byte[] lineBuffer = new byte[this.fileBuffer.position()];
				this.fileBuffer.flip();
				this.fileBuffer.get(lineBuffer);
				int pos = -1;
				// Find the first occurrence of the delimiter
				search: for (int idx = 0; lineBuffer.length > idx; idx++) {
					if (this.delimiter[0] != lineBuffer[idx])
						continue;
					if (1 == this.delimiter.length) {
						pos = idx;
						break;
					}
					// A multi-byte delimiter matches only when all of its bytes lie inside the
					// buffered bytes.
					for (int idx2 = 1; this.delimiter.length > idx2 && lineBuffer.length > idx + idx2
							&& lineBuffer[idx + idx2] == this.delimiter[idx2]; idx2++) {
						if (this.delimiter.length - 1 == idx2) {
							pos = idx;
							break search;
						}
					}
				}
				// A delimiter at offset 0 is an empty line and is returned as an empty array.
				if (0 <= pos) {
					// Compacting moves the bytes after the delimiter to the start of the buffer
					// and leaves position at their count: with 4096 bytes buffered and a 2-byte
					// delimiter at 100, 100 bytes are returned and 3994 kept for the next call and
					// for getPosition.
					this.fileBuffer.position(pos + this.delimiter.length);
					this.fileBuffer.compact();
					byte[] subBuffer = new byte[pos];
					System.arraycopy(lineBuffer, 0, subBuffer, 0, subBuffer.length);
					return subBuffer;
				} else if (this.fileChannel.position() >= this.fileChannel.size()) {
					// The last line, without a delimiter: nothing is left in the buffer
					this.fileBuffer.clear();
					return lineBuffer;
				} else {
					// Reached when a full buffer holds no delimiter while the file has more bytes,
					// as with a line longer than file.buffer.length.
					throw new IGateException("EGRT0151",
							"[EGRT0151] Invalid Line-Delimiter at the file {1} of the Interface {0}",
							new Object[] { this.interfaceMeta.getInterfaceId(), this.fileRepository.getFilePath() });
				}
			}
		} catch (IOException e) {
			throw new IGateException(e, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { this.fileRepository.getFilePath(), e.toString() });
		} finally {
			// Clearing first in finally means even a failed read ends the header position.
			if (this.first) {
				this.first = false;
			}
		}
	}

	@Override
	public void writeLine(final Object line) throws IGateException {
		byte[] buffer = (byte[]) (byte[]) line;
		int offset = 0;
		try {
			// The delimiter goes before every line but the first, so lines are separated rather
			// than terminated; close adds the final one.
			if (this.first) {
				this.first = false;
			} else {
				this.fileBuffer.put(this.delimiter);
			}
			// Writes the staged bytes in chunks of at most the buffer capacity: with a 100-byte
			// buffer, a 2-byte delimiter and a 250-byte line, the chunks are 100 bytes (delimiter
			// plus 98), then 100, then 52.
			while (buffer.length > offset) {
				int length = this.fileBuffer.remaining();
				if (length > buffer.length - offset) {
					length = buffer.length - offset;
				}
				this.fileBuffer.put(buffer, offset, length);
				offset += length;
				this.fileBuffer.flip();
				while (this.fileBuffer.hasRemaining()) {
					this.fileChannel.write(this.fileBuffer);
				}
				this.fileBuffer.clear();
			}
		} catch (IOException e) {
			throw new IGateException(e, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { this.fileRepository.getFilePath(), e.toString() });
		}
	}

	@Override
	public void close() throws Exception {
		try {
			// Writing side only: writeLine leaves the buffer empty, so this writes just the
			// delimiter, and super.close in finally closes the channel even if that write fails.
			if (null != this.service && !this.eliminateDelimiter) {
				this.fileBuffer.put(this.delimiter);
				this.fileBuffer.flip();
				while (this.fileBuffer.hasRemaining()) {
					this.fileChannel.write(this.fileBuffer);
				}
			}
		} finally {
			super.close();
		}
	}

	@Override
	protected Class<? extends MessageConverter> findMessageConverter(final PropertiedMeta propertiedMeta)
			throws IGateException {
		// Lines default to fixed-layout plain messages unless "converter.message" names another
		// class.
		return super.findMessageConverter(propertiedMeta, FixedPlainMessageConverter.class.getName());
	}
}
