/*
 * Builds PostgreSQL statements from the shared generator, changing only the collection SELECT,
 * which gets a LIMIT and an optional hint comment; both merge methods throw.
 */
package com.quaredex.igate.database.sqlgenerator;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.text.ParseException;
import java.util.List;

/**
 * PostgreSQL 문장 생성기.
 * 
 */
public class PostgreSQL extends AbstractSqlGenerator {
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
        return false;
    }

    /**
     * {@inheritDoc}<br>
     * <br>
     * PostgreSQL용 SQL 생성 시 생성된 SQL에 LIMIT 구문을 붙여 통신 횟수를 제한한다.
     */
    @Override
    public String generateSelect(Interface interfaz, AdapterParameter params, TableMeta tableMeta, int fetchSize, boolean checkNext) throws ParseException {
        String query = interfaz.getProperty(TABLE_HINT, (String) null);
        // LIMIT follows the base ORDER BY, so the first fetchSize rows in key order are read.
        String projection = super.generateSelect(interfaz, params, tableMeta, fetchSize, checkNext) + " LIMIT " + fetchSize;
        return null == query ? projection : "/*+ " + query + " */ " + projection;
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
