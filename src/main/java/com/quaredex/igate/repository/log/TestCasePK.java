/*
 * Composite key embedded in the test-case entity; a test case id is unique only within its
 * interface id, since both columns form the key. Equality and hashing use the two Strings
 * together.
 */
package com.quaredex.igate.repository.log;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of IGT_TEST_CASE: INTERFACE_ID, TEST_CASE_ID.
 */
@Embeddable
public class TestCasePK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "INTERFACE_ID")
	private String interfaceId;
	@Column(name = "TEST_CASE_ID")
	private String testCaseId;

	/**
	 * Used by JPA to build the key on load; both ids stay null until set.
	 */
	public TestCasePK() {
	}

	public TestCasePK(String interfaceId, String testCaseId) {
		this.interfaceId = interfaceId;
		this.testCaseId = testCaseId;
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
		// Hashes the same fields that equals checks, so equal keys land in the same bucket, as JPA
		// and hash maps expect.
		return Objects.hash(interfaceId, testCaseId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TestCasePK other = (TestCasePK) obj;
		return Objects.equals(interfaceId, other.interfaceId) && Objects.equals(testCaseId, other.testCaseId);
	}
}
