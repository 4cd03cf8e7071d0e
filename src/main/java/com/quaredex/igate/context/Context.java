/*
 * Listens for Spring context events. On the first ContextRefreshedEvent it stores itself as the
 * static singleton behind getApplicationContext, starts the connector and adapter managers, and
 * fetches several more beans by name. It then has the MBean exporter run its post-singleton step.
 * Later refresh events are ignored.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.adapter.AdapterManager;
import com.quaredex.igate.connector.ConnectorManager;
import com.quaredex.imanager.message.MessageLog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class Context implements ApplicationListener<ApplicationContextEvent> {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Stays null until the first refresh event, so calling getApplicationContext before that point
	 * throws NullPointerException.
	 */
	protected static Context SINGLETON;

	private boolean isBinded = false;

	@Autowired
	protected ApplicationContext applicationConext;

	public static ApplicationContext getApplicationContext() {
		return SINGLETON.applicationConext;
	}

	@Override
	public void onApplicationEvent(ApplicationContextEvent event) {
		if (event instanceof ContextRefreshedEvent) {
			// A refresh can arrive more than once, for example from a nested context, and the flag
			// makes the startup sequence run at most once.
			if (isBinded)
				return;
			SINGLETON = this;
			isBinded = true;

			if (logger.isInfoEnabled())
				MessageLog.info(logger, "IGCM0010", "[IGCM0010] Binded to {0}", this.toString());

			// The connector manager is started before the adapter manager, and each is started
			// only when a bean with that name exists.
			if (applicationConext.containsBean(ConnectorManager.BEAN))
				((ConnectorManager) applicationConext.getBean(ConnectorManager.BEAN)).startUp();

			if (applicationConext.containsBean("adapter")) {
				Object adapter = applicationConext.getBean("adapter");
				// The "adapter" bean is started only if it really is an AdapterManager; any other
				// bean under that name is fetched and left alone.
				if (adapter instanceof AdapterManager)
					((AdapterManager) adapter).startUp();
			}

			if (applicationConext.containsBean("job")) {
				// Fetching the bean makes the container create it if it has not been created yet;
				// the returned instance is not used.
				applicationConext.getBean("job");
			}

			if (applicationConext.containsBean("monitoringManager"))
				applicationConext.getBean("monitoringManager");

			if (applicationConext.containsBean("activityInitializer"))
				applicationConext.getBean("activityInitializer");

			if (applicationConext.containsBean("mbeanExporter")) {
				((SmartInitializingSingleton) applicationConext.getBean("mbeanExporter")).afterSingletonsInstantiated();
			}
		}
	}
}
