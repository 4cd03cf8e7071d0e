/*
 * Starts a JMXMP connector server for this gateway instance when its stored configuration asks for
 * one, and stops it on shutdown. After injection, initialize loads the Instance row named by the
 * igate.name system property, can rewrite and save its address, then builds the connector from the
 * instance's properties. The connector exports the MBeanServer set through setServer before
 * initialize runs, otherwise the platform server.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.InstanceProperty;
import com.quaredex.igate.repository.meta.InstancePropertyPK;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class JmxListener {
	protected final Log logger = LogFactory.getLog(getClass());

	@Autowired
	@Qualifier("metaTemplate")
	protected HibernateTemplate hibernateTemplate;

	@Autowired
	@Qualifier("metaTransactionTemplate")
	protected TransactionTemplate transactionTemplate;

	/**
	 * Defaults to false when the igate.cloud.static system property is absent.
	 */
	@Value("#{systemProperties['igate.cloud.static']?:'false'}")
	private boolean cloudStatic;
	
	/**
	 * Path of an optional properties file whose entries are merged into the connector environment;
	 * null when the system property is unset.
	 */
	@Value("#{systemProperties['igate.jmx.properties']}")
	private String jmxProperties;
	
	protected MBeanServer server;
	public MBeanServer getServer() {
		return server;
	}
	public void setServer(MBeanServer server) {
		this.server = server;
	}

	protected JMXConnectorServer jMXConnectorServer;

	@PostConstruct
	public void initialize() throws IOException {
		Instance instance = hibernateTemplate.load(Instance.class, System.getProperty("igate.name"));
		// With a static cloud setting, the stored address is replaced by this host's IP and
		// written back inside the meta transaction template.
		if (cloudStatic) {
			instance.setInstanceAddress(InetAddress.getLocalHost().getHostAddress());
			transactionTemplate.execute(status -> {
				hibernateTemplate.update(instance);
				return null;
			});
		}

		InstanceProperty jmxProperty = instance.getInstanceProperty()
				.get(new InstancePropertyPK(instance.getInstanceId(), "jmx.service.url"));
		// The URL property only acts as a switch: it must exist and name the jmxmp protocol, and
		// local debug runs never open the port. The host comes from the instance address and the
		// port from the jmx.service.port property.
		if (null != jmxProperty && jmxProperty.getPropertyValue().startsWith("service:jmx:jmxmp:")
				&& !IGateInstance.isLocalDebug()) {
			jmxProperty = instance.getInstanceProperty()
					.get(new InstancePropertyPK(instance.getInstanceId(), "jmx.service.port"));
			Map<String, Object> environment = new HashMap<>();
			// Put in before the file entries are copied, so a file entry with the same key
			// replaces it.
			environment.put("jmx.remote.server.address.wildcard", "false");
			if (null != jmxProperties) {
				try (FileInputStream fis = new FileInputStream(jmxProperties)) {
					Properties properties = new Properties();
					properties.load(fis);
					for (Map.Entry<Object, Object> entry : properties.entrySet()) {
						environment.put((String) entry.getKey(), entry.getValue());
					}
				} catch (Throwable t) {
					if (logger.isErrorEnabled()) {
						logger.error(t.getMessage(), t);
					}
				}
			}
			jMXConnectorServer = JMXConnectorServerFactory
					.newJMXConnectorServer(
							new JMXServiceURL("jmxmp", instance.getInstanceAddress(),
									Integer.parseInt(jmxProperty.getPropertyValue())),
							environment, null != server ? server : ManagementFactory.getPlatformMBeanServer());
			jMXConnectorServer.start();
		}
	}

	@PreDestroy
	public void shutdown() {
		// Stop failures are only logged, so shutdown continues.
		try {
			if (null != jMXConnectorServer) {
				jMXConnectorServer.stop();
			}
		} catch (Throwable t) {
			if (logger.isWarnEnabled()) {
				logger.warn(t.getMessage(), t);
			}
		}
	}
}
