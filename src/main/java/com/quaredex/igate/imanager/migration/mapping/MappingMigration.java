package com.quaredex.igate.imanager.migration.mapping;

import com.quaredex.igate.imanager.migration.BaseMigration;
import com.quaredex.igate.imanager.migration.MappingMigrationEntity;

import java.util.List;

/**
 * Migration payload carrying mapping definitions; the list stays null until set, and the
 * controller's save and load steps iterate it without a null check.
 */
public class MappingMigration extends BaseMigration {
	
	private static final long serialVersionUID = 5625747342352474674L;
	
	/**
	 * 매핑 정의 목록
	 */
	private List<MappingMigrationEntity> mappingList;
	
	/**
	 * 매핑 정의 목록을 반환한다.
	 * 
	 * @return 매핑 정의 목록.
	 */
	public List<MappingMigrationEntity> getMappingList()  {
		return mappingList;
	}
	
	/**
	 * 매핑 정의 목록을 설정한다.
	 * 
	 * @param mappingList 매핑 정의 목록.
	 */
	public void setMappingList(List<MappingMigrationEntity> mappingList) {
		this.mappingList = mappingList;
	}
	
}
