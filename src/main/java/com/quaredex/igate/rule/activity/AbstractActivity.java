/*
 * Base class for activities backed by a repository meta record. It takes the id and description
 * from that record and names its logger by the prefix plus the id. When the record sets a
 * privilege, the privilege check rejects any other privilege before calling the overridable hook.
 */
package com.quaredex.igate.rule.activity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractActivity implements Activity {

	public static final String LOG_PREFIX = "com.quaredex.igate.activity.";

	private final com.quaredex.igate.repository.meta.Activity activity;

	protected final Log logger;

	public AbstractActivity(com.quaredex.igate.repository.meta.Activity activity) {
		this.activity = activity;
		this.logger = LogFactory.getLog(LOG_PREFIX + getId());
	}

	@Override
	public final String getId() {
		return activity.getActivityId();
	}

	@Override
	public String getDesc() {
		return activity.getActivityDesc();
	}

	public final boolean hasExecutePrivilege(String privilegeId, Object... params) {
		String executePrivilegeId = activity.getExecutePrivilegeId();
		// With no privilege configured, any privilege id reaches the hook. With one configured,
		// privilegeId must be non-null.
		if (null != executePrivilegeId && !privilegeId.equals(executePrivilegeId))
			return false;

		return checkExecutePrivilege(privilegeId, params);
	}

	protected boolean checkExecutePrivilege(String privilegeId, Object... params) {
		return true;
	}
}
