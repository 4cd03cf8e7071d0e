/*
 * Carries one mapping in a migration payload, plus the referenced records from the base class. The
 * source mapping is kept alongside it but is left out of JSON by JsonIgnore.
 */
package com.quaredex.igate.imanager.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.quaredex.igate.repository.meta.Mapping;

public class MappingMigrationEntity extends MigrationEntity {
	private static final long serialVersionUID = -5041009053379750414L;
	private Mapping mapping;
	@JsonIgnore
	private Mapping source;

	public Mapping getMapping() {
		return mapping;
	}

	public void setMapping(Mapping mapping) {
		this.mapping = mapping;
	}

	public Mapping getSource() {
		return source;
	}

	public void setSource(Mapping source) {
		this.source = source;
	}
}
