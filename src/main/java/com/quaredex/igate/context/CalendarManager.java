/*
 * Loads calendar metadata through MetaManager and keeps an LRU cache of CalendarBean objects, each
 * built from one calendar's holidays dated today or later. load(id) builds and caches a bean
 * eagerly, and unload drops it. getCalendarBean rebuilds a bean on a cache miss and counts gets
 * and hits for getHitRatio. initialize must run first, since it creates the cache and counters.
 */
package com.quaredex.igate.context;

import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.meta.Calendar;
import com.quaredex.igate.repository.meta.CalendarHoliday;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.igate.util.cron.CalendarBean;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections4.map.LRUMap;
import org.springframework.stereotype.Component;

@Component(CalendarManager.BEAN)
public class CalendarManager extends MetaManager<String, Calendar> implements CalendarManagerBean {
	public static final String BEAN = "calendar";

	/**
	 * Read only in initialize, so a change after initialization does not resize the cache.
	 */
	private int cacheSize = 1000;
	private Map<String, CalendarBean> calendars;
	private AtomicLong getCount;
	private AtomicLong hitCount;

	public CalendarManager() throws Exception {
		super(Calendar.class);
	}
	
	@Override
	public void initialize() throws Exception {
		// LRUMap is not thread-safe, so it is wrapped in a synchronized map. Past 1000 entries the
		// least recently used bean is evicted and rebuilt on the next getCalendarBean.
		calendars = Collections.synchronizedMap(new LRUMap<String, CalendarBean>(cacheSize));
		getCount = new AtomicLong();
		hitCount = new AtomicLong();
		// The cache and counters exist before base initialization, so any load(id) reached from it
		// finds them ready.
		super.initialize();
	}

	private CalendarBean load(Calendar meta) {
		// The first eight characters of the standard-format current time are compared as strings
		// with holiday dates. That comparison orders correctly only for equal-length digit strings
		// in yyyyMMdd form.
		String edt = PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(0, 8);
        TreeSet<LocalDate> dates = new TreeSet<LocalDate>();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd");

		// only holidays from today onward are kept
		for(CalendarHoliday calendarHoliday : meta.getCalendarHoliday()) {
			// The comparison is inclusive, so a holiday dated today is kept. A cached bean keeps
			// the cutoff from when it was built.
			if(edt.compareTo(calendarHoliday.getPk().getHolidayDate()) <= 0) {
				try {
					LocalDate holidayDate = LocalDate.parse(calendarHoliday.getPk().getHolidayDate(), dtf);
					dates.add(holidayDate);
				} catch (DateTimeParseException pe) {
					IGateException ige = new IGateException(pe, "WGRT0011", "[WGRT0011] Invalid date {0}", new Object [] {calendarHoliday.getPk().getHolidayDate()});
					if (logger.isWarnEnabled()) {
		                logger.warn(ige.getMessage(), ige);
		            }
				}
			}
		}

		// The TreeSet keeps the holidays sorted and drops duplicates.
		return new CalendarBean(meta, dates);
	}
	
	@Override
	public void load(String id) throws IGateException {
		// The base class reloads the metadata first, so get(id) returns the fresh version used to
		// rebuild the bean.
		super.load(id);
		Calendar meta = get(id);
		CalendarBean calendar = load(meta);
		calendars.put(id, calendar);
	}

	@Override
	public void unload(String id) throws IGateException {
		try {
			super.unload(id);
		} finally {
			// Runs in finally so the cached bean is dropped even if the base unload throws.
			calendars.remove(id);
		}
	}

	public String getHitRatio() {
		// Returns an empty string before any get, avoiding division by zero. For example, 3 hits
		// out of 4 gets formats as a percentage such as 75%.
		return 0L == getCount.get() ? "" :
			NumberFormat.getPercentInstance().format((double)hitCount.get() / getCount.get());
	}
	
	public CalendarBean getCalendarBean(String id) throws IGateException {
		// The metadata is fetched even on a cache hit, so an unknown id fails here before the
		// cache is consulted.
		Calendar meta = get(id);
		CalendarBean cb = calendars.get(id);
		if(null == cb) {
			cb = load(meta);
			calendars.put(id, cb);
		} else {
			hitCount.incrementAndGet();
		}
		// Every call is counted, while hits count only when a cached bean was found.
		getCount.incrementAndGet();
		return cb;
	}
	
}
