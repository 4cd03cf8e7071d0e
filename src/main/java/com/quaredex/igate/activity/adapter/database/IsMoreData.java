/*
 * Asks TableUtils whether the adapter request is a more-data request and sets table position "A"
 * if so; otherwise it appends any stored lastRow value to the request data and sets "E".
 */
package com.quaredex.igate.activity.adapter.database;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.util.TableUtils;

/** Request가 MoreData인지 검사하는 Activity. */
public class IsMoreData extends AbstractActivity {
    public IsMoreData(Activity design) {
        super(design);
    }

    public boolean isSingleton() {
        return true;
    }

    public int execute(Object... arguments) throws Exception {
        AdapterParameter parameter = (AdapterParameter) arguments[0];
        boolean moreData = TableUtils.SINGLETON.moreRequest(parameter, logger);

        if (moreData)
            parameter.setTablePosition("A");
        else {
            // The request data must be a ValueArray here, or the cast below throws when lastRow is
            // set.
            Object value = parameter.getValue("lastRow");
            if (value != null)
                ((ValueArray) parameter.getRequestData()).add(value);
            parameter.setTablePosition("E");
        }

        // 0 signals more data, 1 the final request.
        return moreData ? 0 : 1;
    }
}
