/*
 * Declares a management interface, marked @MBean and extending MetaMBean with String, whose three
 * operations each take a Query and may throw naming, SQL or IGate exceptions.
 */
package com.quaredex.igate.query;

import com.quaredex.igate.context.MetaMBean;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.jmx.MBean;
import com.quaredex.igate.repository.meta.Field;
import com.quaredex.igate.repository.meta.Query;

import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

@MBean
public interface QueryMBean extends MetaMBean<String> {

	List<Field> analyzeRequest(Query query) throws NamingException, SQLException, IGateException;

	List<Field> analyzeResult(Query query) throws NamingException, SQLException, IGateException;

	/**
	 * Unlike the two analyze operations, this one returns a list of String arrays rather than
	 * Field objects.
	 */
	List<String[]> sampleResult(Query query) throws NamingException, SQLException, IGateException;
}
