/*
 * Queries FieldMeta records for the meta repository with three Hibernate refinements: ordering by
 * field name when a name is given, a list of the distinct meta domains present, and the records of
 * one domain narrowed by field id or name. The domain list runs a projection inside a
 * native-session callback, while the group lookup hands a criteria builder to the DAO.
 */
package com.quaredex.igate.imanager.fieldmeta;

import com.quaredex.igate.repository.meta.FieldMeta;
import com.quaredex.igate.repository.meta.FieldMetaPK;
import com.quaredex.imanager.dao.HibernateCriteriaCreator;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;

@Repository
public class FieldMetaRepository extends MetaRepository<FieldMetaPK, FieldMeta> {
	public FieldMetaRepository() {
		super(FieldMeta.class);
	}

	@Override
	protected void setOrderAsc(DetachedCriteria criteria, FieldMeta entity) {

		// A null or blank field name falls back to the inherited ordering; any other value sorts
		// by fieldName ascending instead.
		if (StringUtils.isBlank(entity.getFieldName())) {
			super.setOrderAsc(criteria, entity);
		} else {
			criteria.addOrder(Order.asc("fieldName"));
		}
	}

	@Override
	public List<String> listGroup(FieldMeta entity) throws Exception {
		return (List<String>) dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<String>>() {
			@SuppressWarnings("unchecked")
			@Override
			public List<String> doInHibernate(Session session) throws HibernateException {
				DetachedCriteria criteria = DetachedCriteria.forClass(entityClass);
				// Only the distinct pk.metaDomain values come back, sorted ascending, so the
				// caller gets a list of strings rather than entities.
				criteria.setProjection(Projections.distinct(Projections.property("pk.metaDomain")));
				criteria.addOrder(Order.asc("pk.metaDomain"));
				return criteria.getExecutableCriteria(session).list();
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<FieldMeta> getGroup(FieldMeta entity) {
		return dao.findByCriteria(new HibernateCriteriaCreator() {
			@Override
			public DetachedCriteria createDetachedCriteria(DetachedCriteria criteria) {
				criteria.add(Restrictions.eq("pk.metaDomain", entity.getPk().getMetaDomain()));

				// Field id takes precedence over field name: when both are set only the id
				// filters, and when both are blank every record of the domain is returned.
				if (!StringUtils.isBlank(entity.getPk().getFieldId())) {
					criteria.add(Restrictions.eq("pk.fieldId", entity.getPk().getFieldId()));
				} else if (!StringUtils.isBlank(entity.getFieldName())) {
					criteria.add(Restrictions.eq("fieldName", entity.getFieldName()));
				}

				return criteria;
			}
		});
	}
}
