/*
 * Persists messages and overrides group listing so that the groups are the message locales.
 */
package com.quaredex.igate.imanager.messge;

import com.quaredex.igate.repository.meta.Message;
import com.quaredex.igate.repository.meta.MessagePK;
import com.quaredex.imanager.repository.MetaRepository;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;

@Repository
public class MessageRepository extends MetaRepository<MessagePK, Message> {
	public MessageRepository() {
		super(Message.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> listGroup(final Message entity) throws Exception {
		// Runs on the template's native Hibernate session and returns the distinct
		// pk.messageLocale values over all rows of the entity class, sorted ascending, with no
		// filter taken from the given entity. For rows with locales en, ko and en, the result is
		// [en, ko].
		return (List<String>) dao.getHibernateTemplate().executeWithNativeSession(
				new HibernateCallback<List<String>>() {
					@Override
					public List<String> doInHibernate(Session session) throws HibernateException {
						DetachedCriteria criteria = DetachedCriteria.forClass(entityClass);
						criteria.setProjection(Projections.distinct(Projections.property("pk.messageLocale")));
						criteria.addOrder(Order.asc("pk.messageLocale"));
						return criteria.getExecutableCriteria(session).list();
					}
				});
	}
}
