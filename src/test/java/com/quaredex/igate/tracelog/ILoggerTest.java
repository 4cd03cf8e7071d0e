/*
 * Starts the iLogger Spring context on a temporary home, sends one request trace through an iGate
 * LoggingTrace and waits until it is stored. It then builds the statistics for that trace's minute
 * and reads the stored body back over JMX. The static Context singleton is replaced by reflection
 * so that the sender's lookups go through this context. A stale data file made before start-up
 * must be gone by the end. The finally block stops the sender, deletes the test's rows and only
 * then closes the context, so the templates it uses are still open.
 */
package com.quaredex.igate.tracelog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quaredex.igate.activity.adapter.LoggingTrace;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.Licence;
import com.quaredex.igate.context.MetaMBean;
import com.quaredex.igate.repository.log.LogStats;
import com.quaredex.igate.repository.log.LogStatsPK;
import com.quaredex.igate.repository.log.TraceLog;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.util.PatternUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jmx.access.MBeanProxyFactoryBean;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * iLogger on its own Spring context (spring/iLogger-*.xml, instance row "iLogger"), behind the licence.
 */
class ILoggerTest {

	@Test
	void storesCountsAndShowsATraceLogSentByTheLoggingTrace(@TempDir Path home) throws Exception {
		// Every property is set before the context is built; the same name "iLogger" is later
		// expected as the stored row's log instance id and as the last part of the statistics key.
		System.setProperty("igate.name", "iLogger");
		System.setProperty("igate.home", home.toString());
		System.setProperty("igate.logger.logPath", home.resolve("data").toString());
		System.setProperty("igate.logger.queuePath", home.resolve("queue").toString());
		System.setProperty("igate.logger.statistics.responseMerge", "true");
		System.setProperty("igate.monitoring.interval", "0");
		// Older than saveDuration, with a two-digit file index: purged at the start
		File old = Files.createDirectories(home.resolve("data")).resolve("2000010100-10.dat").toFile();
		// The file is created before refresh, so it already exists when start-up runs; the
		// assertFalse near the end checks it was removed.
		old.createNewFile();

		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
		// The Licence post-processor is added before load and refresh, so it sees each bean the
		// context creates.
		ctx.getBeanFactory().addBeanPostProcessor(new Licence());
		ctx.load("classpath:spring/iLogger-context.xml");
		ctx.refresh();
		// The sender is iGate's: it finds the meta template through iGate's Context
		Context context = new Context();
		ctx.getAutowireCapableBeanFactory().autowireBean(context);
		// SINGLETON is private and static, so it is set by reflection to the autowired instance;
		// it is not restored afterwards and stays in place for the rest of the JVM.
		Field singleton = Context.class.getDeclaredField("SINGLETON");
		singleton.setAccessible(true);
		singleton.set(null, context);
		Activity activity = new Activity();
		activity.setActivityId("LoggingTrace");
		TraceLog[] sent = new TraceLog[1];
		// The override builds a fixed trace and keeps it in sent[0], a one-slot array because the
		// inner class can only capture effectively final locals; its key is later used to look up
		// the stored row.
		LoggingTrace sender = new LoggingTrace(activity) {
			@Override
			protected TraceLog makeLogEntry(String logCode, AdapterParameter param, Throwable t) {
				TraceLog traceLog = sent[0] = createTraceLog();
				// The timestamp comes from the clock; its first 16 characters become the
				// statistics minute.
				traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(System.currentTimeMillis()));
				traceLog.setLogCode(logCode);
				traceLog.setAdapterId("TEST.ADAPTER");
				traceLog.setInterfaceId("TEST.IF");
				traceLog.setTimeoutYn('N');
				traceLog.setData("BODY".getBytes());
				return traceLog;
			}
		};
		HibernateTemplate logTemplate = (HibernateTemplate) ctx.getBean("logTemplate");
		try {
			// afterPropertiesSet runs before execute; the code INI is counted as a request, as the
			// request count of 1 below shows.
			sender.afterPropertiesSet();
			sender.execute("INI", null, null);

			TraceLog saved = null;
			// Storing is not synchronous, so the lookup is polled up to 50 times with a 100 ms
			// sleep, about five seconds in all.
			for (int i = 0; i < 50 && null == saved; i++, Thread.sleep(100))
				saved = logTemplate.get(TraceLog.class, sent[0].getPk());
			assertEquals("iLogger", saved.getLogInstanceId());

			// The date-time format gives, for example, "2000-01-01 00:00:01.000", whose first 16
			// characters are "2000-01-01 00:00".
			String minute = saved.getPk().getLogDateTime().substring(0, 16);
			ctx.getBean(TraceLogStatistics.class).createStatistics(new LinkedList<>(List.of(minute)));
			// A minute with requests only (no response rows) is counted, also with responseMerge
			LogStats stats = logTemplate.get(LogStats.class, new LogStatsPK(minute, "I", "TEST.ADAPTER", "TEST.IF", "iLogger"));
			assertEquals(1, stats.getRequestCount());

			// The test expects the iLogger context to serve JMXMP on local port 9182.
			try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:jmxmp://127.0.0.1:9182"))) {
				TraceLogViewerMBean<TraceLog> viewer = JMX.newMBeanProxy(connector.getMBeanServerConnection(),
						new ObjectName("igate:name=traceLogViewer"), TraceLogViewerMBean.class);
				// The viewer returns the body as an Object, so it is cast to bytes and compared
				// with what makeLogEntry set.
				assertArrayEquals("BODY".getBytes(), (byte[]) viewer.getBody(saved));
				// iManager's refresh of a saved record on this instance, through its proxy of the meta cache
				MBeanProxyFactoryBean proxy = new MBeanProxyFactoryBean();
				proxy.setServer(connector.getMBeanServerConnection());
				proxy.setObjectName("igate:name=record");
				proxy.setManagementInterface(MetaMBean.class);
				proxy.afterPropertiesSet();
				((MetaMBean<String>) proxy.getObject()).load("EFD_INDIVIDUAL");
			}
			assertFalse(old.exists());
		} finally {
			// The sender is destroyed first; rows are then deleted in one transaction through
			// logTransactionTemplate, before the context is closed.
			sender.destroy();
			((TransactionTemplate) ctx.getBean("logTransactionTemplate")).execute(s -> {
				// Only TEST.ADAPTER rows of this instance are deleted, and LogStats rows go by a
				// bulk delete on the instance id.
				logTemplate.deleteAll(logTemplate.find("FROM TraceLog WHERE adapterId='TEST.ADAPTER' AND logInstanceId='iLogger'"));
				return logTemplate.bulkUpdate("DELETE FROM LogStats WHERE pk.logInstanceId='iLogger'");
			});
			ctx.close();
		}
	}
}
