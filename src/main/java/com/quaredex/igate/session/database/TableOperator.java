/*
 * Operations a table session delegates to the database: extract rows for a query into a
 * ValueArray, write a response back with a query, and load a request into a named table with key
 * fields, returning an int array.
 */
package com.quaredex.igate.session.database;

import com.quaredex.igate.message.IValue;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.repository.meta.Service;

import java.util.List;

public interface TableOperator {
	public ValueArray extract(TableContext tableContext, String query) throws Exception;

	public void updateResponse(TableContext tableContext, String query, IValue response) throws Exception;

	public int[] load(Service service, TableContext tableContext, String tableName, String exceptionMessageType, String queryId,
					  String payloadSchema, List<String> keyFields, IValue request) throws Exception;
}
