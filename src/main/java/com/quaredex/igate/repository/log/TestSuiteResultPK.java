/*
 * Composite key of four string ids, used as the embedded id of TestSuiteResult. equals and
 * hashCode treat null fields as ordinary values, so two keys whose fields are all null are equal.
 * compareTo dereferences every field and therefore needs all four set.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;

import javax.persistence.Column;

public class TestSuiteResultPK implements Serializable, Comparable<TestSuiteResultPK> {
	private static final long serialVersionUID = -8077503680072410160L;
	
	@Column(name="TEST_SUITE_ID")
	private String testSuiteId;
	
	@Column(name="INTERFACE_ID")
	private String interfaceId;
	
	@Column(name="TEST_CASE_ID")
	private String testCaseId;
	
	@Column(name="TEST_CASE_VALIDATE_ID")
	private String testCaseValidateId;
	
	public TestSuiteResultPK() {}
	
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
	public String getTestCaseValidateId() {
		return testCaseValidateId;
	}
	public void setTestCaseValidateId(String testCaseValidateId) {
		this.testCaseValidateId = testCaseValidateId;
	}
	
	/**
	 * Folds the four fields with multiplier 31, with a null field contributing 0. It uses the same
	 * fields as equals, so equal keys always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((interfaceId == null) ? 0 : interfaceId.hashCode());
		result = prime * result + ((testCaseId == null) ? 0 : testCaseId.hashCode());
		result = prime * result + ((testCaseValidateId == null) ? 0 : testCaseValidateId.hashCode());
		result = prime * result + ((testSuiteId == null) ? 0 : testSuiteId.hashCode());
		return result;
	}

	/**
	 * The exact class is required, so a subclass instance is never equal. Each field matches when
	 * both sides are null or when String.equals holds.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TestSuiteResultPK other = (TestSuiteResultPK) obj;
		if (interfaceId == null) {
			if (other.interfaceId != null)
				return false;
		} else if (!interfaceId.equals(other.interfaceId))
			return false;
		if (testCaseId == null) {
			if (other.testCaseId != null)
				return false;
		} else if (!testCaseId.equals(other.testCaseId))
			return false;
		if (testCaseValidateId == null) {
			if (other.testCaseValidateId != null)
				return false;
		} else if (!testCaseValidateId.equals(other.testCaseValidateId))
			return false;
		if (testSuiteId == null) {
			if (other.testSuiteId != null)
				return false;
		} else if (!testSuiteId.equals(other.testSuiteId))
			return false;
		return true;
	}

	/**
	 * Lexicographic ordering with testSuiteId first. For example, ("S1","IF9",...) sorts before
	 * ("S2","IF1",...) because the suite ids already differ. A null field here throws
	 * NullPointerException, unlike in equals.
	 */
	@Override
	public int compareTo(TestSuiteResultPK o) {
		int ret = this.testSuiteId.compareTo(o.testSuiteId);
		if (0 != ret) return ret;

		ret = this.interfaceId.compareTo(o.interfaceId);
		if (0 != ret) return ret;
		
		ret = this.testCaseId.compareTo(o.testCaseId);
		// This is reached only when suite, interface and test case all tie, so the validation id
		// breaks the last tie.
		return (0 != ret) ? ret : this.testCaseValidateId.compareTo(o.testCaseValidateId);
		
	}
	
}
