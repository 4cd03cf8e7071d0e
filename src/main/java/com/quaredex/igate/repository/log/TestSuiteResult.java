/*
 * JPA entity for one row of IGT_TEST_SUITE_RESULT. It holds a tested value, a one-character result
 * code and a message, and is identified by the composite TestSuiteResultPK. Instances sort by
 * their key alone, so sorted collections come out in key order. The link to TestSuite is
 * read-only, so the suite column is filled from the key.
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
@Table(name = "IGT_TEST_SUITE_RESULT")
@Proxy(lazy = false)
public class TestSuiteResult implements Serializable, Comparable<TestSuiteResult> {
	private static final long serialVersionUID = -9120981456613273978L;

	@EmbeddedId
	private TestSuiteResultPK pk;

	@Column(name="TEST_VALUE")
	private String testValue;
	
	@Column(name="TEST_RESULT")
	private char testResult;
	
	@Column(name="TEST_MESSAGE")
	private String testMessage;
	
	/**
	 * TEST_SUITE_ID is not insertable or updatable through this association, so the persisted
	 * suite comes from pk.testSuiteId. Calling setTestSuite alone does not move the row to another
	 * suite.
	 */
	@ManyToOne
	@JoinColumn(name = "TEST_SUITE_ID", nullable = false, insertable = false, updatable = false)
	private TestSuite testSuite;
	
	public TestSuiteResult() {}
	
	public TestSuiteResultPK getPk() {
		return pk;
	}
	public void setPk(TestSuiteResultPK pk) {
		this.pk = pk;
	}
	public String getTestValue() {
		return testValue;
	}
	public void setTestValue(String testValue) {
		this.testValue = testValue;
	}
	public char getTestResult() {
		return testResult;
	}
	public void setTestResult(char testResult) {
		this.testResult = testResult;
	}
	public String getTestMessage() {
		return testMessage;
	}
	public void setTestMessage(String testMessage) {
		this.testMessage = testMessage;
	}
	public TestSuite getTestSuite() {
		return testSuite;
	}
	public void setTestSuite(TestSuite testSuite) {
		this.testSuite = testSuite;
	}

	/**
	 * Delegates to the key's ordering, which is suite, interface, test case, then validation id. A
	 * null pk on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(TestSuiteResult o) {
		return this.pk.compareTo(o.pk);
	}
	
}
