/*
 * Builds trace records at each stage of an adapter call and ships them to logging instances over
 * TCP, spooling to disk anything that cannot be queued or sent. execute turns a call into a record
 * through makeLogEntry and offers it to a bounded in-memory deque. Sender threads started in
 * afterPropertiesSet drain that deque over sockets, while a once-a-second recovery task reloads
 * spooled files from queueDir back into it. writeTraceLogError is the one path to disk, and
 * writeLock keeps it from racing recovery. destroy, after afterPropertiesSet, stops recovery,
 * signals the senders and waits a bounded time while they spool their remaining queue.
 */
package com.quaredex.igate.activity.adapter;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.Connector;
import com.quaredex.igate.context.Context;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.context.PropertyContext;
import com.quaredex.igate.context.TransactionContext;
import com.quaredex.igate.context.TransactionContextBean;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueArray;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.log.AbstractTraceLog;
import com.quaredex.igate.repository.log.FileRepository;
import com.quaredex.igate.repository.log.LogPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.rule.activity.AbstractActivity;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.orm.hibernate5.HibernateTemplate;

public abstract class AbstractLoggingTrace<T extends AbstractTraceLog> extends AbstractActivity implements InitializingBean, DisposableBean {
    protected final String BATCH_LOG_FULL = "F";            // 전문반영(전체)
    protected final String BATCH_LOG_RANGE = "R";           // 전문반영(레인지)
    protected final String BATCH_LOG_NONE = "N";            // 전문반영안함

    /**
     * These match the yyyyMMdd and HHmmss directory names that writeTraceLogError creates, so
     * recovery only walks directories laid out by that method.
     */
    protected final Pattern patternDate = Pattern.compile("\\d{8}");
    protected final Pattern patternTime = Pattern.compile("\\d{6}");

    /**
     * Must have a public no-arg constructor, because createTraceLog instantiates it reflectively.
     */
    protected final Class<T> traceLogClass;
    protected final String instanceId;
    protected final TransactionContextBean transactionContextBean;

    // 동기화(쓰기와 복구가 진행되는 동작을 위함)
    protected final ReentrantLock writeLock = new ReentrantLock();
    /**
     * Set while runRecovery is running so that a second call returns at once instead of scanning
     * the same files.
     */
    private final AtomicBoolean recovery = new AtomicBoolean(false);

    /**
     * Spool root: the igate.trace.queue.dir system property, or else traceQueue/<instanceId> under
     * the igate.home property.
     */
    protected final File queueDir;

    /**
     * When true, a full queue is reported through ExceptionManager as an error; when false it is
     * only logged as a warning (see onQueueFull).
     */
    protected boolean saveQueueFullException = true;
    // 로그 큐
    private BlockingDeque<T> logQueue;
    // 큐가 full이 발생한 지점 설정
    private boolean queueFulled;
    // 복구 작업용 Executor
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Written by destroy and read by every sender thread on each loop pass, hence volatile.
     */
    private volatile boolean isStop;
    // socket thread
    private List<Thread> threadSender = new LinkedList<>();

    protected AbstractLoggingTrace(Activity meta, Class<T> clazz) {
        super(meta);

        this.traceLogClass = clazz;
        this.instanceId = IGateInstance.getInstance().getInstanceId();
        this.transactionContextBean = TransactionContextBean.getInstance();

        // Resolved once at construction, so changing the system property later has no effect on
        // this bean.
        this.queueDir = new File(System.getProperty("igate.trace.queue.dir", System.getProperty("igate.home") + File.separator + "traceQueue" + File.separator + instanceId));
    }

    /**
     * Final so subclasses cannot turn this into a per-use bean; the queue, sender threads and
     * recovery task exist once per bean.
     */
    @Override
    public final boolean isSingleton() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterPropertiesSet() throws Exception {
        // Capacity comes from igate.trace.queue.size, default 5000; offers beyond it fail and fall
        // through to the disk spool.
        logQueue = new LinkedBlockingDeque<>(Integer.getInteger("igate.trace.queue.size", 5000));

        queueDir.mkdirs();

        // Selects every meta instance whose instanceType is 'L'; each one that passes isSend gets
        // its own sender threads.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(Instance.class);
        detachedCriteria.add(Restrictions.eq("instanceType", 'L'));

        HibernateTemplate metaTemplate = (HibernateTemplate) Context.getApplicationContext().getBean("metaTemplate");

        // Numbers thread names across all instances, so two instances with two senders each give
        // LoggingTrace#1 to LoggingTrace#4.
        int index = 0;
        for (Instance instance : (List<Instance>) metaTemplate.findByCriteria(detachedCriteria)) {
            if (isSend(instance)) {
                int senderCount;
                try {
                    // A value that does not parse is reported and replaced by 1 rather than
                    // failing bean start-up.
                    senderCount = Integer.parseInt(System.getProperty("igate.trace.senderCount", "1"));
                } catch (Throwable e) {
                    if (logger.isWarnEnabled()) logger.warn(e.getMessage(), e);
                    ExceptionManager.handleException(new IGateActivityException(getId(), e, "EGRT0041", "[EGRT0041] The operation {0} was failed at the activity {1}({2})", new Object[] { "", "", getId() }));
                    senderCount = 1;
                }

                for (int i = 0; senderCount > i; i ++) {
                    // Each thread captures its instance and loops in runSender until destroy sets
                    // isStop.
                    Thread thread = new Thread(() -> runSender(instance), "LoggingTrace#" + (++index));
                    thread.start();

                    threadSender.add(thread);
                }
            }
        }

        // Recovery starts immediately and repeats every second, feeding spooled records back into
        // the queue for the senders.
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(() -> runRecovery(), 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Stops the recovery task first so it no longer refills the queue, then stops and waits for
     * the senders.
     */
    @Override
    public void destroy() throws Exception {
        if (null != scheduledFuture) {
            scheduledFuture.cancel(true);
        }

        scheduledExecutorService.shutdown();

        // Senders notice this within about a second, since their poll times out after one second.
        isStop = true;
        // One shared deadline covers all joins: with the default 5000 ms, if the first thread
        // takes 3000 ms the next gets at most 2000 ms, and later threads are skipped once the
        // deadline passes.
        long timeoutMillis = System.currentTimeMillis() + Integer.getInteger("igate.trace.timeout", 5000);
        for (Thread thread : threadSender) {
            long timeMillis = System.currentTimeMillis();
            if (timeMillis >= timeoutMillis) {
                break;
            }

            thread.join(timeoutMillis - timeMillis);
        }
    }

    /**
     * Expects args as log code, AdapterParameter and a Throwable that may be null. Any failure is
     * logged and reported, never thrown, and the result is always 0.
     */
    public int execute(Object... args) throws IGateException {
        try {
            T traceLog = makeLogEntry((String)args[0], (AdapterParameter)args[1], (Throwable)args[2]);
            // A null record means makeLogEntry decided this stage is switched off, so nothing is
            // queued.
            if (null != traceLog) {

                // When the deque is full the record goes straight to the disk spool, from which
                // recovery reloads it later.
                if (! logQueue.offer(traceLog)) {
                    writeTraceLogError(traceLog);

                    // onQueueFull fires once per run of failed offers; the flag resets on the next
                    // successful offer, so a later overflow reports again.
                    if (! queueFulled) {
                        onQueueFull(traceLog);
                        queueFulled = true;
                    }

                } else {
                    queueFulled = false;
                }

            }

        } catch (Throwable t) {
            if (logger.isErrorEnabled()) logger.error(t.getMessage(), t);
            ExceptionManager.handleException(new IGateActivityException(getId(), t, "EGRT0041", "[EGRT0041] The operation {0} was failed at the activity {1}({2})", new Object[] { "", "", getId() }));
        }

        return 0;
    }

    /**
     * No sender is started in local debug mode or when logger.port is missing or not positive,
     * since the default is -1.
     */
    protected boolean isSend(Instance instance) {
        return !IGateInstance.isLocalDebug() && 0 < (int)instance.getProperty("logger.port", -1);
    }

    /**
     * Keeps one socket to the given instance, sending one record at a time and waiting for a
     * one-byte reply before taking the next. On exit it closes the socket and spools whatever is
     * left in the queue.
     */
    protected void runSender(Instance instance) {
        int timeoutMillis = Integer.getInteger("igate.trace.timeout", 5000);
        Socket socket = null;
        InputStream socketIn = null;
        OutputStream socketOut = null;

        // normal is true until the first failure after a good connect; doRecovery marks the
        // retrying phase. Together they limit the warning log to the first failure of each outage.
        boolean normal = true;
        boolean doRecovery = false;
        // Holds the time of the last connect attempt and is later reused to compute how long to
        // back off.
        long sleepMillis = 0;

        while (! isStop) {
            try {
                // A null socket means either the first pass or a failure closed it; either way a
                // new connection is opened and both flags reset.
                if (null == socket) {
                    sleepMillis = System.currentTimeMillis();
                    socket = new Socket();
                    // Binds locally to this gateway's own address on an ephemeral port before
                    // connecting.
                    socket.bind(new InetSocketAddress(InetAddress.getByName(IGateInstance.getInstance().getInstanceAddress()), 0));
                    // Connects to the instance's externalAddress property, falling back to its
                    // instance address, on logger.port, with the same timeout used for reads.
                    socket.connect(new InetSocketAddress(InetAddress.getByName(instance.getProperty("externalAddress", instance.getInstanceAddress())), (int) instance.getProperty("logger.port", -1)), timeoutMillis);
                    socket.setSoTimeout(timeoutMillis);
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true);

                    socketIn = socket.getInputStream();
                    socketOut = new BufferedOutputStream(socket.getOutputStream());

                    normal = true;
                    doRecovery = false;
                }

                // The one-second poll keeps the loop returning to the isStop check even when no
                // records arrive.
                T traceLog = logQueue.poll(1, TimeUnit.SECONDS);
                if (null == traceLog) {
                    continue;
                }

                try {
                    // Each record is sent as the byte 0xd5 followed by a fresh ObjectOutputStream,
                    // so every record carries its own stream header. That stream is left unclosed
                    // because closing it would close the socket's output.
                    socketOut.write(0xd5);
                    (new ObjectOutputStream(socketOut)).writeObject(traceLog);
                    socketOut.flush();

                    // Only the byte 0xa3 counts as success; any other byte, or end of stream (-1,
                    // which is not 0xa3 as a byte), fails the send.
                    byte ack = (byte) socketIn.read();
                    if ((byte) 0xa3 != ack) {
                        throw new IOException("Ack:[" + ack + "]");
                    }

                } catch (Throwable e) {
                    // The unacknowledged record goes back to the head of the deque so it is sent
                    // next, keeping order; if the deque is full it is spooled instead. The rethrow
                    // then closes the socket.
                    if (! logQueue.offerFirst(traceLog)) {
                        writeTraceLogError(traceLog);
                    }
                    throw e;
                }

            } catch (Throwable e) {
                if (normal && !doRecovery && logger.isWarnEnabled()) logger.warn(e.getMessage(), e);

                if (null != socket) {
                    try {
                        socket.close();
                        socket = null;

                    } catch (Throwable e2) {
                        if (logger.isWarnEnabled()) logger.warn(e2.getMessage(), e2);

                    } finally {
                        socket = null;
                    }
                }

                // The first failure after a good connection reconnects at once without sleeping.
                if (normal) {
                    // 첫 실패는 대기 없이 바로 재접속
                    normal = false;
                    continue;

                } else {
                    // From the second consecutive failure on, each retry waits, and no further
                    // warnings are logged until a connect succeeds.
                    doRecovery = true;

                }

                // Waits until the timeout has passed since the last connect attempt: an attempt at
                // 1000 with timeout 5000 failing at 2000 gives 1000 - (2000 - 5000) = 4000 ms of
                // sleep.
                if (0 < (sleepMillis = sleepMillis - (System.currentTimeMillis() - timeoutMillis))) {
                    try {
                        Thread.sleep(sleepMillis);

                    } catch (Throwable e3) {
                        if (logger.isWarnEnabled()) logger.warn(e3.getMessage(), e3);
                    }
                }
            }
        }

        if (null != socket) {
            try {
                socket.close();
                socket = null;

            } catch (Throwable e) {
                if (logger.isWarnEnabled()) logger.warn(e.getMessage(), e);

            } finally {
                socket = null;
            }
        }

        T traceLog;
        // Records this sender never delivered are spooled to disk so that recovery can resend them
        // after a restart.
        while (null != (traceLog = logQueue.poll())) {
            writeTraceLogError(traceLog);
        }
    }

    @SuppressWarnings("unchecked")
    protected void runRecovery() {
        if (recovery.getAndSet(true)) {
            // 이미 동작중이면, 종료
            return;
        }

        // Only directories whose names match exactly eight or six digits are visited; other
        // entries in the spool are ignored.
        try (DirectoryStream<Path> pathDate = Files.newDirectoryStream(queueDir.toPath(), (path) -> Files.isDirectory(path) && patternDate.matcher(path.getFileName().toString()).matches())) {
            for (Path path1 : pathDate) {
                boolean deleteDate = true;

                try (DirectoryStream<Path> pathTime = Files.newDirectoryStream(path1, (path) -> Files.isDirectory(path) && patternTime.matcher(path.getFileName().toString()).matches())) {

                    for (Path path2 : pathTime) {
                        boolean deleteTime = true;

                        // Held per time directory so writeTraceLogError cannot add a file while
                        // the directory is emptied and deleted.
                        writeLock.lock();
                        try {
                            try (DirectoryStream<Path> paths = Files.newDirectoryStream(path2, "*.err")) {

                                for (Path path3 : paths) {
                                    // Cancelling the task with interruption in destroy ends the
                                    // file loop here.
                                    if (Thread.interrupted()) {
                                        break;
                                    }

                                    try (ObjectInputStream oin = new ObjectInputStream(new FileInputStream(path3.toFile()))) {
                                        // A full queue stops this directory and keeps its
                                        // remaining files for the next pass one second later.
                                        if (!logQueue.offer((T) oin.readObject())) {
                                            deleteTime = false;
                                            break;
                                        }

                                    } catch (IOException | ClassNotFoundException e) {
                                        // An unreadable file is left in place and keeps its
                                        // directory; it is retried on every pass.
                                        deleteTime = false;
                                        if (logger.isWarnEnabled()) logger.warn(e.getMessage(), e);
                                        continue;
                                    }

                                    // Deleted only after the record is in the queue, so a crash
                                    // between the two steps can resend it but not lose it.
                                    Files.delete(path3);
                                }
                            }

                            // A kept time directory also keeps its date directory.
                            if (deleteTime) {
                                Files.delete(path2);
                            } else {
                                deleteDate = false;
                            }

                        } finally {
                            writeLock.unlock();
                        }
                    }
                }

                if (deleteDate) {
                    Files.delete(path1);
                }
            }

        } catch (Throwable e) {
            if (logger.isWarnEnabled()) logger.warn(e.getMessage(), e);
            ExceptionManager.handleException(e);

        } finally {
            // Cleared in finally so an exception does not block every later run.
            recovery.set(false);
        }
    }

    /**
     * Picks fields by the code's characters: the first gives the category ('S' or 'I'), the third
     * the stage, and the second, when 'T', selects file-size logging over table or message data.
     * Each stage can be switched off by an IgtOption.TraceLog property named like "S-R",
     * defaulting to on, and a switched-off stage returns null.
     */
    protected T makeLogEntry(String logCode, AdapterParameter param, Throwable t) {
        long time = System.currentTimeMillis();

        T traceLog = createTraceLog();
        Connector connector = param.getConnector();

        // Codes starting with 'S' or 'I' need at least three characters; a shorter one throws, and
        // execute catches and reports it.
        switch (logCode.charAt(0)) {
            case 'S':
                traceLog.setInterfaceId(TransactionContext.getValue("IID", (String)null));
                traceLog.setServiceId(TransactionContext.getValue("SID", (String)null));

                switch (logCode.charAt(2)) {
                    case 'S':
                        // For this stage, like the 'R' stage below, the timestamps and data come
                        // from setFileLogData.
                        if (!(boolean) PropertyContext.getValue("IgtOption.TraceLog", "S-S", true)) return null;
                        Timestamp timeBegin = makeTimestamp(param.getRequestStartTimestamp(), time);
                        traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timeBegin));
                        traceLog.setResponseCode((String) transactionContextBean.getContext("-Tran-Service-Response-Code"));

                        setFileLogData(logCode, param, time, traceLog);

                        break;

                    case 'I':
                        if (!(boolean) PropertyContext.getValue("IgtOption.TraceLog", "S-I", true)) return null;
                        Timestamp timeReceiveRequest = makeTimestamp(param.getRequestStartTimestamp(), time);
                        traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timeReceiveRequest));
                        traceLog.setExternalTransaction((String) transactionContextBean.getContext("-Tran-External-Transaction"));
                        traceLog.setExternalMessage((String) transactionContextBean.getContext("-Tran-External-Message"));
                        traceLog.setRequestTimestamp(timeReceiveRequest);
                        traceLog.setData(param.getRequestData());
                        break;

                    case 'R':
                        if (!(boolean) PropertyContext.getValue("IgtOption.TraceLog", "S-R", true)) return null;
                        Timestamp timeSendToService = makeTimestamp(param.getResponseEndTimestamp(), time);
                        traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timeSendToService));
                        traceLog.setResponseCode((String) transactionContextBean.getContext("-Tran-Service-Response-Code"));

                        setFileLogData(logCode, param, time, traceLog);

                        break;

                    case 'L':
                        if (!(boolean) PropertyContext.getValue("IgtOption.TraceLog", "S-L", true)) return null;

                        // Table or batch data is added for any second character except 'T'; the
                        // timing fields below are set either way.
                        if (logCode.charAt(1) != 'T') setTableLogData(param, traceLog);

                        Timestamp timeSendToLegacy = makeTimestamp(param.getRequestStartTimestamp(), time);
                        traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timeSendToLegacy));
                        traceLog.setRequestTimestamp(timeSendToLegacy);
                        traceLog.setResponseTimestamp(makeTimestamp(param.getRequestEndTimestamp(), time));
                        traceLog.setElapsedMillisecond((int)(traceLog.getResponseTimestamp().getTime() - traceLog.getRequestTimestamp().getTime()));

                        break;

                    case 'O':
                        // Besides the property switch, this stage is skipped when the context
                        // holds -Test-ReplyEmulated; the break sits inside the block so both skip
                        // cases reach return null.
                        if ((boolean) PropertyContext.getValue("IgtOption.TraceLog", "S-O", true)
                                && !transactionContextBean.isContext("-Test-ReplyEmulated")) {
                            Timestamp timeSendToExternal = makeTimestamp(param.getResponseEndTimestamp(), time);
                            traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timeSendToExternal));
                            traceLog.setExternalTransaction((String) transactionContextBean.getContext("-Tran-External-Transaction"));
                            traceLog.setExternalMessage((String) transactionContextBean.getContext("-Tran-External-Message"));
                            traceLog.setResponseCode((String) transactionContextBean.getContext("-Tran-Service-Response-Code"));
                            traceLog.setRequestTimestamp(makeTimestamp(param.getRequestStartTimestamp(), time));
                            traceLog.setResponseTimestamp(timeSendToExternal);
                            traceLog.setElapsedMillisecond((int) (traceLog.getResponseTimestamp().getTime() - traceLog.getRequestTimestamp().getTime()));
                            traceLog.setData(param.getResponseData());
                            break;
                        }
                        return null;

                    // An unknown stage still gets a log time of now so the record has a key time.
                    default: traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(time));
                }
                break;
            case 'I':
                traceLog.setInterfaceId(TransactionContext.getValue("IID", (String)null));

                // The 'I' category records no service id, unlike 'S'.
                switch (logCode.charAt(2)) {
                    case 'E':
                        if (!(boolean) PropertyContext.getValue("IgtOption.TraceLog", "I-E", true)) return null;
                        if (logCode.charAt(1) != 'T') setTableLogData(param, traceLog);
                        Timestamp timeBegin = makeTimestamp(param.getRequestStartTimestamp(), time);
                        traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timeBegin));
                        traceLog.setRequestTimestamp(timeBegin);
                        traceLog.setResponseTimestamp(makeTimestamp(param.getRequestEndTimestamp(), time));
                        traceLog.setElapsedMillisecond((int)(traceLog.getResponseTimestamp().getTime() - traceLog.getRequestTimestamp().getTime()));

                        break;

                    case 'I':
                        if (!(boolean) PropertyContext.getValue("IgtOption.TraceLog", "I-I", true)) return null;
                        Timestamp timeReceiveRequest =  makeTimestamp(param.getRequestStartTimestamp(), time);
                        traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timeReceiveRequest));
                        traceLog.setExternalTransaction((String)transactionContextBean.getContext("-Tran-External-Transaction"));
                        traceLog.setExternalMessage((String)transactionContextBean.getContext("-Tran-External-Message"));
                        traceLog.setRequestTimestamp(makeTimestamp(param.getRequestEndTimestamp(), time));
                        traceLog.setData(param.getRequestData());

                        break;

                    case 'R':
                        if (!(boolean) PropertyContext.getValue("IgtOption.TraceLog", "I-R", true)) return null;
                        Timestamp timeSendToService = makeTimestamp(param.getResponseEndTimestamp(), time);
                        traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timeSendToService));
                        traceLog.setResponseCode((String)transactionContextBean.getContext("-Tran-Service-Response-Code"));
                        setFileLogData(logCode, param, time, traceLog);

                        break;

                    case 'S':
                        if (!(boolean) PropertyContext.getValue("IgtOption.TraceLog", "I-S", true)) return null;
                        Timestamp timeSendToExternal = makeTimestamp(param.getRequestEndTimestamp(), time);
                        traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timeSendToExternal));
                        traceLog.setResponseCode((String)transactionContextBean.getContext("-Tran-Service-Response-Code"));
                        setFileLogData(logCode, param, time, traceLog);

                        break;

                    case 'O':
                        if (!(boolean) PropertyContext.getValue("IgtOption.TraceLog", "I-O", true)) return null;
                        Timestamp timeSendToLegacy = makeTimestamp(param.getResponseEndTimestamp(), time);
                        traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(timeSendToLegacy));
                        traceLog.setExternalTransaction((String)transactionContextBean.getContext("-Tran-External-Transaction"));
                        traceLog.setExternalMessage((String)transactionContextBean.getContext("-Tran-External-Message"));
                        traceLog.setResponseCode((String)transactionContextBean.getContext("-Tran-Service-Response-Code"));
                        traceLog.setRequestTimestamp(makeTimestamp(param.getRequestEndTimestamp(), time));
                        traceLog.setResponseTimestamp(makeTimestamp(param.getResponseStartTimestamp(), time));
                        traceLog.setElapsedMillisecond((int)(traceLog.getResponseTimestamp().getTime() - traceLog.getRequestTimestamp().getTime()));
                        traceLog.setData(param.getResponseData());

                        break;

                    default: traceLog.getPk().setLogDateTime(PatternUtils.dateFormatConverter.format(time));
                }

                break;
            // Any other first character sets no stage fields, only the common ones below.
            default:
                break;
        }

        // Common fields are filled for every code that was not skipped.
        traceLog.setTransactionId(TransactionContext.getValue("TID", (String)null));
        traceLog.setMessageId(TransactionContext.getValue("MID", (String)null));
        traceLog.setLogCode(logCode);
        traceLog.setInstanceId(instanceId);
        traceLog.setAdapterId(param.getAdapterId());

        // A connector's gateway instance id replaces the local instanceId set just above.
        if (null != connector) {
            traceLog.setInstanceId(connector.getIGateInstanceId());
            traceLog.setConnectorId(connector.getId());
        }

        traceLog.setSessionId(param.getSessionId());
        traceLog.setRemoteAddr(param.getRemoteAddr());

        // An exception stored on the parameter takes precedence over the one passed to execute.
        Throwable throwable = param.getException();
        if (null == throwable) {
            throwable = t;
        }

        // After unwrapping, an IGateException supplies its own code and timeout flag; any other
        // throwable records only its toString and a timeout of 'N'.
        if (null != throwable) {
            throwable = ExceptionManager.unwrapException(throwable);
            if (throwable instanceof IGateException) {
                traceLog.setExceptionCode(((IGateException)throwable).code);
                traceLog.setExceptionMessage(throwable.getMessage());
                traceLog.setTimeoutYn(((IGateException)throwable).timeout ? 'Y' : 'N');

            } else {
                traceLog.setExceptionMessage(throwable.toString());
                traceLog.setTimeoutYn('N');
            }

        } else {
            traceLog.setTimeoutYn('N');
        }

        return traceLog;
    }

    /**
     * Reflective construction can throw checked exceptions; those are wrapped in a
     * RuntimeException while runtime exceptions pass through unchanged.
     */
    protected T createTraceLog() {
        try {
            T traceLog = traceLogClass.newInstance();
            // The key starts with a null log time, which makeLogEntry fills in, and a random UUID
            // as the log id.
            traceLog.setPk(new LogPK(null, UUID.randomUUID().toString()));
            return traceLog;

        } catch (RuntimeException e) {
            throw e;

        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);

        }
    }

    /**
     * A missing stage time falls back to the time captured once at the start of makeLogEntry, so
     * all fallbacks in one record agree.
     */
    protected Timestamp makeTimestamp(Date date, long currentTimeMillis) {
        return new Timestamp(null != date ? date.getTime() : currentTimeMillis);
    }

    /**
     * With 'T' as the second character it records the request window and the file length, so the
     * request data must be a FileRepository. Otherwise the code after its first character picks
     * the fields.
     */
    protected void setFileLogData(String logCode, AdapterParameter param, long now, T traceLog) {

        if (logCode.charAt(1) == 'T') {

            traceLog.setRequestTimestamp(makeTimestamp(param.getRequestStartTimestamp(), now));
            traceLog.setResponseTimestamp(makeTimestamp(param.getRequestEndTimestamp(), now));
            traceLog.setElapsedMillisecond((int)(traceLog.getResponseTimestamp().getTime() - traceLog.getRequestTimestamp().getTime()));
            traceLog.setBatchMessageSize(((FileRepository) param.getRequestData()).getFileLength());

        } else {

            // Only codes whose tail is exactly "FS" or "FR" match: "SFS" logs the request window
            // and request data, "IFR" the response window and response data; any other tail sets
            // nothing.
            switch(logCode.substring(1)) {
            case "FS":
                traceLog.setRequestTimestamp(makeTimestamp(param.getRequestStartTimestamp(), now));
                traceLog.setResponseTimestamp(makeTimestamp(param.getRequestEndTimestamp(), now));
                traceLog.setElapsedMillisecond((int)(traceLog.getResponseTimestamp().getTime() - traceLog.getRequestTimestamp().getTime()));
                traceLog.setData(param.getRequestData());

                break;

            case "FR":
                traceLog.setRequestTimestamp(makeTimestamp(param.getResponseStartTimestamp(), now));
                traceLog.setResponseTimestamp(makeTimestamp(param.getResponseEndTimestamp(), now));
                traceLog.setElapsedMillisecond((int)(traceLog.getResponseTimestamp().getTime() - traceLog.getRequestTimestamp().getTime()));
                traceLog.setData(param.getResponseData());

                break;
            }

        }

    }

    /**
     * Records the row count and, depending on the BatchLogMode property (default "R"), all rows,
     * only the first and last, or none. Request data that is neither a ValueArray nor a
     * ValueObject is left unlogged.
     */
    protected void setTableLogData(AdapterParameter param, T traceLog) {
        String whichLogging = PropertyContext.getValue("IgtOption.TraceLog", "BatchLogMode", "R");

        // 원전문 전송시
        if (param.getRequestData() instanceof ValueArray) {

            ValueArray source = (ValueArray) param.getRequestData();
            int sourceSize = source.size();
            traceLog.setBatchMessageSize(sourceSize);

            // An empty array records size 0 and no data; mode "N" or an unknown mode records the
            // size only.
            if ((sourceSize) > 0) {
                ValueObject data = new ValueObject();
                switch (whichLogging){
                case BATCH_LOG_FULL :
                    // 전체 전문
                    data.put("full", source);
                    traceLog.setData(data);

                    break;

                // With five rows the range holds row 0 and row 4; a single row is stored once, not
                // twice.
                case BATCH_LOG_RANGE :
                    // 첫전문, 마지막 전문
                    ValueArray one = new ValueArray();
                    one.add(source.get(0));

                    if (sourceSize > 1) one.add(source.get(sourceSize -1));

                    data.put("range", one);
                    traceLog.setData(data);

                    break;
                }
            }

        // 1건 씩 전송
        } else if (param.getRequestData() instanceof ValueObject) {
            // A single ValueObject counts as one row and is stored under "row" unless the mode is
            // "N".
            traceLog.setBatchMessageSize((long)1);

            if (!whichLogging.equals(BATCH_LOG_NONE)) {
                ValueObject data = new ValueObject();
                data.put("row", param.getRequestData());
                traceLog.setData(data);
            }
        }
    }

    /**
     * Spools one record as a serialized file in queueDir/yyyyMMdd/HHmmss, named with the
     * milliseconds and the log id, which is the layout runRecovery reads back.
     */
    protected void writeTraceLogError(T t) {
        String logDateTime = t.getPk().getLogDateTime();
        // Relies on the log time having separators at fixed positions: year at characters 0–3,
        // month 5–6, day 8–9, hour 11–12, minute 14–15, second 17–18 and milliseconds 20–22.
        String date = logDateTime.substring(0, 4) + logDateTime.substring(5, 7) + logDateTime.substring(8, 10);
        String time = logDateTime.substring(11, 13) + logDateTime.substring(14, 16) + logDateTime.substring(17, 19);

        File file;
        boolean written = true;

        writeLock.lock();
        try {
            file = new File(queueDir, date);
            file.mkdir();

            file = new File(file, time);
            file.mkdir();

            file = new File(file, logDateTime.substring(20, 23) + "-" + t.getPk().getLogId() + ".err");
            // A file that already exists means this record was spooled before, so it is not
            // written again.
            if (file.exists()) return;

            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(t);

            } catch (Throwable t2) {
                if (logger.isWarnEnabled()) logger.warn(t2.getMessage(), t2);

                written = false;
            }

        } finally {
            writeLock.unlock();
        }

        // 쓰기에 실패한 파일은 잠금 해제 후 삭제
        if (!written) {
            // A partly written file is removed so recovery does not keep failing to read it; this
            // runs after unlocking, as the comment above says.
            try { file.delete(); } catch (Throwable e) { if (logger.isErrorEnabled()) logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Called by execute only on the first failed offer of a full-queue run.
     */
    protected void onQueueFull(T t) {
        if (saveQueueFullException) {
            IGateActivityException exception = new IGateActivityException(getId(), "EGCM0043", "[EGCM0043] trace log queue full", new Object[0]);
            if (logger.isErrorEnabled()) logger.error(exception.getMessage(), exception);
            ExceptionManager.handleException(exception);

        } else {
            if (logger.isWarnEnabled()) MessageLog.warn(logger, "EGCM0043", "[EGCM0043] trace log queue full", new Object[0]);
        }
    }
}
