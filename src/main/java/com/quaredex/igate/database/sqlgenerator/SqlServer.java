/*
 * Builds SQL Server statements from the shared generator. TOP limits the collection SELECT, an
 * optional table hint is written as WITH(...) after the table name, and writes can use one MERGE
 * that updates or inserts by key. The MERGE placeholder order and the list from
 * generateMergeValues must stay aligned.
 */
package com.quaredex.igate.database.sqlgenerator;

import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.util.LinkedList;
import java.util.List;

/**
 * SQL Server SQL 문장 생성기.
 * 
 */
public class SqlServer extends AbstractSqlGenerator {
    /**
     * @return 커밋 여부
     */
    @Override
    public boolean isReadCommit() {
        return false;
    }

    /**
     * @return MERGE INTO 지원 여부
     */
    @Override
    public boolean supportsMerge() {
        return true;
    }

    @Override
    protected String generateProjection(Interface interfaz, TableMeta tableMeta, int fetchSize) {
        // TOP comes right after SELECT, so fetchSize 100 gives "SELECT TOP 100 ID,NAME FROM ...";
        // the cap applies together with the ORDER BY in the same query.
        return "TOP " + fetchSize + " " + super.generateProjection(interfaz, tableMeta, fetchSize);
    }

    @Override
    public String generateMergeSql(Service svc, TableMeta tableMeta) {
        StringBuffer keyCondition = new StringBuffer();
        StringBuffer updateAssignments = new StringBuffer();
        StringBuffer insertColumns = new StringBuffer();
        StringBuffer insertValues = new StringBuffer();
        for (String column : tableMeta.columns) {
            updateAssignments.append(',').append("t.").append(column).append("=?");
            insertColumns.append(',').append(column);
            insertValues.append(',').append('?');
        }
        for (String column : tableMeta.keys) {
            keyCondition.append(" AND ").append("t.").append(column).append("=?");
            insertColumns.append(',').append(column);
            insertValues.append(',').append('?');
        }
        // The one-row derived source means all matching, update and insert values are bind
        // parameters.
        StringBuffer sb = new StringBuffer("MERGE INTO ")
            .append(getTableName(svc))
            // T-SQL needs an alias on the derived table, one-part names in the INSERT list and a closing ';'.
            .append(" AS t USING (SELECT 1 AS dual) AS s ON (")
            .append(keyCondition.substring(5))
            .append(") WHEN MATCHED THEN UPDATE SET ")
            .append(updateAssignments.substring(1))
            .append(" WHEN NOT MATCHED THEN INSERT (")
            .append(insertColumns.substring(1))
            .append(") VALUES(")
            .append(insertValues.substring(1))
            .append(");");
        return sb.toString();
    }

    @Override
    public List<String> generateMergeValues(Service svc, TableMeta tableMeta) {
        // The list follows the placeholder order: ON keys, SET columns, then INSERT columns
        // followed by keys. Keys [ID] and columns [NAME] give ID, NAME, NAME, ID.
        List<String> list = new LinkedList<>();
        list.addAll(tableMeta.keys);
        list.addAll(tableMeta.columns);
        list.addAll(tableMeta.columns);
        list.addAll(tableMeta.keys);
        return list;
    }

    @Override
    protected String getTableName(Interface interfaz) {
        String query = interfaz.getProperty(TABLE_HINT, (String) null);
        String table = super.getTableName(interfaz);
        // The base class uses this overload for both the SELECT and the result UPDATE, so the hint
        // appears in both; service statements use the other overload and get none.
        return null == query ? table : table + " WITH(" + query + ")";
    }
}
