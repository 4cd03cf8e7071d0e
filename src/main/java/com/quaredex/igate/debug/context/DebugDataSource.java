/*
 * A JDBC data source that registers itself in JNDI, under the name passed to setJndi, once Spring
 * has set its properties.
 */
package com.quaredex.igate.debug.context;

import javax.naming.InitialContext;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * 
 * 디버깅용 데이터소스 구현체.
 * 
 */
public class DebugDataSource extends SimpleDriverDataSource implements InitializingBean {

	private String jndi;  // JNDI
	
	/**
	 * JNDI 설정
	 * @param jndi  JNDI
	 */
	public void setJndi(String jndi) {
		this.jndi = jndi;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// The jndi name must already be set, since binding happens here.
		new InitialContext().bind(jndi, this);
	}
}
