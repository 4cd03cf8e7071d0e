package com.quaredex.igate.repository.log;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * 신규 테스트 케이스 검증 패턴 엔터티 클래스
 */
@Entity
@Table(name = "IGT_TEST_CASE_VALIDATE")
@Proxy(lazy = false)
public class TestCaseValidate implements Serializable, Comparable<TestCaseValidate> {

	/* serial version uid */
	private static final long serialVersionUID = -2289609228082891615L;
	
	/**
	 * 테스트 검증 패턴
	 */
	public final static char METHOD_EQUAL = 'E';
	/**
	 * The letter codes are case sensitive: lower case g, l, s and e stand apart from upper case G,
	 * L, E and the others. Column values have to keep this exact case.
	 */
	public final static char METHOD_NOT_EQUAL = 'N';
	public final static char METHOD_GREATER = 'g';
	public final static char METHOD_GREATER_EQUAL = 'G';
	public final static char METHOD_LESS = 'l';
	public final static char METHOD_LESS_EQUAL = 'L';
	public final static char METHOD_CONTAINS = 'C';
	public final static char METHOD_START_WITH = 's';
	public final static char METHOD_END_WITH = 'e';
	
	/* 기본키 */
	@EmbeddedId
	private TestCaseValidatePK pk;
	
	// 테스트 항목 필드 경로 
	@Column(name = "FIELD_PATH") 
	private String fieldPath;
	
	// 테스트 방법 
	@Column(name = "VALIDATE_METHOD") 
	private char validateMethod;
	
	// 기대값 
	@Column(name = "EXPECTED_VALUE") 
	private String expectedValue;
	
	// FK 필드 
	@ManyToOne 
	@JoinColumns({ 
		// Unlike TestCaseResult, no referencedColumnName is given, so each join column maps to the
		// TestCase key by position. Keep the order INTERFACE_ID, TEST_CASE_ID.
		@JoinColumn(name = "INTERFACE_ID", nullable = false, insertable = false, updatable = false), 
		@JoinColumn(name = "TEST_CASE_ID", nullable = false, insertable = false, updatable = false ) 
	})
	private TestCase testCase;

	/**
	 * PK 반환
	 *
	 * @return 테스트 케이스 PK
	 */
	public TestCaseValidatePK getPk() {
		return pk;
	}	
	
	/**
	 * PK 설정
	 *
	 * @param pk 테스트 케이스 PK
	 */
	public void setPk(TestCaseValidatePK pk) {
		this.pk = pk;
	}
	
	/**
	 * 필드 경로 반환
	 *
	 * @return 필드 경로
	 */
	public String getFieldPath() {
		return fieldPath;
	}
	
	/**
	 * 필드 경로 설정
	 *
	 * @param fieldPath 필드 경로
	 */
	public void setFieldPath(String fieldPath) {
		this.fieldPath = fieldPath;
	}

	/**
	 * 검증 방법 반환
	 *
	 * @return 검증 방법
	 */
	public char getValidateMethod() {
		return validateMethod;
	}
	
	/**
	 * 검증 방법 설정
	 *
	 * @param validateMethod 검증 방법
	 */
	public void setValidateMethod(char validateMethod) {
		this.validateMethod = validateMethod;
	}
	
	/**
	 * 기대값 반환
	 *
	 * @return 기대값
	 */
	public String getExpectedValue() {
		return expectedValue;
	}
	
	/**
	 * 기대값 설정
	 *
	 * @param expectedValue 기대값
	 */
	public void setExpectedValue(String expectedValue) {
		this.expectedValue = expectedValue;
	}
	
	/**
	 * FK 엔터티 반환
	 *
	 * @return 테스트 케이스 정보
	 */
	public TestCase getTestCase() {
		return testCase;
	}
	
	/**
	 * FK 엔터티 설정
	 *
	 * @param testCase 테스트 케이스 정보
	 */
	public void setTestCase(TestCase testCase) {
		this.testCase = testCase;
	}

	@Override
	public int compareTo(TestCaseValidate o) {
		return pk.compareTo(o.pk);
	}	
	
}
