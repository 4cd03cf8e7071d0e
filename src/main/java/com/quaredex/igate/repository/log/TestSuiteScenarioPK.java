/*
 * Composite key embedded in the test-suite-scenario entity, linking one suite to one test case of
 * one interface. Besides equality and hashing on all three ids, it has a natural order, so keys
 * can be sorted, for example in a TreeSet or by Collections.sort.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_TEST_SUITE_SCENARIO: TEST_SUITE_ID, INTERFACE_ID, TEST_CASE_ID. Ordered by the same columns in turn.
 */
@Embeddable
public class TestSuiteScenarioPK implements Serializable, Comparable<TestSuiteScenarioPK> {
	private static final long serialVersionUID = 1L;
	/**
	 * Compares suite id first, then interface id, then case id, by plain String order, so
	 * ("S1","IF9","TC1") sorts before ("S2","IF1","TC1") and "TC10" sorts before "TC2". A null id
	 * throws NullPointerException once the comparison reaches it.
	 */
	private static final Comparator<TestSuiteScenarioPK> ORDER = Comparator.comparing(TestSuiteScenarioPK::getTestSuiteId).thenComparing(TestSuiteScenarioPK::getInterfaceId).thenComparing(TestSuiteScenarioPK::getTestCaseId);

	@Column(name = "TEST_SUITE_ID")
	private String testSuiteId;
	@Column(name = "INTERFACE_ID")
	private String interfaceId;
	@Column(name = "TEST_CASE_ID")
	private String testCaseId;

	public TestSuiteScenarioPK() {
	}

	public TestSuiteScenarioPK(String testSuiteId, String interfaceId, String testCaseId) {
		this.testSuiteId = testSuiteId;
		this.interfaceId = interfaceId;
		this.testCaseId = testCaseId;
	}

	public String getTestSuiteId() {
		return testSuiteId;
	}

	public void setTestSuiteId(String testSuiteId) {
		this.testSuiteId = testSuiteId;
	}

	public String getInterfaceId() {
		return interfaceId;
	}

	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	public String getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(String testCaseId) {
		this.testCaseId = testCaseId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(testSuiteId, interfaceId, testCaseId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TestSuiteScenarioPK other = (TestSuiteScenarioPK) obj;
		return Objects.equals(testSuiteId, other.testSuiteId) && Objects.equals(interfaceId, other.interfaceId) && Objects.equals(testCaseId, other.testCaseId);
	}

	@Override
	public int compareTo(TestSuiteScenarioPK o) {
		// Agrees with equals for non-null ids: it returns 0 exactly when all three ids match.
		return ORDER.compare(this, o);
	}
}
