package com.quaredex.imanager.repository;

import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Repository of a meta entity in the meta database (metaTemplate); every write leaves a history
 * line.
 */
@SuppressWarnings("serial")
public class MetaRepository<PK extends Serializable, T extends Serializable> extends DaoRepository<PK, T> {

	public MetaRepository(Class<T> entityClass) {
		super(entityClass);
	}

	/**
	 * Injects the template of the meta database.
	 */
	@Autowired
	public void setHibernateTemplate(@Qualifier("metaTemplate") HibernateTemplate hibernateTemplate) {
		initializeDao(hibernateTemplate);
	}

	@Override
	public T insert(T entity) throws Exception {
		// History is written only after the write returns, so a failed write leaves no history
		// line.
		T result = super.insert(entity);
		saveHistory('I', null, entity);
		return result;
	}

	@Override
	public T update(T entity, T source) throws Exception {
		T result = super.update(entity, source);
		saveHistory('U', source, entity);
		return result;
	}

	@Override
	public void delete(T entity) throws Exception {
		super.delete(entity);
		// For a delete the removed entity is the before image.
		saveHistory('D', entity, null);
	}

	/**
	 * Moves the stored source to the {@link Group} of the entity; nothing else of the entity is
	 * used.
	 */
	public void updateGroup(T entity, T source) throws Exception {
		// An entity type with no group field cannot be moved, and no history is written.
		if (null == groupField)
			return;
		// Only the group value is copied onto the stored source, so other edits on entity are
		// dropped.
		groupField.set(source, groupField.get(entity));
		dao.getHibernateTemplate().merge(source);
		saveHistory('U', null, source);
	}

	/**
	 * Writes the change to the history log: the mode (I insert, U update, D delete), the user and
	 * the entity after the change (before it for a delete).
	 */
	protected void saveHistory(char mode, T before, T after) {
		// The entity is dumped only when info logging is on.
		if (logger.isInfoEnabled()) {
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			MessageLog.info(logger, "IMC00038", "[IMC00038] history {0} of the {1} by {2} : {3}", String.valueOf(mode),
					entityClass.getSimpleName(), null == authentication ? null : authentication.getName(),
					JsonMarshaller.dumpObject('D' == mode ? before : after));
		}
	}
}
