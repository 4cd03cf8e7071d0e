package com.quaredex.igate.database.sqlgenerator;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.text.ParseException;
import java.util.List;

/**
 * Derby SQL 문장 생성기.
 * 
 */
public class Derby extends AbstractSqlGenerator {
    /**
     * @return 커밋 여부
     */
    @Override
    public boolean isReadCommit() {
        // Derby reports false for isReadCommit.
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
     * Derby용 SQL 생성 시 생성된 SQL에 페치사이즈만큼 FETCH NEXT 구문을 붙여 통신 횟수를 제한한다.
     */
    @Override
    public String generateSelect(Interface interfaz, AdapterParameter params, TableMeta tableMeta, int fetchSize, boolean checkNext) throws ParseException {
        // FETCH NEXT is appended after ORDER BY, so the limit applies to rows that are already
        // sorted.
        return super.generateSelect(interfaz, params, tableMeta, fetchSize, checkNext) + " FETCH NEXT "
            + fetchSize + " ROWS ONLY";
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
