package com.quaredex.igate.imanager.migration;

import java.util.ArrayList;
import java.util.List;

/**
 * Form of the migration screen: the ids of the objects chosen for make, down and send.
 */
public class MigrationList {
	/**
	 * The list starts empty, so reading it before any binding gives an empty list rather than
	 * null.
	 */
	private List<String> targetIds = new ArrayList<>();

	/**
	 * @return the chosen ids, in the order sent
	 */
	public List<String> getTargetIds() {
		return targetIds;
	}

	/**
	 * @param targetIds the chosen ids
	 */
	public void setTargetIds(List<String> targetIds) {
		this.targetIds = targetIds;
	}
}
