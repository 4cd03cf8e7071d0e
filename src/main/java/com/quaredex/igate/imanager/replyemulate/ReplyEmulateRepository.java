/*
 * Reads reply-emulation rows from the log store through the inherited dao and projectionRule, and
 * adds a lookup of all rows for one service id.
 */
package com.quaredex.igate.imanager.replyemulate;

import com.quaredex.igate.repository.log.ReplyEmulate;
import com.quaredex.igate.repository.log.ReplyEmulatePK;
import com.quaredex.imanager.repository.LogRepository;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.type.StringType;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;

@Repository
public class ReplyEmulateRepository extends LogRepository<ReplyEmulatePK, ReplyEmulate> {

	public ReplyEmulateRepository() {
		super(ReplyEmulate.class);
	}

	public List<ReplyEmulate> referencingService(final String serviceId) {
		// Runs an HQL query in the native Hibernate session. The select list comes from
		// projectionRule, rows are filtered by pk.serviceId bound as a string parameter and sorted
		// by pk.replyId, and the same rule turns the tuples back into ReplyEmulate objects.
		return dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<ReplyEmulate>>() {

			@Override
			public List<ReplyEmulate> doInHibernate(Session session) throws HibernateException {
				return projectionRule.transformTuples(
						session.createQuery("SELECT " + projectionRule.getSelectProperties() + " FROM ReplyEmulate re WHERE pk.serviceId=:serviceId ORDER BY re.pk.replyId")
						.setParameter("serviceId", serviceId, StringType.INSTANCE)
						.list());
			}
		});
	}
}
