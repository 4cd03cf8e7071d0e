/*
 * JPA entity for IGT_TEST_SUITE_SCENARIO that places an entry in a suite together with an integer
 * testCaseOrder. It is keyed by TestSuiteScenarioPK and holds a read-only link to its TestSuite.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_TEST_SUITE_SCENARIO")
@Proxy(lazy = false)
public class TestSuiteScenario implements Serializable, Comparable<TestSuiteScenario> {
	private static final long serialVersionUID = -8890461228320942748L;

	@EmbeddedId
	private TestSuiteScenarioPK pk;
	
	@Column(name="TEST_CASE_ORDER")
	private int testCaseOrder;
	
	/**
	 * This link is read-only because TEST_SUITE_ID is written only through the embedded key.
	 */
	@ManyToOne
	@JoinColumn(name = "TEST_SUITE_ID", nullable = false, insertable = false, updatable = false)
	private TestSuite testSuite;
	
	public TestSuiteScenario() {}
	
	public TestSuiteScenarioPK getPk() {
		return pk;
	}
	public void setPk(TestSuiteScenarioPK pk) {
		this.pk = pk;
	}
	public int getTestCaseOrder() {
		return testCaseOrder;
	}
	public void setTestCaseOrder(int testCaseOrder) {
		this.testCaseOrder = testCaseOrder;
	}
	public TestSuite getTestSuite() {
		return testSuite;
	}
	public void setTestSuite(TestSuite testSuite) {
		this.testSuite = testSuite;
	}
	
	/**
	 * Sorting follows the key, not testCaseOrder. Callers who need scenario order must sort on
	 * testCaseOrder themselves.
	 */
	@Override
	public int compareTo(TestSuiteScenario o) {
		return this.pk.compareTo(o.pk);
	}
	
}
