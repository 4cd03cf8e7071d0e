/*
 * Service for test suites built on LogSaveService and wired to TestSuiteRepository. Its get
 * override returns the superclass result unchanged.
 */
package com.quaredex.igate.imanager.testsuite;

import com.quaredex.igate.repository.log.TestSuite;
import com.quaredex.imanager.service.LogSaveService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TestSuiteService extends LogSaveService<String, TestSuite> {
	@Autowired
	public void setTestSuiteRepository(TestSuiteRepository repository) {
		setRepository(repository);
	}

	@Override
	public TestSuite get(String id) {
		TestSuite entity = super.get(id);
		return entity;
	}

	public List<TestSuite> referencingTestCase(String interfaceId, String testCaseId) {
		// The cast relies on the repository set in setTestSuiteRepository; any other type would
		// throw ClassCastException.
		return ((TestSuiteRepository) repository).referencingTestCase(interfaceId, testCaseId);
	}
}
