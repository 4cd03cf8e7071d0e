/*
 * Cluster-shared file queue that writes each pushed parameter as a file under a shared directory
 * for the adapter. A 12-byte `.queue` file in that directory holds an int sequence number and a
 * long time, read and rewritten under a `FileLock` when `useFileLock` is on. When it is off, names
 * come from the clock plus the instance id or a UUID. The constructor prepares the directory and
 * the lock file and then looks up the cluster channel. Each push takes `pushLock` and writes the
 * file inside or after the locks depending on `concurrent`. It then wakes local waiters while
 * active and tells the cluster channel that something was queued.
 */
package com.quaredex.igate.queue;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.cluster.ClusterChannel;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateAdapterException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.ValueObject;
import com.quaredex.igate.repository.meta.Adapter;
import com.quaredex.igate.util.NIOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.springframework.context.ApplicationContext;

/**
 * 파일을 이용하는 클러스터링 파일 아답터 큐. 클러스터링 구성하에서 동작하여 이벤트가 발생하게 되면 shared 디렉토리 하위에
 * 물리적인 파일을 생성 된다.
 */
public class SharedFileQueue extends AbstractFileQueue implements ClusteredQueue {

    /**
     * IGateInstance의 activated
     */
    private static final boolean activated = IGateInstance.getInstance().isActivated(ClusteredQueue.class.getName());

    /**
     * Adapter property key read in `setConfig`; when it is absent the file lock is used.
     */
    public static final String PUSH_USE_FILE_LOCK = "queue.push.useFileLock";

    /**
     * 큐 번호 채번 시 Java NIO 파일 lock 사용 여부
     */
    protected boolean useFileLock;

    /**
     * NIO FILE LOCK
     */
    protected final Path queueLock;

    /**
     * 클러스터 채널
     */
    protected final ClusterChannel clusterChannel;

    /**
     * 
     * @param applicationConext
     * @param adapter {@link Adapter}
     */
    public SharedFileQueue(ApplicationContext applicationConext, Adapter adapter) throws IGateAdapterException {
        super(applicationConext, adapter);

        // The base directory is the `igate.queue.shared` system property or else
        // `igate.home`/sharedFileQueues, with the adapter id appended, so every instance pointing
        // at the same base shares one directory.
        queueDir = new File(System.getProperty("igate.queue.shared", System.getProperty("igate.home") + File.separator + "sharedFileQueues"), adapter.getAdapterId());
        queueDir.mkdirs();

        updateCurrentPosition(System.currentTimeMillis());

        queueLock = Paths.get(queueDir.getAbsolutePath(), ".queue");

        // `CREATE` makes the lock file on first use, `DSYNC` writes content synchronously to
        // storage, and `fc.lock()` blocks until this process holds an exclusive lock on the file.
        try(FileChannel fc = FileChannel.open(queueLock, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.DSYNC); FileLock lock = fc.lock()) {
            // Twelve bytes is one int plus one long; any other size is treated as an uninitialised
            // lock file.
            if(12 != fc.size()) {
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(12);
                byteBuffer.putInt(0);
                byteBuffer.putLong(0L);

                NIOUtils.writeFully(fc, byteBuffer);
            }
        } catch(IOException e) {
            throw new IGateAdapterException(adapter, e, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {queueLock.toFile().getName(), e.getMessage()});
        }

        clusterChannel = (ClusterChannel)applicationConext.getBean(ClusterChannel.BEAN);
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.queue.AbstractFileQueue#setDeployed(boolean)
     */
    @Override
    public void setDeployed(boolean deployed) {
        // Only a true value changes anything here: it marks the queue `Down`, and false leaves the
        // status as it is.
        if(deployed) {
            setStatus(Status.Down);
        }
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.queue.ClusteredQueue#notifyQueued()
     */
    @Override
    public void notifyQueued() {
        synchronized (this) {
            notifyAll();
        }
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.queue.AbstractFileQueue#setConfig(com.quaredex.igate.repository.meta.Adapter)
     */
    @Override
    public void setConfig(Adapter adapter) throws IGateAdapterException {
        super.setConfig(adapter);

        // Defaults to true when the property is missing.
        useFileLock = adapter.getProperty(PUSH_USE_FILE_LOCK, true);
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.queue.AbstractFileQueue#toValueObject(com.quaredex.igate.message.ValueObject)
     */
    @Override
    public ValueObject toValueObject(ValueObject valueObject) {
        ValueObject value = super.toValueObject(valueObject);

        value.put("useFileLock", useFileLock);

        return value;
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.queue.AbstractFileQueue#push(com.quaredex.igate.adapter.AdapterParameter, int)
     */
    @Override
    public void push(AdapterParameter adapterParameter, int priority) throws IGateAdapterException {
        try {
            String date = null;
            String time = null;
            String name = null;

            pushLock.lock();
            boolean concurrentLocal = concurrent;
            if(useFileLock) {
                try {
                    int queueNumber;
                    long queueTime;
                    // No `CREATE` here, so the lock file made by the constructor must still exist,
                    // or the open fails and the error is wrapped below; the `FileLock` serialises
                    // numbering across processes, while `pushLock` only serialises threads in this
                    // one.
                    try(FileChannel fc = FileChannel.open(queueLock, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.DSYNC); FileLock lock = fc.lock()) {
                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(12);
                        // A file shorter than 12 bytes is not read, and the fresh direct buffer is
                        // zero-filled, so the number and time both read as 0.
                        if(12 <= fc.size()) {
                            NIOUtils.readFully(fc, byteBuffer);
                            byteBuffer.flip();
                        }

                        queueNumber = byteBuffer.getInt();

                        queueTime = byteBuffer.getLong();
                        long curr = System.currentTimeMillis();
                        // If the stored time is older than now, the counter restarts at 0 and the
                        // new position time is stored; otherwise the stored number just grows, for
                        // example 7 becomes 8.
                        if(queueTime < curr) {
                            // 저장된 시간을 기준으로 현재 위치를 갱신한다.
                            currentTimeMillis = queueTime;
                            updateCurrentPosition(curr);

                            queueNumber = 0;
                            queueTime = currentTimeMillis;
                        } else {
                            queueNumber++;
                        }

                        byteBuffer.clear();
                        byteBuffer.putInt(queueNumber);

                        byteBuffer.putLong(queueTime);
                        byteBuffer.flip();

                        // `readFully` left the position at 12, so it is rewound to overwrite the
                        // same 12 bytes.
                        fc.position(0);

                        NIOUtils.writeFully(fc, byteBuffer);

                        // In the non-concurrent case the file is saved while the file lock is
                        // still held, so the number and its file appear together.
                        if(!concurrentLocal) {
                            saveFileQueue(adapterParameter, priority, currentDate, currentTime, String.format("%010d.que", queueNumber));
                        } else {
                            date = currentDate;
                            time = currentTime;
                            name = String.format("%010d.que", queueNumber);
                        }
                    }
                } finally {
                    pushLock.unlock();
                }
            } else {
                // Without the file lock the name is `curr % 1000` padded to ten digits plus the
                // instance id, or a random UUID when concurrent; for example, a time ending in 042
                // gives `0000000042-<instance id>.que`.
                try {
                    long curr = System.currentTimeMillis();
                    updateCurrentPosition(curr);
                    if(!concurrentLocal) {
                        saveFileQueue(adapterParameter, priority, currentDate, currentTime, String.format("%010d-%s.que", curr % 1000L, iGateInstance.getInstanceId()));
                    } else {
                        date = currentDate;
                        time = currentTime;
                        name = String.format("%010d-%s.que", curr % 1000L, UUID.randomUUID().toString());
                    }
                } finally {
                    pushLock.unlock();
                }
            }

            // The concurrent path writes outside both locks, using the date, time and name
            // captured while they were held.
            if(concurrentLocal) {
                saveFileQueue(adapterParameter, priority, date, time, name);
            }
        } catch(Throwable t) {
            throw new IGateAdapterException(adapter, t, "EGRT0119", "[EGRT0119] Error to put on the queue {0} : {1}", new Object[] {adapter.getAdapterId(), t.getMessage()});
        }

        try {
            // Local waiters are woken only while the queue is active, whereas the cluster channel
            // is told in every case.
            if(isActive()) {
                notifyQueued();
            }

            clusterChannel.notifyQueue(getId());
        } catch(IGateException e) {
            if(logger.isErrorEnabled()) {
                logger.error(e.getMessage(), e);
            }
            ExceptionManager.handleException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.queue.AbstractQueue#isActivated()
     */
    @Override
    protected final boolean isActivated() {
        return activated;
    }
}
