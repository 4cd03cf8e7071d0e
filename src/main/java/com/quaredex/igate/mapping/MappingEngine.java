package com.quaredex.igate.mapping;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.FieldCollection;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Mapping;
import com.quaredex.igate.repository.meta.MappingDetailPK;
import com.quaredex.igate.repository.meta.MappingRule;

import org.apache.commons.logging.Log;

/**
 * 매핑 엔진
 *
 */
public abstract class MappingEngine {

	/** 매핑 엔진 싱글톤 */
	protected static MappingEngine SINGLETON;
	
	/**
	 * 메타에 설정한 매핑 규칙을 사용하여 대상 메시지에 소스 메시지를 매핑한다.
	 * 
	 * @param mappingId 매핑 규칙 식별자
	 * @param log 로그
	 * @param target 대상 메시지 레코드
	 * @param targetPrefix 대상 xpath 접두사 (선택)
	 * @param source 소스 메시지 레코드 (다수 선택)
	 * @param sourcePrefix 소스 xpath 접두사 (선택)
	 * @throws IGateException
	 */
	public static void mapping(String mappingId, Log log, 
		Record target, String targetPrefix, Record[] source, String[] sourcePrefix) throws IGateException {
		// SINGLETON must be assigned by a concrete subclass before any static call, otherwise a
		// NullPointerException follows.
		SINGLETON.doMapping(mappingId, log, target, targetPrefix, source, sourcePrefix);
	}

	/**
	 * 주어진 MappingRule을 이용한 매핑
	 * @param mappingRule 대상 MappingRule
	 * @param log 로그
	 * @param target 대상 메시지 레코드
	 * @param targetPrefix 대상 xpath 접두사 (선택)
	 * @param source 소스 메시지 레코드
	 * @param sourcePrefix 소스 xpath 접두사 (선택)
	 * @return MappingRule 수행 성공 여부 리턴 
	 * @throws IGateException
	 */
	public static boolean mapping(MappingRule mappingRule, Log log,
		Record target, String targetPrefix, Record[] source, String[] sourcePrefix) throws IGateException {
		// Unlike the ID-based overload, this one reports whether the rule was applied.
		return SINGLETON.doMapping(mappingRule, log, target, targetPrefix, source, sourcePrefix);
	}
	
	/**
	 * 매핑 규칙 메타를 가져온다.
	 * 
	 * @param mappingId 매핑 규칙 식별자
	 * @return 매핑 규칙 메타
	 * @throws IGateException
	 */
	public static Mapping getMapping(String mappingId) throws IGateException {
		return SINGLETON.doGetMapping(mappingId);
	}
	
	/**
	 * 매핑 규칙 항목 메타를 가져온다.
	 * 
	 * @param mappingRuleKey 매핑 규칙 항목 기본 키
	 * @return 매핑 규칙 항목 메타
	 * @throws IGateException
	 */
	public static MappingRule getMappingRule(MappingDetailPK mappingRuleKey) throws IGateException {
		return SINGLETON.doGetMappingRule(mappingRuleKey);
	}
	
	/**
	 * 필드 배열에 실제 크기를 반영한다.
	 * 이를 이용하여 자동 부가 배열의 크기를 실제 크기로 줄일 수 있다.
	 * 
	 * @param array 실제 크기를 반영할 대상 배열
	 * @throws IGateException
	 */
	public static void fixingArraySize(FieldCollection array) throws IGateException {
		// Delegates to the implementation, which trims auto-extended arrays down to their actual
		// element count.
		SINGLETON.fixArraySize(array);		
	}
	
	abstract protected void doMapping(String mappingName, Log log,
		Record targetRecord, String targetFieldPath, Record[] sourceRecord, String[] sourceFieldPath) throws IGateException;
	abstract protected boolean doMapping(MappingRule mappingRule, Log log,
		Record target, String targetPrefix, Record[] source, String[] sourcePrefix) throws IGateException;
	abstract protected Mapping doGetMapping(String mappingId) throws IGateException;
	abstract protected MappingRule doGetMappingRule(MappingDetailPK mappingRuleKey) throws IGateException;
	abstract protected void fixArraySize(FieldCollection array) throws IGateException;
	
}
