/*
 * Starts a local debug runtime in a fixed order. It copies the classpath file
 * environment/iGateLocal.properties into system properties, sends JNDI lookups to
 * DebugInitialContextFactoryImpl, sets two debug flags and configures logging. It then builds two
 * Spring XML contexts, the second using the first as its parent. getApplicationContext returns the
 * second one, and shutdown closes both.
 */
package com.quaredex.igate.debug;

import com.quaredex.igate.debug.context.DebugInitialContextFactoryImpl;
import com.quaredex.igate.util.logging.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.core.env.StandardEnvironment;

/**
 * 
 * 디버깅 환경.
 * 
 */
public class DebugEnvironment {

	/** 환경 */
	private static ClassPathXmlApplicationContext environment = null;

	/** 컨텍스트 */
	private static ClassPathXmlApplicationContext context = null;

	/**
	 * 디버깅 환경 구동.
	 * 
	 * @throws IOException
	 *             IO 오류 발생 시
	 */
	public static void start() throws IOException {
        // 환경변수 처리
		try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("environment/iGateLocal.properties")) {
            // The file's source goes first, ahead of system properties and environment variables,
            // so its keys resolve from the file while ${...} placeholders in its values can draw
            // on all three.
            MutablePropertySources mutablePropertySources = new StandardEnvironment().getPropertySources();
            Properties properties = new Properties();
            properties.load(is);
            mutablePropertySources.addFirst(new PropertiesPropertySource("iGateLocal", properties));
            PropertySourcesPropertyResolver propertySourcesPropertyResolver = new PropertySourcesPropertyResolver(mutablePropertySources);
            for (Object key : properties.keySet()) {
                // Each file key becomes a system property holding its resolved value, so
                // dir=${user.home}/x is stored with the home directory filled in.
                System.setProperty((String) key, propertySourcesPropertyResolver.getProperty((String) key));
            }
		}
        // 외부 시스템 속성 추가
        System.setProperty("java.naming.factory.initial", DebugInitialContextFactoryImpl.class.getName());
        System.setProperty("igate.debug.local", Boolean.TRUE.toString());
        System.setProperty("igate.emulate.reply", Boolean.TRUE.toString());
        // 로깅 설정
		LogManager.configure();
		// spring 환경 생성
		environment = new ClassPathXmlApplicationContext(System.getProperty("igate.debug.environment").split(" "));
		// spring 실행
		context = new ClassPathXmlApplicationContext(System.getProperty("igate.debug.context").split(" "), environment);
	}

	/**
	 * spring 컨택스트 획득.
	 * 
	 * @return spring 컨택스트를 반환
	 */
	public static ApplicationContext getApplicationContext() {
		// Stays null until start has built the second context.
		return context;
	}

	/**
	 * 디버깅 환경 중단.
	 */
	public static void shutdown() {
		// Closes the child before its parent, and skips any context that start never created.
		if (null != context) {
			context.close();
		}
		if (null != environment) {
			environment.close();
		}
	}
}
