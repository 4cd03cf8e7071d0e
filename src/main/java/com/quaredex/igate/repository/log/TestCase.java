package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Group;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Type;

/**
 * 신규 테스트 케이스 엔터티 클래스
 */
@Entity
@Table(name = "IGT_TEST_CASE")
@Proxy(lazy = false)
public class TestCase implements Serializable {

	/* serial version uid */
	private static final long serialVersionUID = 2151399909141294514L;

	/**
	 * 테스트 결과
	 */
	public final static char TEST_CASE_STATUS_NONE = 'N'; // 테스트 수행전
	/**
	 * Stored in TEST_CASE_STATUS. A new instance starts as TEST_CASE_STATUS_NONE until a run sets
	 * one of the other values.
	 */
	public final static char TEST_CASE_STATUS_FAIL = 'F'; // 테스트 실패
	public final static char TEST_CASE_STATUS_SUCESS = 'S'; // 테스트 성공
	public final static char TEST_CASE_STATUS_ERROR = 'E'; // 테스트 에러

	/**
	 * 테스트 케이스 동작 방법
	 */
	public final static char TEST_CASE_SYNC = 'S'; // 동기호출
	public final static char TEST_CASE_ASYNC = 'A'; // 비동기호출

	/* 기본키 */
	@EmbeddedId
	private TestCasePK pk;

	// 수행되어야할 테스트 인스턴스 명
	@Column(name = "INSTANCE_ID")
	private String testInstance;
	
	// 수행되어야할 테스트 그룹
	@Column(name = "TEST_CASE_GROUP")
	@Group
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String testCaseGroup;
	
	// 테스트 설명
	@Column(name = "TEST_CASE_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String testCaseDesc;
		
	// 테스트 케이스 메시지
	@Column(name = "TEST_CASE_DATA")
	@Lob
	@Type(type = "org.hibernate.type.MaterializedBlobType")
	private byte[] testCaseData;
	
	// 테스트 결과
	@Column(name = "TEST_CASE_STATUS")
	private char testCaseStatus = TEST_CASE_STATUS_NONE;
	
	// 테스트 자/일시
	@Column(name = "TEST_USER_ID")
    private String testUserId;
	/**
	 * Kept as a String rather than a timestamp, so any ordering or parsing depends on the format
	 * of the string the caller supplies.
	 */
	@Column(name = "TEST_DATE_TIME")
    private String testDateTime;
	
	// 테스트 케이스 동작 방법
	@Column(name = "TEST_CASE_SYNC")
	private char testCaseSync = TEST_CASE_SYNC;

	// 테스트 결과 검증 필드
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "testCase", orphanRemoval = true)
	@Fetch(value = FetchMode.SELECT)
	@OrderBy("pk.interfaceId, pk.testCaseId, pk.testCaseValidateId")
	private List<TestCaseValidate> testCaseValidates;

	// 테스트 결과
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "testCase", orphanRemoval = true)
	@Fetch(value = FetchMode.SELECT)
	@OrderBy("pk.interfaceId, pk.testCaseId, pk.testCaseValidateId")
	private List<TestCaseResult> testCaseResults;

	/**
	 * PK 반환
	 *
	 * @return 테스트 PK
	 */
	public TestCasePK getPk() {
		return pk;
	}

	/**
	 * PK 설정
	 *
	 * @param pk 테스트 PK
	 */
	public void setPk(TestCasePK pk) {
		this.pk = pk;
	}

	/**
	 * 테스트 인스턴스명 반환
	 *
	 * @return 테스트 인스턴스명
	 */
	public String getTestInstance() {
		return testInstance;
	}

	/**
	 * 테스트 인스턴스명 설정
	 *
	 * @param testInstance 테스트 인스턴스명
	 */
	public void setTestInstance(String testInstance) {
		this.testInstance = testInstance;
	}

	/**
	 * 테스트 케이스 그룹명 반환
	 *
	 * @return 테스트 케이스 그룹명
	 */
	public String getTestCaseGroup() {
		return testCaseGroup;
	}

	/**
	 * 테스트 케이스 그룹명 설정
	 *
	 * @param testCaseGroup 테스트 케이스 그룹명
	 */
	public void setTestCaseGroup(String testCaseGroup) {
		this.testCaseGroup = testCaseGroup;
	}

	/**
	 * 테스트 케이스 설명 반환
	 *
	 * @return 테스트 케이스 설명
	 */
	public String getTestCaseDesc() {
		return testCaseDesc;
	}

	/**
	 * 테스트 케이스 설명 설정
	 *
	 * @param testCaseDesc 테스트 케이스 설명
	 */
	public void setTestCaseDesc(String testCaseDesc) {
		this.testCaseDesc = testCaseDesc;
	}

	/**
	 * 테스트 케이스  메시지 반환
	 *
	 * @return 테스트 케이스  메시지
	 */
	public byte[] getTestCaseData() {
		return testCaseData;
	}

	/**
	 * 테스트 케이스  메시지 설정
	 *
	 * @param testCaseData 테스트 케이스  메시지
	 */
	public void setTestCaseData(byte[] testCaseData) {
		this.testCaseData = testCaseData;
	}

	/**
	 * 테스트 케이스 진행 상태 반환
	 *
	 * @return 테스트 케이스 진행 상태
	 */
	public char getTestCaseStatus() {
		return testCaseStatus;
	}

	/**
	 * 테스트 케이스 진행 상태 설정
	 *
	 * @param testCaseStatus 테스트 케이스 진행 상태
	 */
	public void setTestCaseStatus(char testCaseStatus) {
		this.testCaseStatus = testCaseStatus;
	}

	/**
	 * 테스트 테스트 사용자 반환
	 *
	 * @return 테스트 테스트 사용자
	 */
	public String getTestUserId() {
		return testUserId;
	}

	/**
	 * 테스트 테스트 사용자 설정
	 *
	 * @param testUserId 테스트 테스트 사용자
	 */
	public void setTestUserId(String testUserId) {
		this.testUserId = testUserId;
	}

	/**
	 * 테스트 테스트 날짜 반환
	 *
	 * @return 테스트 테스트 날짜
	 */
	public String getTestDateTime() {
		return testDateTime;
	}

	/**
	 * 테스트 테스트 날짜 설정
	 *
	 * @param testDateTime 테스트 테스트 날짜
	 */
	public void setTestDateTime(String testDateTime) {
		this.testDateTime = testDateTime;
	}
	
	/**
	 * 테스트 케이스 동작 방법 반환
	 *
	 * @return 테스트 케이스 동작 방법
	 */
	public char getTestCaseSync() {
		return testCaseSync;
	}

	/**
	 * 테스트 케이스 동작 방법 설정
	 *
	 * @param testCaseSync 테스트 케이스 동작 방법
	 */
	public void setTestCaseSync(char testCaseSync) {
		this.testCaseSync = testCaseSync;
	}
	
	/**
	 * 테스트 검증 패턴 반환
	 *
	 * @return 테스트 검증 패턴
	 */
	public List<TestCaseValidate> getTestCaseValidates() {
		return testCaseValidates;
	}

	/**
	 * 테스트 검증 패턴 설정
	 *
	 * @param testCaseValidates 테스트 검증 패턴
	 */
	public void setTestCaseValidates(List<TestCaseValidate> testCaseValidates) {
		// Replaces the managed collection reference. Prefer changing the existing list so that
		// orphanRemoval keeps tracking which rows to delete.
		this.testCaseValidates = testCaseValidates;
	}
	
	/**
	 * 테스트 결과 반환
	 *
	 * @return 테스트 결과
	 */
	public List<TestCaseResult> getTestCaseResults() {
		return testCaseResults;
	}

	/**
	 * 테스트 결과 설정
	 *
	 * @param testCaseResults 테스트 결과
	 */
	public void setTestCaseResults(List<TestCaseResult> testCaseResults) {
		this.testCaseResults = testCaseResults;
	}
}
