/*
 * Holds the one JcoInitializer. Its constructor registers destination and server data providers
 * with the JCo runtime, reading from two in-memory maps, and routes JCo trace output to
 * commons-logging. Callers fill those maps through setDestinationProperties and
 * setServerProperties, which then tell JCo the entry has changed. makeRequestRecord and
 * makeResponseRecord turn a function template's parameter metadata into Record and Field trees,
 * recursing into nested structures.
 */
package com.quaredex.igate.connector.sap;

import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.FieldPK;
import com.quaredex.igate.repository.meta.Record;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <ul>
 * <li>{@link JCo 초기화 및 메타 정보 관련 서비스}</li>
 * </ul>
 */
public class JcoInitializer {
	/**
	 * Created eagerly when the class loads, so the providers and trace listener are set up once
	 * per class loader, before getInstance first returns.
	 */
	private static final JcoInitializer SINGLETON = new JcoInitializer();

	public static JcoInitializer getInstance() {
		return SINGLETON;
	}

	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * Keyed by destination name; the registered DestinationDataProvider looks names up here, so an
	 * entry must exist before JCo asks for that destination.
	 */
	private HashMap<String, Properties> destinationProperties = new HashMap<String, Properties>();
	/**
	 * Set by JCo when it attaches to the provider; it stays null until then, which is why the
	 * setters check it.
	 */
	private DestinationDataEventListener destinationDataEventListener;
	private HashMap<String, Properties> serverProperties = new HashMap<String, Properties>();
	private ServerDataEventListener serverDataEventListener;

	/**
	 * Jco 초기화
	 * 
	 */
	private JcoInitializer() {

		// Only one provider of each kind can be registered. If another one is already in place,
		// this one is skipped and the maps here are never consulted.
		if (!Environment.isDestinationDataProviderRegistered()) {
			Environment.registerDestinationDataProvider(new DestinationDataProvider() {
				@Override
				public Properties getDestinationProperties(String destinationName) throws DataProviderException {
					Properties properties = destinationProperties.get(destinationName);
					// An unknown name is reported as INVALID_CONFIGURATION instead of returning
					// null.
					if (null == properties)
						throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION, null);
					return properties;
				}

				@Override
				public boolean supportsEvents() {
					return true;
				}

				@Override
				public void setDestinationDataEventListener(DestinationDataEventListener listener) {
					destinationDataEventListener = listener;
				}
			});
		}

		if (!Environment.isServerDataProviderRegistered()) {
			Environment.registerServerDataProvider(new ServerDataProvider() {
				@Override
				public Properties getServerProperties(String serverName) throws DataProviderException {
					Properties properties = serverProperties.get(serverName);
					if (null == properties)
						throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION, null);
					return properties;
				}

				@Override
				public boolean supportsEvents() {
					return true;
				}

				@Override
				public void setServerDataEventListener(ServerDataEventListener listener) {
					serverDataEventListener = listener;
				}
			});
		}

		// JCo trace 레벨을 로그 레벨로 변환
		JCo.addTraceListener(new JCoTraceListener() {
			@Override
			public void trace(int levelt, String message) {
				// Trace levels 1 to 8 map to error, warn, info (3 to 5), debug (6 and 7) and
				// trace; any other level matches no case and is dropped.
				switch (levelt) {
				case 1:
					logger.error(message);
					break;
				case 2:
					logger.warn(message);
					break;
				case 3:
				case 4:
				case 5:
					logger.info(message);
					break;
				case 6:
				case 7:
					logger.debug(message);
					break;
				case 8:
					logger.trace(message);
					break;
				}
			}
		});
	}

	/**
	 * JCo Runtime Properties 설정
	 * 
	 * @param destinationName
	 * @param properties
	 */
	public void setDestinationProperties(String destinationName, Properties properties) {
		// A null Properties removes the entry, so later lookups of that name throw
		// DataProviderException.
		if (null != properties)
			destinationProperties.put(destinationName, properties);
		else
			destinationProperties.remove(destinationName);
		// Raising deleted after every change, including a replacement, signals the runtime that
		// what it holds for this name is no longer current.
		if (null != destinationDataEventListener)
			destinationDataEventListener.deleted(destinationName);
	}

	/**
	 * JCo Runtime Properties 설정
	 * 
	 * @param serverName
	 * @param properties
	 */
	public void setServerProperties(String serverName, Properties properties) {
		if (null != properties)
			serverProperties.put(serverName, properties);
		else
			serverProperties.remove(serverName);
		if (null != serverDataEventListener)
			serverDataEventListener.deleted(serverName);
	}

	/**
	 * Message Record 생성
	 * 
	 * @param functionTemplate
	 *            JCoFunctionTemplate
	 * @return Record
	 */
	public Record makeRequestRecord(JCoFunctionTemplate functionTemplate) {
		// The record takes its id and name from the import list, and the table parameter fields
		// are appended after the import fields. For example, two import fields and one table give
		// three fields in that order.
		Record recordImport = makeRecord(functionTemplate.getImportParameterList());
		Record recordTable = makeRecord(functionTemplate.getTableParameterList());

		// Overrides the 'E' that makeRecord set.
		recordImport.setRecordType('I');
		recordImport.getFields().addAll(recordTable.getFields());
		return recordImport;
	}

	public Record makeResponseRecord(JCoFunctionTemplate functionTemplate) {
		Record recordExport = makeRecord(functionTemplate.getExportParameterList());
		Record recordTable = makeRecord(functionTemplate.getTableParameterList());

		recordExport.setRecordType('I');
		recordExport.getFields().addAll(recordTable.getFields());
		return recordExport;
	}

	protected Record makeRecord(JCoMetaData meta) {
		Record record = new Record();
		record.setRecordType('E');
		record.setFields(new LinkedList<Field>());
		// Null metadata still yields a record with an empty field list and no id, so callers can
		// always append to getFields().
		if (null != meta) {
			record.setRecordId(meta.getName());
			record.setRecordName(meta.getName());
			int count = meta.getFieldCount();
			for (int idx = 0; count > idx; ++idx) {
				Field field = makeField(meta, idx);
				// makeField returns null for a type code it does not map; such fields are left out
				// instead of failing the whole record.
				if (null != field)
					record.getFields().add(field);
			}
		}
		return record;
	}

	protected Field makeField(JCoMetaData metaData, int index) {
		Field field = new Field();
		field.setPk(new FieldPK());
		field.getPk().setFieldId(metaData.getName(index));
		field.setFieldName(metaData.getName(index));
		if (!StringUtils.isBlank(metaData.getDescription(index)))
			field.setFieldDesc(metaData.getDescription(index));

		// JCo 타입 코드를 필드 타입으로 변환
		switch (metaData.getType(index)) {
		case 0:
		case 29:
		case 51:
			field.setFieldType('T');
			break;
		case 1:
		case 3:
			field.setFieldType('p');
			break;
		case 2:
		case 6:
		case 23:
		case 24:
			field.setFieldType('N');
			break;
		case 4:
		case 30:
			field.setFieldType('A');
			break;
		case 7:
			field.setFieldType('D');
			break;
		case 8:
			field.setFieldType('I');
			break;
		case 9:
			field.setFieldType('S');
			break;
		case 10:
			field.setFieldType('B');
			break;

		case 17: {
			field.setFieldType('R');
			// Code 17 recurses into the nested record metadata, links it through subRecordId and
			// keeps the built Record on the field.
			Record subRecord = makeRecord(metaData.getRecordMetaData(index));
			field.setSubRecordId(subRecord.getRecordId());
			field.setRecordObject(subRecord);
			break;
		}
		case 40:
			field.setFieldType('L');
			break;
		case 99: {
			field.setFieldType('R');
			// Code 99 builds the same nested record as 17 but also marks the field with array type
			// 'V'.
			field.setArrayType('V');
			Record subRecord = makeRecord(metaData.getRecordMetaData(index));
			field.setSubRecordId(subRecord.getRecordId());
			field.setRecordObject(subRecord);
			break;
		}
		default:
			return null;
		}
		return field;
	}
}
