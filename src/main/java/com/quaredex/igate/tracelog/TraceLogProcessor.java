/*
 * Receives serialized trace logs over TCP and sends monitoring snapshots to a monitoring instance.
 * On startup it binds a server socket, and a listener loop hands each accepted connection to
 * runReceiver. runReceiver reads prefixed frames, stamps each log with this instance's id, passes
 * it to the subclass's saveTraceLog through the receiver pool, and answers every frame with one
 * byte. A scheduled task gathers CPU, heap, disk and thread pool figures and pushes them over a
 * lazily opened connection, optionally writing them to the Monitoring log. parseMessage and
 * getDump turn a stored body back into text, with converters chosen from characters of the log
 * code.
 */
package com.quaredex.igate.tracelog;

import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.converter.TableMessageConverter;
import com.quaredex.igate.message.IValue;
import com.quaredex.igate.message.MessageBeans;
import com.quaredex.igate.message.MessageConverter;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.log.AbstractTraceLog;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.repository.meta.Instance;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.repository.mnt.InstanceSnapshot;
import com.quaredex.igate.repository.mnt.ThreadPoolSnapshot;
import com.quaredex.igate.thread.ThreadPoolManager;
import com.quaredex.igate.util.PatternUtils;

import java.io.BufferedOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.orm.hibernate5.HibernateTemplate;

/**
 * Subclasses bind T and implement getMessage, getBody and saveTraceLog; saveTraceLog can run on
 * receiver pool threads or directly on a socket-reading thread, and several connections can be
 * open at once, so it may be called concurrently.
 */
public abstract class TraceLogProcessor<T extends AbstractTraceLog> {

    /**
     * Picked in initialize from the igate.monitoring.logging system property, default None; only
     * File makes makeSnapshots write a text summary to the Monitoring log.
     */
    public static enum LoggingMode {
        /**
         * None
         */
        None,
        /**
         * File
         */
        File
    }

    /**
     * logger
     */
    protected final Log logger = LogFactory.getLog(getClass());
    
    /**
     * monitoring logger
     */
    protected final Log monitoringLog = LogFactory.getLog("Monitoring");
    
    /**
     * metaTemplate
     */
    @Autowired
    @Qualifier("metaTemplate")
    protected HibernateTemplate metaTemplate;
    
    /**
     * iGateInstance
     */
    @Autowired
    protected IGateInstance iGateInstance;
    
    /**
     * threadPoolManager
     */
    @Autowired
    protected ThreadPoolManager threadPoolManager;
    
    /**
     * messageBeans
     */
    @Autowired
    protected MessageBeans messageBeans;
    
    /**
     * traceLogRecord
     */
    @Autowired
    protected TraceLogRecord traceLogRecord;
    
    /**
     * traceLogClass
     */
    protected final Class<T> traceLogClass;
    
    /**
     * loggingMode
     */
    protected LoggingMode loggingMode;

    /**
     * mainFileSystem
     */
    protected File mainFileSystem;
    
    /**
     * queueFileSystem
     */
    protected File queueFileSystem;
    
    /**
     * operatingSystemMXBean
     */
    protected final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
    
    /**
     * memoryMXBean
     */
    protected final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

    /**
     * saveBody
     */
    @Value("#{systemProperties['igate.logger.saveBody']?:'true'}")
    private boolean saveBody;
    
    /**
     * saveMessage
     */
    @Value("#{systemProperties['igate.logger.saveMessage']?:'false'}")
    private boolean saveMessage;

    /**
     * logDuration
     */
    @Value("#{systemProperties['igate.logger.saveDuration']?:'7'}")
    private int logDuration;

    /**
     * receiver thread pool id
     */
    @Value("#{systemProperties['igate.logger.threadPool.receiver']?:'connector'}")
    private String receiverThreadPool;
    
    /**
     * serverSocket
     */
    private ServerSocket serverSocket;

    /**
     * sockets
     */
    private Collection<Socket> sockets = Collections.synchronizedList(new LinkedList<>());
    
    /**
     * receiverExecutor
     */
    private ThreadPoolExecutor receiverExecutor;
    
    /**
     * socketTimeout
     */
    @Value("#{systemProperties['igate.monitoring.socketTimeout']?:'5000'}")
    private int socketTimeout;
    
    /**
     * connected
     */
    private boolean connected = true;
    
    /**
     * scheduledFuture
     */
    private ScheduledFuture<?> scheduledFuture;
    
    /**
     * socket
     */
    private Socket socket;

    /**
     * os
     */
    private OutputStream os;

    /**
     * 
     * @param traceLogClass
     */
    public TraceLogProcessor(final Class<T> traceLogClass) {
        // Its class loader is what runReceiver installs as the context class loader on the threads
        // that read and save logs.
        this.traceLogClass = traceLogClass;
    }
    
    /**
     * isSaveBody
     * @return
     */
    public boolean isSaveBody() {
        return saveBody;
    }

    /**
     * isSaveMessage
     * @return
     */
    public boolean isSaveMessage() {
        return saveMessage;
    }

    /**
     * @return the logDuration
     */
    public int getLogDuration() {
        return logDuration;
    }

    /**
     * @return the receiverThreadPool
     */
    public String getReceiverThreadPool() {
        return receiverThreadPool;
    }

    /**
     * 
     * @throws Exception
     */
    @PostConstruct
    public void initialize() throws Exception {
        // The port comes from the logger.port property; when it is missing, the default of -1 is
        // rejected by InetSocketAddress, so startup fails.
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(
                iGateInstance.getInstanceAddress(), 
                iGateInstance.getProperty("logger.port", -1)
        ));
        
        // Pool id comes from igate.logger.threadPool.receiver (default "connector"); saveTraceLog
        // calls are submitted to it.
        receiverExecutor = threadPoolManager.getThreadPoolExecutor(receiverThreadPool);
        
        // The accept loop runs on the shared executor until shutdown closes serverSocket.
        ThreadPoolManager.executorService.execute(() -> runListener());

        // valueOf is case-sensitive; any value other than None or File throws and aborts
        // initialization, after the listener has already started.
        loggingMode = LoggingMode.valueOf(System.getProperty("igate.monitoring.logging", "None"));
        
        // Default interval is 5000 ms; zero or a negative value disables snapshots and leaves
        // scheduledFuture null, which shutdown checks before cancelling.
        long interval = Long.getLong("igate.monitoring.interval", 5000L);
        if (0L < interval) {
            // Initial delay 0, so the first snapshot is taken right away.
            scheduledFuture = ThreadPoolManager.scheduledExecutorService.scheduleAtFixedRate(
                    () -> makeSnapshots(), 0L, interval, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * parseMessage
     * 
     * @param traceLog
     * @param data
     * @return
     */
    public String parseMessage(final T traceLog, final Object data) throws RemoteException {
        // The first character of the log code picks interface ('I') or service ('S') parsing, and
        // the third picks the converter: 'R'/'S' file protocol, 'I' request, 'O' response, 'E'/'L'
        // table. Example: a code with 'S' first and 'O' third uses createMessageConverter and
        // parseServiceResponse. Any other character leaves no converter, so the result is null.
        String message = null;
        
        try {
            // Adapter lookup sits outside the inner try, so a failure here becomes a
            // RemoteException rather than a null result.
            Adapter adapter = messageBeans.adapterManager.get(traceLog.getAdapterId());
            
            Record record;
            MessageConverter messageConverter = null;
            try {
                switch (traceLog.getLogCode().charAt(0)) {
                case 'I':
                    switch (traceLog.getLogCode().charAt(2)) {
                    case 'R':
                    case 'S':
                        {
                            // Metadata is passed as null when the id is null or not registered,
                            // instead of failing the lookup.
                            Interface interfaceMeta = null != traceLog.getInterfaceId() && messageBeans.interfaceManager.contains(traceLog.getInterfaceId())
                                    ? messageBeans.interfaceManager.get(traceLog.getInterfaceId())
                                    : null;
                            messageConverter = messageBeans.createFileProtocolConverter(adapter, data);
                            messageConverter.parseInterfaceFileProtocol(interfaceMeta, logger);
                        } break;
                    case 'I':
                        {
                            Interface interfaceMeta = null != traceLog.getInterfaceId() && messageBeans.interfaceManager.contains(traceLog.getInterfaceId())
                                    ? messageBeans.interfaceManager.get(traceLog.getInterfaceId())
                                    : null;
                            messageConverter = messageBeans.createMessageConverter(adapter, data);
                            messageConverter.parseInterfaceRequest(interfaceMeta, logger);
                        } break;
                    case 'O':
                        {
                            Interface interfaceMeta = null != traceLog.getInterfaceId() && messageBeans.interfaceManager.contains(traceLog.getInterfaceId())
                                    ? messageBeans.interfaceManager.get(traceLog.getInterfaceId())
                                    : null;
                            messageConverter = messageBeans.createMessageConverter(adapter, data);
                            messageConverter.parseInterfaceResponse(interfaceMeta, logger);
                        } break;
                    case 'E':
                        {
                            Interface interfaceMeta = null != traceLog.getInterfaceId() && messageBeans.interfaceManager.contains(traceLog.getInterfaceId())
                                    ? messageBeans.interfaceManager.get(traceLog.getInterfaceId())
                                    : null;
                            // Table data gets a TableMessageConverter built directly and is parsed
                            // as a request.
                            messageConverter = new TableMessageConverter(adapter, data);
                            messageConverter.parseInterfaceRequest(interfaceMeta, logger);
                        } break;
                    }
                    break;
                case 'S':
                    switch (traceLog.getLogCode().charAt(2)) {
                    case 'R':
                    case 'S':
                        {
                            Service service = null != traceLog.getServiceId() && messageBeans.serviceManager.contains(traceLog.getServiceId())
                                    ? messageBeans.serviceManager.get(traceLog.getServiceId())
                                    : null;
                            messageConverter = messageBeans.createFileProtocolConverter(adapter, data);
                            messageConverter.parseServiceFileProtocol(service, logger);
                        } break;                        
                    case 'I':
                        {
                            Service service = null != traceLog.getServiceId() && messageBeans.serviceManager.contains(traceLog.getServiceId())
                                    ? messageBeans.serviceManager.get(traceLog.getServiceId())
                                    : null;
                            messageConverter = messageBeans.createMessageConverter(adapter, data);
                            messageConverter.parseServiceRequest(service, logger);
                        } break;
                    case 'O':
                        {
                            Service service = null != traceLog.getServiceId() && messageBeans.serviceManager.contains(traceLog.getServiceId())
                                    ? messageBeans.serviceManager.get(traceLog.getServiceId())
                                    : null;
                            messageConverter = messageBeans.createMessageConverter(adapter, data);
                            messageConverter.parseServiceResponse(service, logger);
                        } break;
                    case 'L':
                        {
                            Service service = null != traceLog.getServiceId() && messageBeans.serviceManager.contains(traceLog.getServiceId())
                                    ? messageBeans.serviceManager.get(traceLog.getServiceId())
                                    : null;
                            messageConverter = new TableMessageConverter(adapter, data);
                            // Table data on the service side is likewise parsed as a service
                            // request.
                            messageConverter.parseServiceRequest(service, logger);
                        } break;
                    }
                    break;
                }
            } catch (Throwable t) {
                // Parse errors, including a log code that is null or shorter than three
                // characters, are only logged at debug level.
                if (logger.isDebugEnabled()) {
                    logger.debug(t.getMessage(), t);
                }
            } finally {
                // Runs even after a failed parse, so the method returns whatever record the
                // converter holds instead of throwing.
                record = null != messageConverter 
                        ? messageConverter.getRecord()
                        : null;
            }

            if (null != record) {
                // Besides building the text, this copies the record's message version onto the
                // passed trace log.
                message = traceLogRecord.toMessage(record);
                traceLog.setMessageVersion(traceLogRecord.getMessageVersion());
            }
        } catch (Throwable t) {
            if (logger.isDebugEnabled()) {
                logger.debug(t.getMessage(), t);
            }
            
            // Every failure, including one in toMessage, reaches the caller as a RemoteException
            // wrapping the cause.
            throw new RemoteException(t.getMessage(), t);
        }
        
        return message;
    }

    /**
     * getDump
     * 
     * @param onlineTraceLog
     * @return
     * @throws RemoteException
     */
    public String getDump(final T onlineTraceLog) throws RemoteException {
        // A null body returns null before any adapter lookup; unlike parseMessage, only the third
        // character of the log code is checked.
        Object data = getBody(onlineTraceLog);
        if (null == data) {
            return null;
        }
        
        MessageConverter messageConverter;
        
        try {
            Adapter adapter = messageBeans.adapterManager.get(onlineTraceLog.getAdapterId());

            switch (onlineTraceLog.getLogCode().charAt(2)) {
            case 'R':
            case 'S':
                messageConverter = messageBeans.createFileProtocolConverter(adapter, data);
                return messageConverter.dump();
            case 'I':
            case 'O':
                messageConverter = messageBeans.createMessageConverter(adapter, data);
                return messageConverter.dump();
            case 'E':
            case 'L':
                // Table bodies are dumped directly with a two-space indent; a body that is not an
                // IValue fails the cast and surfaces as a RemoteException.
                return ((IValue) data).dump("  ", "");
            default:
                return null;
            }
        } catch (Throwable t) {
            throw new RemoteException(t.getMessage(), t);
        }
    }
    
    /**
     * getMessage
     * 
     * @param arg
     * @return
     * @throws RemoteException
     */
    public abstract String getMessage(final T arg) throws RemoteException;

    /**
     * getBody
     * 
     * @param arg
     * @return
     * @throws RemoteException
     */
    public abstract Object getBody(final T arg) throws RemoteException;

    /**
     * Closing the server socket first makes the accept loop and every receiver loop see isClosed
     * and stop. The sockets are then closed from an array copy because receivers remove themselves
     * from the list concurrently. Finally the snapshot task is cancelled with interruption.
     */
    @PreDestroy
    public void shutdown() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            if (logger.isWarnEnabled()) {
                logger.warn(e.getMessage(), e);
            }
        }

        for (Object socket : sockets.toArray()) {
            try {
                ((Socket) socket).close();
            } catch (IOException e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(e.getMessage(), e);
                }
            }
        }
        
        if (null != scheduledFuture) {
            scheduledFuture.cancel(true);
        }
    }
    
    /**
     * runListener
     */
    protected void runListener() {
        while (!serverSocket.isClosed()) {
            try {
                // After shutdown closes serverSocket, accept throws; the exception is logged below
                // and the loop condition then ends the listener.
                final Socket socket = serverSocket.accept();
                if (null != socket) {
                    // No-delay sends each one-byte acknowledgement at once; keep-alive lets dead
                    // peers be detected on idle connections.
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(true);
                    
                    try {
                        // Each connection gets its own long-running task; if submission fails, the
                        // socket is closed and the error rethrown to the outer catch, which logs
                        // it and keeps accepting.
                        ThreadPoolManager.executorService.execute(() -> runReceiver(socket));
                    } catch (Throwable t) {
                        try {
                            socket.close();
                        } catch (Throwable t2) {
                            if (logger.isWarnEnabled()) {
                                logger.warn(t2.getMessage(), t2);
                            }
                        }
                        throw t;
                    }
                }
            } catch (Throwable t) {
                if (logger.isWarnEnabled()) {
                    logger.warn(t.getMessage(), t);
                }
            }
        }
    }
    
    /**
     * runReceiver
     * 
     * @param socket
     */
    protected void runReceiver(final Socket socket) {
        // The same loader is set again on the pool thread before saveTraceLog, so code that relies
        // on the context class loader sees it on both threads.
        final ClassLoader classLoader = traceLogClass.getClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);

        // Registered so shutdown can close it; the finally block removes it on any exit.
        sockets.add(socket);
        try {
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            
            while (!serverSocket.isClosed() && !socket.isClosed()) {
                // every trace log frame starts with a fixed prefix byte
                byte prefix = (byte) is.read();
                // read returns -1 at end of stream, which is not the prefix either, so a closed
                // peer ends the loop through this exception.
                if (-43 != prefix) {
                    throw new IOException("PreFix[" + prefix + "]");
                }
                
                // A new ObjectInputStream is made for each frame because each frame carries its
                // own stream header; the cast is checked only against the erased bound
                // AbstractTraceLog.
                final T traceLog = (T) new ObjectInputStream(is).readObject();
                // The instance id is stamped before the log is queued, so saveTraceLog always sees
                // this instance's id.
                formalizeTraceLog(traceLog);

                try {
                    // The acknowledgement byte is written once the log is handed to the pool, not
                    // once it is saved.
                    receiverExecutor.execute(() -> {
                        Thread.currentThread().setContextClassLoader(classLoader);
                        saveTraceLog(traceLog);
                    });
                } catch (RejectedExecutionException e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(e.getMessage(), e);
                    }

                    // When the pool rejects the task, the save runs on this thread, which delays
                    // the acknowledgement and so slows the sender.
                    saveTraceLog(traceLog);
                }
                
                // acknowledge byte
                os.write(-93);
            }
        } catch (Throwable t) {
            // Any failure, including a bad prefix or end of stream, ends only this connection.
            if (logger.isWarnEnabled()) {
                logger.warn(t.getMessage(), t);
            }
        } finally {
            sockets.remove(socket);
            
            try {
                socket.close();
            } catch (IOException e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(e.getMessage(), e);
                }
            }
        }
    }
    
    /**
     * 
     * @return
     */
    protected boolean isReceiving() {
        // True until shutdown closes the server socket.
        return !serverSocket.isClosed();
    }
    
    /**
     * 
     * @param traceLog
     */
    protected void formalizeTraceLog(final T traceLog) {
        // Overwrites whatever instance id the sender put in the log.
        traceLog.setLogInstanceId(iGateInstance.getInstanceId());
    }
    
    /**
     * 
     *
     * @param traceLog
     */
    protected abstract void saveTraceLog(final T traceLog);

    protected void makeSnapshots() {
        // The scheduled task only hands the work to the shared executor, so a slow connect or send
        // does not hold up the scheduler; runs can overlap, and the synchronized sendSnapshot
        // orders their sends.
        ThreadPoolManager.executorService.execute(
                () -> {
                    try {
                        // One timestamp is shared by the instance snapshot and all thread pool
                        // snapshots from the same run.
                        String dateTime = PatternUtils.dateFormatConverter.format(System.currentTimeMillis());
                        
                        final InstanceSnapshot instanceSnapshot = new InstanceSnapshot();
                        instanceSnapshot.setSnapshotDateTime(dateTime);
                        instanceSnapshot.setInstanceId(iGateInstance.getInstanceId());
                        
                        // CPU load is only available through the com.sun extension of the bean; it
                        // is a 0 to 1 fraction, and a zero or negative reading leaves cpuUsage
                        // unset.
                        if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
                            final com.sun.management.OperatingSystemMXBean bean = (com.sun.management.OperatingSystemMXBean) operatingSystemMXBean;
                            double cpuLoad = bean.getProcessCpuLoad();
                            if (0.0 < cpuLoad) {
                                cpuLoad *= 100.0d;
                                // Adding 0.5 before the int cast rounds to the nearest percent:
                                // 0.237 becomes 23.7, then 24.2, then 24.
                                cpuLoad += 0.5d;
                                instanceSnapshot.setCpuUsage((int) cpuLoad);
                            }
                        }
                        
                        final Collection<ThreadPoolSnapshot> threadPoolSnapshots = threadPoolManager.getThreadPoolSnapshots();
                        for (ThreadPoolSnapshot threadPoolSnapshot : threadPoolSnapshots) {
                            threadPoolSnapshot.setSnapshotDateTime(dateTime);
                            // Thread pool snapshots are sent before the instance snapshot.
                            sendSnapshot(threadPoolSnapshot);
                        }
                        
                        MemoryUsage memoryUsage = memoryMXBean.getHeapMemoryUsage();
                        instanceSnapshot.setHeapUsed(memoryUsage.getUsed());
                        instanceSnapshot.setHeapMax(memoryUsage.getMax());

                        if (null != mainFileSystem) {
                            long fileMax = mainFileSystem.getTotalSpace();
                            // Used space is total minus free, clamped at zero below; when
                            // mainFileSystem is null these fields stay unset.
                            instanceSnapshot.setFileMainUsed(fileMax - mainFileSystem.getFreeSpace());
                            if (0 > instanceSnapshot.getFileMainUsed()) {
                                instanceSnapshot.setFileMainUsed(0);
                            }
                            instanceSnapshot.setFileMainMax(fileMax);
                        }

                        if (null != queueFileSystem) {
                            long fileMax = queueFileSystem.getTotalSpace();
                            // The queue file system follows the same total-minus-free rule and
                            // zero clamp.
                            instanceSnapshot.setFileQueueUsed(fileMax - queueFileSystem.getFreeSpace());
                            if (0 > instanceSnapshot.getFileQueueUsed()) {
                                instanceSnapshot.setFileQueueUsed(0);
                            }
                            instanceSnapshot.setFileQueueMax(fileMax);
                        }
                        
                        sendSnapshot(instanceSnapshot);
                        
                        // In File mode this writes one line for the instance plus one line per
                        // thread pool; disk figures use the default locale's grouping, for example
                        // 1,234,567 under US conventions.
                        switch (loggingMode) {
                        case File:
                            StringBuffer sb = new StringBuffer();
                            NumberFormat numberFormat = NumberFormat.getInstance();

                            sb.append(instanceSnapshot.getSnapshotDateTime());
                            sb.append(" cpuUsage=").append(instanceSnapshot.getCpuUsage());
                            sb.append(" heapUsed=").append(instanceSnapshot.getHeapUsed());
                            sb.append(" heapMax=").append(instanceSnapshot.getHeapMax());
                            sb.append(" fileMainUsed=").append(numberFormat.format(instanceSnapshot.getFileMainUsed()));
                            sb.append(" fileMainMax=").append(numberFormat.format(instanceSnapshot.getFileMainMax()));
                            sb.append(" fileQueueUsed=").append(numberFormat.format(instanceSnapshot.getFileQueueUsed()));
                            sb.append(" fileQueueMax=").append(numberFormat.format(instanceSnapshot.getFileQueueMax()));
                            
                            for (ThreadPoolSnapshot threadPoolSnapshot : threadPoolSnapshots) {
                                sb.append("\n ThreadPool threadPoolId=").append(threadPoolSnapshot.getThreadPoolId());
                                sb.append(" status=").append(threadPoolSnapshot.getStatus());
                                sb.append(" threadMin=").append(threadPoolSnapshot.getThreadMin());
                                sb.append(" threadActive=").append(threadPoolSnapshot.getThreadActive());
                                sb.append(" threadCurrent=").append(threadPoolSnapshot.getThreadCurrent());
                                sb.append(" threadMax=").append(threadPoolSnapshot.getThreadMax());
                                sb.append(" threadIdleTime=").append(threadPoolSnapshot.getThreadIdleTime());
                            }
                            
                            monitoringLog.info(sb.toString());
                            break;
                        default:
                            break;
                        }
                    } catch (Throwable t) {
                        // Errors are only logged; they never reach the scheduler, so later runs
                        // still happen.
                        if (logger.isWarnEnabled()) {
                            logger.warn(t.getMessage(), t);
                        }
                    }
                }
        );
    }

    /**
     * 
     * @param snapshot
     */
    protected synchronized void sendSnapshot(final Externalizable snapshot) {
        // Synchronized because socket, os and connected are shared by overlapping snapshot runs.
        // The connection is opened lazily, to the instance of type 'M' with the lowest id. If
        // there is no such instance, the snapshot is dropped silently and the next call queries
        // again.
        try {
            if (null == socket) {
                DetachedCriteria detachedCriteria = DetachedCriteria.forClass(Instance.class);
                detachedCriteria.add(Restrictions.eq("instanceType", 'M'));
                detachedCriteria.addOrder(Order.asc("instanceId"));
                
                // -1 leaves the first-result offset unset and 1 limits the query to a single row.
                List<Instance> instances = (List<Instance>) metaTemplate.findByCriteria(detachedCriteria, -1, 1);
                if (instances.isEmpty()) {
                    return;
                }
                
                Instance monitoringInstance = instances.get(0);
                
                socket = new Socket();
                // Port 0 lets the system pick a local port, while the local address is pinned to
                // this instance's address.
                socket.bind(new InetSocketAddress(
                        InetAddress.getByName(IGateInstance.getInstance().getInstanceAddress()),
                        0
                ));
                // Uses the externalAddress property when it is set; a missing monitor.port gives
                // -1, which InetSocketAddress rejects, so the catch below drops the attempt.
                socket.connect(new InetSocketAddress(
                        InetAddress.getByName(monitoringInstance.getProperty("externalAddress", monitoringInstance.getInstanceAddress())),
                        monitoringInstance.getProperty("monitor.port", -1)
                    ), socketTimeout
                );

                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                
                os = new BufferedOutputStream(socket.getOutputStream());
                
                // Set back to true after a successful reconnect so the next failure is logged
                // again.
                connected = true;
            }
            
            // snapshot frame prefix byte
            os.write(-89);
            // A fresh ObjectOutputStream per snapshot writes its own header; the flush pushes the
            // prefix and the object out of the buffered stream together.
            new ObjectOutputStream(os).writeObject(snapshot);
            os.flush();
        } catch (Throwable t) {
            // Only the first failure after a working connection is logged at error level, so
            // repeated failures while the monitor is down stay quiet.
            if (connected && logger.isErrorEnabled()) {
                logger.error(t.getMessage(), t);
            }
            
            if (null != socket) {
                try {
                    socket.close();
                } catch (Throwable t2) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(t2.getMessage(), t2);
                    }
                } finally {
                    // Clearing the socket makes the next call repeat the instance query and
                    // reconnect.
                    socket = null;
                }
            }
            
            connected = false;
        }
    }
}
