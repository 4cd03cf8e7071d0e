package com.quaredex.igate.imanager.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Operation;
import com.quaredex.igate.repository.meta.Query;

import java.util.Collection;

/**
 * Carries one operation and its referenced activities, operations and queries in a migration file.
 */
public class OperationMigrationEntity extends MigrationEntity {
	private static final long serialVersionUID = -6493412067876165231L;

	private Operation operation;
	/**
	 * The target side's existing operation is filled in while saving and never serialized, so it
	 * exists only on the receiving side.
	 */
	@JsonIgnore
	private Operation source;

	private Collection<Activity> referActivitys;
	private Collection<Operation> referOperations;
	private Collection<Query> referQueries;

	/**
	 * @return the operation
	 */
	public Operation getOperation() {
		return operation;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	/**
	 * @return the source
	 */
	public Operation getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(Operation source) {
		this.source = source;
	}

	/**
	 * @return the referActivitys
	 */
	public Collection<Activity> getReferActivitys() {
		return referActivitys;
	}

	/**
	 * @param referActivitys the referActivitys to set
	 */
	public void setReferActivitys(Collection<Activity> referActivitys) {
		this.referActivitys = referActivitys;
	}

	/**
	 * @return the referOperations
	 */
	public Collection<Operation> getReferOperations() {
		return referOperations;
	}

	/**
	 * @param referOperations the referOperations to set
	 */
	public void setReferOperations(Collection<Operation> referOperations) {
		this.referOperations = referOperations;
	}

	/**
	 * @return the referQueries
	 */
	public Collection<Query> getReferQueries() {
		return referQueries;
	}

	/**
	 * @param referQueries the referQueries to set
	 */
	public void setReferQueries(Collection<Query> referQueries) {
		this.referQueries = referQueries;
	}

}
