/*
 * Log repository for test cases that adds one query: all test cases of a given interface, ordered
 * by test case id. The query runs in a native Hibernate session. projectionRule supplies the
 * selected properties and turns the returned tuples back into TestCase objects.
 */
package com.quaredex.igate.imanager.testcase;

import com.quaredex.igate.repository.log.TestCase;
import com.quaredex.igate.repository.log.TestCasePK;
import com.quaredex.imanager.repository.LogRepository;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.type.StringType;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;

@Repository
public class TestCaseRepository extends LogRepository<TestCasePK, TestCase> {
	public TestCaseRepository() {
		super(TestCase.class);
	}

	/**
	 * interfaceId is bound as a string parameter; a null value matches no rows under SQL equality,
	 * giving an empty list.
	 */
	public List<TestCase> referencingInterface(final String interfaceId) {
		@SuppressWarnings("unchecked")
		List<TestCase> list = dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<TestCase>>() {
			public List<TestCase> doInHibernate(Session session) throws HibernateException {
				// Only the properties projectionRule selects are loaded, so the returned objects
				// carry just those fields.
				return (List<TestCase>) projectionRule
						.transformTuples(
								session.createQuery("SELECT " + projectionRule.getSelectProperties() + " FROM TestCase "
										+ " WHERE pk.interfaceId=:interfaceId ORDER BY pk.testCaseId")
										.setParameter("interfaceId", interfaceId, StringType.INSTANCE).list());
			}
		});

		return list;
	}
}
