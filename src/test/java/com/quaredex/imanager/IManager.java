package com.quaredex.imanager;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.igate.context.Licence;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.properties.PropertiesLoader;

import java.util.Base64;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Test fixture: the real iManager context (spring/iManager-*.xml, settings of home/bin/iManager.properties) behind the
 * licence, with its security filter before the dispatcher; one per JVM.
 */
public final class IManager {
	/**
	 * Shared by every test in the JVM and built by the first call of mvc.
	 */
	private static GenericWebApplicationContext context;
	private static MockMvc mvc;

	/**
	 * The dispatcher of the started context.
	 */
	public static synchronized MockMvc mvc() {
		return mvc("iManager");
	}

	/**
	 * The dispatcher of the context, started first as the given iManager instance (a row of type 'A').
	 */
	public static synchronized MockMvc mvc(String instanceId) {
		// Only the first call starts the context; later calls return it whatever instance id they
		// pass. The system properties and the properties file are set first, since the context
		// reads them.
		if (null == mvc) {
			System.setProperty("igate.home", "home");
			System.setProperty("igate.name", instanceId);
			PropertiesLoader.load(new String[] { "home/bin/iManager.properties" });
			context = new GenericWebApplicationContext(new MockServletContext());
			// Registered before the definitions load, so the licence check sees every bean.
			context.getBeanFactory().addBeanPostProcessor(new Licence());
			new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:spring/iManager-*.xml");
			context.refresh();
			// The security filter runs ahead of the dispatcher, so requests are signed in or
			// refused before any controller.
			mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
		}
		return mvc;
	}

	/**
	 * The started context, for a servlet container that serves it.
	 */
	public static GenericWebApplicationContext context() {
		// Goes through mvc so the context exists, and the start itself stays synchronized.
		mvc();
		return context;
	}

	/**
	 * Plain SQL on the context's database, for the rows a test sets up and removes.
	 */
	public static JdbcTemplate jdbc() {
		mvc();
		return new JdbcTemplate(context.getBean(DataSource.class));
	}

	/**
	 * The request signed in as the user of the settings, in the session.
	 */
	public static MockHttpServletRequestBuilder signed(MockHttpServletRequestBuilder request, MockHttpSession session) {
		// Both settings must be present; without imanager.password, replace throws
		// NullPointerException. The {noop} marker is stripped so the Basic header carries the
		// plain password.
		String user = System.getProperty("imanager.user") + ":" + System.getProperty("imanager.password").replace("{noop}", "");
		return request.session(session).header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()))
				.header("X-IMANAGER-WINDOW", "w1");
	}

	/**
	 * Performs the request and reads its JSON answer.
	 */
	public static JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
		// The answer is parsed whatever its status, so a non-JSON body fails in readTree rather
		// than in an assertion.
		ResultActions result = mvc().perform(request);
		return JsonMarshaller.objectMapper.readTree(result.andReturn().getResponse().getContentAsByteArray());
	}
}
