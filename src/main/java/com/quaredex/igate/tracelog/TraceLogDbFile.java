/*
 * Persists trace log records in two stages: saveTraceLog appends each record's serialized body and
 * message to data files under logPath and queues the record, whose file name and offsets later let
 * getBody and getMessage read the payload back. One runQueue thread groups queued records into
 * batches and inserts them through Hibernate. A failed or timed-out batch, or a record refused by
 * a full queue, becomes a Java-serialized .err file under queuePath. Scheduled tasks replay those
 * files, emit per-minute statistics from the shared savedLogTimes map, and purge expired files and
 * rows. initialize must run before any record is saved.
 */
package com.quaredex.igate.tracelog;

import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.repository.log.AbstractTraceLog;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.repository.log.LogStats;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageGenerator;
import com.quaredex.imanager.message.MessageLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.BasicTransformerAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Adds a file-backed payload store and a database writer with a file fallback to the generic trace
 * log processor; the type parameter is the mapped log entity that both Hibernate template pairs
 * save.
 */
public class TraceLogDbFile<T extends AbstractTraceLog> extends TraceLogProcessor<T> {
    /**
     * Single-record template pair: recovery saves one record per transaction through it, and
     * initialize reads the latest statistics row with it.
     */
    @Autowired
    @Qualifier("logTemplate")
    protected HibernateTemplate singleTemplate;
    @Autowired
    @Qualifier("logTransactionTemplate")
    protected TransactionTemplate singleTransactionTemplate;
    /**
     * Batch template pair: used for the batched inserts fed by runQueue and for the chunked
     * deletes in deleteDb; its JDBC batch size also sets batchSize.
     */
    @Autowired
    @Qualifier("logBatchTemplate")
    protected HibernateTemplate batchTemplate;
    @Autowired
    @Qualifier("logBatchTransactionTemplate")
    protected TransactionTemplate batchTransactionTemplate;
    /**
     * Converts bodies and message strings to bytes for the data files and back; the traced record
     * is passed along in both directions.
     */
    @Autowired
    protected DataSerializer<T> dataSerializer;
    @Autowired
    protected TraceLogStatistics traceLogStatistics;

    /**
     * Recovery files live in queuePath/<8-digit date>/<6-digit time>/; these patterns select those
     * two directory levels and skip any other entry.
     */
    protected final Pattern patternDate = Pattern.compile("\\d{8}");
    protected final Pattern patternTime = Pattern.compile("\\d{6}");
    /**
     * Reentrancy guards for the three scheduled tasks: each task claims its flag with getAndSet,
     * returns at once if a previous run still holds it, and clears it in finally.
     */
    private final AtomicBoolean statistics = new AtomicBoolean(false);
    private final AtomicBoolean delete = new AtomicBoolean(false);
    private final AtomicBoolean recovery = new AtomicBoolean(false);
    @Value("#{systemProperties['igate.logger.logPath']}")
    private String logPath;
    /**
     * Number of file contexts, and therefore the most saveTraceLog calls that can write payloads
     * at the same time; further callers block until a context is returned.
     */
    @Value("#{systemProperties['igate.logger.logFileCount']?:'1'}")
    private int logFileCount;
    @Value("#{systemProperties['igate.logger.bufferSize']?:'8192'}")
    private int bufferSize;
    /**
     * Capacity of logQueue; when it is full, saveTraceLog writes the record straight to a recovery
     * file instead.
     */
    @Value("#{systemProperties['igate.logger.queueSize']?:'5000'}")
    private int queueSize;
    @Value("#{systemProperties['igate.logger.queuePath']}")
    private String queuePath;
    /**
     * Chooses whether onQueueFull raises an error through ExceptionManager or only logs a warning.
     */
    @Value("#{systemProperties['igate.logger.queueFullException']?:'true'}")
    private boolean queueFullException;
    @Value("#{systemProperties['igate.logger.threadPool.saver']?:'job'}")
    private String saverThreadPool;
    /**
     * Milliseconds saveTraceLogDb waits for the saver pool; zero or less keeps the pool unset, so
     * batches are inserted on the runQueue thread with no time limit.
     */
    @Value("#{systemProperties['igate.logger.waitDb']?:'3000'}")
    private long waitDb;
    /**
     * When false, the hourly purge removes only old data files and leaves database rows in place.
     */
    @Value("#{systemProperties['igate.logger.deleteDb']?:'true'}")
    private boolean deleteDb;

    /**
     * Maximum records per insert batch and per delete chunk; set in initialize.
     */
    private int batchSize;
    private BlockingQueue<T> logQueue;
    /**
     * True while offers keep failing, so onQueueFull fires only for the first refused record of
     * each full spell; a successful offer resets it.
     */
    private volatile boolean queueFulled;
    /**
     * Maps a minute key, the first 16 characters of a record's logDateTime, to the wall-clock
     * millis of the last successful database save in that minute; 0L marks a minute as due at
     * once. Savers write it and createStatistics consumes it.
     */
    private Map<String, Long> savedLogTimes = Collections.synchronizedMap(new HashMap<String, Long>());

    private ThreadPoolExecutor saverExecutor;

    /**
     * Pool of file contexts; a writer takes one and must always put it back.
     */
    private BlockingQueue<TraceLogFileContext> fileContextQueue;

    private ScheduledFuture<?> recoveryFuture;
    private ScheduledFuture<?> deleteFuture;
    private ScheduledFuture<?> statisticsFuture;

    /**
     * Main data files are named <10 digits>-<digits>.dat; runDelete compares group 1 against the
     * cutoff.
     */
    private Pattern pattern = Pattern.compile("(\\d{10})-\\d+\\.dat");

    public TraceLogDbFile(Class<T> traceLogClass) {
        super(traceLogClass);
    }

    public String getLogPath() {
        return logPath;
    }

    public int getLogFileCount() {
        return logFileCount;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public String getQueuePath() {
        return queuePath;
    }

    public boolean isQueueFullException() {
        return queueFullException;
    }

    public String getSaverThreadPool() {
        return saverThreadPool;
    }

    public boolean isDeleteDb() {
        return deleteDb;
    }

    @PostConstruct
    @Override
    public void initialize() throws Exception {
        // Uses the Hibernate JDBC batch size; if it is zero or negative, falls back to the system
        // property igate.datasource.log.batchSize, or 4000 when that is absent.
        batchSize = batchTemplate.getSessionFactory().getSessionFactoryOptions().getJdbcBatchSize();
        if (0 >= batchSize) {
            batchSize = Integer.getInteger("igate.datasource.log.batchSize", 4000);
        }
        logQueue = new ArrayBlockingQueue<T>(queueSize);

        // 통계테이블
        DetachedCriteria criteria = DetachedCriteria.forClass(LogStats.class);
        // Fetches at most one row, the newest statistics minute already stored for this instance,
        // below the fixed upper bound in the filter.
        criteria.add(Restrictions.lt("pk.logDateTime", "9999-12-31 23:59"));
        criteria.add(Restrictions.eq("pk.logInstanceId", iGateInstance.getInstanceId()));
        criteria.addOrder(Order.desc("pk.logDateTime"));
        List<LogStats> list = (List<LogStats>) singleTemplate.findByCriteria(criteria, -1, 1);
        if (!list.isEmpty()) {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
            // Rebuilds pending minutes: start at the minute after the latest stored one, but never
            // earlier than now minus the log duration truncated to the hour. Each minute up to,
            // but not including, the current minute gets 0L so the next statistics tick handles
            // it. Example: latest stored 10:15, now 10:20, gives keys 10:16 through 10:19.
            LocalDateTime localDateTimeNow = LocalDateTime.now().minusDays(getLogDuration()).truncatedTo(ChronoUnit.HOURS);
            LocalDateTime localDateTimeSaved = LocalDateTime.parse(list.get(0).getPk().getLogDateTime(), dateTimeFormatter);
            localDateTimeSaved = 0 > localDateTimeSaved.compareTo(localDateTimeNow) ? localDateTimeNow : localDateTimeSaved.plusMinutes(1);
            localDateTimeNow = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
            for ( ; 0 > localDateTimeSaved.compareTo(localDateTimeNow); localDateTimeSaved = localDateTimeSaved.plusMinutes(1)) {
                savedLogTimes.put(localDateTimeSaved.format(dateTimeFormatter), 0L);
            }
            // The end bound is re-read on every pass, so this adds any minutes that ended while
            // the first loop ran.
            for ( ; 0 > localDateTimeSaved.compareTo(LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)); localDateTimeSaved = localDateTimeSaved.plusMinutes(1)) {
                savedLogTimes.put(localDateTimeSaved.format(dateTimeFormatter), 0L);
            }
        }

        // Executor
        if (0 < waitDb && !StringUtils.isBlank(saverThreadPool)) {
            saverExecutor = threadPoolManager.getThreadPoolExecutor(saverThreadPool);
        }

        mainFileSystem = new File(logPath);
        queueFileSystem = new File(queuePath);
        mainFileSystem.mkdirs();
        queueFileSystem.mkdirs();

        // Capacity equals logFileCount, so returning a context with offer in saveTraceLog always
        // has room.
        fileContextQueue = new ArrayBlockingQueue<TraceLogFileContext>(logFileCount);

        super.initialize();

        // 작업 준비
        for (int idx = 0; idx < logFileCount; idx++) {
            // Each context gets its own 1-based index and a direct buffer of bufferSize bytes.
            fileContextQueue.add(new TraceLogFileContext(logger, mainFileSystem, idx + 1, ByteBuffer.allocateDirect(bufferSize)));
        }
        // runQueue runs until isReceiving turns false; all three periodic tasks start without
        // delay.
        ThreadPoolManager.executorService.execute(() -> runQueue());
        statisticsFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> createStatistics(), 0L, 1L, TimeUnit.SECONDS);
        recoveryFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> runRecovery(), 0L, 1L, TimeUnit.SECONDS);
        deleteFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(() -> runDelete(), 0L, 1L, TimeUnit.HOURS);
    }

    @Override
    public String getMessage(T onlineTraceLog) throws RemoteException {
        // The message bytes follow the body in the same file, so it skips offset plus bodySize and
        // reads messageSize bytes; the cast holds because saveTraceLog serializes the message from
        // a String.
        try (FileInputStream fis = new FileInputStream(onlineTraceLog.getFileName())) {
            fis.skip(onlineTraceLog.getFileOffset() + onlineTraceLog.getBodySize());

            return (String) dataSerializer.deserialize(IOUtils.toByteArray(fis, onlineTraceLog.getMessageSize()), onlineTraceLog);
        } catch (Throwable th) {
            // Any failure, including a missing or truncated file, is logged and rethrown as a
            // RemoteException carrying EGCM0011 with the file name.
            String message = MessageGenerator.getMessage("EGCM0011",
                    "[EGCM0011] IO Error at file {0} : {1}",
                    new Object[] {
                            onlineTraceLog.getFileName(),
                            th.toString(),
                    });
            if (logger.isWarnEnabled()) {
                logger.warn(message, th);
            }

            throw new RemoteException(message, th);
        }
    }

    @Override
    public Object getBody(T onlineTraceLog) throws RemoteException {
        // A bodySize of zero or less means saveTraceLog stored no body for this record.
        if (0 >= onlineTraceLog.getBodySize()) {
            return null;
        }

        try (FileInputStream fis = new FileInputStream(onlineTraceLog.getFileName())) {
            // The body starts exactly at the recorded offset and spans bodySize bytes.
            fis.skip(onlineTraceLog.getFileOffset());

            return dataSerializer.deserialize(IOUtils.toByteArray(fis, onlineTraceLog.getBodySize()), onlineTraceLog);
        } catch (Throwable th) {
            String message = MessageGenerator.getMessage("EGCM0011",
                    "[EGCM0011] IO Error at file {0} : {1}",
                    new Object[] {
                            onlineTraceLog.getFileName(),
                            th.toString(),
                    });
            if (logger.isWarnEnabled()) {
                logger.warn(message, th);
            }

            throw new RemoteException(message, th);
        }
    }

    @PreDestroy
    @Override
    public void shutdown() {
        // cancel(true) interrupts a running task; runRecovery checks the interrupt flag between
        // files.
        if (null != statisticsFuture) {
            statisticsFuture.cancel(true);
        }
        if (null != deleteFuture) {
            deleteFuture.cancel(true);
        }
        if (null != recoveryFuture) {
            recoveryFuture.cancel(true);
        }
        super.shutdown();
    }

    /**
     * Batching loop on one thread: a batch is flushed when it reaches batchSize, when a poll finds
     * nothing more, or when receiving stops. Example with batchSize 4000 and ten queued records:
     * ten non-blocking polls fill the list, the eleventh returns null, and the ten are saved. With
     * an empty list it waits up to one second so a stop is noticed.
     */
    protected void runQueue() {
        ArrayList<T> list = new ArrayList<T>(batchSize);

        while (isReceiving()) {
            try {
                int size = list.size();
                T traceLog;
                try {
                    traceLog = (0 >= size) ? logQueue.poll(1L, TimeUnit.SECONDS) : logQueue.poll();
                } catch (InterruptedException ie) {
                    traceLog = null;
                }
                if (null != traceLog) {
                    list.add(traceLog);
                    size++;
                } else if (0 >= size) {
                    continue;
                }
                // Keeps collecting only while the last poll returned a record, the batch has room
                // and receiving continues.
                if (size < batchSize && null != traceLog && isReceiving()) {
                    continue;
                }
                // Warns when the backlog left in the queue is larger than one batch.
                int queueSize = logQueue.size();
                if (batchSize < queueSize) {
                    if (logger.isWarnEnabled()) {
                        MessageLog.warn(logger, "WGTL0010", "[WGTL0010] Queueing trace logs : {0}", new Object[] {Integer.toString(queueSize)});
                    }
                }

                // saveTraceLogDb clears the list in every case, so the same list is reused for the
                // next batch.
                saveTraceLogDb(list);
            } catch (Throwable t) {
                // Errors are logged and handed to ExceptionManager, and the loop keeps running.
                if (logger.isErrorEnabled()) {
                    logger.error(t.getMessage(), t);
                }
                ExceptionManager.handleException(t);
            }
        }
        // After receiving stops, queued records are not inserted but written as recovery files in
        // chunks of batchSize, leaving them for runRecovery.
        while (!logQueue.isEmpty()) {
            if (list.size() >= batchSize) {
                writeTraceLog(list);
                list.clear();
            }
            list.add(logQueue.poll());
        }
        writeTraceLog(list);
    }

    /**
     * Replays recovery files every second, walking queuePath date, then time directories, then
     * *.err files. A file that fails to read or save is kept and retried on the next run.
     */
    protected void runRecovery() {
        if (recovery.getAndSet(true)) return;
        try {
            try (DirectoryStream<Path> dateStream = Files.newDirectoryStream(queueFileSystem.toPath(), (entry) -> {
                        return Files.isDirectory(entry) && patternDate.matcher(entry.getFileName().toString()).matches();
                    })) {
                for (Path pathDate : dateStream) {
                    try (DirectoryStream<Path> timeStream = Files.newDirectoryStream(pathDate, (entry) -> {
                        return Files.isDirectory(entry) && patternTime.matcher(entry.getFileName().toString()).matches();
                    })) {
                        for (Path pathTime : timeStream) {
                            try (DirectoryStream<Path> errStream = Files.newDirectoryStream(pathTime, "*.err")) {
                                for (Path path : errStream) {
                                    boolean success = true;
                                    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path.toFile()))) {
                                        // Each file holds one record saved in its own transaction;
                                        // saveTraceLogDb swallows integrity violations, so a
                                        // record already in the database, for example from a batch
                                        // that finished after its wait timed out, still counts as
                                        // success and its file is removed.
                                        saveTraceLogDb((T) ois.readObject());
                                    } catch (Throwable t) {
                                        success = false;
                                        if (logger.isWarnEnabled()) {
                                            logger.warn(t.getMessage(), t);
                                        }
                                    }
                                    if (success) {
                                        Files.delete(path);
                                    }
    
                                    // Thread.interrupted clears the flag and leaves only the loop
                                    // over files of the current time directory.
                                    if (Thread.interrupted()) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            if (logger.isWarnEnabled()) {
                logger.warn(t.getMessage(), t);
            }
        } finally {
            recovery.set(false);
        }
    }

    /**
     * Hourly purge of data files and, when deleteDb is set, database rows older than the log
     * duration.
     */
    protected void runDelete() {
        if (delete.getAndSet(true)) return;
        try {
            // Cutoff in epoch millis: now minus the log duration, truncated to the hour.
            long deleteTime = ZonedDateTime.now().minusDays(getLogDuration()).truncatedTo(ChronoUnit.HOURS).toEpochSecond() * 1000;
            String oldFileName = PatternUtils.dateFormatStandard.format(deleteTime).substring(0, 10);
            try (Stream<Path> entries = Files.list(mainFileSystem.toPath())) {
                entries.filter(entry -> Files.isRegularFile(entry))
                    .filter(path -> {
                        Matcher matcher = pattern.matcher(path.getFileName().toString());
                        // Deletes a data file only when its 10-digit prefix sorts strictly before
                        // the first ten characters of the formatted cutoff; the delete result is
                        // ignored.
                        return matcher.matches() && 0 < oldFileName.compareTo(matcher.group(1));
                    })
                    .forEach(path -> path.toFile().delete()
                    );
            }
            if (deleteDb) {
                deleteDb(PatternUtils.dateFormatConverter.format(deleteTime));
            }
        } catch (Throwable t) {
            if (logger.isWarnEnabled()) {
                logger.warn(t.getMessage(), t);
            }
        } finally {
            delete.set(false);
        }
    }

    /**
     * Runs each second and hands minutes with no save for over 60 seconds to the statistics
     * builder.
     */
    protected void createStatistics() {
        if (statistics.getAndSet(true)) return;
        List<String> logTimes = new LinkedList<>();
        try {
            long curr = System.currentTimeMillis();
            // Iterates over a copy of the keys so concurrent puts by savers do not disturb the
            // loop.
            for (String savedLogTime : savedLogTimes.keySet().toArray(new String[0])) {
                Long timestamp = savedLogTimes.remove(savedLogTime);
                // Example: last save at 100000 ms and curr at 161000 gives 61000, above 60000, so
                // the minute is due; a 0L entry is always due.
                if (60000L < curr - timestamp) {
                    logTimes.add(savedLogTime);
                } else {
                    // putIfAbsent keeps a newer timestamp that a saver put after the remove, so
                    // that minute waits again.
                    savedLogTimes.putIfAbsent(savedLogTime, timestamp);
                }
            }
            // Empty recovery directories for the due minutes are removed before their statistics
            // are built.
            deleteRecoveryDirectories(logTimes);
            traceLogStatistics.createStatistics(logTimes);
        } catch (Throwable t) {
            if (logger.isWarnEnabled()) {
                logger.warn(t.getMessage(), t);
            }
            // On failure the due minutes are put back with 0L so the next tick retries them.
            for (String savedLogTime : logTimes) {
                savedLogTimes.putIfAbsent(savedLogTime, 0L);
            }
        } finally {
            statistics.set(false);
        }
    }

    /**
     * Stores the payload in a data file, records its location on the entity, clears the payload
     * and queues the entity for the database. A file write failure is reported but the record is
     * still queued without its location sizes.
     */
    @Override
    protected void saveTraceLog(final T traceLog) {
        Object data = traceLog.getData();
        final byte[] body;
        final byte[] message;
        if (null != data) {
            // Body를 저장하지 않거나 메시지만 저장하는 경우 body를 null로 지정.
            body = (!isSaveBody()) ? null : dataSerializer.serialize(data, traceLog);
            String messageString;
            try {
                // A message string is parsed when bodies are not saved or when messages are also
                // wanted; a parse failure only drops the message.
                messageString = ((!isSaveBody() || isSaveMessage())) ? parseMessage(traceLog, data) : null;
            } catch (RemoteException e) {
                messageString = null;
                if (logger.isWarnEnabled()) {
                    logger.warn(e.getMessage(), e);
                }
            }
            message = (null != messageString) ? dataSerializer.serialize(messageString, traceLog) : null;
        } else {
            body = null;
            message = null;
        }

        long curr = System.currentTimeMillis();

        try {
            // Blocks until a context is free, which bounds concurrent writers to logFileCount.
            TraceLogFileContext traceLogFileContext = fileContextQueue.take();
            try {
                // checkNext runs with this save time before the file name and position are read,
                // so both describe where this record's bytes are written.
                traceLogFileContext.checkNext(curr);
                traceLog.setFileName(traceLogFileContext.currentFile.getAbsolutePath());
                // The body is written at this offset and the message right after it, which is the
                // layout getBody and getMessage read.
                traceLog.setFileOffset(traceLogFileContext.currentFileChannel.position());
                if (null != body) {
                    traceLog.setBodySize(body.length);
                    traceLogFileContext.saveTraceLogFile(body);
                }
                if (null != message) {
                    traceLog.setMessageSize(message.length);
                    traceLogFileContext.saveTraceLogFile(message);
                }
            } finally {
                // Returned in finally so a write failure cannot shrink the pool.
                fileContextQueue.offer(traceLogFileContext);
            }
        } catch (Throwable t) {
            if (logger.isErrorEnabled()) {
                logger.error(t.getMessage(), t);
            }
            ExceptionManager.handleException(t);
        }
        // Dropping the payload keeps it out of the queue, the recovery files and the database
        // entity.
        traceLog.setData(null);

        // When the queue refuses the record, it is written to a recovery file at once and picked
        // up later by runRecovery.
        if (!logQueue.offer(traceLog)) {
            List<T> list = new ArrayList<T>(1);
            list.add(traceLog);
            writeTraceLog(list);

            if (!queueFulled) {
                onQueueFull(traceLog);
                queueFulled = true;
            }
        } else {
            queueFulled = false;
        }
    }

    /**
     * Inserts a batch, through the saver pool with a waitDb timeout when one is set, and writes
     * the whole batch to recovery files if the wait fails or times out.
     */
    protected void saveTraceLogDb(final Collection<T> list) {
        try {
            if (null != saverExecutor) {
                // Copied because the finally block clears the caller's list while a timed-out task
                // may still be running.
                final List<T> batch = new ArrayList<T>(list);
                saverExecutor.submit(() -> {
                    executeBatch(batch);
                }).get(waitDb, TimeUnit.MILLISECONDS);
            } else {
                executeBatch(list);
            }
        } catch (Throwable th) {
            // After a timeout the task may still finish and insert; recovery then hits duplicates,
            // which saveTraceLogDb ignores.
            writeTraceLog(list);
        } finally {
            list.clear();
        }
    }

    /**
     * Saves one record in its own transaction and flushes so constraint errors surface inside it.
     */
    protected void saveTraceLogDb(final T traceLog) {
        try {
            traceLog.setSaveTimestamp(new Timestamp(System.currentTimeMillis()));
            singleTransactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    singleTemplate.save(traceLog);
                    singleTemplate.flush();

                    return null;
                }
            });
            // Marks the record's minute as saved now, delaying its statistics by at least 60
            // seconds.
            savedLogTimes.put(traceLog.getPk().getLogDateTime().substring(0, 16), System.currentTimeMillis());
        } catch (DataIntegrityViolationException dive) {
            // Integrity violations are ignored.
            return;
        }
    }

    /**
     * Inserts the whole collection in one transaction with a shared save timestamp, then marks
     * each record's minute; any failure sends the whole collection to recovery files.
     */
    protected void executeBatch(final Collection<T> list) {
        try {
            // Timing slots exist only with debug logging: start, and end of flush.
            final long[] times = logger.isDebugEnabled() ? new long[2] : null;
            if (null != times) {
                times[0] = System.currentTimeMillis();
            }
    
            batchTransactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    batchTemplate.executeWithNativeSession(new HibernateCallback<Object>() {
                        @Override
                        public Object doInHibernate(Session session) throws HibernateException {
                            Timestamp saveTimestamp = new Timestamp(System.currentTimeMillis());
                            for (T t : list) {
                                t.setSaveTimestamp(saveTimestamp);
                                session.save(t);
                            }
                            session.flush();
    
                            if (null != times) {
                                times[1] = System.currentTimeMillis();
                            }
    
                            return null;
                        }
                    });

                    return null;
                }
            });
    
            // Minutes are marked only after the commit succeeded.
            long curr = System.currentTimeMillis();
            for (T t : list) {
                savedLogTimes.put(t.getPk().getLogDateTime().substring(0, 16), curr);
            }

            if (null != times) {
                // Insert time is flush end minus start; commit time is now minus flush end.
                MessageLog.debug(logger, "DGTL0011", "[DGTL0011] Saved trace logs. Insert({0}), Commit({1}), Count({2})", new Object[] {Long.toString(times[1] - times[0]), Long.toString(curr - times[1]), Integer.toString(list.size())});
            }
        } catch (Throwable th) {
            writeTraceLog(list);
            if (logger.isErrorEnabled()) {
                MessageLog.error(logger, th, "EGTL0012", "[EGTL0012] Fail to save trace logs", new Object[] {});
            }
        }
    }

    /**
     * Writes each record as one Java-serialized file. The logDateTime must have the yyyy-MM-dd
     * HH:mm:ss.SSS layout the substrings assume, giving queuePath/yyyyMMdd/HHmmss/SSS-<logId>.err.
     * A write failure is only logged, so that record is lost.
     */
    protected void writeTraceLog(Collection<T> list) {
        for (T traceLog : list) {
            String name = traceLog.getPk().getLogDateTime();
            String logDate = name.substring(0, 4) + name.substring(5, 7) + name.substring(8, 10);
            String logTime = name.substring(11, 13) + name.substring(14, 16) + name.substring(17, 19);
            File file = new File(queueFileSystem, logDate);
            // mkdir results are ignored; an existing directory is fine.
            file.mkdir();
            file = new File(file, logTime);
            file.mkdir();
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(file, name.substring(20, 23) + "-" + traceLog.getPk().getLogId() + ".err")))) {
                oos.writeObject(traceLog);
            } catch (Throwable t) {
                if (logger.isWarnEnabled()) {
                    logger.warn(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Reports a full queue; the record itself was already written to a recovery file.
     */
    protected void onQueueFull(T traceLog) {
        if (queueFullException) {
            IGateException ex = new IGateException("EGCM0043", "[EGCM0043] trace log queue full", new Object[] {});
            if (logger.isErrorEnabled()) {
                logger.error(ex.getMessage(), ex);
            }
            ExceptionManager.handleException(ex);
        } else {
            if (logger.isWarnEnabled()) {
                MessageLog.warn(logger, "EGCM0043", "[EGCM0043] trace log queue full", new Object[] {});
            }
        }
    }

    /**
     * Deletes this instance's rows whose logDateTime is before the cutoff, in chunks of at most
     * batchSize per transaction, until none are left.
     */
    protected void deleteDb(String logDateTime) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(traceLogClass);
        // Only the primary keys are selected, and the transformer wraps each one in a fresh entity
        // holding just its pk, which is enough for deleteAll.
        detachedCriteria.setProjection(Projections.id());
        detachedCriteria.setResultTransformer(new BasicTransformerAdapter() {
            private static final long serialVersionUID = -3784845359574539771L;

            @Override
            public Object transformTuple(Object[] tuple, String[] aliases) {
                try {
                    @SuppressWarnings("unchecked")
                    T traceLog = (T) traceLogClass.newInstance();
                    traceLog.setPk((LogPK) tuple[0]);

                    return traceLog;
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        detachedCriteria.add(Restrictions.lt("pk.logDateTime", logDateTime));
        detachedCriteria.add(Restrictions.eq("logInstanceId", iGateInstance.getInstanceId()));

        // Always reads from the first row, since rows deleted in the previous chunk no longer
        // match.
        while (true) {
            final List<?> list = batchTemplate.findByCriteria(detachedCriteria, -1, batchSize);
            if (list.isEmpty()) {
                break;
            }

            batchTransactionTemplate.execute(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    batchTemplate.deleteAll(list);
                    return null;
                }
            });
        }
    }

    /**
     * For each minute key, removes the time directories of that minute under its date directory.
     * Files.delete fails on a directory that still holds .err files; the failure is only logged,
     * so unrecovered records stay on disk.
     */
    protected void deleteRecoveryDirectories(List<String> logTimes) {
        for (String name : logTimes) {
            String logDate = name.substring(0, 4) + name.substring(5, 7) + name.substring(8, 10);
            Path pathDate = (new File(queueFileSystem, logDate)).toPath();
            if (!Files.exists(pathDate)) continue;
            // Turns the minute key into an HHmm prefix, for example 10:16 into 1016, which matches
            // every seconds directory of that minute.
            String logTime = name.substring(11, 13) + name.substring(14);
            try (DirectoryStream<Path> timeStream = Files.newDirectoryStream(pathDate, (entry) -> {
                return Files.isDirectory(entry) && entry.getFileName().toString().startsWith(logTime);
            })) {
                for (Path pathTime : timeStream) {
                    try {
                        Files.delete(pathTime);
                    } catch (Throwable t) {
                        if (logger.isWarnEnabled()) {
                            logger.warn(t.getMessage(), t);
                        }
                    }
                }
            } catch (Throwable t) {
                if (logger.isWarnEnabled()) {
                    logger.warn(t.getMessage(), t);
                }
            }
        }
    }
}
