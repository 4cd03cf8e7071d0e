/*
 * Registers this running node as an Instance row in the meta database at startup, and deletes that
 * row again at shutdown. initialize builds the id from the prefix plus the name and fills in the
 * address, log level and properties, then saves the row in a transaction. It finally publishes the
 * id as the igate.name system property. shutdown depends on generatedId, which is set only when a
 * prefix was configured.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.InstanceProperty;
import com.quaredex.igate.repository.meta.InstancePropertyPK;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

// scale out 환경에 있는 system 식별을 위해,
// instance meta를 등록.
public class ScaleOutInitializer {
	protected final Log logger = LogFactory.getLog(getClass());
	
	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;
	@Autowired
	@Qualifier("metaTransactionTemplate")
	protected TransactionTemplate transactionTemplate;
	
	/**
	 * Every setting comes from a JVM system property, with logLevel defaulting to INFO and
	 * onlyInsert to false.
	 */
	@Value("#{systemProperties['igate.scaleout.namePreFix']}")
	private String namePreFix;
	@Value("#{systemProperties['igate.scaleout.name']}")
	private String name;
	@Value("#{systemProperties['igate.scaleout.logLevel']?:'INFO'}")
	private String logLevel;
	@Value("#{systemProperties['igate.scaleout.instanceProperties']}")
	private String instanceProperties;
	@Value("#{systemProperties['igate.scaleout.externalAddress']}")
	private String externalAddress;
	@Value("#{systemProperties['igate.scaleout.onlyInsert']?:'false'}")
	private boolean onlyInsert;
	
	private String generatedId;
	
	@PostConstruct
	public void initialize() throws NumberFormatException, IOException {
		// Without a prefix nothing is registered and generatedId stays null, so shutdown skips the
		// delete.
		if (null != namePreFix) { 
			// Throws IllegalArgumentException here if name is blank, which stops startup.
			generatedId = generateInstanceId();
			
			final Instance newInstance = new Instance();
			newInstance.setInstanceId(generatedId);
			newInstance.setInstanceType('A');
			newInstance.setInstanceAddress(InetAddress.getLocalHost().getHostAddress());
			newInstance.setLogLevel(logLevel);
			newInstance.setInstanceNode(name);
			newInstance.setInstanceProperty(new HashMap<>());
		 
			if (null != instanceProperties) {
				// Any failure while reading the file is logged and swallowed, so startup
				// continues. Examples are a missing file, bad syntax or a non-String entry.
				// Entries added before the failure stay on the instance.
				try (FileInputStream fis = new FileInputStream(instanceProperties)) {
					final Properties properties = new Properties();
					
					properties.load(fis);
					
					for (Map.Entry<Object, Object> entry : properties.entrySet()) {
						InstanceProperty instanceProperty = new InstanceProperty();
						instanceProperty.setPk(new InstancePropertyPK(newInstance.getInstanceId(), (String) entry.getKey()));
						instanceProperty.setPropertyValue((String) entry.getValue());
						
						newInstance.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
					}
				} catch (Throwable t) {
					if (logger.isErrorEnabled()) {
						logger.error(t.getMessage(), t);
					}
				}
			}

			// Blank or whitespace-only values are ignored.
			if (StringUtils.isNotBlank(externalAddress)) {
				InstanceProperty instanceProperty = new InstanceProperty();
				instanceProperty.setPk(new InstancePropertyPK(newInstance.getInstanceId(), "externalAddress"));
				instanceProperty.setPropertyValue(externalAddress);
				
				newInstance.getInstanceProperty().put(instanceProperty.getPk(), instanceProperty);
			}
			
			transactionTemplate.execute(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					// save only inserts, so a leftover row with the same id makes this transaction
					// fail, while saveOrUpdate overwrites it.
					if (onlyInsert) {
						hibernateTemplate.save(newInstance);
					} else {
						hibernateTemplate.saveOrUpdate(newInstance);
					}
					
					return null;
				}
			});
			
			// Set only after the save returned, so readers of igate.name see an id that was
			// stored.
			System.setProperty("igate.name", generatedId);
		}
	}
	
	@PreDestroy
	public void shutdown() {
		if (null != generatedId) {
			// Reloads the row so the delete is skipped when the row is already gone.
			final Instance newInstance = (Instance) hibernateTemplate.get(Instance.class, generatedId);
			
			if (null != newInstance) {
				transactionTemplate.execute(new TransactionCallback<Object>() {
					@Override
					public Object doInTransaction(TransactionStatus status) {
						hibernateTemplate.delete(newInstance);
						
						return null;
					}
				});
			}
		}
	}
	
	protected String generateInstanceId() {
		// With prefix "node-" and name "a1" the id becomes "node-a1".
		Assert.hasText(name, "name is empty");
		
		return namePreFix + name;
	}
}
