/*
 * Saves the table checkpoint for the adapter parameters in params[0] through TableUtils, then
 * clears the table-begin flag that AnalyzeTableMeta sets on the extract side.
 */
package com.quaredex.igate.activity.adapter.database;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.util.TableUtils;

public class UpdateCheckPoint extends AbstractActivity {

	public UpdateCheckPoint(Activity activity) {
		super(activity);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public int execute(Object... params) throws Exception {
		AdapterParameter adapterParam = (AdapterParameter) params[0];
		TableUtils.SINGLETON.updateCheckPoint((AdapterParameter) params[0], logger);
		adapterParam.setTableBegin(false);

		return 0;
	}

}
