package com.quaredex.igate.imanager.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.repository.meta.Query;

/**
 * Carries one query in a migration file.
 */
public class QueryMigrationEntity extends MigrationEntity {
	private static final long serialVersionUID = -904628123328904520L;

	private Query query;
	/**
	 * Set on the receiving side to the query being replaced. It is kept out of JSON, so it never
	 * travels between systems.
	 */
	@JsonIgnore
	private Query sourceQuery;

	/**
	 * @return the query
	 */
	public Query getQuery() {
		return query;
	}

	/**
	 * @param query the query to set
	 */
	public void setQuery(Query query) {
		this.query = query;
	}

	/**
	 * @return the sourceQuery
	 */
	public Query getSourceQuery() {
		return sourceQuery;
	}

	/**
	 * @param sourceQuery the sourceQuery to set
	 */
	public void setSourceQuery(Query sourceQuery) {
		this.sourceQuery = sourceQuery;
	}
}
