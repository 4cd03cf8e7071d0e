/*
 * Service for test cases built on LogSaveService and wired to TestCaseRepository. The get,
 * afterInserted and afterUpdated overrides only call the superclass, so their behaviour is
 * LogSaveService's. referencingInterface forwards to the repository query used by the controller's
 * /referencingInterface endpoint.
 */
package com.quaredex.igate.imanager.testcase;

import com.quaredex.igate.repository.log.TestCase;
import com.quaredex.igate.repository.log.TestCasePK;
import com.quaredex.imanager.service.LogSaveService;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;

@Service
public class TestCaseService extends LogSaveService<TestCasePK, TestCase> {
	@Autowired
	public void setTestCaseRepository(TestCaseRepository repository) {
		setRepository(repository);
	}

	@Override
	public TestCase get(TestCasePK id) {
		// The superclass result is returned unchanged.
		TestCase entity = super.get(id);
		return entity;
	}

	@Override
	public void afterInserted(Serializable entity, Model model) throws Exception {
		super.afterInserted(entity, model);
	}

	@Override
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
		super.afterUpdated(entity, source, model);
	}

	public List<TestCase> referencingInterface(String interfaceId) {
		// The cast relies on the repository set in setTestCaseRepository; any other repository
		// type would throw ClassCastException.
		return ((TestCaseRepository) repository).referencingInterface(interfaceId);
	}
}
