/*
 * Top-level package for an interface migration: a list of per-interface entities, with the
 * remaining package data inherited from BaseMigration.
 */
package com.quaredex.igate.imanager.migration.interfaces;

import com.quaredex.igate.imanager.migration.BaseMigration;
import com.quaredex.igate.imanager.migration.InterfaceMigrationEntity;

import java.util.List;

public class InterfaceMigration extends BaseMigration {
	private static final long serialVersionUID = 2278045712107979229L;

	private List<InterfaceMigrationEntity> interfaces;

	/**
	 * @return the interfaces
	 */
	public List<InterfaceMigrationEntity> getInterfaces() {
		return interfaces;
	}

	/**
	 * @param interfaces the interfaces to set
	 */
	public void setInterfaces(List<InterfaceMigrationEntity> interfaces) {
		this.interfaces = interfaces;
	}
}
