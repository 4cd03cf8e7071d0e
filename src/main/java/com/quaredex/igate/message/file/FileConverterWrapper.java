/*
 * Picks and builds the concrete file converter for an Interface or a Service, then forwards every
 * IFileConverter call to it unchanged. The class name comes from the "converter.file" property of
 * the meta, then from that of its adapter, and defaults to PlainFileConverter. The chosen class
 * needs a public constructor that takes the same three arguments as the wrapper constructor in
 * use.
 */
package com.quaredex.igate.message.file;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.springframework.util.ClassUtils;

public class FileConverterWrapper implements IFileConverter {

	/**
	 * The delegate; it is fixed at construction, and the wrapper keeps no other state.
	 */
	private final IFileConverter impl;

	public FileConverterWrapper(final Interface interfaceMeta, final FileRepository fileRepository, final Log log)
			throws IGateException {
		// Declared outside the try so the error can name the class; it is still null if the
		// adapter or property lookup fails.
		String className = null;
		try {
			className = this.getFileConverterClassName(interfaceMeta,
					(Adapter) MessageBeans.SINGLETON.adapterManager.get(interfaceMeta.getAdapterId()));
			this.impl = (IFileConverter) ClassUtils.forName(className, null)
					.getConstructor(Interface.class, FileRepository.class, Log.class)
					.newInstance(interfaceMeta, fileRepository, log);
		} catch (Throwable e) {
			Throwable t = e;
			if (t instanceof InvocationTargetException) {
				t = t.getCause();
			}
			throw new IGateException(t, "EGRT0150", "[EGRT0150] Fail to create the file converter {1} of the adapter {0}",
					new Object[] { interfaceMeta.getAdapterId(), className });
		}
	}

	public FileConverterWrapper(final Service service, final FileRepository fileRepository, final Log log)
			throws IGateException {
		String className = null;
		try {
			className = this.getFileConverterClassName(service,
					(Adapter) MessageBeans.SINGLETON.adapterManager.get(service.getAdapterId()));
			// Same reflective build as the Interface constructor, but the target must offer a
			// (Service, FileRepository, Log) constructor.
			this.impl = (IFileConverter) ClassUtils.forName(className, null)
					.getConstructor(Service.class, FileRepository.class, Log.class).newInstance(service, fileRepository,
							log);
		} catch (Throwable e) {
			Throwable t = e;
			if (t instanceof InvocationTargetException) {
				t = t.getCause();
			}
			throw new IGateException(t, "EGRT0150", "[EGRT0150] Fail to create the file converter {1} of the adapter {0}",
					new Object[] { service.getAdapterId(), className });
		}
	}

	@Override
	public void close() throws Exception {
		this.impl.close();
	}

	@Override
	public long getPosition() throws IGateException {
		return this.impl.getPosition();
	}

	@Override
	public void setPosition(final long position) throws IGateException {
		this.impl.setPosition(position);
	}

	@Override
	public boolean isEOF() throws IGateException {
		return this.impl.isEOF();
	}

	@Override
	public Object readLine() throws IGateException {
		return this.impl.readLine();
	}

	@Override
	public void writeLine(final Object line) throws IGateException {
		this.impl.writeLine(line);
	}

	@Override
	public Record getFileRecord() {
		return this.impl.getFileRecord();
	}

	@Override
	public LineType parseLine() throws IGateException {
		return this.impl.parseLine();
	}

	@Override
	public void composeLine(final LineType lineType) throws IGateException {
		this.impl.composeLine(lineType);
	}

	protected String getFileConverterClassName(final PropertiedMeta propertiedMeta, final Adapter adapter) {
		// A value set on the Interface or Service wins over the adapter's, and PlainFileConverter
		// is used only when neither sets one.
		String fileConverterName = propertiedMeta.getProperty("converter.file", (String) null);
		if (null == fileConverterName) {
			fileConverterName = adapter.getProperty("converter.file", PlainFileConverter.class.getName());
		}
		return fileConverterName;
	}
}
