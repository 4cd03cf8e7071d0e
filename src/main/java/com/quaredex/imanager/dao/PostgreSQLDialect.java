package com.quaredex.imanager.dao;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.type.descriptor.sql.BinaryTypeDescriptor;
import org.hibernate.type.descriptor.sql.LongVarcharTypeDescriptor;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;

/**
 * PostgreSQL with the @Lob columns as bytea and text: PostgreSQL large objects (oid) can only be read in a
 * transaction, and the meta caches load their rows (Query, Operation) outside one.
 */
public class PostgreSQLDialect extends PostgreSQL10Dialect {

	/**
	 * Maps BLOB and CLOB columns to bytea and text.
	 */
	public PostgreSQLDialect() {
		// These are the column types used when Hibernate generates the schema.
		registerColumnType(Types.BLOB, "bytea");
		registerColumnType(Types.CLOB, "text");
	}

	@Override
	public SqlTypeDescriptor getSqlTypeDescriptorOverride(int sqlCode) {
		// These descriptors make Hibernate bind and read BLOB and CLOB values as plain bytes and
		// text rather than as large-object streams.
		switch (sqlCode) {
		case Types.BLOB:
			return BinaryTypeDescriptor.INSTANCE;
		case Types.CLOB:
			return LongVarcharTypeDescriptor.INSTANCE;
		default:
			return super.getSqlTypeDescriptorOverride(sqlCode);
		}
	}
}
