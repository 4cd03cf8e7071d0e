/*
 * Produces Oracle statements on top of the shared generator. The collection SELECT is wrapped so
 * that ROWNUM caps the rows after sorting, and an optional hint is placed as an optimizer comment
 * right after SELECT. Writes can use a single MERGE that updates or inserts by key. Its
 * placeholder order is matched by the value list from generateMergeValues, so the two methods must
 * change together.
 */
package com.quaredex.igate.database.sqlgenerator;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Oracle SQL 문장 생성기.
 * 
 */
public class Oracle extends AbstractSqlGenerator {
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

    /**
     * {@inheritDoc}<br>
     * <br>
     * Oracle용 SQL 생성 시 서브 쿼리로 만들고 그 결과에서 ROWNUM(순번)이 페치사이즈 이내의 데이터만 가져오도록 하여 통신 횟수를 제한한다.
     */
    @Override
    public String generateSelect(Interface interfaz, AdapterParameter params, TableMeta tableMeta, int fetchSize, boolean checkNext) throws ParseException {
        // ROWNUM is assigned before ORDER BY within one query block, so the sorted query is
        // wrapped and filtered outside it; fetchSize 50 keeps the first 50 rows in key order.
        return "SELECT * FROM (" + super.generateSelect(interfaz, params, tableMeta, fetchSize, checkNext)
            + ") WHERE ROWNUM<=" + fetchSize;
    }

    @Override
    public String generateMergeSql(Service svc, TableMeta tableMeta) {
        StringBuffer keyCondition = new StringBuffer();
        StringBuffer updateAssignments = new StringBuffer();
        StringBuffer insertColumns = new StringBuffer();
        StringBuffer insertValues = new StringBuffer();
        for (String column : tableMeta.columns) {
            updateAssignments.append(',').append("t.").append(column).append("=?");
            insertColumns.append(',').append("t.").append(column);
            insertValues.append(',').append('?');
        }
        for (String column : tableMeta.keys) {
            keyCondition.append(" AND ").append("t.").append(column).append("=?");
            insertColumns.append(',').append("t.").append(column);
            insertValues.append(',').append('?');
        }
        // DUAL gives a one-row source, so every value used for matching, updating and inserting
        // comes from bind parameters.
        StringBuffer sb = new StringBuffer("MERGE INTO ")
            .append(getTableName(svc))
            .append(" t USING DUAL ON (")
            .append(keyCondition.substring(5))
            .append(") WHEN MATCHED THEN UPDATE SET ")
            .append(updateAssignments.substring(1))
            .append(" WHEN NOT MATCHED THEN INSERT (")
            .append(insertColumns.substring(1))
            .append(") VALUES(")
            .append(insertValues.substring(1))
            .append(")");
        return sb.toString();
    }

    @Override
    public List<String> generateMergeValues(Service svc, TableMeta tableMeta) {
        // The list mirrors the placeholder order: ON keys, SET columns, then INSERT columns
        // followed by keys. Keys [ID] and columns [NAME, AGE] give ID, NAME, AGE, NAME, AGE, ID,
        // six names for six '?'.
        List<String> list = new LinkedList<>();
        list.addAll(tableMeta.keys);
        list.addAll(tableMeta.columns);
        list.addAll(tableMeta.columns);
        list.addAll(tableMeta.keys);
        return list;
    }

    @Override
    protected String generateProjection(Interface interfaz, TableMeta tableMeta, int fetchSize) {
        String query = interfaz.getProperty(TABLE_HINT, (String) null);
        String projection = super.generateProjection(interfaz, tableMeta, fetchSize);
        return null == query ? projection : "/*+ " + query + " */ " + projection;
    }
}
