/*
 * Runs a repository query and a named update against RepositoryMappingTest's session factory
 * through an ExtendedHibernateTemplate. Everything happens in one transaction marked
 * rollback-only, so no row outlives the test. Two interface policies are saved out of order and
 * read back sorted with their operation id. A file row is then moved from status A to E by the
 * named query.
 */
package com.quaredex.imanager.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.imanager.interfacepolicy.InterfacePolicyRepository;
import com.quaredex.igate.repository.RepositoryMappingTest;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.InterfacePolicy;
import com.quaredex.igate.repository.meta.InterfacePolicyPK;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A projected criteria query through a repository's dao and a named update through the template, in a
 * transaction that is rolled back.
 */
class GenericHibernateDaoTest {

	@Test
	void findsByCriteriaAndUpdatesByNamedQuery() {
		ExtendedHibernateTemplate template = new ExtendedHibernateTemplate();
		template.setSessionFactory(RepositoryMappingTest.sessionFactory());
		InterfacePolicyRepository repository = new InterfacePolicyRepository();
		repository.setHibernateTemplate(template);
		// initialize is called after the template is set and before the first query.
		repository.initialize();

		RepositoryMappingTest.transactionTemplate().execute(status -> {
			// Marking rollback first means the saved rows are discarded even when an assertion
			// fails inside.
			status.setRollbackOnly();
			for (String type : new String[] { "TYPE.B", "TYPE.A" }) {
				InterfacePolicy policy = new InterfacePolicy();
				policy.setPk(new InterfacePolicyPK("TEST.ADAPTER", type));
				policy.setOperationId("TEST.OPERATION");
				template.save(policy);
			}
			List<InterfacePolicy> policies = repository.referencingOperation("TEST.OPERATION");
			// TYPE.B is saved before TYPE.A, so the sorted result shows the query orders by
			// interface type.
			assertEquals(List.of("TYPE.A", "TYPE.B"), policies.stream().map(policy -> policy.getPk().getInterfaceType()).collect(Collectors.toList()));
			assertEquals("TEST.OPERATION", policies.get(0).getOperationId());

			FileRepository file = new FileRepository();
			file.setPk(new FileRepositoryPK('R', "TEST.ADAPTER", "20000101", "test.dat", 0));
			file.setInstanceId("TEST.INSTANCE");
			file.setFileStatus('A');
			template.save(file);
			// The flush writes the insert before the bulk update, which would otherwise not see
			// the row.
			template.flush();
			assertEquals(1, template.updateByNamedQueryAndNamedParam("fileRepository.update.status.active", "instanceId", "TEST.INSTANCE"));
			// Clearing the session makes the next get read the row from the database instead of
			// the cached entity that still holds 'A'.
			template.clear();
			assertEquals('E', template.get(FileRepository.class, file.getPk()).getFileStatus());
			return null;
		});
	}
}
