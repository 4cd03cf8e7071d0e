package com.quaredex.igate.database.sqlgenerator;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;

import java.text.ParseException;
import java.util.List;

/**
 * 데이터베이스에 따른 SQL 문장 생성기 인터페이스.
 * 
 */
public interface SqlGenerator {
    /** 수집서비스 스키마 테이블명 */
    public static final String TABLE_NAME = "table.name";

    /** 수집서비스 스키마 테이블 정보조회 조건 */
    public static final String TABLE_WHERE = "table.where";

    /** 수집서비스 스키마 테이블 페치건수 */
    public static final String TABLE_FETCH = "table.fetch";

    /** 수집서비스 스키마 테이블 힌트 정보 */
    public static final String TABLE_HINT = "table.hint";

    /** 수집서비스 스키마 테이블 배치 대기시간 */
    public static final String TABLE_LATENCY = "table.latency";

    /**
     * 데이터베이스 커밋 사용 유무를 알려주는 메소드.
     * 
     * @return 데이터베이스 커밋 사용 유무
     */
    public boolean isReadCommit();

    /**
     * 데이터베이스 MERGE INTO 문장 지원 유무를 알려주는 메소드.
     * 
     * @return MERGE INTO 지원 여부
     */
    public boolean supportsMerge();

    /**
     * 수집데이터 조회용 SQL 생성 메소드.
     * 
     * @param interfaz 수집서비스 정의 객체
     * @param params 스케줄잡 파라미터
     * @param tableMeta 테이블 메타데이터
     * @param fetchSize 페치사이즈
     * @param checkNext 체크포인트 유무
     * @return 수집데이터 조회용 SQL
     * @throws ParseException SQL 생성 시 변수 처리 중 날짜지정 중 오류가 발생할 때
     */
    public String generateSelect(Interface interfaz, AdapterParameter params, TableMeta tableMeta, int fetchSize, boolean checkNext) throws ParseException;

    /**
     * 수집데이터 처리결과 UPDATE 문장 생성 메소드.
     * 
     * @param interfaz 수집서비스 정의 객체
     * @param tableMeta 테이블 메타데이터
     * @param success 성공 유무
     * @return 수집데이터 처리결과 UPDATE 문장
     */
    public String generateResult(Interface interfaz, TableMeta tableMeta, boolean success);

    /**
     * 전송서비스용 INSERT 문장 생성 메소드.
     * 
     * @param svc 전송서비스 정의 객체
     * @param tableMeta 테이블 메타데이터
     * @return 전송서비스 처리 INSERT 문장
     */
    public String generateInsert(Service svc, TableMeta tableMeta);

    /**
     * 전송서비스용 UPDATE 문장 생성 메소드.
     * 
     * @param svc 전송서비스 정의 객체
     * @param tableMeta 테이블 메타데이터
     * @return 전송서비스 처리 UPDATE 문장
     */
    public String generateUpdate(Service svc, TableMeta tableMeta);

    /**
     * 전송서비스용 DELETE 문장 생성 메소드.
     * 
     * @param svc 전송서비스 정의 객체
     * @param tableMeta 테이블 메타데이터
     * @return 전송서비스용 처리 DELETE 문장
     */
    public String generateDelete(Service svc, TableMeta tableMeta);

    /**
     * 전송서비스용 MERGE INTO 문장을 생성하는 메소드.
     * 
     * @param svc 전송서비스 정의 객체
     * @param tableMeta 테이블 메타데이터
     * @return MERGE INTO 문장(UPDATE, INSERT 통합)
     */
    public String generateMergeSql(Service svc, TableMeta tableMeta);

    /**
     * MERGE INTO 문장에서 사용되는 값 목록을 순차적으로 생성하는 메소드.
     * 
     * @param svc 전송서비스 정의 객체
     * @param tableMeta 테이블 메타데이터
     * @return MERGE INTO 문장에서 사용되는 값 목록
     */
    public List<String> generateMergeValues(Service svc, TableMeta tableMeta);
}
