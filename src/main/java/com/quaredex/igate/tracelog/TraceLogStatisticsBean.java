package com.quaredex.igate.tracelog;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.repository.log.AbstractTraceLog;
import com.quaredex.igate.repository.log.LogStats;
import com.quaredex.igate.repository.log.LogStatsPK;
import com.quaredex.imanager.dao.ExtendedHibernateTemplate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 로그통계 생성 Bean
 */
public class TraceLogStatisticsBean implements TraceLogStatistics {
    // 메타정보 갱신을 위한 Bean
    @Autowired
    @Qualifier("metaTemplate")
    protected ExtendedHibernateTemplate metaHibernateTemplate;

    // 업무로그테이블 조회를 위한 Bean
    @Autowired
    @Qualifier("logTemplate")
    protected HibernateTemplate logTemplate;
    @Autowired
    @Qualifier("logBatchTemplate")
    protected HibernateTemplate logBatchTemplate;

    // 메타정보테이블 갱신을 위해 이용되는 트랜잭션 템플릿
    @Autowired
    @Qualifier("metaTransactionTemplate")
    protected TransactionTemplate metaTransactionTemplate;

    // 로그테이블 갱신을 위해 이용되는 트랜잭션 템플릿
    @Autowired
    @Qualifier("logTransactionTemplate")
    protected TransactionTemplate logTransactionTemplate;
    @Autowired
    @Qualifier("logBatchTransactionTemplate")
    protected TransactionTemplate logBatchTransactionTemplate;
    // I-Gate 인스턴스 정보
    @Autowired
    protected IGateInstance iGateInstance;

    // 로그통계 쿼리
    protected final String onlineInterfaceCountQuery, onlineInterfaceElapsedQuery, onlineInterfaceUsedQuery;
    protected final String onlineServiceCountQuery, onlineServiceElapsedQuery;
    protected final String fileInterfaceCountQuery, fileInterfaceElapsedQuery;
    protected final String fileServiceCountQuery, fileServiceElapsedQuery;
    protected final String tableInterfaceCountQuery, tableInterfaceElapsedQuery;
    protected final String tableServiceCountQuery, tableServiceElapsedQuery;

    // 로그통계 응답정보 배치 문장 여부
    @Value("#{systemProperties['igate.logger.statistics.responseMerge']?:'false'}")
    protected boolean responseMerge;

    // 인터페이스 최근사용일시 반영여부
    @Value("#{systemProperties['igate.logger.updateUsedTimestamp']?:'false'}")
    protected boolean updateUsedTimestamp;

    // 실시간인터페이스통계 통계구분값
    public static final String ONLINE_INTERFACE_STATS_TYPE = "I";
    // 실시간서비스통계 통계구분값
    public static final String ONLINE_SERVICE_STATS_TYPE = "O";
    // 파일인터페이스통계 통계구분값
    public static final String FILE_INTERFACE_STATS_TYPE = "R";
    // 파일서비스통계 통계구분값
    public static final String FILE_SERVICE_STATS_TYPE = "S";
    //테이블인터페이스통계 통계구분값
    public static final String TABLE_INTERFACE_STATS_TYPE = "E";
    //테이블서비스통계 통계구분값
    public static final String TABLE_SERVICE_STATS_TYPE = "L";

	/**
	 * 생성자
	 * 
	 * @param clazz 업무로그 엔터티 클래스
	 */
	public TraceLogStatisticsBean(Class<? extends AbstractTraceLog> clazz) {
		// 10.1. 실시간인터페이스 성공/실패건수 통계 쿼리 생성 
		onlineInterfaceCountQuery = createOnlineInterfaceCountQuery(clazz.getSimpleName());
		// 10.2. 실시간인터페이스 응답시간 통계 쿼리 생성
		onlineInterfaceElapsedQuery = createOnlineInterfaceElapsedQuery(clazz.getSimpleName());
		// 10.3.실시간인터페이스 최근사용일시 쿼리 생성
        onlineInterfaceUsedQuery = createOnlineInterfaceUsedQuery(clazz.getSimpleName());
        // 10.4.실시간서비스 성공/실패건수 통계 쿼리 생성
        onlineServiceCountQuery = createOnlineServiceCountQuery(clazz.getSimpleName());
		// 10.5. 실시간서비스 응답시간 통계 쿼리 생성
        onlineServiceElapsedQuery = createOnlineServiceElapsedQuery(clazz.getSimpleName());

		// 10.6. 파일인터페이스 성공/실패건수 통계 쿼리 생성 
		fileInterfaceCountQuery = createFileInterfaceCountQuery(clazz.getSimpleName());
		// 10.7. 파일인터페이스 응답시간 통계 쿼리 생성
		fileInterfaceElapsedQuery = createFileInterfaceElapsedQuery(clazz.getSimpleName());
        // 10.8. 파일서비스 성공/실패건수 통계 쿼리 생성
        fileServiceCountQuery = createFileServiceCountQuery(clazz.getSimpleName());
		// 10.9. 파일서비스 응답시간 통계 쿼리 생성
        fileServiceElapsedQuery = createFileServiceElapsedQuery(clazz.getSimpleName());

		// 10.10 테이블인터페이스 성공/실패건수 통계 쿼리 생성 
        tableInterfaceCountQuery = createTableInterfaceCountQuery(clazz.getSimpleName());
		// 10.11테이블인터페이스 응답시간 통계 쿼리 생성
        tableInterfaceElapsedQuery = createTableInterfaceElapsedQuery(clazz.getSimpleName());
		// 10.12 테이블서비스 성공/실패건수 통계 쿼리 생성
        tableServiceCountQuery = createTableServiceCountQuery(clazz.getSimpleName());
		// 10.13 테이블서비스 응답시간 통계 쿼리 생성
        tableServiceElapsedQuery = createTableServiceElapsedQuery(clazz.getSimpleName());

	}

	/**
     * @see com.quaredex.igate.tracelog.TraceLogStatistics#createStatistics(java.util.Collection)
     */
    public void createStatistics(Collection<String> logTimes) {
        // 11.1. 연월일시 단위의 로그 통계를 생성한다
        for (Iterator<String> iterator = logTimes.iterator(); iterator.hasNext();) {
            // 11.1.1.통계정보를 생성한다
            final String logTime = iterator.next();
            // A logTime is removed from the caller's collection only after its statistics (and
            // used timestamp, if enabled) are written. If either step throws, the loop stops and
            // that logTime and all later ones stay in the collection, so the caller can pass them
            // again. The collection must therefore support Iterator.remove().
            doCreateStatistics(logTime);

            // 11.1.2.최근사용일시를 반영한다
            if (updateUsedTimestamp)
                doUpdateUsedTimestamp(logTime);

            // 11.1.3.통계정보가 생성된 연월일시는 목록에서 삭제한다
            iterator.remove();
        }

    }
    /**
     * 로그통계 생성
     * 
     * @param logTime 업무로그연월일시
     */
    protected void doCreateStatistics(final String logTime) {
        // 트랜잭션을 개시하고 로그통계 테이블에 인터페이스/서비스의 통계정보를 생성한다.
        (responseMerge ? logBatchTransactionTemplate : logTransactionTemplate)
                .execute(new TransactionCallback<Object>() {
            // All six statistic groups for one logTime run in a single transaction. If any query
            // or save fails, the minute delete and every insert or update for that logTime roll
            // back together.
            public Object doInTransaction(TransactionStatus status) {
                (responseMerge ? logBatchTemplate : logTemplate)
                        .executeWithNativeSession(new HibernateCallback<Object>() {
                    // The order matters. Existing minute rows for this logTime and instance are
                    // deleted first, so a rerun for the same logTime inserts fresh rows instead of
                    // clashing with rows already stored under the same key.
                    public Object doInHibernate(Session session) throws HibernateException {
                        // 11.1.1. 0.'분'단위의 로그통계 정보도 삭제한다
                        session.createNamedQuery("logStats.delete.minutes").setParameter("logDateTime", logTime)
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).executeUpdate();

                        // 1. 실시간인터페이스의 성공/실패 건수를 통계한다
                        // - 인터페이스별 성공/실패 건수 쿼리 실행
                        // - 조회된 인터페이스정보를 이용하여 로그통계 정보를 생성한다
                        HashMap<LogStatsPK, LogStats> logStatsMap = null;
                        // In merge mode, count rows are held in memory by key and saved at the end
                        // of their section, with their response figures if any, as one insert per
                        // key instead of an insert followed by an update.
                        if (responseMerge) {
                            logStatsMap = new HashMap<LogStatsPK, LogStats>();
                        }
                        // The logTime + "%" parameter makes the LIKE filter a prefix match. A
                        // ten-character logTime selects every logDateTime that starts with those
                        // ten characters, and the GROUP BY then splits the result into one row per
                        // 16-character minute key.
                        for (Object[] count : (List<Object[]>) session.createQuery(onlineInterfaceCountQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // Each row carries the minute key, adapterId and interfaceId at
                            // indexes 0 to 2, and the request, success, exception and timeout
                            // counts at indexes 3 to 6. This must match the SELECT order in
                            // createOnlineInterfaceCountQuery.
                            LogStats logStats = convertOnlineCount2LogStats(count, ONLINE_INTERFACE_STATS_TYPE);
                            if (responseMerge) {
                                // LogStatsPK includes the stats type, and the query groups by
                                // minute, adapter and id, so each key appears once per section and
                                // put does not overwrite an earlier row.
                                logStatsMap.put(logStats.getPk(), logStats);
                            } else {
                                session.save(logStats);
                            }
                        }

                        // - 인터페이스별 통계 응답시간 쿼리 실행
                        // - 조회된 인터페이스정보를 이용하여 로그통계 정보의 응답건수, 응답시간합, 응답시간최대치를 갱신한다
                        for (Object[] response : (List<Object[]>) session.createQuery(onlineInterfaceElapsedQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // The response query returns the same key columns as the count query,
                            // so its key matches the entity built from the count row for the same
                            // minute, adapter and interface.
                            LogStats logStats = convertResponse2LogStats(response, ONLINE_INTERFACE_STATS_TYPE);
                            if (responseMerge) {
                                // A response row only updates a count entity that already exists
                                // in the map, built from a count row with the same key.
                                LogStats logStatsCount = logStatsMap.get(logStats.getPk());
                                if (null != logStatsCount) {
                                    // Only the three response fields are copied. The counts
                                    // already on the entity are kept, so one save writes both.
                                    logStatsCount.setResponseCount(logStats.getResponseCount());
                                    logStatsCount.setResponseTotal(logStats.getResponseTotal());
                                    logStatsCount.setResponseMax(logStats.getResponseMax());
                                }
                            } else {
                                // Outside merge mode, the count row was already saved above. This
                                // named update fills in its response columns by primary key.
                                session.getNamedQuery("logStats.update.response")
                                        .setParameter("responseCount", logStats.getResponseCount())
                                        .setParameter("responseTotal", logStats.getResponseTotal())
                                        .setParameter("responseMax", logStats.getResponseMax())
                                        .setParameter("pk", logStats.getPk()).executeUpdate();
                            }
                        }
                        // Each section's rows, with or without response figures, are saved and
                        // the map is emptied. Keys from one stats type are never looked up by
                        // another, so clearing only limits how many entities are held at once.
                        if (responseMerge) {
                            logStatsMap.values().forEach(session::save);
                            logStatsMap.clear();
                        }

                        // 2. 실시간서비스의 성공/실패 건수를 통계한다
                        // - 서비스별 성공/실패 건수 쿼리 실행
                        // - 조회된 서비스정보를 이용하여 로그통계 정보를 생성한다
                        for (Object[] count : (List<Object[]>) session.createQuery(onlineServiceCountQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // Service rows use the same column layout as the interface count rows,
                            // with serviceId at index 2 in place of interfaceId.
                            LogStats logStats = convertOnlineCount2LogStats(count, ONLINE_SERVICE_STATS_TYPE);
                            if (responseMerge) {
                                logStatsMap.put(logStats.getPk(), logStats);
                            } else {
                                session.save(logStats);
                            }
                        }
                        // - 서비스별 통계 응답시간 쿼리 실행
                        // - 조회된 서비스정보를 이용하여 로그통계 정보의 응답건수, 응답시간합, 응답시간최대치를 갱신한다
                        for (Object[] response : (List<Object[]>) session.createQuery(onlineServiceElapsedQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // The stats type set here must match the one used for the count rows
                            // above, or the keys will not match.
                            LogStats logStats = convertResponse2LogStats(response, ONLINE_SERVICE_STATS_TYPE);
                            if (responseMerge) {
                                LogStats logStatsCount = logStatsMap.get(logStats.getPk());
                                if (null != logStatsCount) {
                                    logStatsCount.setResponseCount(logStats.getResponseCount());
                                    logStatsCount.setResponseTotal(logStats.getResponseTotal());
                                    logStatsCount.setResponseMax(logStats.getResponseMax());
                                }
                            } else {
                                session.getNamedQuery("logStats.update.response")
                                        .setParameter("responseCount", logStats.getResponseCount())
                                        .setParameter("responseTotal", logStats.getResponseTotal())
                                        .setParameter("responseMax", logStats.getResponseMax())
                                        .setParameter("pk", logStats.getPk()).executeUpdate();
                            }
                        }
                        // The map is emptied before the file sections, which use a different stats
                        // type.
                        if (responseMerge) {
                            logStatsMap.values().forEach(session::save);
                            logStatsMap.clear();
                        }

                        // 3. 파일인터페이스의 성공/실패 건수를 통계한다
                        // - 인터페이스별 성공/실패 건수 쿼리 실행
                        // - 조회된 인터페이스정보를 이용하여 로그통계 정보를 생성한다
                        for (Object[] count : (List<Object[]>) session.createQuery(fileInterfaceCountQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // File count rows have a different layout from online ones: success,
                            // exception and timeout counts are at indexes 3 to 5, and the file
                            // size sum and max are at indexes 6 and 7.
                            LogStats logStats = convertFileCount2LogStats(count, FILE_INTERFACE_STATS_TYPE);
                            if (responseMerge) {
                                logStatsMap.put(logStats.getPk(), logStats);
                            } else {
                                session.save(logStats);
                            }
                        }

                        // - 인터페이스별 통계 응답시간 쿼리 실행
                        // - 조회된 인터페이스정보를 이용하여 로그통계 정보의 응답건수, 응답시간합, 응답시간최대치를 갱신한다
                        for (Object[] response : (List<Object[]>) session.createQuery(fileInterfaceElapsedQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // Response rows for file interfaces come only from ITR records without
                            // an exception, so response figures describe successful transfers
                            // only.
                            LogStats logStats = convertResponse2LogStats(response, FILE_INTERFACE_STATS_TYPE);
                            if (responseMerge) {
                                LogStats logStatsCount = logStatsMap.get(logStats.getPk());
                                if (null != logStatsCount) {
                                    logStatsCount.setResponseCount(logStats.getResponseCount());
                                    logStatsCount.setResponseTotal(logStats.getResponseTotal());
                                    logStatsCount.setResponseMax(logStats.getResponseMax());
                                }
                            } else {
                                session.getNamedQuery("logStats.update.response")
                                        .setParameter("responseCount", logStats.getResponseCount())
                                        .setParameter("responseTotal", logStats.getResponseTotal())
                                        .setParameter("responseMax", logStats.getResponseMax())
                                        .setParameter("pk", logStats.getPk()).executeUpdate();
                            }
                        }
                        // The map is emptied before the file service section.
                        if (responseMerge) {
                            logStatsMap.values().forEach(session::save);
                            logStatsMap.clear();
                        }

                        // 4. 파일서비스의 성공/실패 건수를 통계한다
                        // - 서비스별 성공/실패 건수 쿼리 실행
                        // - 조회된 서비스정보를 이용하여 로그통계 정보를 생성한다
                        for (Object[] count : (List<Object[]>) session.createQuery(fileServiceCountQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // File service rows share the file interface layout, with serviceId at
                            // index 2.
                            LogStats logStats = convertFileCount2LogStats(count, FILE_SERVICE_STATS_TYPE);
                            if (responseMerge) {
                                logStatsMap.put(logStats.getPk(), logStats);
                            } else {
                                session.save(logStats);
                            }
                        }

                        // - 서비스별 통계 응답시간 쿼리 실행
                        // - 조회된 서비스정보를 이용하여 로그통계 정보의 응답건수, 응답시간합, 응답시간최대치를 갱신한다
                        for (Object[] response : (List<Object[]>) session.createQuery(fileServiceElapsedQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // The stats type here must match the one used for the file service
                            // count rows above.
                            LogStats logStats = convertResponse2LogStats(response, FILE_SERVICE_STATS_TYPE);
                            if (responseMerge) {
                                LogStats logStatsCount = logStatsMap.get(logStats.getPk());
                                if (null != logStatsCount) {
                                    logStatsCount.setResponseCount(logStats.getResponseCount());
                                    logStatsCount.setResponseTotal(logStats.getResponseTotal());
                                    logStatsCount.setResponseMax(logStats.getResponseMax());
                                }
                            } else {
                                session.getNamedQuery("logStats.update.response")
                                        .setParameter("responseCount", logStats.getResponseCount())
                                        .setParameter("responseTotal", logStats.getResponseTotal())
                                        .setParameter("responseMax", logStats.getResponseMax())
                                        .setParameter("pk", logStats.getPk()).executeUpdate();
                            }
                        }
                        // The map is emptied before the table sections.
                        if (responseMerge) {
                            logStatsMap.values().forEach(session::save);
                            logStatsMap.clear();
                        }
                        
                        // 5테이블 인터페이스의 성공/실패 건수를 통계한다 
                        // - 인터페이스별 성공/실패 건수 쿼리 실행
                        // - 조회된 인터페이스정보를 이용하여 로그통계 정보를 생성한다
                        for (Object[] count : (List<Object[]>) session.createQuery(tableInterfaceCountQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // Table count rows carry six figures at indexes 3 to 8, converted by
                            // convertTableCount2LogStats.
                            LogStats logStats = convertTableCount2LogStats(count, TABLE_INTERFACE_STATS_TYPE);
                            if (responseMerge) {
                                logStatsMap.put(logStats.getPk(), logStats);
                            } else {
                                session.save(logStats);
                            }
                        }
 
                        // - 인터페이스별 통계 응답시간 쿼리 실행
                        // - 조회된 인터페이스정보를 이용하여 로그통계 정보의 응답건수, 응답시간합, 응답시간최대치를 갱신한다
                        for (Object[] response : (List<Object[]>) session.createQuery(tableInterfaceElapsedQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // Table interface response figures come only from INE records, per
                            // createTableInterfaceElapsedQuery.
                            LogStats logStats = convertResponse2LogStats(response, TABLE_INTERFACE_STATS_TYPE);
                            if (responseMerge) {
                                LogStats logStatsCount = logStatsMap.get(logStats.getPk());
                                if (null != logStatsCount) {
                                    logStatsCount.setResponseCount(logStats.getResponseCount());
                                    logStatsCount.setResponseTotal(logStats.getResponseTotal());
                                    logStatsCount.setResponseMax(logStats.getResponseMax());
                                }
                            } else {
                                session.getNamedQuery("logStats.update.response")
                                        .setParameter("responseCount", logStats.getResponseCount())
                                        .setParameter("responseTotal", logStats.getResponseTotal())
                                        .setParameter("responseMax", logStats.getResponseMax())
                                        .setParameter("pk", logStats.getPk()).executeUpdate();
                            }
                        }
						// The map is emptied before the table service section.
						if (responseMerge) {
							logStatsMap.values().forEach(session::save);
							logStatsMap.clear();
						}
                        
                        // 6테이블 서비스의 성공/실패 건수를 통계한다
                        // - 서비스별 성공/실패 건수 쿼리 실행
                        // - 조회된 서비스정보를 이용하여 로그통계 정보를 생성한다
                        for (Object[] count : (List<Object[]>) session.createQuery(tableServiceCountQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // Table service rows share the table interface layout, with serviceId
                            // at index 2.
                            LogStats logStats = convertTableCount2LogStats(count, TABLE_SERVICE_STATS_TYPE);
                            if (responseMerge) {
                                logStatsMap.put(logStats.getPk(), logStats);
                            } else {
                                session.save(logStats);
                            }
                        }

                        // - 서비스별 통계 응답시간 쿼리 실행
                        // - 조회된 서비스정보를 이용하여 로그통계 정보의 응답건수, 응답시간합, 응답시간최대치를 갱신한다
                        for (Object[] response : (List<Object[]>) session.createQuery(tableServiceElapsedQuery)
                                .setParameter("logTime", logTime + "%")
                                .setParameter("logInstanceId", iGateInstance.getInstanceId()).list()) {
                            // The stats type here must match the one used for the table service
                            // count rows above.
                            LogStats logStats = convertResponse2LogStats(response, TABLE_SERVICE_STATS_TYPE);
                            if (responseMerge) {
                                LogStats logStatsCount = logStatsMap.get(logStats.getPk());
                                if (null != logStatsCount) {
                                    logStatsCount.setResponseCount(logStats.getResponseCount());
                                    logStatsCount.setResponseTotal(logStats.getResponseTotal());
                                    logStatsCount.setResponseMax(logStats.getResponseMax());
                                }
                            } else {
                                session.getNamedQuery("logStats.update.response")
                                        .setParameter("responseCount", logStats.getResponseCount())
                                        .setParameter("responseTotal", logStats.getResponseTotal())
                                        .setParameter("responseMax", logStats.getResponseMax())
                                        .setParameter("pk", logStats.getPk()).executeUpdate();
                            }
                        }

                        if (responseMerge) {
                            logStatsMap.values().forEach(session::save);
                        }

                        // Both callbacks return null because only the side effects on the session
                        // are needed.
                        return null;
                    }

                });

                // Returning normally commits the transaction.
                return null;
            }

        });

    }

    /**
     * 최근사용일시 갱신
     * 
     * @param logTime 업무로그연월일시
     */
    protected void doUpdateUsedTimestamp(final String logTime) {
        // 업무로그테이블을 조회하여 최대요청일시목록을 반환한다.
        // - 인터페이스ID, 최대요청일시
        final List<Object[]> rows =
                (List<Object[]>) logTemplate.findByNamedParam(onlineInterfaceUsedQuery, new String[] { "logTime", "logInstanceId" }, new Object[] {
                        logTime + "%", iGateInstance.getInstanceId() });

        // 메타정보를 업데이트한다
        // - 인터페이스ID, 최대요청일시
        metaTransactionTemplate.execute(new TransactionCallback<Object>() {
            // This runs in a separate metadata transaction, after the log query above has finished
            // outside it. A failure here does not undo statistics already committed by
            // doCreateStatistics for the same logTime.
            public Object doInTransaction(TransactionStatus status) {
                // Each row is [interfaceId, latest requestTimestamp], in the SELECT order of
                // createOnlineInterfaceUsedQuery. An empty result makes no updates.
                for (Object[] row : rows) {
                    // One update per interface. An interface with no INO record free of an
                    // exception in this logTime keeps its previous used timestamp.
                    metaHibernateTemplate.updateByNamedQueryAndNamedParam("interface.update.usedTimestamp", new String[] {
                            "interfaceId", "usedTimestamp" }, new Object[] { row[0], row[1] });
                }
                return null;
            }

        });

    }

    /**
     * 실시간인터페이스 성공/실패건수 통계 쿼리 생성
     * 
     * @param entityName 업무로그 엔터티 이름
     */
    protected String createOnlineInterfaceCountQuery(String entityName) {
        // Online count columns decode logCode by position. Character 1 selects interface ('I') or
        // service ('S'). Characters 2 to 3 'NI', 'NO' and 'EO' give request, success and error
        // counts. timeoutYn splits the errors into exception and timeout.
        StringBuffer queryBuffer = new StringBuffer();
        // SUBSTRING: SQL:1999 표준, HQL 함수 사용 가능
        queryBuffer
                .append("SELECT substring(pk.logDateTime, 1, 16), adapterId, interfaceId, sum(CASE WHEN substring(logCode, 2, 2)='NI' THEN 1 ELSE 0 END), sum(CASE WHEN substring(logCode, 2, 2)='NO' THEN 1 ELSE 0 END), sum(CASE WHEN substring(logCode, 2, 2)='EO' AND timeoutYn='N' THEN 1 ELSE 0 END), sum(CASE WHEN substring(logCode, 2, 2)='EO' AND timeoutYn='Y' THEN 1 ELSE 0 END)")
                .append(" FROM ").append(entityName)
                        .append(" WHERE pk.logDateTime like :logTime AND substring(logCode, 1, 1)='I' AND substring(logCode, 3, 1) IN ('I', 'O') AND adapterId IS NOT NULL AND interfaceId IS NOT NULL AND logInstanceId=:logInstanceId")
                .append(" GROUP BY substring(pk.logDateTime, 1, 16), adapterId, interfaceId");
        return queryBuffer.toString();
    }

    /**
     * 실시간인터페이스 응답시간 통계 쿼리 생성
     * 
     * @param entityName 업무로그 엔터티 이름
     */
    protected String createOnlineInterfaceElapsedQuery(String entityName) {
        // Only INO records with a positive elapsedMillisecond are included, so zero or negative
        // timings add nothing to the count, sum or max.
        StringBuffer queryBuffer = new StringBuffer();
        queryBuffer
                .append("SELECT substring(pk.logDateTime, 1, 16), adapterId, interfaceId, count(elapsedMillisecond), sum(elapsedMillisecond), max(elapsedMillisecond)")
                .append(" FROM ")
                .append(entityName)
                .append(" WHERE pk.logDateTime like :logTime AND logCode='INO' AND adapterId IS NOT NULL AND interfaceId IS NOT NULL AND elapsedMillisecond > 0 AND logInstanceId=:logInstanceId")
                .append(" GROUP BY substring(pk.logDateTime, 1, 16), adapterId, interfaceId");
        return queryBuffer.toString();
    }

    /**
     * 실시간인터페이스 최근사용일시 조회 쿼리 생성
     * 
     * @param entityName 업무로그 엔터티 이름
     */
    protected String createOnlineInterfaceUsedQuery(String entityName) {
        // The used timestamp is taken only from INO records with no exception message, grouped by
        // interfaceId alone across all adapters and minutes in the logTime prefix.
        StringBuffer queryBuffer = new StringBuffer();
        queryBuffer.append("SELECT interfaceId, max(requestTimestamp)").append(" FROM ").append(entityName)
                .append(" WHERE pk.logDateTime like :logTime AND logCode='INO' AND interfaceId IS NOT NULL AND exceptionMessage IS NULL AND logInstanceId=:logInstanceId")
                .append(" GROUP BY interfaceId");
        return queryBuffer.toString();
    }

    /**
     * 실시간서비스 성공/실패건수 통계 쿼리 생성
     * 
     * @param entityName 업무로그 엔터티 이름
     */
    protected String createOnlineServiceCountQuery(String entityName) {
        // This is the same layout as the online interface count query, filtered on 'S' as the
        // first logCode character and grouped by serviceId.
        StringBuffer queryBuffer = new StringBuffer();
        // SUBSTRING: SQL:1999 표준, HQL 함수 사용 가능
        queryBuffer
                .append("SELECT substring(pk.logDateTime, 1, 16), adapterId, serviceId, sum(CASE WHEN substring(logCode, 2, 2)='NI' THEN 1 ELSE 0 END), sum(CASE WHEN substring(logCode, 2, 2)='NO' THEN 1 ELSE 0 END), sum(CASE WHEN substring(logCode, 2, 2)='EO' AND timeoutYn='N' THEN 1 ELSE 0 END), sum(CASE WHEN substring(logCode, 2, 2)='EO' AND timeoutYn='Y' THEN 1 ELSE 0 END)")
                .append(" FROM ").append(entityName)
                .append(" WHERE pk.logDateTime like :logTime AND substring(logCode, 1, 1)='S' AND substring(logCode, 3, 1) IN ('I', 'O') AND adapterId IS NOT NULL AND serviceId IS NOT NULL AND logInstanceId=:logInstanceId")
                .append(" GROUP BY substring(pk.logDateTime, 1, 16), adapterId, serviceId");
        return queryBuffer.toString();
    }

    /**
     * 실시간서비스 응답시간 통계 쿼리 생성
     * 
     * @param entityName 업무로그 엔터티 이름
     */
    protected String createOnlineServiceElapsedQuery(String entityName) {
        // Only SNO records with a positive elapsedMillisecond are included.
        StringBuffer queryBuffer = new StringBuffer();
        queryBuffer
                .append("SELECT substring(pk.logDateTime, 1, 16), adapterId, serviceId, count(elapsedMillisecond), sum(elapsedMillisecond), max(elapsedMillisecond)")
                .append(" FROM ")
                .append(entityName)
                .append(" WHERE pk.logDateTime like :logTime AND logCode='SNO' AND adapterId IS NOT NULL AND serviceId IS NOT NULL AND elapsedMillisecond > 0 AND logInstanceId=:logInstanceId")
                .append(" GROUP BY substring(pk.logDateTime, 1, 16), adapterId, serviceId");
        return queryBuffer.toString();
    }

    /**
     * 파일인터페이스 성공/실패건수 통계 쿼리 생성
     * 
     * @param entityName 업무로그 엔터티 이름
     */
    protected String createFileInterfaceCountQuery(String entityName) {
        // File success and failure depend on exceptionMessage being null, not on logCode. Size
        // totals and max count only successful transfers, so a failed transfer adds 0 to both.
        StringBuffer queryBuffer = new StringBuffer();
        // SUBSTRING: SQL:1999 표준, HQL 함수 사용 가능
        queryBuffer
                .append("SELECT substring(pk.logDateTime, 1, 16), adapterId, interfaceId, sum(CASE WHEN exceptionMessage IS NULL THEN 1 ELSE 0 END), sum(CASE WHEN exceptionMessage IS NOT NULL AND timeoutYn='N' THEN 1 ELSE 0 END), sum(CASE WHEN exceptionMessage IS NOT NULL AND timeoutYn='Y' THEN 1 ELSE 0 END), sum(CASE WHEN exceptionMessage IS NULL THEN batchMessageSize ELSE 0 END), max(CASE WHEN exceptionMessage IS NULL THEN batchMessageSize ELSE 0 END)")
                .append(" FROM ").append(entityName)
                .append(" WHERE pk.logDateTime like :logTime AND logCode='ITR' AND adapterId IS NOT NULL AND interfaceId IS NOT NULL AND logInstanceId=:logInstanceId")
                .append(" GROUP BY substring(pk.logDateTime, 1, 16), adapterId, interfaceId");
        return queryBuffer.toString();
    }

    /**
     * 파일인터페이스 응답시간 통계 쿼리 생성
     * 
     * @param entityName 업무로그 엔터티 이름
     */
    protected String createFileInterfaceElapsedQuery(String entityName) {
        // File response figures include only successful ITR records with a positive
        // elapsedMillisecond.
        StringBuffer queryBuffer = new StringBuffer();
        queryBuffer
                .append("SELECT substring(pk.logDateTime, 1, 16), adapterId, interfaceId, count(elapsedMillisecond), sum(elapsedMillisecond), max(elapsedMillisecond)")
                .append(" FROM ")
                .append(entityName)
                .append(" WHERE pk.logDateTime like :logTime AND logCode='ITR' AND adapterId IS NOT NULL AND interfaceId IS NOT NULL AND exceptionMessage IS NULL AND elapsedMillisecond > 0 AND logInstanceId=:logInstanceId")
                .append(" GROUP BY substring(pk.logDateTime, 1, 16), adapterId, interfaceId");
        return queryBuffer.toString();
    }

    /**
     * 파일서비스 성공/실패건수 통계 쿼리 생성
     * 
     * @param entityName 업무로그 엔터티 이름
     */
    protected String createFileServiceCountQuery(String entityName) {
        // This is the same layout as the file interface count query, for STS records grouped by
        // serviceId.
        StringBuffer queryBuffer = new StringBuffer();
        // SUBSTRING: SQL:1999 표준, HQL 함수 사용 가능
        queryBuffer
                .append("SELECT substring(pk.logDateTime, 1, 16), adapterId, serviceId, sum(CASE WHEN exceptionMessage IS NULL THEN 1 ELSE 0 END), sum(CASE WHEN exceptionMessage IS NOT NULL AND timeoutYn='N' THEN 1 ELSE 0 END), sum(CASE WHEN exceptionMessage IS NOT NULL AND timeoutYn='Y' THEN 1 ELSE 0 END), sum(CASE WHEN exceptionMessage IS NULL THEN batchMessageSize ELSE 0 END), max(CASE WHEN exceptionMessage IS NULL THEN batchMessageSize ELSE 0 END)")
                .append(" FROM ").append(entityName)
                .append(" WHERE pk.logDateTime like :logTime AND logCode='STS' AND adapterId IS NOT NULL AND serviceId IS NOT NULL AND logInstanceId=:logInstanceId")
                .append(" GROUP BY substring(pk.logDateTime, 1, 16), adapterId, serviceId");
        return queryBuffer.toString();
    }

    /**
     * 파일서비스 응답시간 통계 쿼리 생성
     * 
     * @param entityName 업무로그 엔터티 이름
     */
    protected String createFileServiceElapsedQuery(String entityName) {
        // File service response figures include only successful STS records with a positive
        // elapsedMillisecond.
        StringBuffer queryBuffer = new StringBuffer();
        queryBuffer
                .append("SELECT substring(pk.logDateTime, 1, 16), adapterId, serviceId, count(elapsedMillisecond), sum(elapsedMillisecond), max(elapsedMillisecond)")
                .append(" FROM ")
                .append(entityName)
                .append(" WHERE pk.logDateTime like :logTime AND logCode='STS' AND adapterId IS NOT NULL AND serviceId IS NOT NULL AND exceptionMessage IS NULL AND elapsedMillisecond > 0 AND logInstanceId=:logInstanceId")
                .append(" GROUP BY substring(pk.logDateTime, 1, 16), adapterId, serviceId");
        return queryBuffer.toString();
    }
    
    
    //테이블 인터페이스 성공 실패 건수
    protected String createTableInterfaceCountQuery(String entityName) {
        // Here success and failure of 'T' records depend on exceptionCode, while 'N' and 'E'
        // records are counted, and their batchMessageSize summed, separately. The column order
        // must match convertTableCount2LogStats indexes 3 to 8.
        StringBuffer queryBuffer = new StringBuffer();
    	// The AS aliases and line breaks do not change the positional Object[] layout read by the
    	// converter.
    	queryBuffer.append("SELECT\r\n");
    	queryBuffer.append("    substring(pk.logDateTime, 1, 16)\r\n");
    	//로그 날짜,시간(분)
    	queryBuffer.append("    , adapterId\r\n");
    	//어댑터 ID
    	queryBuffer.append("    , interfaceId\r\n");
    	//배치 인터페이스 ID
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='T' AND exceptionCode IS NULL THEN 1 ELSE 0 END) AS TRANSACTION_SUCCESS\r\n");
    	//업무건수 인터페이스 성공/인터페이스 구분:T
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='T' AND exceptionCode IS NOT NULL THEN 1 ELSE 0 END) AS TRANSACTION_ERROR\r\n");
    	//업무건수 인터페이스 실패/인터페이스 구분:T
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='N' THEN 1 ELSE 0 END) AS MESSAGE_EXTRACT\r\n");
    	//로그 구분코드 건수 성공/인터페이스 구분:N
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='E' THEN 1 ELSE 0 END) AS MESSAGE_ERROR\r\n");
    	//로그 구분코드 건수 실패/인터페이스 구분:E
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='N' THEN batchMessageSize ELSE 0 END) AS DB_SUCCESS_ROW_COUNT\r\n");
    	//로그 구분코드 건수 성공건수 합계/인터페이스 구분:N
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='E' THEN batchMessageSize ELSE 0 END) AS DB_ERROR_ROW_COUNT\r\n");
    	//로그 구분코드 건수 실패건수 합계/인터페이스 구분:E
    	queryBuffer.append("FROM  ").append(entityName).append("\r\n");
    	//업무로그 엔터티 이름
    	queryBuffer.append("WHERE pk.logDateTime like :logTime\r\n");
        //로그 시간 검색 조건
    	queryBuffer.append("   AND adapterId IS NOT NULL \r\n");
    	//어댑터 ID
    	queryBuffer.append("   AND interfaceId IS NOT NULL \r\n");
    	//배치 인터페이스 ID
    	queryBuffer.append("   AND logCode IN ('ITE', 'INE', 'IEE') ");
    	//집계 대상 로그코드
        queryBuffer.append("  AND logInstanceId = :logInstanceId\r\n");
        //인스턴스 ID
    	queryBuffer.append("GROUP BY substring(pk.logDateTime, 1, 16), adapterId, interfaceId");
    	//로그 날짜,시간(분), adapterId, interfaceId 기준으로 그룹화
		return queryBuffer.toString();
	}
    
    //테이블 서비스 성공 실패 건수
    protected String createTableServiceCountQuery(String entityName) {
        // This is the same layout as the table interface count query, for STL, SNL and SEL records
        // grouped by serviceId.
        StringBuffer queryBuffer = new StringBuffer();
    	// The column order must stay aligned with convertTableCount2LogStats.
    	queryBuffer.append("SELECT \r\n");
    	queryBuffer.append("    substring(pk.logDateTime, 1, 16) \r\n");
    	//로그 날짜,시간(분)
    	queryBuffer.append("    , adapterId \r\n");
    	//어댑터 ID
    	queryBuffer.append("    , serviceId \r\n");
    	//배치 서비스 ID
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='T' AND exceptionCode IS NULL THEN 1 ELSE 0 END) AS TRANSACTION_SUCCESS\r\n");
    	//업무건수 서비스 성공/서비스 구분:T
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='T' AND exceptionCode IS NOT NULL THEN 1 ELSE 0 END) AS TRANSACTION_ERROR\r\n");
    	//업무건수 서비스 실패/서비스 구분:T
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='N' THEN 1 ELSE 0 END) AS MESSAGE_LOAD \r\n");
    	//로그 구분코드 건수 성공/서비스 구분:N
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='E' THEN 1 ELSE 0 END)  AS MESSAGE_ERROR \r\n"); 
    	//로그 구분코드 건수 실패/서비스 구분:E
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='N' THEN batchMessageSize ELSE 0 END) AS DB_SUCCESS_ROW_COUNT \r\n");
    	//로그 구분코드 건수 성공건수 합계/서비스 구분:N
    	queryBuffer.append("    , SUM(CASE WHEN substring(logCode, 2, 1)='E' THEN batchMessageSize ELSE 0 END) AS DB_ERROR_ROW_COUNT \r\n");
    	//로그 구분코드 건수 실패건수 합계/서비스 구분:E
    	queryBuffer.append("FROM  ").append(entityName).append("\r\n");
    	//업무로그 엔터티 이름
    	queryBuffer.append("WHERE pk.logDateTime like :logTime  \r\n");
        //로그 시간 검색 조건
    	queryBuffer.append("   AND logCode IN ('STL', 'SNL', 'SEL')");
    	//집계 대상 로그코드
    	queryBuffer.append("   AND adapterId IS NOT NULL \r\n");
    	//어댑터 ID
        queryBuffer.append("   AND serviceId IS NOT NULL\r\n");
        //배치 서비스 ID
        queryBuffer.append("   AND logInstanceId = :logInstanceId\r\n");
        //인스턴스 ID
        queryBuffer.append("GROUP BY substring(pk.logDateTime, 1, 16), adapterId, serviceId");
    	//로그 날짜,시간(분), adapterId, serviceId 기준으로 그룹화
		return queryBuffer.toString();
	}
    
    
    // 테이블 인터페이스 응답 시간
    protected String createTableInterfaceElapsedQuery(String entityName) {
		// Table interface response figures include only INE records with a positive
		// elapsedMillisecond.
		StringBuffer queryBuffer = new StringBuffer();
		// The key columns must match the table interface count query so the response keys match
		// the count keys.
		queryBuffer.append("SELECT substring(pk.logDateTime, 1, 16), adapterId, interfaceId, count(elapsedMillisecond), sum(elapsedMillisecond), max(elapsedMillisecond)").append(" FROM ");
		//로그 날짜,시간(분), adapterId, interfaceId 그룹 별 건수, 응답 시간, 최대 응답시간
		queryBuffer.append(entityName);
		//업무로그 엔터티 이름
		queryBuffer.append(" WHERE pk.logDateTime like :logTime");
        //로그 시간 검색 조건
        queryBuffer.append(" AND logCode='INE'");
		//응답시간 집계 대상 로그코드
		queryBuffer.append(" AND adapterId IS NOT NULL");
		//어댑터 ID
        queryBuffer.append(" AND interfaceId IS NOT NULL");
        //배치 인터페이스 ID
        queryBuffer.append(" AND elapsedMillisecond > 0");
        //응답시간이 있는 건만 집계
        queryBuffer.append(" AND logInstanceId=:logInstanceId");
        //인스턴스 ID
        queryBuffer.append(" GROUP BY substring(pk.logDateTime, 1, 16), adapterId, interfaceId");
		//로그 날짜,시간(분), adapterId, interfaceId 기준으로 그룹화
		return queryBuffer.toString();
    }
    
    //테이블 서비스 응답시간
    protected String createTableServiceElapsedQuery(String entityName) {
        // Table service response figures include only SNL records with a positive
        // elapsedMillisecond.
        StringBuffer queryBuffer = new StringBuffer();
        // The key columns must match the table service count query.
        queryBuffer.append("SELECT substring(pk.logDateTime, 1, 16), adapterId, serviceId, count(elapsedMillisecond), sum(elapsedMillisecond), max(elapsedMillisecond)").append(" FROM ");
        //로그 날짜,시간(분), adapterId, serviceId 그룹 별 건수, 응답 시간, 최대 응답시간
        queryBuffer.append(entityName);
        //업무로그 엔터티 이름
        queryBuffer.append(" WHERE pk.logDateTime like :logTime");
        //로그 시간 검색 조건
        queryBuffer.append(" AND logCode='SNL'");
        //응답시간 집계 대상 로그코드
        queryBuffer.append(" AND adapterId IS NOT NULL");
        //어댑터 ID
        queryBuffer.append(" AND serviceId IS NOT NULL");
        //배치 서비스 ID
        queryBuffer.append(" AND elapsedMillisecond > 0");
        //응답시간이 있는 건만 집계
        queryBuffer.append(" AND logInstanceId=:logInstanceId");
        //인스턴스 ID
        queryBuffer.append(" GROUP BY substring(pk.logDateTime, 1, 16), adapterId, serviceId");
        //로그 날짜,시간(분), adapterId, serviceId 기준으로 그룹화
        return queryBuffer.toString();
    }
 

    /**
     * 인터페이스/서비스 성공/실패와 응답건수 정보를 통계구조에 맞게 변환한다
     * 
     * @param count 성공/실패건수 통계정보
     * @param statsType 통계구분
     * @return 로그통계정보
     */
    protected LogStats convertOnlineCount2LogStats(Object[] count, String statsType) {
        // Each query column arrives as a Number, because the aggregates may come back as Long,
        // Integer or BigDecimal depending on the database. They are read through
        // Number.longValue().
        LogStats onlineDailyStats = new LogStats();
        // The key is the minute, stats type, adapter, interface or service id, and this instance's
        // id. Rows from another instance never share a key.
        onlineDailyStats.setPk(new LogStatsPK((String) count[0], statsType, (String) count[1], (String) count[2],
                iGateInstance.getInstanceId()));
        // In online rows, requestCount is the 'NI' count read from the query, not a derived sum.
        onlineDailyStats.setRequestCount(((Number) count[3]).longValue());
        onlineDailyStats.setSuccessCount(((Number) count[4]).longValue());
        onlineDailyStats.setExceptionCount(((Number) count[5]).longValue());
        onlineDailyStats.setTimeoutCount(((Number) count[6]).longValue());

        return onlineDailyStats;
    }

    /**
     * 인터페이스/서비스 응답건수, 응답시간합, 응답시간최대치를 통계구조에 맞게 변환한다
     * 
     * @param count 응답시간 통계정보
     * @param statsType 통계구분
     * @return 로그통계정보
     */
    protected LogStats convertResponse2LogStats(Object[] count, String statsType) {
        // The key is built the same way as in the count converters, so a response row lines up
        // with the count entity for the same minute, adapter and id.
        LogStats onlineDailyStats = new LogStats();
        onlineDailyStats.setPk(new LogStatsPK((String) count[0], statsType, (String) count[1], (String) count[2],
                iGateInstance.getInstanceId()));
        // count, sum and max come from positive elapsedMillisecond values only.
        onlineDailyStats.setResponseCount(((Number) count[3]).longValue());
        onlineDailyStats.setResponseTotal(((Number) count[4]).longValue());
        onlineDailyStats.setResponseMax(((Number) count[5]).longValue());

        return onlineDailyStats;
    }

    /**
     * 파일처리 성공/실패와 파일크기의 통계정보를 통계구조에 맞게 변환한다
     * 
     * @param count 성공/실패건수와 파일크기 통계정보
     * @param statsType 통계구분
     * @return 로그통계정보
     */
    protected LogStats convertFileCount2LogStats(Object[] count, String statsType) {
        // File rows have no request column, so requestCount is derived afterward.
        LogStats logStats = new LogStats();
        logStats.setPk(new LogStatsPK((String) count[0], statsType, (String) count[1], (String) count[2],
                iGateInstance.getInstanceId()));
        logStats.setSuccessCount(((Number) count[3]).longValue());
        logStats.setExceptionCount(((Number) count[4]).longValue());
        logStats.setTimeoutCount(((Number) count[5]).longValue());
        logStats.setFileSizeTotal(((Number) count[6]).longValue());
        logStats.setFileSizeMax(((Number) count[7]).longValue());
        // requestCount is the sum of the three outcome counts. For example, 5 successes, 2
        // exceptions and 1 timeout give 8.
        logStats.setRequestCount(logStats.getSuccessCount() + logStats.getExceptionCount() + logStats.getTimeoutCount());

        return logStats;
    }

    // 테이블 인터페이스, 서비스 통계정보 변환
    protected LogStats convertTableCount2LogStats(Object[] count, String statsType) {
		// Only 'T' transaction counts feed requestCount. The 'N' and 'E' message counts and row
		// sums are stored separately.
		LogStats onlineDailyStats = new LogStats();
		onlineDailyStats.setPk(new LogStatsPK((String) count[0], statsType, (String) count[1], (String) count[2], iGateInstance.getInstanceId()));
		//통계 키(로그일시, 통계구분, 어댑터 ID, 인터페이스/서비스 ID, 인스턴스 ID)
		onlineDailyStats.setSuccessCount(((Number) count[3]).longValue());
		//업무건수 성공
		onlineDailyStats.setExceptionCount(((Number) count[4]).longValue());
		//업무건수 실패
		onlineDailyStats.setMessageSuccessCount(((Number) count[5]).longValue());
		//로그 구분코드 건수 성공
		onlineDailyStats.setMessageExceptionCount(((Number) count[6]).longValue());
		//로그 구분코드 건수 실패
		onlineDailyStats.setDbSuccessRowCount(((Number) count[7]).longValue());
		//성공 건수 합계
		onlineDailyStats.setDbExceptionRowCount(((Number) count[8]).longValue());
		//실패 건수 합계
		onlineDailyStats.setRequestCount(onlineDailyStats.getSuccessCount() + onlineDailyStats.getExceptionCount());
		//전체 건수 (성공 건수 + 실패 건수)
		return onlineDailyStats;
	}
}
