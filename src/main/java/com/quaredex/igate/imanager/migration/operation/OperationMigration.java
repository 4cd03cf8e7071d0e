package com.quaredex.igate.imanager.migration.operation;

import com.quaredex.igate.imanager.migration.BaseMigration;
import com.quaredex.igate.imanager.migration.OperationMigrationEntity;

import java.util.List;

/**
 * Migration payload carrying operation definitions; the list stays null until set, and save and
 * load iterate it without a null check.
 */
public class OperationMigration extends BaseMigration {
	
	private static final long serialVersionUID = 8245837616567497795L;
	
	/**
	 * 동작 정의 목록.
	 */
	private List<OperationMigrationEntity> operations;
	
	/**
	 * 동작 정의 목록을 반환한다.
	 * 
	 * @return 동작 정의 목록.
	 */
	public List<OperationMigrationEntity> getOperations()  {
		return operations;
	}
	
	/**
	 * 동작 정의 목록을 설정한다.
	 * 
	 * @param operations 동작 정의 목록.
	 */
	public void setOperations(List<OperationMigrationEntity> operations) {
		this.operations = operations;
	}
	
}
