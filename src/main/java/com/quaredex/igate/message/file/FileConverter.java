/*
 * Moves a file between raw bytes and a message Record, one line at a time. An Interface instance
 * opens the file for reading and turns each line into Record fields through parseLine. A Service
 * instance opens it for appending and writes Record fields out through composeLine. Both paths
 * pick a line type, take the matching sub-record of the file Record and run a fresh
 * MessageConverter on it, while subclasses supply the byte-level readLine and writeLine and a
 * default converter class. The first flag, shared with subclasses, marks that the next line is the
 * first one of the file.
 */
package com.quaredex.igate.message.file;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import org.apache.commons.logging.Log;
import org.springframework.util.ClassUtils;

public abstract class FileConverter implements IFileConverter {

	/**
	 * Property keys whose mere presence marks a header or trailer when no request record is
	 * configured.
	 */
	public static final String FILE_HEADER_LENGTH = "file.header.length";
	public static final String FILE_TRAILER_LENGTH = "file.trailer.length";

	protected final Interface interfaceMeta;
	protected final Service service;
	protected final FileRepository fileRepository;
	protected final Log log;
	protected final Adapter adapter;
	protected final Class<? extends MessageConverter> messageConverterClass;
	protected final Record record;
	protected final boolean hasHeader;
	protected final boolean hasTrailer;
	protected final FileChannel fileChannel;
	/**
	 * True while the next line read or written is the first of the file; PlainFileConverter clears
	 * it in readLine and writeLine.
	 */
	protected boolean first;

	public FileConverter(final Interface interfaceMeta, final FileRepository fileRepository, final Log log)
			throws IGateException {
		this.interfaceMeta = interfaceMeta;
		this.service = null;
		this.fileRepository = fileRepository;
		this.log = log;
		// The adapter must be set before findMessageConverter, which falls back to the adapter's
		// properties, and the converter class before createMessageConverter just below.
		this.adapter = (Adapter) MessageBeans.SINGLETON.adapterManager.get(interfaceMeta.getAdapterId());
		this.messageConverterClass = this.findMessageConverter(interfaceMeta);
		if (null != interfaceMeta.getRequestRecordId()) {
			// With a request record, a header or trailer exists only if the record has a field of
			// that name; the record is built once and its sub-records are reused for every line.
			this.record = MessageBeans.SINGLETON.messageBuilder.addInterfaceRequestIndividual(null,
					this.createMessageConverter(null), interfaceMeta, log);
			this.hasHeader = this.record.hasField("header");
			this.hasTrailer = this.record.hasField("trailer");
		} else {
			this.record = null;
			this.hasHeader = null != interfaceMeta.getProperty(FILE_HEADER_LENGTH, null);
			this.hasTrailer = null != interfaceMeta.getProperty(FILE_TRAILER_LENGTH, null);
		}
		try {
			// Reading side: the file must already exist, and first starts true so the opening line
			// can be taken as a header.
			this.fileChannel = FileChannel.open(new File(fileRepository.getFilePath()).toPath(),
					StandardOpenOption.READ);
			this.first = true;
		} catch (IOException e) {
			throw new IGateException(e, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { fileRepository.getFilePath(), e.toString() });
		}
	}

	public FileConverter(final Service service, final FileRepository fileRepository, final Log log)
			throws IGateException {
		this.interfaceMeta = null;
		this.service = service;
		this.fileRepository = fileRepository;
		this.log = log;
		this.adapter = (Adapter) MessageBeans.SINGLETON.adapterManager.get(service.getAdapterId());
		this.messageConverterClass = this.findMessageConverter(service);
		if (null != service.getRequestRecordId()) {
			this.record = MessageBeans.SINGLETON.messageBuilder.addServiceRequestIndividual(null,
					this.createMessageConverter(null), service, log);
			this.hasHeader = this.record.hasField("header");
			this.hasTrailer = this.record.hasField("trailer");
		} else {
			this.record = null;
			this.hasHeader = null != service.getProperty(FILE_HEADER_LENGTH, null);
			this.hasTrailer = null != service.getProperty(FILE_TRAILER_LENGTH, null);
		}
		try {
			// Writing side: the file is created if absent, written at its end, and DSYNC makes
			// each write reach the storage device before it returns.
			this.fileChannel = FileChannel.open(new File(fileRepository.getFilePath()).toPath(),
					StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE,
					StandardOpenOption.DSYNC);
			// first is true only when the opened channel reports position zero, so no separator is
			// written before the line written first.
			this.first = 0L == this.fileChannel.position();
		} catch (IOException e) {
			throw new IGateException(e, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { fileRepository.getFilePath(), e.toString() });
		}
	}

	@Override
	public long getPosition() throws IGateException {
		try {
			return this.fileChannel.position();
		} catch (IOException e) {
			throw new IGateException(e, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { fileRepository.getFilePath(), e.toString() });
		}
	}

	@Override
	public void setPosition(final long position) throws IGateException {
		try {
			this.fileChannel.position(position);
			// Only the reading side resets first here, so seeking back to 0 makes the next line a
			// header again; the writing side keeps its own flag.
			if (null != this.interfaceMeta) {
				this.first = 0L == position;
			}
		} catch (IOException e) {
			throw new IGateException(e, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { fileRepository.getFilePath(), e.toString() });
		}
	}

	@Override
	public boolean isEOF() throws IGateException {
		try {
			// getPosition leaves out the bytes a converter has read ahead and not yet returned
			return this.getPosition() >= this.fileChannel.size();
		} catch (IOException e) {
			throw new IGateException(e, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}",
					new Object[] { fileRepository.getFilePath(), e.toString() });
		}
	}

	@Override
	public Record getFileRecord() {
		return this.record;
	}

	@Override
	public LineType parseLine() throws IGateException {
		if (this.isEOF())
			return LineType.EOF;
		LineType lineType = null;
		// first is copied before readLine because readLine clears it.
		final boolean first = this.first;
		final Object line = this.readLine();
		if (this.hasHeader && first) {
			lineType = LineType.Header;
		} else if (this.hasTrailer && this.isEOF()) {
			lineType = LineType.Trailer;
		} else {
			lineType = LineType.Body;
		}
		this.parse(line, lineType);
		return lineType;
	}

	@Override
	public void composeLine(final LineType lineType) throws IGateException {
		// Body lines are always written; a Header or Trailer request is skipped without error when
		// the file has none.
		if (LineType.Body == lineType || this.hasHeader && LineType.Header == lineType
				|| this.hasTrailer && LineType.Trailer == lineType) {
			this.writeLine(this.compose(lineType));
		}
	}

	@Override
	public void close() throws Exception {
		if (null != this.fileChannel) {
			this.fileChannel.close();
		}
	}

	/**
	 * Called from the base constructors before subclass fields are initialised, so an override
	 * must not read its own class's fields.
	 */
	protected abstract Class<? extends MessageConverter> findMessageConverter(final PropertiedMeta propertiedMeta)
			throws IGateException;

	protected Class<? extends MessageConverter> findMessageConverter(final PropertiedMeta propertiedMeta,
			final String defaultConverter) throws IGateException {
		// The converter class name comes from the meta's "converter.message" property, then from
		// the adapter's, then from the given default.
		String messageConverterName = propertiedMeta.getProperty("converter.message", (String) null);
		if (null == messageConverterName) {
			messageConverterName = this.adapter.getProperty("converter.message", defaultConverter);
		}
		try {
			return (Class<? extends MessageConverter>) ClassUtils.forName(messageConverterName, null);
		} catch (ClassNotFoundException e) {
			throw new IGateException(e, "EGCM0077",
					"[EGCM0077] Fail to create the message converter {1} of the adapter {0}",
					new Object[] { adapter.getAdapterId(), messageConverterName });
		}
	}

	/**
	 * Builds a new converter through its (Adapter, Object) constructor, where buffer is the line
	 * to parse or null when composing, and binds it to whichever of interfaceMeta and service this
	 * instance holds.
	 */
	protected MessageConverter createMessageConverter(final Object buffer) throws IGateException {
		try {
			MessageConverter messageConverter = this.messageConverterClass.getConstructor(Adapter.class, Object.class)
					.newInstance(this.adapter, buffer);
			messageConverter.setPropertiedMeta(null != this.interfaceMeta ? this.interfaceMeta : this.service);
			return messageConverter;
		} catch (Throwable e) {
			Throwable t = e;
			// Reflection wraps constructor failures, so the cause is unwrapped: an IGateException
			// from the converter passes through as it is and anything else becomes EGCM0077.
			if (t instanceof InvocationTargetException) {
				t = t.getCause();
			}
			if (t instanceof IGateException)
				throw (IGateException) t;
			throw new IGateException(t, "EGCM0077",
					"[EGCM0077] Fail to create the message converter {1} of the adapter {0}",
					new Object[] { this.adapter.getAdapterId(), this.messageConverterClass.getName() });
		}
	}

	/**
	 * The composed value is what subclasses get in writeLine, a byte array in PlainFileConverter.
	 */
	protected Object compose(final LineType lineType) throws IGateException {
		Record lineRecord = this.getLineRecord(lineType);
		MessageConverter messageConverter = this.createMessageConverter(null);
		messageConverter.compose(lineRecord, this.log);
		return messageConverter.getComposeValue();
	}

	protected void parse(final Object line, final LineType lineType) throws IGateException {
		Record lineRecord = this.getLineRecord(lineType);
		MessageConverter messageConverter = this.createMessageConverter(line);
		messageConverter.parse(lineRecord, this.log);
	}

	/**
	 * Picks the sub-record named after the line type and sets its lineType option to the enum
	 * name, such as "Trailer", before a converter sees it; EOF has no sub-record and throws.
	 */
	protected Record getLineRecord(final LineType lineType) throws IGateException {
		switch (lineType) {
		case Header: {
			Record lineRecord = (Record) this.record.getField("header");
			lineRecord.getFieldOptions().setProperty("lineType", lineType.toString());
			return lineRecord;
		}
		case Body: {
			Record lineRecord = (Record) this.record.getField("body");
			lineRecord.getFieldOptions().setProperty("lineType", lineType.toString());
			return lineRecord;
		}
		case Trailer: {
			Record lineRecord = (Record) this.record.getField("trailer");
			lineRecord.getFieldOptions().setProperty("lineType", lineType.toString());
			return lineRecord;
		}
		default:
			throw new IllegalStateException(lineType.toString());
		}
	}
}
