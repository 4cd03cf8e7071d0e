/*
 * Saves a cipher-flagged, cached instance property encrypted by the console's Password class,
 * wires a PropertyManager by hand and expects PropertyContext to return the clear text.
 */
package com.quaredex.igate.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.repository.RepositoryMappingTest;
import com.quaredex.igate.util.Crypto;
import com.quaredex.igate.util.PasswordCrypto;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;
import com.quaredex.imanager.password.Password;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * An encrypted instance property, stored as the console stores it, read back in clear through the
 * runtime's property manager (in a transaction that is rolled back).
 */
class PropertyManagerTest {

	@Test
	void readsAnEncryptedPropertyInClear() throws Exception {
		Crypto.init("TEST-SERIAL");
		PropertyManager manager = new PropertyManager();
		manager.passwordCrypto = new PasswordCrypto();
		manager.passwordCrypto.initialize();
		manager.iGateInstance = new IGateInstance();
		// Setting expiration to Long.MAX_VALUE puts the hand-made instance in the licensed state,
		// as Licence.grant does, without reading a licence file.
		Field expiration = IGateInstance.class.getDeclaredField("expiration");
		expiration.setAccessible(true);
		expiration.set(manager.iGateInstance, Long.MAX_VALUE);
		manager.hibernateTemplate = new ExtendedHibernateTemplate();
		manager.hibernateTemplate.setSessionFactory(RepositoryMappingTest.sessionFactory());
		manager.setBackground(false);

		RepositoryMappingTest.transactionTemplate().execute(status -> {
			// Rollback-only discards the saved row once the callback returns.
			status.setRollbackOnly();
			Property property = new Property();
			property.setPk(new PropertyPK("Property.Instance", "test.password"));
			property.setPropertyValue(Password.encrypt("s3cret"));
			property.setCipherYn('Y');
			property.setCacheYn('Y');
			manager.hibernateTemplate.save(property);
			try {
				// Runs after the save, in the same transaction, so the row it loads is the one
				// just stored.
				manager.initialize();
			} catch (Exception e) {
				// The transaction callback cannot throw checked exceptions, so they are rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
			assertEquals("s3cret", PropertyContext.getValue("Property.Instance", "test.password", (String) null));
			return null;
		});
	}
}
