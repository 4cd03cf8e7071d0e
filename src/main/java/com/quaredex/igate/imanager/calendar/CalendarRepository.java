/*
 * Repository for Calendar entities keyed by String. All query behavior comes from MetaRepository,
 * which is given only the entity class.
 */
package com.quaredex.igate.imanager.calendar;

import com.quaredex.igate.repository.meta.Calendar;
import com.quaredex.imanager.repository.MetaRepository;

import org.springframework.stereotype.Repository;

@Repository
public class CalendarRepository extends MetaRepository<String, Calendar> {

    public CalendarRepository() {
        super(Calendar.class);
    }
}
