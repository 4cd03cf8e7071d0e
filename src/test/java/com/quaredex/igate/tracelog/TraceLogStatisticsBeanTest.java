/*
 * Checks that one minute of trace log rows is turned into a LogStats row by a
 * TraceLogStatisticsBean built by hand on RepositoryMappingTest's database. The template,
 * transaction template and instance id are set directly on the bean's fields. One INI row and two
 * INO rows are saved in the same minute, statistics are built twice, and the totals are read back.
 * All rows of instance TEST.LOGGER are removed in the finally block.
 */
package com.quaredex.igate.tracelog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.repository.RepositoryMappingTest;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.repository.log.LogStats;
import com.quaredex.igate.repository.log.LogStatsPK;
import com.quaredex.igate.repository.log.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The per-minute statistics iLogger builds from the trace log.
 */
class TraceLogStatisticsBeanTest {

	@Test
	void countsAMinuteAndAddsItsResponseFigures() {
		HibernateTemplate template = RepositoryMappingTest.template();
		TransactionTemplate tx = RepositoryMappingTest.transactionTemplate();
		// With no Spring wiring, each dependency is assigned to the field by hand.
		TraceLogStatisticsBean bean = new TraceLogStatisticsBean(TraceLog.class);
		bean.logTemplate = template;
		bean.logTransactionTemplate = tx;
		// The instance id is the last part of the LogStatsPK that is read back.
		bean.iGateInstance = new IGateInstance() {
			@Override
			public String getInstanceId() {
				return "TEST.LOGGER";
			}
		};
		try {
			tx.execute(s -> {
				template.save(traceLog("INI", 0));
				template.save(traceLog("INO", 40));
				return template.save(traceLog("INO", 60));
			});
			// A second run for the same minute replaces the rows of the first.
			for (int i = 0; i < 2; i++)
				bean.createStatistics(new ArrayList<>(List.of("2000-01-01 00:00")));
			LogStats stats = tx.execute(s -> template.get(LogStats.class, new LogStatsPK("2000-01-01 00:00", "I", "TEST.ADAPTER", "TEST.IF", "TEST.LOGGER")));
			// Worked numbers: the one INI row gives a request count of 1; the two INO rows give 2
			// successes, 2 responses, a total of 40 + 60 = 100 and a maximum of 60. Running twice
			// still gives these values, not double.
			assertEquals(1, stats.getRequestCount());
			assertEquals(2, stats.getSuccessCount());
			assertEquals(2, stats.getResponseCount());
			assertEquals(100, stats.getResponseTotal());
			assertEquals(60, stats.getResponseMax());
		} finally {
			tx.execute(s -> {
				// Both tables are cleaned by instance id inside a transaction, even when an
				// assertion fails.
				template.deleteAll(template.find("FROM TraceLog WHERE logInstanceId='TEST.LOGGER'"));
				template.deleteAll(template.find("FROM LogStats WHERE pk.logInstanceId='TEST.LOGGER'"));
				return null;
			});
		}
	}

	private static TraceLog traceLog(String logCode, int elapsed) {
		TraceLog traceLog = new TraceLog();
		// Every row has the same second, so a random UUID keeps the three primary keys distinct.
		traceLog.setPk(new LogPK("2000-01-01 00:00:01.000", UUID.randomUUID().toString()));
		traceLog.setLogCode(logCode);
		traceLog.setAdapterId("TEST.ADAPTER");
		traceLog.setInterfaceId("TEST.IF");
		traceLog.setElapsedMillisecond(elapsed);
		traceLog.setLogInstanceId("TEST.LOGGER");
		return traceLog;
	}
}
