/*
 * Declares a JMX interface, marked with @MBean and extending MetaMBean keyed by String, whose
 * operations analyze a database Query. Each of them can fail with a naming, SQL or IGate error.
 */
package com.quaredex.igate.database;

import com.quaredex.igate.context.MetaMBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.jmx.MBean;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Query;

import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

/**
 * 데이타베이스 액티비티에서 사용하는 쿼리를 분석하는 MBean 인터페이스
 */

@MBean
public interface QueryMBean extends MetaMBean<String> {

	/**
	 * Request fields and result fields are analyzed separately; sampleResult returns rows as
	 * string arrays.
	 */
	List<Field> analyzeRequest(Query query) throws NamingException, SQLException, IGateException;
	List<Field> analyzeResult(Query query) throws NamingException, SQLException, IGateException;
	List<String[]> sampleResult(Query query) throws NamingException, SQLException, IGateException;

}
