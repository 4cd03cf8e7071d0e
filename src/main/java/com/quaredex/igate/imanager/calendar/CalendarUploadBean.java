/*
 * Contract for parsing an uploaded file into Calendar entities; implementations may throw on input
 * they cannot read.
 */
package com.quaredex.igate.imanager.calendar;

import com.quaredex.igate.repository.meta.Calendar;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface CalendarUploadBean {

    public List<Calendar> getExcelUpload(MultipartFile uploadFile) throws Exception;
}
