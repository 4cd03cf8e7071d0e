/*
 * Runs when the servlet context starts. It loads properties from ${igate.home}/bin, first the file
 * named after the subclass's instance type, then the file named after igate.name when the two
 * differ, and then configures logging.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.util.logging.LogManager;
import com.quaredex.imanager.properties.PropertiesLoader;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public abstract class InitializeListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		String instanceType = getInstanceType();
		String path = System.getProperty("igate.home") + File.separator + "bin" + File.separator;
		
		// For type "igate" and name "node1", both igate.properties and node1.properties are
		// loaded. When the name equals the type, only the one file is loaded.
		if(instanceType.equals(System.getProperty("igate.name")))
			PropertiesLoader.load(new String[] { path + instanceType + ".properties"});
		else
			PropertiesLoader.load(new String[] { path + instanceType + ".properties", path + System.getProperty("igate.name") + ".properties"});

		LogManager.configure();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	protected abstract String getInstanceType();
}
