/*
 * Caches configuration Property rows and serves them through PropertyContext. Only rows with
 * cacheYn 'Y' are cached. After the normal cache initialization, an inner PropertyContext subclass
 * is created that assigns itself to SINGLETON, so typed property lookups go through getInternal.
 * With a background load this can happen before the data is present.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.util.PasswordCrypto;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;

import org.springframework.beans.factory.annotation.Autowired;

public class PropertyManager extends MetaManager<PropertyPK, Property> {
	public static final String BEAN = "property";

	@Autowired
	protected PasswordCrypto passwordCrypto;

	public PropertyManager() throws Exception {
		super(Property.class);
	}

	@Override
	protected void putToCache(PropertyPK key, Property t) throws IGateException {
		// A row with any other flag is removed instead of stored, so an earlier cached copy cannot
		// outlive the change.
		if ('Y' == t.getCacheYn()) {
			super.putToCache(key, t);
		} else {
			cache.remove(key);
		}
	}

	@Override
	public void initialize() throws Exception {
		super.initialize();

		new PropertyContextImpl();
	}

	private class PropertyContextImpl extends PropertyContext {
		private PropertyContextImpl() {
			SINGLETON = this;
		}

		@Override
		protected String getProperty(String propertyId, String propertyKey, String defaultVal) {
			Property property = getProperty(propertyId, propertyKey);
			// Missing properties give the default; the typed variants below parse the same value.
			return null != property ? property.getPropertyValue() : defaultVal;
		}

		@Override
		protected boolean getProperty(String propertyId, String propertyKey, boolean defaultVal) {
			Property property = getProperty(propertyId, propertyKey);
			// parseBoolean yields false for anything but "true" in any case, while the int and
			// long variants throw on non-numeric text.
			return null != property ? Boolean.parseBoolean(property.getPropertyValue()) : defaultVal;
		}

		@Override
		protected int getProperty(String propertyId, String propertyKey, int defaultVal) {
			Property property = getProperty(propertyId, propertyKey);
			return null != property ? Integer.parseInt(property.getPropertyValue()) : defaultVal;
		}

		@Override
		protected long getProperty(String propertyId, String propertyKey, long defaultVal) {
			Property property = getProperty(propertyId, propertyKey);
			return null != property ? Long.parseLong(property.getPropertyValue()) : defaultVal;
		}

		private Property getProperty(String propertyId, String propertyKey) {
			try {
				Property property = getInternal(new PropertyPK(propertyId, propertyKey));
				// Encrypted values are decrypted into a new Property carrying only the value, so
				// the cached entity keeps its ciphertext.
				if (null != property && 'Y' == property.getCipherYn()) {
					Property tempProperty = new Property();
					tempProperty.setPropertyValue(passwordCrypto.decrypt(property.getPropertyValue()));
					property = tempProperty;
				}
				return property;
			} catch (IGateException ige) {
				// Wrapped because the overridden getters declare no checked exceptions.
				throw new RuntimeException(ige);
			}
		}
	}
}
