/*
 * Asks TableUtils whether more data remains for the service parameter at objData[1] and writes the
 * answer into objData[0], overwriting whatever the caller put there; the return value is always 0.
 */
package com.quaredex.igate.activity.data.database;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.util.TableUtils;

public class IsMoreData extends AbstractActivity {

    public IsMoreData(Activity meta) {
        super(meta);
    }
    
    @Override
    public boolean isSingleton() {
    	return true;
    }

    @Override
    public int execute(Object... objData) throws Exception {
        AdapterParameter serviceParameter = (AdapterParameter) objData[1];
        objData[0] = TableUtils.SINGLETON.moreRequest(serviceParameter, logger);
        return 0;
    }

}
