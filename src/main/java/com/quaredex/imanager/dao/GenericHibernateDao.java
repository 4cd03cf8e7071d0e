package com.quaredex.imanager.dao;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.query.Query;
import org.springframework.orm.hibernate5.HibernateTemplate;

/**
 * Data access to one entity class through a HibernateTemplate.
 * 
 * @param <PK>
 *            identifier type
 * @param <T>
 *            entity type
 */
public class GenericHibernateDao<PK extends Serializable, T> {

	protected final Class<T> entityClass;

	protected final HibernateTemplate hibernateTemplate;

	/**
	 * @param entityClass
	 *            the entity class
	 * @param hibernateTemplate
	 *            the template of its database
	 */
	public GenericHibernateDao(Class<T> entityClass, HibernateTemplate hibernateTemplate) {
		this.entityClass = entityClass;
		this.hibernateTemplate = hibernateTemplate;
	}

	/**
	 * Returns the template of the entity's database.
	 */
	public HibernateTemplate getHibernateTemplate() {
		return hibernateTemplate;
	}

	/**
	 * Returns the entity with the id, or null.
	 */
	public T get(PK id) {
		return hibernateTemplate.get(entityClass, id);
	}

	/**
	 * Returns the entity with the id, failing when there is none.
	 */
	public T load(PK id) {
		// load may return a proxy without reading the row, so a missing id can fail only when the
		// proxy is first used.
		return hibernateTemplate.load(entityClass, id);
	}

	/**
	 * Returns the entities that the criteria made by the creator select.
	 */
	@SuppressWarnings("unchecked")
	public List<T> findByCriteria(HibernateCriteriaCreator creator) {
		// A new DetachedCriteria is made on each call, so restrictions a creator adds never carry
		// over to the next query.
		return (List<T>) hibernateTemplate.findByCriteria(creator.createDetachedCriteria(DetachedCriteria.forClass(entityClass)));
	}

	/**
	 * Returns at most maxResults entities from firstResult on, selected by the criteria made by the creator.
	 */
	@SuppressWarnings("unchecked")
	public List<T> findByCriteria(HibernateCriteriaCreator creator, int firstResult, int maxResults) {
		// firstResult is zero-based; for example, page 3 of size 10 is firstResult 20 with
		// maxResults 10. A negative value leaves that bound unset.
		return (List<T>) hibernateTemplate.findByCriteria(creator.createDetachedCriteria(DetachedCriteria.forClass(entityClass)),
				firstResult, maxResults);
	}

	/**
	 * Runs a named query with named parameters.
	 */
	public List<?> findByNamedQueryAndNamedParam(String queryName, String[] paramNames, Object[] values) {
		return hibernateTemplate.findByNamedQueryAndNamedParam(queryName, paramNames, values);
	}

	/**
	 * Runs a named update query with named parameters, in the current transaction.
	 * 
	 * @return the number of rows changed
	 */
	public int updateByNamedQueryAndNamedParam(String queryName, String[] paramNames, Object[] values) {
		Integer count = hibernateTemplate.executeWithNativeSession(session -> {
			Query<?> query = session.getNamedQuery(queryName);
			// Parameters are paired by position. values must be at least as long as paramNames, or
			// ArrayIndexOutOfBoundsException is thrown. The template's query settings are not
			// applied here.
			for (int i = 0; i < paramNames.length; i++)
				query.setParameter(paramNames[i], values[i]);
			return query.executeUpdate();
		});
		return count;
	}
}
