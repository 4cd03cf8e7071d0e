/*
 * Integration tests of the Hibernate entity mappings against a local PostgreSQL database. One
 * lazily built SessionFactory is shared by every HibernateTemplate and TransactionTemplate the
 * helpers hand out. Each test saves entities in one transaction, reads them back in another, and
 * deletes its rows in a finally block so that a rerun starts clean. The first test round-trips an
 * adapter with its property map. The second runs FileRepositoryRepository.updateReady and checks
 * the resulting status for each file mode.
 */
package com.quaredex.igate.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.imanager.filerepository.FileRepositoryRepository;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.AdapterProperty;
import com.quaredex.igate.repository.meta.AdapterPropertyPK;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;

import java.util.HashMap;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The meta and log mappings on the igate database, whose tables db/schema.sql makes.
 */
public class RepositoryMappingTest {

	/**
	 * Built on the first call to sessionFactory() and reused by every later call; the method is
	 * synchronized so concurrent first calls cannot build two factories.
	 */
	private static SessionFactory sessionFactory;

	/**
	 * One SessionFactory over every entity; building it checks the tables against the mappings.
	 */
	public static synchronized SessionFactory sessionFactory() {
		if (null == sessionFactory) {
			LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(new DriverManagerDataSource("jdbc:postgresql://localhost:5432/igate", "postgres", ""));
			builder.scanPackages("com.quaredex.igate.repository", "com.quaredex.imanager.repository");
			// With "validate" the build fails when a mapped table or column does not match the
			// database, and it never alters the schema.
			builder.setProperty("hibernate.hbm2ddl.auto", "validate");
			sessionFactory = builder.buildSessionFactory();
		}
		return sessionFactory;
	}

	/** A template of the kind the code's metaTemplate and logTemplate are. */
	public static ExtendedHibernateTemplate template() {
		// Each call gives a new template, but all of them share the one factory.
		ExtendedHibernateTemplate template = new ExtendedHibernateTemplate();
		template.setSessionFactory(sessionFactory());
		return template;
	}

	public static TransactionTemplate transactionTemplate() {
		// Each execute call runs its callback in its own transaction and commits when the callback
		// returns.
		return new TransactionTemplate(new HibernateTransactionManager(sessionFactory()));
	}

	@Test
	void savesAndReadsBackAnAdapterWithItsProperties() {
		HibernateTemplate template = template();
		TransactionTemplate tx = transactionTemplate();
		Adapter adapter = new Adapter();
		adapter.setAdapterId("TEST.ADAPTER");
		// The map must exist before the loop puts properties into it.
		adapter.setAdapterProperty(new HashMap<>());
		for (String key : new String[] { "a.count", "b.flag" }) {
			AdapterProperty property = new AdapterProperty();
			// The same key object identifies the property in the database and in the adapter's
			// map.
			property.setPk(new AdapterPropertyPK(adapter.getAdapterId(), key));
			// "a.count" gets "7" and "b.flag" gets "true"; the assertions below expect them back
			// as the integer 7 and the boolean true.
			property.setPropertyValue(key.startsWith("a") ? "7" : "true");
			property.setAdapter(adapter);
			adapter.getAdapterProperty().put(property.getPk(), property);
		}
		try {
			tx.execute(s -> template.save(adapter));
			// The read runs in a separate transaction from the save, so it gets a new session
			// instead of the one that still holds the saved object.
			Adapter read = tx.execute(s -> template.get(Adapter.class, "TEST.ADAPTER"));
			assertEquals(2, read.getAdapterProperty().size());
			assertEquals(7, read.getProperty("a.count", 0));
			assertEquals(true, read.getProperty("b.flag", false));
		} finally {
			tx.execute(s -> {
				// Runs even when an assertion fails, so the fixed id "TEST.ADAPTER" is free for
				// the next run.
				template.deleteAll(template.find("FROM Adapter WHERE adapterId='TEST.ADAPTER'"));
				return null;
			});
		}
	}

	@Test
	void readyPutsAFileBackByItsMode() {
		HibernateTemplate template = template();
		TransactionTemplate tx = transactionTemplate();
		FileRepositoryRepository repository = new FileRepositoryRepository();
		repository.setHibernateTemplate(template);
		// Mode 'R' starts in status 'H' and mode 'S' in status 'X', and both start with a delivery
		// count of 3.
		FileRepository received = file('R', 'H'), sending = file('S', 'X');
		try {
			for (FileRepository file : new FileRepository[] { received, sending }) {
				tx.execute(s -> template.save(file));
				// updateReady must report exactly one updated row for each file.
				assertEquals(Integer.valueOf(1), tx.execute(s -> repository.updateReady(file)));
			}
			FileRepository read = tx.execute(s -> template.get(FileRepository.class, received.getPk()));
			// A received file ends in 'D', while a sending file below ends in 'R' with its
			// delivery count reset to 0.
			assertEquals('D', read.getFileStatus());
			read = tx.execute(s -> template.get(FileRepository.class, sending.getPk()));
			assertEquals('R', read.getFileStatus());
			assertEquals(0, read.getDeliveryCount());
		} finally {
			tx.execute(s -> {
				template.deleteAll(template.find("FROM FileRepository WHERE pk.adapterId='TEST.ADAPTER'"));
				return null;
			});
		}
	}

	private static FileRepository file(char mode, char status) {
		FileRepository file = new FileRepository();
		// The two files differ only in mode, so both rows can coexist only because the mode is
		// part of the key.
		file.setPk(new FileRepositoryPK(mode, "TEST.ADAPTER", "20000101", "test.dat", 0));
		file.setFileStatus(status);
		file.setDeliveryCount(3);
		return file;
	}
}
