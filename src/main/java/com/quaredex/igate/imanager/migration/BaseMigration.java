package com.quaredex.igate.imanager.migration;

import java.io.Serializable;

/**
 * Common head of a migration file or push: its name and who made it when (date yyyyMMdd, time
 * HHmmss).
 */
public abstract class BaseMigration implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized migrations readable as long as field names and
	 * types stay the same.
	 */
	private static final long serialVersionUID = -3021875164412085466L;

	private String name;

	private String userId;

	/**
	 * The date and time are kept as plain text. The yyyyMMdd and HHmmss formats are not checked
	 * here.
	 */
	private String migrationDate;

	private String migrationTime;

	/**
	 * @return the file name of the migration
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the file name of the migration
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the user who made the migration
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the user who made the migration
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the date the migration was made, yyyyMMdd
	 */
	public String getMigrationDate() {
		return migrationDate;
	}

	/**
	 * @param migrationDate the date the migration was made, yyyyMMdd
	 */
	public void setMigrationDate(String migrationDate) {
		this.migrationDate = migrationDate;
	}

	/**
	 * @return the time the migration was made, HHmmss
	 */
	public String getMigrationTime() {
		return migrationTime;
	}

	/**
	 * @param migrationTime the time the migration was made, HHmmss
	 */
	public void setMigrationTime(String migrationTime) {
		this.migrationTime = migrationTime;
	}
}
