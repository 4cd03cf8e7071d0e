package com.quaredex.imanager.repository;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * An entity guarded by a business privilege, with privacy, lock and version.
 */
public interface PrivilegedMeta extends Serializable {

	/** @return id of the business privilege */
	String getPrivilegeId();

	/** @param privilegeId id of the business privilege */
	void setPrivilegeId(String privilegeId);

	/** @return 'Y' when private to its updater */
	char getPrivateYn();

	/** @param privateYn 'Y' when private to its updater */
	void setPrivateYn(char privateYn);

	/** @return id of the last updater */
	String getUpdateUserId();

	/** @param updateUserId id of the last updater */
	void setUpdateUserId(String updateUserId);

	/** @return id of the user holding the lock */
	String getLockUserId();

	/** @param lockUserId id of the user holding the lock */
	void setLockUserId(String lockUserId);

	/** @return time of the last update */
	Timestamp getUpdateTimestamp();

	/** @param updateTimestamp time of the last update */
	void setUpdateTimestamp(Timestamp updateTimestamp);

	/** @return version, raised on each update */
	int getUpdateVersion();

	/** @param updateVersion version, raised on each update */
	void setUpdateVersion(int updateVersion);
}
