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
 * 신규 테스트 케이스 검증 결과 엔터티 클래스
 */
@Entity
@Table(name = "IGT_TEST_CASE_RESULT")
@Proxy(lazy = false)
public class TestCaseResult implements Serializable, Comparable<TestCaseResult> {

	/* serial version uid */
	private static final long serialVersionUID = -2289609228082891615L;
	
	/* 기본키 */
	@EmbeddedId
	private TestCaseValidatePK pk;
	
	// 테스트 값 
	@Column(name = "TEST_VALUE") 
	private String testValue;
	
	// 테스트 결과 
	@Column(name = "TEST_RESULT") 
	private char testResult;
	
	// 테스트 메세지 
	@Column(name = "TEST_MESSAGE") 
	private String testMessage;
	
	// FK 필드 
	@ManyToOne 
	@JoinColumns({ 
		// INTERFACE_ID and TEST_CASE_ID are written through the embedded pk, so here they are
		// read-only. Changing testCase does not change the stored foreign key; set the pk instead.
		@JoinColumn( name = "INTERFACE_ID", referencedColumnName = "INTERFACE_ID", nullable = false, insertable = false, updatable = false), 
		@JoinColumn(name = "TEST_CASE_ID", referencedColumnName = "TEST_CASE_ID", nullable = false, insertable = false, updatable = false ) 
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
	 * 테스트 값 반환
	 *
	 * @return 테스트 값
	 */
	public String getTestValue() {
		return testValue;
	}
	
	/**
	 * 테스트 값 설정
	 *
	 * @param testValue 테스트 값
	 */
	public void setTestValue(String testValue) {
		this.testValue = testValue;
	}

	/**
	 * 테스트 결과 반환
	 *
	 * @return 테스트 결과
	 */
	public char getTestResult() {
		return testResult;
	}
	
	/**
	 * 테스트 결과 설정
	 *
	 * @param testResult 테스트 결과
	 */
	public void setTestResult(char testResult) {
		this.testResult = testResult;
	}
	
	/**
	 * 테스트 메시지 반환
	 *
	 * @return 테스트 메시지
	 */
	public String getTestMessage() {
		return testMessage;
	}
	
	/**
	 * 테스트 메시지 설정
	 *
	 * @param testMessage 테스트 메시지
	 */
	public void setTestMessage(String testMessage) {
		this.testMessage = testMessage;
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

	/**
	 * Ordering delegates entirely to the key, so a null pk on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(TestCaseResult o) {
		return pk.compareTo(o.pk);
	}
	
}
