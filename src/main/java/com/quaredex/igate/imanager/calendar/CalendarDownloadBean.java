/*
 * Contract for writing an exported calendar list to the HTTP response, given the request, the
 * search filter and the calendars to include.
 */
package com.quaredex.igate.imanager.calendar;

import com.quaredex.igate.repository.meta.Calendar;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CalendarDownloadBean {

    public void downloadFile(HttpServletRequest request, HttpServletResponse response, Calendar paramBean, List<Calendar> result) throws Exception;

}
