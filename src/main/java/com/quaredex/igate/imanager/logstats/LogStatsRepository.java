/*
 * Builds and runs aggregate HQL queries over LogStats rows for online, file and DB statistics,
 * grouped by day, hour or minute and optionally by adapter or interface/service id. logStatsList
 * drives the flow. setWhereCondition turns the entity's time range into string bounds, and
 * generateSql assembles the query text from the constant fragments below. executeQuery binds the
 * parameters inside a Hibernate session, and transLogStats maps each result row back into a
 * LogStats. generateSql and executeQuery read the same entity fields to decide which named
 * parameters exist, so a condition added to one must be mirrored in the other.
 */
package com.quaredex.igate.imanager.logstats;

import com.quaredex.igate.repository.log.LogStats;
import com.quaredex.igate.repository.log.LogStatsPK;
import com.quaredex.imanager.repository.LogRepository;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.stereotype.Repository;

/**
 * \~korean
 * 로그통계 PK의 리포지토리 구현클래스.
 *
 * @see LogStats
 */
@Repository
public class LogStatsRepository extends LogRepository<LogStatsPK, LogStats> {

	/**
	 * listType values. The prefix picks the aggregate column set (online, file or DB), and the
	 * suffix picks the extra grouping key: none for daily, adapterId for adapter, and
	 * interfaceServiceId for interface and service.
	 */
	protected static final String ONLINE_DAILY = "online_daily";
	protected static final String ONLINE_ADAPTER = "online_adapter";
	protected static final String ONLINE_INTERFACE = "online_interface";
	protected static final String ONLINE_SERVICE = "online_service";
	
	
	protected static final String FILE_DAILY = "file_daily";
	protected static final String FILE_ADAPTER = "file_adapter";
	protected static final String FILE_INTERFACE = "file_interface";
	protected static final String FILE_SERVICE = "file_service";

	protected static final String DB_DAILY = "db_daily";
	protected static final String DB_ADAPTER = "db_adapter";
	protected static final String DB_INTERFACE = "db_interface";
	protected static final String DB_SERVICE = "db_service";
	
	/**
	 * statsType codes stored in the key. The fixed IN lists in the WHERE_STATSDATATYPE_* fragments
	 * below repeat these same letters, so a change here must be made there too.
	 */
	protected static final String STATSDATATYPE_ONLINE_INTERFACE = "I";
	protected static final String STATSDATATYPE_ONLINE_SERVICE = "O";
	protected static final String STATSDATATYPE_FILE_INTERFACE = "R";
	protected static final String STATSDATATYPE_FILE_SERVICE = "S";
	protected static final String STATSDATATYPE_DB_INTERFACE = "E";
	protected static final String STATSDATATYPE_DB_SERVICE = "L";
	
	/**
	 * searchType values. Any value other than D or H falls to the minute branch in both
	 * setWhereCondition and generateSql.
	 */
	protected static final String SEARCHTYPE_DAILY = "D";
	protected static final String SEARCHTYPE_HOUR = "H";
	
	protected static final String SEARCHTYPE_MINUTE = "M";
	
	/**
	 * Grouping expressions on the string logDateTime. The first 10 characters keep the date, the
	 * first 13 keep date and hour, and minute mode uses the whole value.
	 */
	protected static final String SELECT_LOGDATETIME_DAILY = "substring(pk.logDateTime,1,10)";
	protected static final String SELECT_LOGDATETIME_HOUR = "substring(pk.logDateTime,1,13)";
	
	protected static final String SELECT_LOGDATETIME_MINUTE = "pk.logDateTime";
	
	protected static final String SELECT_STATSDATATYPE = ", pk.statsType";
	protected static final String SELECT_ADAPTERID = ", pk.adapterId";
	protected static final String SELECT_INTERFACESERVICE = ", pk.interfaceServiceId";
	/**
	 * Aggregate column lists, whose order fixes the row indexes read in transLogStats. SELECT_DB
	 * has no timeout column, so its later indexes sit one lower than the online ones.
	 */
	protected static final String SELECT_ONLINE = ", sum(requestCount), sum(successCount), sum(exceptionCount), sum(timeoutCount), sum(responseCount), sum(responseTotal), max(responseMax)";
	protected static final String SELECT_FILE = ", sum(requestCount), sum(successCount), sum(exceptionCount), sum(timeoutCount), sum(responseCount), sum(responseTotal), max(responseMax), sum(fileSizeTotal), max(fileSizeMax)";
	protected static final String SELECT_DB = ", sum(requestCount), sum(successCount), sum(exceptionCount), sum(responseCount), sum(responseTotal), max(responseMax), sum(messageSuccessCount), sum(messageExceptionCount), sum(dbSuccessRowCount), sum(dbExceptionRowCount)";

	/**
	 * The bounds are bound as strings from setWhereCondition, so BETWEEN compares text. This works
	 * because both sides use the same fixed-width yyyy-MM-dd HH:mm layout.
	 */
	protected static final String FROM_WHERE = " FROM LogStats WHERE pk.logDateTime BETWEEN :FromDateTime AND :ToDateTime";
	protected static final String WHERE_STATSDATATYPE = " AND pk.statsType=:StatsType";
	protected static final String WHERE_STATSDATATYPE_ONLINE = " AND pk.statsType IN ('I', 'O')";
	protected static final String WHERE_STATSDATATYPE_ONLINE_INTERFACE = " AND pk.statsType IN ('I')";
	protected static final String WHERE_STATSDATATYPE_ONLINE_SERVICE = " AND pk.statsType IN ('O')";
	protected static final String WHERE_STATSDATATYPE_DB = " AND pk.statsType IN ('E', 'L')";
	protected static final String WHERE_STATSDATATYPE_DB_INTERFACE = " AND pk.statsType IN ('E')";
	protected static final String WHERE_STATSDATATYPE_DB_SERVICE = " AND pk.statsType IN ('L')";
	protected static final String WHERE_STATSDATATYPE_FILE = " AND pk.statsType IN ('R', 'S')";
	protected static final String WHERE_STATSDATATYPE_FILE_INTERFACE = " AND pk.statsType IN ('R')";
	protected static final String WHERE_STATSDATATYPE_FILE_SERVICE = " AND pk.statsType IN ('S')";
	protected static final String WHERE_ADAPTERID = " AND pk.adapterId LIKE :AdapterId";
	protected static final String WHERE_INTERFACESERVICE = " AND pk.interfaceServiceId LIKE :InterfaceServiceId";

	public LogStatsRepository() {
		super(LogStats.class);
	}

	/**
	 * Order matters: setWhereCondition fills null dates on the entity before generateSql and
	 * executeQuery read it.
	 */
	protected List<LogStats> logStatsList(LogStats entity, String listType) {
		return executeQuery(entity, listType, setWhereCondition(entity), generateSql(entity, listType));
	}
		
	// LogStats설정
	protected String[] setWhereCondition(LogStats entity) {
		// A missing bound defaults to the current time. The entity is changed in place, so the
		// caller sees the filled value afterwards.
		if (null == entity.getFromDateTime()) {
			entity.setFromDateTime(new Timestamp(System.currentTimeMillis()));
		}
		if (null == entity.getToDateTime()) {
			entity.setToDateTime(new Timestamp(System.currentTimeMillis()));
		}
		
		// Widens the bounds to whole periods of the search granularity. For example, in hour mode
		// a from time of 14:37 becomes 14:00 and a to time of 09:05 becomes 09:59, while daily
		// mode uses 00:00 and 23:59 of the two dates. A null searchType throws
		// NullPointerException here, as a switch on a null String does.
		switch (entity.getSearchType()) {
		case SEARCHTYPE_DAILY:
			// The digits in these patterns are not pattern letters, so they are written out
			// literally after the formatted date or hour.
			return new String[] { FastDateFormat.getInstance("yyyy-MM-dd 00:00").format(entity.getFromDateTime()),
					FastDateFormat.getInstance("yyyy-MM-dd 23:59").format(entity.getToDateTime()) };
		case SEARCHTYPE_HOUR:
			return new String[] { FastDateFormat.getInstance("yyyy-MM-dd HH:00").format(entity.getFromDateTime()),
					FastDateFormat.getInstance("yyyy-MM-dd HH:59").format(entity.getToDateTime()) };
		
		default:
			return new String[] { FastDateFormat.getInstance("yyyy-MM-dd HH:mm").format(entity.getFromDateTime()),
					FastDateFormat.getInstance("yyyy-MM-dd HH:mm").format(entity.getToDateTime()) };
		}
		
	}

	// LogStats을 통해 SQL문장 생성
	protected String generateSql(LogStats entity, String listType) {
		// First builds only the grouping columns. These are reused for SELECT, GROUP BY and ORDER
		// BY, so every non-aggregate column is grouped and the rows come out sorted by time, type
		// and id.
		StringBuffer fullSqlSb = new StringBuffer();
		switch (entity.getSearchType()) {
		case SEARCHTYPE_DAILY:
			fullSqlSb.append(SELECT_LOGDATETIME_DAILY);
			break;
		case SEARCHTYPE_HOUR:
			fullSqlSb.append(SELECT_LOGDATETIME_HOUR);
			break;
		
		default:
			fullSqlSb.append(SELECT_LOGDATETIME_MINUTE);
			break;
		}
		fullSqlSb.append(SELECT_STATSDATATYPE);
		switch (listType) {
		case ONLINE_ADAPTER:
		case DB_ADAPTER:
		case FILE_ADAPTER:
			fullSqlSb.append(SELECT_ADAPTERID);
			break;
		case ONLINE_INTERFACE:
		case ONLINE_SERVICE:
		case DB_INTERFACE:
		case DB_SERVICE:
		case FILE_INTERFACE:
		case FILE_SERVICE:
			fullSqlSb.append(SELECT_INTERFACESERVICE);
			break;
		default:
			break;
		}
		String selectSqlSb = fullSqlSb.toString();
		// Example: an hour search with online_adapter gives SELECT substring(pk.logDateTime,1,13),
		// pk.statsType, pk.adapterId followed by the online sums, then GROUP BY and ORDER BY the
		// same three expressions.
		fullSqlSb = new StringBuffer("SELECT ").append(selectSqlSb);
		switch (listType) {
		case ONLINE_DAILY:
		case ONLINE_ADAPTER:
		case ONLINE_INTERFACE:
		case ONLINE_SERVICE:
			fullSqlSb.append(SELECT_ONLINE);
			break;
		case FILE_DAILY:
		case FILE_ADAPTER:
		case FILE_INTERFACE:
		case FILE_SERVICE:
			fullSqlSb.append(SELECT_FILE);
			break;
		case DB_DAILY:
		case DB_ADAPTER:
		case DB_INTERFACE:
		case DB_SERVICE:
			fullSqlSb.append(SELECT_DB);
			break;
		default:
			break;
		}
		fullSqlSb.append(FROM_WHERE);
		// A statsType of a single space means every type of the list's group, written as a fixed
		// IN list; any other value is bound as :StatsType. The adapter and interface/service
		// filters are added only when the id is non-empty, matching the bindings in executeQuery.
		switch (listType) {
		case ONLINE_DAILY:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_ONLINE : WHERE_STATSDATATYPE);
			break;
		case ONLINE_INTERFACE:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_ONLINE_INTERFACE : WHERE_STATSDATATYPE);
			if (!StringUtils.isEmpty(entity.getPk().getInterfaceServiceId())) {
				fullSqlSb.append(WHERE_INTERFACESERVICE);
			}
			break;
		case ONLINE_SERVICE:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_ONLINE_SERVICE : WHERE_STATSDATATYPE);
			if (!StringUtils.isEmpty(entity.getPk().getInterfaceServiceId())) {
				fullSqlSb.append(WHERE_INTERFACESERVICE);
			}
			break;
		case FILE_DAILY:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_FILE : WHERE_STATSDATATYPE);
			break;
		case DB_DAILY:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_DB : WHERE_STATSDATATYPE);
			break;
		case ONLINE_ADAPTER:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_ONLINE : WHERE_STATSDATATYPE);
			if (!StringUtils.isEmpty(entity.getPk().getAdapterId())) {
				fullSqlSb.append(WHERE_ADAPTERID);
			}
			break;
		case DB_ADAPTER:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_DB : WHERE_STATSDATATYPE);
			if (!StringUtils.isEmpty(entity.getPk().getAdapterId())) {
				fullSqlSb.append(WHERE_ADAPTERID);
			}
			break;
		case FILE_ADAPTER:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_FILE : WHERE_STATSDATATYPE);
			if (!StringUtils.isEmpty(entity.getPk().getAdapterId())) {
				fullSqlSb.append(WHERE_ADAPTERID);
			}
			break;
		case DB_INTERFACE:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_DB_INTERFACE : WHERE_STATSDATATYPE);
			if (!StringUtils.isEmpty(entity.getPk().getInterfaceServiceId())) {
				fullSqlSb.append(WHERE_INTERFACESERVICE);
			}
			break;
		case DB_SERVICE:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_DB_SERVICE : WHERE_STATSDATATYPE);
			if (!StringUtils.isEmpty(entity.getPk().getInterfaceServiceId())) {
				fullSqlSb.append(WHERE_INTERFACESERVICE);
			}
			break;
		case FILE_INTERFACE:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_FILE_INTERFACE : WHERE_STATSDATATYPE);
			if (!StringUtils.isEmpty(entity.getPk().getInterfaceServiceId())) {
				fullSqlSb.append(WHERE_INTERFACESERVICE);
			}
			break;
		case FILE_SERVICE:
			fullSqlSb.append(" ".equals(entity.getPk().getStatsType()) ? WHERE_STATSDATATYPE_FILE_SERVICE : WHERE_STATSDATATYPE);
			if (!StringUtils.isEmpty(entity.getPk().getInterfaceServiceId())) {
				fullSqlSb.append(WHERE_INTERFACESERVICE);
			}
			break;
		default:
			break;
		}
		fullSqlSb.append(" GROUP BY ");
		fullSqlSb.append(selectSqlSb);
		fullSqlSb.append(" ORDER BY ");
		fullSqlSb.append(selectSqlSb);
		return fullSqlSb.toString();
	}

	/**
	 * Runs the query inside a session supplied by the DAO's HibernateTemplate, and returns
	 * whatever transLogStats builds from the result rows.
	 */
	protected List<LogStats> executeQuery(LogStats entity, String listType, String[] dates, String fullSql) {
		return dao.getHibernateTemplate().execute(new HibernateCallback<List<LogStats>>() {
			@Override
			public List<LogStats> doInHibernate(Session s) throws HibernateException {
				Query query = s.createQuery(fullSql);
				query.setParameter("FromDateTime", dates[0]).setParameter("ToDateTime", dates[1]);
				// Uses the same single-space test as generateSql. Binding a name that the query
				// text lacks, or leaving one of its parameters unbound, makes Hibernate fail.
				if (!" ".equals(entity.getPk().getStatsType())) {
					query.setParameter("StatsType", entity.getPk().getStatsType());
				}
				switch (listType) {
				case ONLINE_ADAPTER:
				case DB_ADAPTER:
				case FILE_ADAPTER:
					if (!StringUtils.isEmpty(entity.getPk().getAdapterId())) {
						// The trailing % turns LIKE into a prefix match, so an adapterId of AB
						// also matches ABC.
						query.setParameter("AdapterId", entity.getPk().getAdapterId() + "%");
					}
					break;
				case ONLINE_INTERFACE:
				case ONLINE_SERVICE:
				case DB_INTERFACE:
				case DB_SERVICE:
				case FILE_INTERFACE:
				case FILE_SERVICE:
					if (!StringUtils.isEmpty(entity.getPk().getInterfaceServiceId())) {
						query.setParameter("InterfaceServiceId", entity.getPk().getInterfaceServiceId() + "%");
					}
					break;
				default:
					break;
				}
				return transLogStats(query.list(), listType);
			}
		});
	}

	/**
	 * Each element is an Object[] whose layout follows generateSql: the time bucket, then
	 * statsType, then an optional id, then the aggregate columns starting at offset.
	 */
	protected List<LogStats> transLogStats(List<Object> entities, String somthingList) {
		List<LogStats> logStatsList = new ArrayList<>(entities.size());
		for (Object object : entities) {
			Object[] ob = (Object[]) object;
			// Daily rows carry only time and type before the aggregates. Adapter and
			// interface/service rows add one id column, which moves the aggregates to index 3.
			int offset = 2;
			LogStats logStats = new LogStats();
			switch (somthingList) {
			case ONLINE_DAILY:
			case DB_DAILY:
			case FILE_DAILY:
				logStats.setPk(new LogStatsPK((String) ob[0], (String) ob[1], null, null, null));
				break;
			case ONLINE_ADAPTER:
			case DB_ADAPTER:
			case FILE_ADAPTER:
				logStats.setPk(new LogStatsPK((String) ob[0], (String) ob[1], (String) ob[2], null, null));
				offset = 3;
				break;
			case ONLINE_INTERFACE:
			case ONLINE_SERVICE:
			case DB_INTERFACE:
			case DB_SERVICE:
			case FILE_INTERFACE:
			case FILE_SERVICE:
				logStats.setPk(new LogStatsPK((String) ob[0], (String) ob[1], null, (String) ob[2], null));
				offset = 3;
				break;
			default:
				break;
			}
			switch (somthingList) {
			case ONLINE_DAILY:
			case ONLINE_ADAPTER:
			case ONLINE_INTERFACE:
			case ONLINE_SERVICE:
				logStats.setRequestCount((Long) ob[offset + 0]);
				logStats.setSuccessCount((Long) ob[offset + 1]);
				logStats.setExceptionCount((Long) ob[offset + 2]);
				logStats.setTimeoutCount((Long) ob[offset + 3]);
				logStats.setResponseCount((Long) ob[offset + 4]);
				// responseTotal is stored as the average per response
				if (0 < logStats.getResponseCount()) {
					// Integer division truncates, so a total of 1000 over 3 responses gives 333.
					// With no responses, the total and max keep the LogStats defaults and the
					// division by zero is skipped.
					logStats.setResponseTotal(((Long) ob[offset + 5]) / logStats.getResponseCount());
					logStats.setResponseMax((Long) ob[offset + 6]);
				}
				break;
			case FILE_DAILY:
			case FILE_ADAPTER:
			case FILE_INTERFACE:
			case FILE_SERVICE:
				logStats.setRequestCount((Long) ob[offset + 0]);
				logStats.setSuccessCount((Long) ob[offset + 1]);
				logStats.setExceptionCount((Long) ob[offset + 2]);
				logStats.setTimeoutCount((Long) ob[offset + 3]);
				logStats.setResponseCount((Long) ob[offset + 4]);
				// responseTotal and fileSizeTotal are stored as averages per response
				if (0 < logStats.getResponseCount()) {
					logStats.setResponseTotal(((Long) ob[offset + 5]) / logStats.getResponseCount());
					logStats.setResponseMax((Long) ob[offset + 6]);
					// The same truncation applies to file size: a total of 10 over 4 responses
					// stores 2.
					logStats.setFileSizeTotal(((Long) ob[offset + 7]) / logStats.getResponseCount());
					logStats.setFileSizeMax((Long) ob[offset + 8]);
				}
				break;
			case DB_DAILY:
			case DB_ADAPTER:
			case DB_INTERFACE:
			case DB_SERVICE:
				logStats.setRequestCount((Long) ob[offset + 0]);
				logStats.setSuccessCount((Long) ob[offset + 1]);
				logStats.setExceptionCount((Long) ob[offset + 2]);
				// DB rows have no timeout column, so the response columns start at offset + 3.
				logStats.setResponseCount((Long) ob[offset + 3]);
				// responseTotal is stored as the average per response
				if (0 < logStats.getResponseCount()) {
					logStats.setResponseTotal(((Long) ob[offset + 4]) / logStats.getResponseCount());
					logStats.setResponseMax((Long) ob[offset + 5]);
				}
				// Message and row counts are set even when responseCount is zero, unlike the
				// response values above.
				logStats.setMessageSuccessCount((Long) ob[offset + 6]);
				logStats.setMessageExceptionCount((Long) ob[offset + 7]);
				logStats.setDbSuccessRowCount((Long) ob[offset + 8]);
				logStats.setDbExceptionRowCount((Long) ob[offset + 9]);
				// The request row count is derived rather than queried: 5 success rows and 2
				// exception rows give 7.
				logStats.setDbRequestRowCount(logStats.getDbSuccessRowCount() + logStats.getDbExceptionRowCount());
				break;
			default:
				break;
			}
			logStatsList.add(logStats);
		}
		return logStatsList;
	}
}
