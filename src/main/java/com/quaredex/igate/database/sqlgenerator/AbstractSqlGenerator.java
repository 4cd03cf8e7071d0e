package com.quaredex.igate.database.sqlgenerator;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.message.Field;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.PatternUtils;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * 데이터베이스에 따른 SQL 문장 생성기 추상 클래스.
 * 
 */
public abstract class AbstractSqlGenerator implements SqlGenerator {
    /**
     * The SELECT is assembled as projection, FROM, optional WHERE, then ORDER BY, so subclasses
     * that append a row limit get it after the ordering.
     */
    @Override
    public String generateSelect(Interface interfaz, AdapterParameter params, TableMeta tableMeta,
        int fetchSize, boolean checkNext) throws ParseException {
        StringBuffer sb = new StringBuffer("SELECT ")
            .append(generateProjection(interfaz, tableMeta, fetchSize))
            .append(" FROM ")
            .append(getTableName(interfaz));
        String where = generateWhere(interfaz, params, tableMeta, fetchSize, checkNext);
        // A null WHERE from generateWhere means no condition at all, so the keyword is left out
        // entirely.
        if (null != where) sb.append(" WHERE ").append(where);
        sb.append(generateOrderBy(tableMeta));
        return sb.toString();
    }

    @Override
    public String generateResult(Interface interfaz, TableMeta tableMeta, boolean success) {
        // The result column must have an entry in fieldMap; a null field here throws when its type
        // is read below.
        Field field = tableMeta.fieldMap.get(tableMeta.result);
        StringBuffer updateBuffer = new StringBuffer("UPDATE ")
            .append(getTableName(interfaz))
            .append(" SET ")
            .append(tableMeta.result);
        // 플래그 타입에 따라 문자열 또는 숫자로 처리한다.
        if (field.getType() == 'T') {
            updateBuffer.append("='").append(field.getFieldOptions()
                .getProperty(success ? "table.flag.success" : "table.flag.fail")).append("'");
        } else {
            updateBuffer.append("=").append(field.getFieldOptions()
                .getProperty(success ? "table.flag.success" : "table.flag.fail"));
        }
        // 복합키를 순회하며 조건절을 생성한다.
        StringBuffer keyClause = new StringBuffer();
        // Each key becomes " AND key=?", and the first five characters are cut off below, so an
        // empty key list makes substring(5) throw.
        tableMeta.keys.forEach(value -> keyClause.append(" AND ").append(value).append("=?"));
        updateBuffer.append(" WHERE ").append(keyClause.substring(5));
        // 생성된 SQL을 반환한다.
        return updateBuffer.toString();
    }

    @Override
    public String generateInsert(Service svc, TableMeta tableMeta) {
        StringBuffer insertBuffer = new StringBuffer("INSERT INTO ")
            .append(getTableName(svc)).append('(');
        StringBuffer columnList = new StringBuffer();
        StringBuffer valueList = new StringBuffer();
        // Placeholders go columns first, then keys; callers must bind values in this same order.
        for (String column : tableMeta.columns) {
            columnList.append(',').append(column);
            valueList.append(',').append('?');
        }
        for (String column : tableMeta.keys) {
            columnList.append(',').append(column);
            valueList.append(',').append('?');
        }
        insertBuffer.append(columnList.substring(1))
            .append(") VALUES(")
            .append(valueList.substring(1))
            .append(')');
        return insertBuffer.toString();
    }

    @Override
    public String generateUpdate(Service svc, TableMeta tableMeta) {
        StringBuffer updateBuffer = new StringBuffer("UPDATE ")
            .append(getTableName(svc))
            .append(" SET ");
        StringBuffer keyCondition = new StringBuffer();
        StringBuffer columnAssignments = new StringBuffer();
        for (String column : tableMeta.columns) {
            columnAssignments.append(',').append(column).append("=?");
        }
        // Binding order is the SET columns, then the key columns of the WHERE clause.
        for (String column : tableMeta.keys) {
            keyCondition.append(" AND ").append(column).append("=?");
        }
        updateBuffer.append(columnAssignments.substring(1))
            .append(" WHERE ")
            .append(keyCondition.substring(5));
        return updateBuffer.toString();
    }

    @Override
    public String generateDelete(Service svc, TableMeta tableMeta) {
        StringBuffer updateBuffer = new StringBuffer("DELETE FROM ")
            .append(getTableName(svc))
            .append(" WHERE ");
        StringBuffer keyCondition = new StringBuffer();
        // With no keys the substring below throws rather than producing an unconditioned DELETE.
        for (String column : tableMeta.keys) {
            keyCondition.append(" AND ").append(column).append("=?");
        }
        updateBuffer.append(keyCondition.substring(5));
        return updateBuffer.toString();
    }

    /**
     * 수집서비스의 테이블 이름을 반환하는 메소드.
     * 
     * @param interfaz 수집서비스 정의 객체
     * @return 테이블 이름
     */
    protected String getTableName(Interface interfaz) {
        // The table.name property wins; without it the interface id is used as the table name.
        return interfaz.getProperty(TABLE_NAME, interfaz.getInterfaceId());
    }

    /**
     * 전송서비스의 테이블 이름을 반환하는 메소드.
     * 
     * @param svc 전송서비스 정의 객체
     * @return 테이블 이름
     */
    protected String getTableName(Service svc) {
        return svc.getProperty(TABLE_NAME, svc.getServiceId());
    }

    /**
     * 수집데이터 조회용 프로젝션 문장을 생성하는 메소드.
     * <p>
     * MySQL의 경우 페치사이즈를 사용하지 않지만, Oracle과 SQL Server의 경우
     * 데이터베이스에 따라 다른 방법으로 페치사이즈를 이용해 통신 횟수를 제한한다.
     * </p>
     * 
     * @param interfaz 수집서비스 정의 객체
     * @param tableMeta 테이블 메타데이터
     * @param fetchSize 페치사이즈
     * @return 프로젝션 문장으로 사용되는 문자열
     */
    protected String generateProjection(Interface interfaz, TableMeta tableMeta, int fetchSize) {
        StringBuffer sb = new StringBuffer();
        // Keys are projected before the other columns, so result positions 1..n are always the key
        // values.
        for (String column : tableMeta.keys) sb.append(',').append(column);
        for (String column : tableMeta.columns) sb.append(',').append(column);
        return sb.substring(1);
    }

    /**
     * 수집데이터 조회용 WHERE 문장을 구성하는 메소드.
     * 
     * @param interfaz 수집서비스 정의 객체
     * @param params 스케줄잡 파라미터
     * @param tableMeta 테이블 메타데이터
     * @param fetchSize 페치사이즈
     * @param checkNext 체크포인트 유무
     * @return WHERE 문장으로 사용되는 문자열
     * @throws ParseException SQL 생성 시 변수 처리 중 날짜지정 중 오류가 발생할 때
     */
    protected String generateWhere(Interface interfaz, AdapterParameter params, TableMeta tableMeta,
        int fetchSize, boolean checkNext) throws ParseException {
        StringBuffer sb = new StringBuffer();
        // The key cursor condition comes first; the flag and filter conditions are joined to it
        // with AND.
        if (checkNext) sb.append(generateNext(tableMeta));
        String flag = tableMeta.result;
        if (null != flag) {
            Field field = tableMeta.fieldMap.get(flag);
            if (0 != sb.length()) sb.append(" AND ");
            // Rows whose flag is still NULL also count as unprocessed, since a plain != comparison
            // alone would skip NULLs.
            sb.append("(").append(flag).append(" IS NULL OR ");
            // 플래그 타입에 따라 문자열 또는 숫자로 처리한다.
            if (field.getType() == 'T') {
                sb.append(flag).append("!='")
                    .append(field.getFieldOptions().getProperty("table.flag.success"))
                    .append("')");
            } else {
                sb.append(flag).append("!=")
                    .append(field.getFieldOptions().getProperty("table.flag.success"))
                    .append(")");
            }
        }
        String where = generateFilter(interfaz, params);
        if (null != where) {
            if (0 != sb.length()) sb.append(" AND ");
            sb.append(where);
        }
        // Returns null instead of an empty string so the caller can omit WHERE.
        return 0 != sb.length() ? sb.toString(): null;
    }

    /**
     * 차기 키값을 위한 WHERE 문장을 생성하는 메소드.
     * 
     * @param tableMeta 테이블 메타데이터
     * @return 차기 키값을 위한 WHERE 문장으로 사용되는 문자열
     */
    protected String generateNext(TableMeta tableMeta) {
        // Builds a lexicographic "greater than" over the composite key. For keys a,b it yields
        // ((a>?) OR (a=? AND b>?)), taking 1 + 2 = 3 parameters; n keys take n(n+1)/2.
        StringBuffer result = new StringBuffer();
        ArrayList<String> currKey = new ArrayList<>(tableMeta.keys.size());
        tableMeta.keys.forEach(key -> {
            StringBuffer clause = new StringBuffer();
            for (String nextKey : currKey) clause.append(" AND ").append(nextKey).append("=?");
            clause.append(" AND ").append(key).append(">?)");
            result.append(" OR (").append(clause.substring(5));
            currKey.add(key);
        });
        // substring(4) drops the leading " OR", keeping the space before the first parenthesis; an
        // empty key list throws here.
        return "(" + result.substring(4) + ")";
    }

    /**
     * 수집서비스 필터를 적용한 WHERE 문장을 생성하는 메소드.
     * 
     * @param interfaz 수집서비스 정의 객체
     * @param params 스케줄잡 파라미터
     * @return 수집서비스 WHERE 문장으로 사용되는 문자열
     * @throws ParseException SQL 생성 시 변수 처리 중 날짜지정 중 오류가 발생할 때
     */
    protected String generateFilter(Interface interfaz, AdapterParameter params) throws ParseException {
        // An interface-level table.where overrides the scheduler parameter of the same name.
        String where = interfaz.getProperty(TABLE_WHERE,
            params.getValueString(TABLE_WHERE));
        if (null != where) {
            where = PatternUtils.dateTimePattern(where, params.getScheduledTimestamp().getTime());
            return "(" + where + ")";
        }
        return where;
    }

    /**
     * 키 필드 순서로 결과레코드를 정렬하는 ORDER BY 문장을 생성하는 메소드.
     * 
     * @param tableMeta 테이블 메타데이터
     * @return ORDER BY 문장으로 사용되는 문자열
     */
    protected String generateOrderBy(TableMeta tableMeta) {
        StringBuffer sb = new StringBuffer();
        tableMeta.keys.forEach(value -> sb.append(',').append(value));
        // Ordering by the full key in declaration order matches the lexicographic comparison in
        // generateNext, so paging resumes correctly.
        return " ORDER BY " + sb.substring(1);
    }
}
