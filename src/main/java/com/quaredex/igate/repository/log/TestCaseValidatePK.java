package com.quaredex.igate.repository.log;

import java.io.Serializable;

import javax.persistence.Column;

/**
 * 신규 테스트 케이스 검증 패턴 및 결과 기본키 클래스
 */
public class TestCaseValidatePK implements Serializable, Comparable<TestCaseValidatePK> {

	/* serial version uid */
	private static final long serialVersionUID = -8527352312651644379L;

	// 인터페이스 ID
	@Column(name = "INTERFACE_ID")
	private String interfaceId;
		
	// 테스트 케이스 식별자
	@Column(name = "TEST_CASE_ID")
	private String testCaseId;
	
	// 테스트 케이스 벨리데이션 식별자
	@Column(name = "TEST_CASE_VALIDATE_ID")
	private String testCaseValidateId;

	/**
	 * 작업에 대한 인터페이스 식별자를 반환
	 *
	 * @return 인터페이스 식별자
	 */
	public String getInterfaceId() {
		return interfaceId;
	}

	/**
	 * 주어진 인터페이스 식별자를 설정
	 *
	 * @param interfaceId 인터페이스 식별자
	 */
	public void setInterfaceId(String interfaceId) {
		this.interfaceId = interfaceId;
	}

	/**
	 * 작업에 대한 테스트 케이스 식별자를 반환
	 *
	 * @return 테스트 케이스 식별자
	 */
	public String getTestCaseId() {
		return testCaseId;
	}
	
	/**
	 * 주어진 테스트 케이스 식별자를 설정
	 *
	 * @param testCaseId 테스트 케이스 식별자
	 */
	public void setTestCaseId(String testCaseId) {
		this.testCaseId = testCaseId;
	}
	
	/**
	 * 작업에 대한 테스트 케이스 벨리데이션 식별자를 반환
	 *
	 * @return 테스트 케이스 벨리데이션 식별자
	 */
	public String getTestCaseValidateId() {
		return testCaseValidateId;
	}
	
	/**
	 * 주어진 테스트 케이스 벨리데이션 식별자를 설정
	 *
	 * @param testCaseValidateId  테스트 케이스 벨리데이션 식별자
	 */
	public void setTestCaseValidateId(String testCaseValidateId) {
		this.testCaseValidateId = testCaseValidateId;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// All three key fields are hashed, and null counts as 0, to stay consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((interfaceId == null) ? 0 : interfaceId.hashCode());
		result = prime * result + ((testCaseId == null) ? 0 : testCaseId.hashCode());
		result = prime * result + ((testCaseValidateId == null) ? 0 : testCaseValidateId.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TestCaseValidatePK other = (TestCaseValidatePK) obj;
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
		return true;
	}

	/**
	 * Compares field by field in the order interface, test case, then validate id. Unlike equals,
	 * it does not handle null: a null field on either side throws NullPointerException. For
	 * example, ("A","1","2") sorts before ("A","1","3") because the first two fields are equal.
	 */
	@Override
	public int compareTo(TestCaseValidatePK o) {
		int ret;
		ret = interfaceId.compareTo(o.interfaceId);
		if(0 != ret) {
			return ret;
		}
		ret = testCaseId.compareTo(o.testCaseId);
		return 0 != ret ? ret : testCaseValidateId.compareTo(o.testCaseValidateId);
	}
	
}
