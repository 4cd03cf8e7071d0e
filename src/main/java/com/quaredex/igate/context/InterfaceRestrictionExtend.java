/*
 * Supplies values for extension restriction types; returning null skips that condition.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.adapter.AdapterParameter;

public interface InterfaceRestrictionExtend {
    public String getInterfaceRestrictionValue(char restrictionType, AdapterParameter adapterParameter);
}
