package com.quaredex.igate.repository.log;

import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Group;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

/**
 * Test suite entity. It owns its scenario and result rows through cascading, orphan-removing
 * one-to-many collections.
 */
@Entity
@Table(name = "IGT_TEST_SUITE")
@Proxy(lazy = false)
public class TestSuite implements Serializable {

	/* serial version uid */
	private static final long serialVersionUID = -6832685355477439696L;

	/**
	 * 테스트 결과
	 */
	public final static char TEST_SUITE_RESULT_NONE = 'N';
	/**
	 * Stored in TEST_SUITE_STATUS. A new suite starts as TEST_SUITE_RESULT_NONE.
	 */
	public final static char TEST_SUITE_RESULT_FAIL = 'F';
	public final static char TEST_SUITE_RESULT_SUCESS = 'S';
	public final static char TEST_SUITE_RESULT_ERROR = 'E';
	
	/* 테스트 스위트 ID */
	@Id
	@Column(name = "TEST_SUITE_ID")
	@FieldRestriction(unformalize='B', nullable=false, where='k')
	private String testSuiteId;
		
	// 수행되어야할 테스트 그룹
	@Group
	@Column(name = "TEST_SUITE_GROUP")
	@FieldRestriction(unformalize='B', nullable=false, where='k')
	private String testSuiteGroup;
	
	// 테스트 스위트 설명
	@Column(name = "TEST_SUITE_DESC")
	@FieldRestriction(unformalize='B', where='I')
	private String testSuiteDesc;

	// 테스트 결과
	@Column(name = "TEST_SUITE_STATUS")
	private char testSuiteStatus = TEST_SUITE_RESULT_NONE;
	
	// 테스트 자/일시
	@Column(name = "TEST_USER_ID")
    private String testUserId;
	/**
	 * Held as a free-form String, so its format is whatever the caller writes.
	 */
	@Column(name = "TEST_DATE_TIME")
    private String testDateTime;

	// 테스트 시나리오 케이스
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "testSuite", orphanRemoval = true)
	@Fetch(value = FetchMode.SELECT)
	@OrderBy("pk.testSuiteId, testCaseOrder")
	private List<TestSuiteScenario> testSuiteScenario;
	
	// 테스트 결과
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "testSuite", orphanRemoval = true)
	@Fetch(value = FetchMode.SELECT)
	private List<TestSuiteResult> testSuiteResult;
	
	/**
	 * 디폴트 생성자
	 */
	public TestSuite() {
		
	}
	
	/**
	 * 테스트 스윗 키로 생성하는 생성자
	 * 
	 * @param testSuiteId 테스트 스윗 키
	 */
	public TestSuite(String testSuiteId) {
		// Sets only the id. The group is marked nullable=false, so it still has to be set before
		// the suite is saved.
		this.testSuiteId = testSuiteId;
	}
	
	/**
	 * 테스트 스위트 ID 반환
	 *
	 * @return 테스트 스위트 ID
	 */
	public String getTestSuiteId() {
		return testSuiteId;
	}
	
	/**
	 * 테스트 스위트 ID 설정
	 *
	 * @param testSuiteId 테스트 스위트 ID
	 */
	public void setTestSuiteId(String testSuiteId) {
		this.testSuiteId = testSuiteId;
	}
	
	/**
	 * 테스트 스윗 그룹명 반환
	 *
	 * @return 테스트 스윗 그룹명
	 */
	public String getTestSuiteGroup() {
		return testSuiteGroup;
	}

	/**
	 * 테스트 스윗 그룹명 설정
	 *
	 * @param testSuiteGroup 테스트 스윗 그룹명
	 */
	public void setTestSuiteGroup(String testSuiteGroup) {
		this.testSuiteGroup = testSuiteGroup;
	}
	
	/**
	 * 테스트 스위트 설명 반환
	 *
	 * @return 테스트 스위트 설명
	 */
	public String getTestSuiteDesc() {
		return testSuiteDesc;
	}

	/**
	 * 테스트 스위트 설명 설정
	 *
	 * @param testSuiteDesc 테스트 스위트 설명
	 */
	public void setTestSuiteDesc(String testSuiteDesc) {
		this.testSuiteDesc = testSuiteDesc;
	}
	
	/**
	 * 테스트 스윗 테스트 진행 상태 반환
	 *
	 * @return 테스트 스윗 테스트 진행 상태
	 */
	public char getTestSuiteStatus() {
		return testSuiteStatus;
	}

	/**
	 * 테스트 스윗 테스트 진행 상태 설정
	 *
	 * @param testSuiteStatus 테스트 스윗 테스트 진행 상태
	 */
	public void setTestSuiteStatus(char testSuiteStatus) {
		this.testSuiteStatus = testSuiteStatus;
	}

	/**
	 * 테스트 스윗 시나리오 케이스 설정
	 *
	 * @param testSuiteScenario 테스트 스윗 시나리오 케이스
	 */
	public void setTestSuiteScenario(List<TestSuiteScenario> testSuiteScenario) {
		this.testSuiteScenario = testSuiteScenario;
	}

	/**
	 * 테스트 스윗 시나리오 케이스 반환
	 *
	 * @return 테스트 스윗 시나리오 케이스
	 */
	public List<TestSuiteScenario> getTestSuiteScenario() {
		return testSuiteScenario;
	}

	/**
	 * 테스트 스윗 테스트 결과 반환
	 *
	 * @return 테스트 스윗 테스트 결과
	 */
	public List<TestSuiteResult> getTestSuiteResult() {
		return testSuiteResult;
	}

	/**
	 * 테스트 스윗 테스트 결과 설정
	 *
	 * @param testSuiteResult 테스트 스윗 테스트 결과
	 */
	public void setTestSuiteResult(List<TestSuiteResult> testSuiteResult) {
		this.testSuiteResult = testSuiteResult;
	}

	/**
	 * 테스트 스윗 테스트 사용자 반환
	 *
	 * @return 테스트 스윗 테스트 사용자
	 */
	public String getTestUserId() {
		return testUserId;
	}

	/**
	 * 테스트 스윗 테스트 사용자 설정
	 *
	 * @param testUserId 테스트 스윗 테스트 사용자
	 */
	public void setTestUserId(String testUserId) {
		this.testUserId = testUserId;
	}

	/**
	 * 테스트 스윗 테스트 날짜 반환
	 *
	 * @return 테스트 스윗 테스트 날짜
	 */
	public String getTestDateTime() {
		return testDateTime;
	}

	/**
	 * 테스트 스윗 테스트 날짜 설정
	 *
	 * @param testDateTime 테스트 스윗 테스트 날짜
	 */
	public void setTestDateTime(String testDateTime) {
		this.testDateTime = testDateTime;
	}
}
