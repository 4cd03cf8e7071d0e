package com.quaredex.imanager.dao;

import org.hibernate.query.Query;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate5.HibernateTemplate;

/**
 * A HibernateTemplate that also runs named update queries.
 */
public class ExtendedHibernateTemplate extends HibernateTemplate {

	/**
	 * Runs a named update (or delete) query with one named parameter.
	 * 
	 * @return the number of rows changed
	 */
	public int updateByNamedQueryAndNamedParam(String queryName, String paramName, Object value) throws DataAccessException {
		return updateByNamedQueryAndNamedParam(queryName, new String[] { paramName }, new Object[] { value });
	}

	/**
	 * Runs a named update (or delete) query with named parameters, in the current transaction.
	 * 
	 * @return the number of rows changed
	 */
	public int updateByNamedQueryAndNamedParam(String queryName, String[] paramNames, Object[] values) throws DataAccessException {
		// Checked before a session is used, so a length mismatch fails without touching the
		// database.
		if (paramNames.length != values.length)
			throw new IllegalArgumentException("Length of paramNames array must match length of values array");
		Integer count = executeWithNativeSession(session -> {
			Query<?> query = session.getNamedQuery(queryName);
			// Applies the template's query settings, such as fetch size and the transaction's
			// timeout, to the query.
			prepareQuery(query);
			for (int i = 0; i < values.length; i++)
				applyNamedParameterToQuery(query, paramNames[i], values[i]);
			return query.executeUpdate();
		});
		return count;
	}
}
