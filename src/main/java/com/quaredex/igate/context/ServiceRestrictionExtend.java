/*
 * Supplies compared values for restriction condition types beyond the built-in three.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.repository.meta.Service;

public interface ServiceRestrictionExtend {
	String getServiceRestrictionValue(char restrictionType, Service service);
}
