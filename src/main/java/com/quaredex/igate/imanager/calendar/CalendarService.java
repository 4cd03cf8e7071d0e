/*
 * Cached service for Calendar metadata keyed by String. The constructor passes the name "calendar"
 * and 1 to CachedMetaService, and Spring injects CalendarRepository for storage.
 */
package com.quaredex.igate.imanager.calendar;

import com.quaredex.igate.imanager.CachedMetaService;
import com.quaredex.igate.repository.meta.Calendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CalendarService extends CachedMetaService<String, Calendar> {

    public CalendarService() {
        super("calendar", 1);
    }

    @Autowired
    public void setCalendarRepository(CalendarRepository calendarRepository) {
        setRepository(calendarRepository);
    }
    
}
