/*
 * Declares a lookup of a CalendarBean by calendar id, which can fail with IGateException; BEAN
 * holds the name "calendar".
 */
package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.util.cron.CalendarBean;

public interface CalendarManagerBean {

	static final String BEAN = "calendar";

	CalendarBean getCalendarBean(String calendarId) throws IGateException;

}
