package com.quaredex.igate.imanager.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.repository.meta.Record;

/**
 * Carries one record in a migration file.
 */
public class RecordMigrationEntity extends MigrationEntity {
	private static final long serialVersionUID = -3995709718634968711L;

	private Record record;
	/**
	 * Holds the receiving side's existing record. Because of JsonIgnore it is never sent.
	 */
	@JsonIgnore
	private Record source;

	/**
	 * @return the record
	 */
	public Record getRecord() {
		return record;
	}

	/**
	 * @param record the record to set
	 */
	public void setRecord(Record record) {
		this.record = record;
	}

	/**
	 * @return the source
	 */
	public Record getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(Record source) {
		this.source = source;
	}

}
