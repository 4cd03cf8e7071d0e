/*
 * Reports "iManager" as the instance type through the getInstanceType hook of InitializeListener.
 */
package com.quaredex.igate.context;

public class IManagerInitializeListener extends InitializeListener {

    @Override
    protected String getInstanceType() {
        return "iManager";
    }
}
