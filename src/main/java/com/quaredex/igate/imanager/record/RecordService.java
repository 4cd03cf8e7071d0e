/*
 * Adds record-specific validation and post-change handling to the cached, privilege-aware meta
 * service, with RecordRepository as its store. unformalize checks the record id and then, through
 * checkField, every field of the record and of its embedded records. Each failure is recorded both
 * on the field itself and on the "fields" property of the BindingResult. The after-insert,
 * after-update and after-delete hooks run the base hook for each embedded record and for the root,
 * then merge the sub-results into the root's "response" list. The system property
 * imanager.field.meta.check sets how strictly fields are compared with stored FieldMeta.
 */
package com.quaredex.igate.imanager.record;

import com.quaredex.igate.imanager.CachedPrivilegedMetaService;
import com.quaredex.igate.imanager.ObjectIdValidator;
import com.quaredex.igate.imanager.fieldmeta.FieldMetaRepository;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.FieldMeta;
import com.quaredex.igate.repository.meta.FieldMetaPK;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.imanager.message.MessageGenerator;
import com.quaredex.imanager.repository.InstanceResult;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;

@Service
public class RecordService extends CachedPrivilegedMetaService<String, Record> {
	/**
	 * Level 0 checks only ids, names and array counts. Level 1 also compares each non-'R' field
	 * with its FieldMeta when one exists. Level 2 or higher also rejects fields that have no
	 * FieldMeta.
	 */
	public static final int FIELD_META_CHECK_LEVEL_0 = 0;
	public static final int FIELD_META_CHECK_LEVEL_1 = 1;
	public static final int FIELD_META_CHECK_LEVEL_2 = 2;

	@Autowired
	protected ObjectIdValidator objectIdValidator;

	@Autowired
	protected FieldMetaRepository fieldMetaRepository;

	/**
	 * Read once per instance. When the property is unset or not an integer, Integer.getInteger
	 * falls back to level 0.
	 */
	protected final int metaCheckLevel = Integer.getInteger("imanager.field.meta.check", FIELD_META_CHECK_LEVEL_0);

	/**
	 * Default constructor
	 */
	public RecordService() {
		super("record", 3);
	}

	/**
	 * Setter를 통한 의존성 주입
	 * @param recordRepository
	 */
	@Autowired
	public void setRecordRepository(RecordRepository recordRepository) {
		setRepository(recordRepository);
	}

	@Override
	public void unformalize(Record object, BindingResult bindingResult, Model model) throws Exception {
		super.unformalize(object, bindingResult, model);

		// The record checks need a BindingResult to report to; without one, only the base
		// unformalize runs.
		if (null != bindingResult) {
			if (!objectIdValidator.isValidRecordId(object.getRecordId())) {
				bindingResult.rejectValue("recordId", "EMGM0010", new Object[] { "Record", object.getRecordId() }, "[EMGM0010] {1} is invalid ID at {0}");
			}
			
			// The root path is a single backslash, and each nested level appends its field id and
			// another backslash.
			this.checkField(object, "\\", bindingResult);
		}
	}

	@Override
	public void afterInserted(Serializable newObject, Model model) throws Exception {
		// object receives the root hook's result. subModel is shared by every sub-record call, and
		// its "response" is read right after each call.
		ExtendedModelMap object = new ExtendedModelMap();
		ExtendedModelMap subModel = new ExtendedModelMap();
		List<List<InstanceResult>> subResults = new LinkedList<List<InstanceResult>>();

		List<Record> subRecords = new LinkedList<Record>();
		((RecordRepository)repository).findSubRecords((Record)newObject, subRecords);

		// Embedded records are handled before the root, in pre-order.
		for (Record subRecord : subRecords) {
			super.afterInserted(subRecord, subModel);
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}

		super.afterInserted(newObject, object);
		// The sub-record responses are folded into the root's response list, and only the root
		// model is copied to the caller.
		mergeInstanceResult((List<InstanceResult>)object.get("response"), subResults);

		model.addAllAttributes(object);
	}

	@Override
	public void afterUpdated(Serializable newObject, Serializable oldObject, Model model) throws Exception {
		ExtendedModelMap object = new ExtendedModelMap();
		ExtendedModelMap subModel = new ExtendedModelMap();
		List<List<InstanceResult>> subResults = new LinkedList<List<InstanceResult>>();

		List<Record> subNewRecords = new LinkedList<Record>();
		List<Record> subOldRecords = new LinkedList<Record>();

		((RecordRepository)repository).findSubRecords((Record)newObject, subNewRecords);
		((RecordRepository)repository).findSubRecords((Record)oldObject, subOldRecords);

		// Old embedded records are keyed by id, and each one matched by a new sub-record is
		// removed, so what remains was dropped. With old A@X, A@Y and new A@X, A@Z: A@X is
		// updated, A@Z inserted, and A@Y deleted after the root update.
		Map<String, Record> map = new TreeMap<String, Record>();

		for (Record subOldRecord : subOldRecords) {
			map.put(subOldRecord.getRecordId(), subOldRecord);
		}

		for (Record subNewRecord : subNewRecords) {
			Record subOldRecord = map.remove(subNewRecord.getRecordId());

			if (null != subOldRecord) {
				super.afterUpdated(subNewRecord, subOldRecord, subModel);
			} else {
				super.afterInserted(subNewRecord, subModel);
			}

			subResults.add((List<InstanceResult>)subModel.get("response"));
		}

		// The root is updated after the matched and new sub-records, but before the removed ones
		// are deleted.
		super.afterUpdated(newObject, oldObject, object);

		for (Record subOldRecord : map.values()) {
			super.afterDeleted(subOldRecord, subModel);
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}

		mergeInstanceResult((List<InstanceResult>)object.get("response"), subResults);

		model.addAllAttributes(object);
	}

	@Override
	public void afterDeleted(Record object, Model model) throws Exception {
		ExtendedModelMap parent = new ExtendedModelMap();
		ExtendedModelMap subModel = new ExtendedModelMap();
		List<List<InstanceResult>> subResults = new LinkedList<List<InstanceResult>>();

		List<Record> subRecords = new LinkedList<Record>();

		((RecordRepository)repository).findSubRecords(object, subRecords);

		// Embedded records are handled before the root, as in afterInserted.
		for (Record subRecord : subRecords) {
			super.afterDeleted(subRecord, subModel);
			subResults.add((List<InstanceResult>)subModel.get("response"));
		}

		super.afterDeleted(object, parent);
		mergeInstanceResult((List<InstanceResult>)parent.get("response"), subResults);

		model.addAllAttributes(parent);
	}

	/**
	 * 해당 활동을 Codec으로 사용하는 Record를 조회한다.
	 * @param activityId
	 * @return
	 */
	public List<Record> referencingActivity(String activityId) {
		return ((RecordRepository)repository).referencingActivity(activityId);
	}

	/**
	 * 해당 필드를 사용하는 Record를 조회한다.
	 * @param metaDomain
	 * @param fieldId
	 */
	public List<Record> referencingField(String metaDomain, String fieldId) {
		return ((RecordRepository)repository).referencingField(metaDomain, fieldId);
	}

	/**
	 * 해당 레코드를 참조하는 Record를 조회한다.
	 * @param recordId
	 */
	public List<Record> referencingRecord(String recordId) {
		return ((RecordRepository)repository).referencingRecord(recordId);
	}
	
	protected boolean checkField(Record record, String path, BindingResult bindingResult) {
		// Applies the level read from the system property.
		return this.checkField(record, path, this.metaCheckLevel, bindingResult);
	}

	/**
	 * Returns false when any field of this record or of its embedded records fails. A field can be
	 * rejected several times, but its own validateMessage keeps only the last message set.
	 */
	protected boolean checkField(Record record, String path, final int metaCheckLevel, BindingResult bindingResult) {
		boolean result = true;

		for (Field field : record.getFields()) {
			// An empty id and an id refused by objectIdValidator both give EMGM0010, with the path
			// and the field id.
			if (StringUtils.isEmpty(field.getPk().getFieldId())) {
				this.setFieldValidateMessage(bindingResult, path, field, "EMGM0010", "[EMGM0010] {1} is invalid ID at {0}", path, field.getPk().getFieldId());
				result = false;
				
			} else if (!objectIdValidator.isValidFieldId(field.getPk().getFieldId())) {
				this.setFieldValidateMessage(bindingResult, path, field, "EMGM0010", "[EMGM0010] {1} is invalid ID at {0}", path, field.getPk().getFieldId());
				result = false;
			}
			
			if (StringUtils.isEmpty(field.getFieldName())) {
				this.setFieldValidateMessage(bindingResult, path, field, "EMC00020", "[EMC00020] {0} is required", String.format("FieldId [%s]'s FieldName", field.getPk().getFieldId()));
				result = false;
			}

			// For array type 'F', the count is held in referenceFieldId and must parse as an int:
			// "10" passes, while "ten" or null is caught and reported as missing.
			if ('F' == field.getArrayType()) {
				try {
					Integer.parseInt(field.getReferenceFieldId());
					
				} catch (Throwable t) {
					this.setFieldValidateMessage(bindingResult, path, field, "EMC00020", "[EMC00020] {0} is required", String.format("FieldId [%s]'s Array Count", field.getPk().getFieldId()));
					result = false;
				}
			}

			// 'R' fields never reach the FieldMeta comparison. Embedded sub-records are checked
			// recursively with a longer path, e.g. field ITEM under the root gives "\ITEM\".
			if ('R' == field.getFieldType()) {
				Record subRecord = field.getRecordObject();

				if (null != subRecord && 'E' == subRecord.getRecordType()) {
					if (!this.checkField(subRecord, path + field.getPk().getFieldId() + "\\", metaCheckLevel, bindingResult)) {
						result = false;
					}
				}

				continue;

			} else if (0 >= metaCheckLevel) {
				continue;
			}

			// The FieldMeta is looked up by the record's meta domain and the field id.
			FieldMeta metaInfo = fieldMetaRepository.get(new FieldMetaPK(record.getMetaDomain(), field.getPk().getFieldId()));
			
			String fieldPath = path + field.getPk().getFieldId();

			if (null != metaInfo) {
				// The type is compared only when the names agree. The length is checked only when
				// the meta length is non-zero. Scale is checked only for 'N' fields when the
				// length passed and the meta scale is non-zero: meta 10/2 against field 10/3 gives
				// EMGM0024.
				if (!metaInfo.getFieldName().equals(field.getFieldName())) {
					this.setFieldValidateMessage(bindingResult, path, field, "EMGM0021", "[EMGM0021] Invalid field name at {0} : {1} is valid", fieldPath, metaInfo.getFieldName());
					result = false;
				} else if (metaInfo.getFieldType() != field.getFieldType()) {
					this.setFieldValidateMessage(bindingResult, path, field, "EMGM0022", "[EMGM0022] Invalid field type at {0} : {1} is valid", fieldPath, Character.toString(metaInfo.getFieldType()));
					result = false;
				}

				if ('R' == field.getFieldType()) {
					continue;
				}

				if (0 != metaInfo.getFieldLength() && metaInfo.getFieldLength() != field.getFieldLength()) {
					this.setFieldValidateMessage(bindingResult, path, field, "EMGM0023", "[EMGM0023] Invalid field length at {0} : {1} is valid", fieldPath, Integer.toString(metaInfo.getFieldLength()));
					result = false;
				} else if ('N' == field.getFieldType() && 0 != metaInfo.getFieldScale() && metaInfo.getFieldScale() != field.getFieldScale()) {
					this.setFieldValidateMessage(bindingResult, path, field, "EMGM0024", "[EMGM0024] Invalid field scale at {0} : {1} is valid", fieldPath, Integer.toString(metaInfo.getFieldScale()));
					result = false;
				}
			} else if (FIELD_META_CHECK_LEVEL_2 <= metaCheckLevel) {
				this.setFieldValidateMessage(bindingResult, path, field, "EMGM0020", "[EMGM0020] Invalid field id : {0}", field.getPk().getFieldId());
				result = false;
			}
		}

		return result;
	}

	protected void setFieldValidateMessage(BindingResult bindingResult, String path, Field field, String messageKey, String defaultMessage, Object...params) {
		// The same key and params go both to the field and to a rejection of "fields", so each
		// field error raises the binding error count that RecordController checks.
		field.setValidateMessage(MessageGenerator.getMessage(messageKey, defaultMessage, params));
		bindingResult.rejectValue("fields", messageKey, params, defaultMessage);
	}
}
