/*
 * Base for migration payload entities, holding the records the migrated item refers to, which each
 * subclass carries alongside its own content.
 */
package com.quaredex.igate.imanager.migration;

import com.quaredex.igate.repository.meta.Record;

import java.io.Serializable;
import java.util.Collection;

public abstract class MigrationEntity implements Serializable {
	private static final long serialVersionUID = 5063796536843683302L;
	private Collection<Record> referRecords;

	public Collection<Record> getReferRecords() {
		return referRecords;
	}

	public void setReferRecords(Collection<Record> referRecordList) {
		this.referRecords = referRecordList;
	}
}
