/*
 * Log repository for test suites that adds a query for the suites containing a given test case. A
 * suite is returned when at least one TestSuiteScenario row carries the suite's id together with
 * the given interface and test case ids. Rows are projected and transformed through projectionRule
 * and ordered by suite id.
 */
package com.quaredex.igate.imanager.testsuite;

import com.quaredex.igate.repository.log.TestSuite;
import com.quaredex.imanager.repository.LogRepository;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.type.StringType;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;

@Repository
public class TestSuiteRepository extends LogRepository<String, TestSuite> {
	public TestSuiteRepository() {
		super(TestSuite.class);
	}

	/**
	 * EXISTS returns each suite once, even when several of its scenarios match; a suite with two
	 * matching scenarios still yields one element.
	 */
	public List<TestSuite> referencingTestCase(final String interfaceId, final String testCaseId) {
		@SuppressWarnings("unchecked")
		List<TestSuite> list = dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<TestSuite>>() {
			public List<TestSuite> doInHibernate(Session session) throws HibernateException {
				// The fragments join into one HQL string, so the spaces between them are needed
				// for the keywords and aliases to stay separate.
				return (List<TestSuite>) projectionRule
						.transformTuples(
								session.createQuery(
										"SELECT " + projectionRule.getSelectProperties() + " FROM TestSuite"
												+ " ts " + " WHERE EXISTS (FROM TestSuiteScenario tss "
												+ " WHERE tss.pk.testSuiteId=ts.testSuiteId "
												+ " AND tss.pk.interfaceId=:interfaceId " + " AND tss.pk.testCaseId=:testCaseId"
												+ " ) " + " ORDER BY ts.testSuiteId").setParameter("interfaceId", interfaceId,
														StringType.INSTANCE)
										.setParameter("testCaseId", testCaseId, StringType.INSTANCE).list());
			}
		});

		return list;
	}
}
