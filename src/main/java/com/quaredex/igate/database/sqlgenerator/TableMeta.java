package com.quaredex.igate.database.sqlgenerator;

import com.quaredex.igate.message.Field;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 테이블 메타데이터 클래스.
 * 
 */
public class TableMeta {
    /** 컬럼 정보가 담긴 필드맵 */
    public Map<String, Field> fieldMap = new HashMap<>();

    /** 키 필드 목록 */
    public List<String> keys = new LinkedList<>();

    /** 컬럼 목록 */
    public List<String> columns = new LinkedList<>();

    /** 플래그 필드 */
    public String result;

    /** 서비스 커맨드 */
    public String command;

    /**
     * The given collections are copied, so later changes to the caller's map or lists do not
     * affect this instance.
     */
    public TableMeta(Map<String, Field> fieldMap, List<String> keys, List<String> colums, String result, String command) {
        this.fieldMap.putAll(fieldMap);
        this.keys.addAll(keys);
        this.columns.addAll(colums);
        this.result = result;
        this.command = command;
    }
}
