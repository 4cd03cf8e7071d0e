/*
 * Stores Record entities on top of the generic MetaRepository, together with the records held in
 * their fields. A field of type 'R' points to another record through its sub-record id. When that
 * record's type is 'E', it belongs to the parent and is written, updated, deleted and
 * group-updated with it; other referenced records are loaded read-only. unformalize prepares the
 * tree before a write, and findSubRecords flattens the embedded records in pre-order. insert and
 * update walk that list backwards, so inner records are stored before the records containing them.
 * History is skipped for embedded records, and HQL queries find the records that reference an
 * activity, field or record.
 */
package com.quaredex.igate.imanager.record;

import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Record;
import com.quaredex.igate.util.PropertyUtils;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;
import org.springframework.validation.BindingResult;

@Repository
public class RecordRepository extends MetaRepository<String, Record> {

	/**
	 * Default constructor
	 */
	public RecordRepository() {
		super(Record.class);
	}

	@Override
	protected void setWhereCriteria(DetachedCriteria criteria, Record object) {
		super.setWhereCriteria(criteria, object);
		
		// A recordType of 0 or a blank lists every record except embedded 'E' ones, and 'c' lists
		// both 'H' and 'R' records. Any other value must match exactly, so 'E' lists only embedded
		// records.
		switch (object.getRecordType()) {
		case 0:
		case ' ':
			criteria.add(Restrictions.ne("recordType", 'E'));
			break;
			
		case 'c':
			criteria.add(Restrictions.or(Restrictions.eq("recordType", 'H'), Restrictions.eq("recordType", 'R')));
			break;
			
		default:
			criteria.add(Restrictions.eq("recordType", object.getRecordType()));
		}
	}

	@Override
	public void unformalize(Record object, BindingResult bindingResult) throws Exception {
		super.unformalize(object, bindingResult);

		// The derivations run only when a BindingResult is given and it holds no errors, so a
		// rejected record keeps its incoming field state.
		if (null != bindingResult && 0 == bindingResult.getErrorCount()) {
			if (null != object.getOptions()) {
				object.setRecordOptions(PropertyUtils.encode(object.getOptions()));
			}

			if (null != object.getFields()) {
				// idx numbers the fields 0, 1, 2 in list order, so the stored fieldOrder follows
				// the order in which the fields arrived.
				int idx = 0;

				for (Field field : object.getFields()) {
					field.getPk().setRecordId(object.getRecordId());
					field.setFieldOrder(idx++);

					if (null != field.getOptions()) {
						field.setFieldOptions(PropertyUtils.encode(field.getOptions()));
					}

					field.setValidateMessage(null);

					// An embedded record takes its id from the parent id and the field id: parent
					// "ORD" with field "ITEM" gives "ORD@ITEM", and one level deeper
					// "ORD@ITEM@LINE". It also copies the parent's privilege, private flag, domain
					// and group. The recursive call then applies the same rules to its own fields.
					if ('R' == field.getFieldType() && null != field.getRecordObject() && 'E' == field.getRecordObject().getRecordType()) {
						field.setSubRecordId(object.getRecordId() + "@" + field.getPk().getFieldId());
						field.getRecordObject().setRecordId(field.getSubRecordId());
						field.getRecordObject().setPrivilegeId(object.getPrivilegeId());
						field.getRecordObject().setPrivateYn(object.getPrivateYn());
						field.getRecordObject().setMetaDomain(object.getMetaDomain());
						field.getRecordObject().setRecordGroup(object.getRecordGroup());

						unformalize(field.getRecordObject(), bindingResult);
					}
				}
			} else {
				// A null field list is replaced by an empty one, so later loops over getFields()
				// have a list to iterate.
				object.setFields(new ArrayList<Field>(0));
			}
		}
	}

	@Override
	public Record get(String id) {
		// The record and the fields of embedded records reached from it are marked writable.
		return this.get(id, false);
	}

	/**
	 * Attaches the sub-record of every 'R' field, recursively. A sub-record is read-only when its
	 * parent is, or when findRecordType says it is not embedded, so a shared record and everything
	 * below it get read-only fields.
	 */
	protected Record get(String id, boolean readOnly) {
		Record entity = (Record) super.get(id);

		if (null != entity) {
			for (Field field : entity.getFields()) {
				field.setReadOnly(readOnly);

				if ('R' == field.getFieldType()) {
					// findRecordType answers 'E' when no row exists, so a sub-record id with no
					// stored type is not forced read-only.
					field.setRecordObject(this.get(field.getSubRecordId(), readOnly || 'E' != this.findRecordType(field.getSubRecordId())));
				}
			}
		}

		return entity;
	}

	@Override
	public Record getWithLock(String id) throws Exception {
		// Only the top record goes through the locking base call. Sub-records are loaded with
		// plain get and are read-only unless embedded.
		Record entity = (Record) super.getWithLock(id);

		for (Field field : entity.getFields()) {
			if ('R' == field.getFieldType()) {
				field.setRecordObject(this.get(field.getSubRecordId(), 'E' != this.findRecordType(field.getSubRecordId())));
			}
		}

		return entity;
	}

	@Override
	public void evict(Record entity) {
		super.evict(entity);

		// Recurses through every attached sub-record, embedded or not.
		for (Field field : entity.getFields()) {
			if (null != field.getRecordObject()) {
				this.evict(field.getRecordObject());
			}
		}
	}

	@Override
	public Record insert(Record object) throws Exception {
		Deque<Record> stack = new LinkedList<Record>();

		findSubRecords(object, stack);

		// The pre-order list is walked in reverse. For [A, A1, B], with A1 inside A, the inserts
		// run B, A1, A, and the root goes last.
		Iterator<Record> iter = stack.descendingIterator();

		while (iter.hasNext()) {
			super.insert(iter.next());
		}

		return super.insert(object);
	}

	@Override
	public Record update(Record object, Record source) throws Exception {
		Deque<Record> stack = new LinkedList<Record>();

		findSubRecords(object, stack);

		Iterator<Record> iter = stack.descendingIterator();

		while (iter.hasNext()) {
			Record subRecord = iter.next();
			// Each embedded record is updated when a stored copy exists and inserted otherwise.
			// The copy that get just loaded is evicted before super.update receives both instances
			// for that id.
			Record existingRecord = this.get(subRecord.getRecordId());

			if (null != existingRecord) {
				super.evict(existingRecord);
				super.update(subRecord, existingRecord);

			} else {
				super.insert(subRecord);
			}
		}

		// The given source is likewise evicted before the root update.
		super.evict(source);

		return super.update(object, source);
	}

	@Override
	public void delete(Record object) throws Exception {
		// The root is deleted first, then every embedded record found in the object, in pre-order.
		super.delete(object);

		Deque<Record> stack = new LinkedList<Record>();

		findSubRecords(object, stack);

		for (Record r : stack) {
			super.delete(r);
		}
	}

	@Override
	protected void deleteChild(Object pojo) throws Exception {
		super.deleteChild(pojo);

		Field field = (Field)pojo;

		// Deleting a Field also deletes its embedded record, and through delete that record's own
		// embedded records. Records of other types that the field refers to stay.
		if ('R' == field.getFieldType() && null != field.getRecordObject() && 'E' == field.getRecordObject().getRecordType()) {
			this.delete(field.getRecordObject());
		}
	}

	@Override
	public void updateGroup(Record object, Record source) throws Exception {
		super.updateGroup(object, source);

		// object stays the first argument, while each embedded record of source becomes the source
		// of a recursive call.
		for (Field field : source.getFields()) {
			if ('R' != field.getFieldType()) {
				continue;
			}

			Record subRecord = field.getRecordObject();

			if ('E' == subRecord.getRecordType()) {
				this.updateGroup(object, subRecord);
			}
		}
	}

	@Override
	protected void saveHistory(char mode, Record before, Record after) {
		// On delete the before image decides and on insert or update the after image; for an
		// embedded record, history is skipped. Any other mode always reaches the base history.
		switch (mode) {
		case 'D':
			if ('E' == before.getRecordType()) {
				return;
			}

			break;

		case 'I':
		case 'U':
			if ('E' == after.getRecordType()) {
				return;
			}

			break;

		default:
			break;
		}

		super.saveHistory(mode, before, after);
	}

	protected char findRecordType(String recordId) {
		// Reads the stored type through the named query "record.select.recordType". An empty
		// result gives 'E'; otherwise the first row's char is returned.
		List result = this.dao.getHibernateTemplate().findByNamedQueryAndNamedParam("record.select.recordType", "recordId", recordId);

		if (result.isEmpty()) {
			return 'E';
		} else {
			return (char)result.get(0);
		}
	}

	/**
	 * Only records reached through 'E' sub-records are collected. A referenced record of another
	 * type stops the descent, so records embedded inside it are not collected.
	 */
	protected void findSubRecords(Record object, Collection<Record> result) {
		for (Field field : object.getFields()) {
			// 'R' fields without a record object are skipped; embedded children are added before
			// their own descendants.
			if ('R' == field.getFieldType() && null != field.getRecordObject() && 'E' == field.getRecordObject().getRecordType()) {
				result.add(field.getRecordObject());

				this.findSubRecords(field.getRecordObject(), result);
			}
		}
	}

	/**
	 * 해당 활동을 Codec으로 사용하는 Record를 조회한다.
	 * @param activityId
	 */
	public List<Record> referencingActivity(final String activityId) {
		return this.dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Record>>() {

			@Override
			public List<Record> doInHibernate(Session session) throws HibernateException {
				// Builds a select list such as "r.recordId,r.recordName" from the projection
				// properties; substring(1) drops the leading comma, so the projection must name at
				// least one property. transformTuples turns the returned rows into Record objects.
				StringBuffer select = new StringBuffer();

				for (String property : projectionRule.getProperties()) {
					select.append(",r.").append(property);
				}

				return projectionRule.transformTuples(session.createQuery("SELECT " + select.substring(1) + " FROM Field f INNER JOIN f.record r WHERE f.codecId=:codecId ORDER BY r.recordId")
					.setParameter("codecId", activityId, StringType.INSTANCE)
					.list());
			}
		});
	}

	/**
	 * 해당 필드를 사용하는 Record를 조회한다.
	 * @param metaDomain
	 * @param fieldId
	 */
	public List<Record> referencingField(final String metaDomain, final String fieldId) {
		return this.dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Record>>() {

			@Override
			public List<Record> doInHibernate(Session session) throws HibernateException {
				StringBuffer select = new StringBuffer();

				for (String property : projectionRule.getProperties()) {
					select.append(",r.").append(property);
				}

				// Matches on the field id and on the meta domain of the record that owns the
				// field.
				return projectionRule.transformTuples(session.createQuery("SELECT " + select.substring(1) + " FROM Field f INNER JOIN f.record r WHERE f.pk.fieldId=:fieldId AND r.metaDomain=:metaDomain ORDER BY r.recordId")
					.setParameter("metaDomain", metaDomain, StringType.INSTANCE)
					.setParameter("fieldId", fieldId, StringType.INSTANCE)
					.list());
			}
		});
	}

	/**
	 * 해당 레코드를 참조하는 Record를 조회한다.
	 * @param recordId
	 */
	public List<Record> referencingRecord(final String recordId) {
		return this.dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<Record>>() {

			@Override
			public List<Record> doInHibernate(Session session) throws HibernateException {
				StringBuffer select = new StringBuffer();

				for (String property : projectionRule.getProperties()) {
					select.append(",r.").append(property);
				}

				// Finds records having a field whose subRecordId equals the given id, whether that
				// record embeds it or refers to it.
				return projectionRule.transformTuples(session.createQuery("SELECT " + select.substring(1) + " FROM Field f INNER JOIN f.record r WHERE f.subRecordId=:subRecordId ORDER BY r.recordId")
					.setParameter("subRecordId", recordId, StringType.INSTANCE)
					.list());
			}
		});
	}
}
