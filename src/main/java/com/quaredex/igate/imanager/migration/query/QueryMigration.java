package com.quaredex.igate.imanager.migration.query;

import com.quaredex.igate.imanager.migration.BaseMigration;
import com.quaredex.igate.imanager.migration.QueryMigrationEntity;

import java.util.List;

/**
 * Migration Type
 */
public class QueryMigration extends BaseMigration {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -9190652823016585563L;

    /**
     * Queries
     */
    private List<QueryMigrationEntity> queries;

    /**
     * @return the queries
     */
    public List<QueryMigrationEntity> getQueries() {
        // The list is returned as held, so callers see and change the same list, and it is null
        // until set.
        return queries;
    }

    /**
     * @param queries the queries to set
     */
    public void setQueries(List<QueryMigrationEntity> queries) {
        // Stored without copying; saveMigrationRequest and loadMigrationRequest iterate it and
        // fail on null.
        this.queries = queries;
    }

}
