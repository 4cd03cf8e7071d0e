/*
 * Builds MySQL statements from the shared generator, changing only how the collection table is
 * read: a LIMIT caps each fetch and an optional hint follows the table name. Both merge methods
 * throw, as MERGE is not offered.
 */
package com.quaredex.igate.database.sqlgenerator;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.text.ParseException;
import java.util.List;

/**
 * MySQL SQL 문장 생성기.
 * 
 */
public class MySQL extends AbstractSqlGenerator {
    /**
     * @return 커밋 여부
     */
    @Override
    public boolean isReadCommit() {
        return true;
    }

    /**
     * @return MERGE INTO 지원 여부
     */
    @Override
    public boolean supportsMerge() {
        return false;
    }

    /**
     * {@inheritDoc}<br>
     * <br>
     * MySQL용 SQL 생성 시 생성된 SQL에 LIMIT 구문을 붙여 통신 횟수를 제한한다.
     */
    @Override
    public String generateSelect(Interface interfaz, AdapterParameter params, TableMeta tableMeta, int fetchSize, boolean checkNext) throws ParseException {
        // LIMIT is appended after the base ORDER BY, so fetchSize 100 yields "... ORDER BY ID
        // LIMIT 100", the first 100 rows in key order.
        return super.generateSelect(interfaz, params, tableMeta, fetchSize, checkNext) + " LIMIT " + fetchSize;
    }

    @Override
    protected String getTableName(Interface interfaz) {
        String query = interfaz.getProperty(TABLE_HINT, (String) null);
        String table = super.getTableName(interfaz);
        // The base class calls this overload for both the SELECT and the result-flag UPDATE, so
        // the hint follows the table name in both statements.
        return null == query ? table : table + " " + query;
    }

    @Override
    public String generateMergeSql(Service svc, TableMeta tableMeta) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> generateMergeValues(Service svc, TableMeta tableMeta) {
        throw new UnsupportedOperationException();
    }
}
