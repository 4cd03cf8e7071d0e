package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.jmx.MBean;

@MBean
public interface IGateInstanceMBean {

	/**
	 * Verifies the license and returns the instance id. Expiry is thrown as a RuntimeException.
	 */
	String alive();

	/**
	 * 인스턴스 설정 새로고침.
	 * <p>
	 * Instance Property, Logging 설정을 갱신한다.
	 * </p>
	 * 
	 */
	void refresh() throws IGateException;

	/**
	 * 인스턴스 설정 조회.
	 * 
	 * @return JSON 문자열.
	 */
	String dump() throws IGateException;
}
