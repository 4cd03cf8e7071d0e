/*
 * Stores each pushed adapter parameter as a numbered `.que` file under a per-instance directory
 * for the adapter, with subdirectories named from the current date and time. The constructor
 * resolves that directory and creates the current date/time subdirectory. It then seeds
 * `queueNumber` with the count of `.que` files already there. `push` advances the counter under
 * `pushLock`, and the file is written either inside the lock or, when `concurrent` is set, after
 * releasing it using the values captured while locked. A successful push wakes threads waiting on
 * this queue's monitor.
 */
package com.quaredex.igate.queue;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.context.IGateInstance;
import com.quaredex.igate.exception.IGateAdapterException;
import com.quaredex.igate.repository.meta.Adapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.ApplicationContext;

/**
 * 파일을 이용하는 로컬 전용 아답터 큐. 큐 파일은 인스턴스별 디렉토리에 생성된다.
 * 이벤트가 발생하게 되면 큐 디렉토리 하위에 물리적인 파일을 생성하며 파일명은 다음과 같이 매핑된다.
 * ${ADAPTER_ID}/${DATE}/${TIME}/{SEQ}.que
 * 1. ADAPTER_ID   - 어댑터 ID
 * 2. DATE         - 현재 위치의 날짜
 * 3. TIME         - 현재 위치의 시각
 * 4. SEQ          - 큐 번호, 0부터 (String.format("%010d", counter)) 형태로 생성됨.
 */
public class LocalFileQueue extends AbstractFileQueue {

    /**
     * IGateInstance의 activated
     */
    private static final boolean activated = IGateInstance.getInstance().isActivated("com.quaredex.igate.queue.LocalQueue");

    /**
     * 큐 번호
     */
    protected int queueNumber;

    /**
     * @param adapter {@link Adapter}
     */
    public LocalFileQueue(ApplicationContext applicationConext, Adapter adapter) throws IGateAdapterException {
        super(applicationConext, adapter);

        setStatus(Status.Down);
        // The base directory comes from the `igate.queue.local` system property, or else
        // `igate.home`/localFileQueues/instance id, and the adapter id is always appended as the
        // last directory.
        queueDir = new File(System.getProperty("igate.queue.local", System.getProperty("igate.home") + File.separator + "localFileQueues" + File.separator + IGateInstance.getInstance().getInstanceId()), adapter.getAdapterId());

        // Sets `currentDate` and `currentTime`, which must be filled before `currDir` is built
        // from them.
        updateCurrentPosition(System.currentTimeMillis());

        File currDir = new File(queueDir, currentDate + File.separator + currentTime);
        currDir.mkdirs();

        queueNumber = 0;
        // Only regular files ending in `.que` are counted, so subdirectories and other files do
        // not shift the counter; a listing failure is wrapped as an adapter exception.
        try(DirectoryStream<Path> ds = Files.newDirectoryStream(currDir.toPath(), entry -> Files.isRegularFile(entry) && entry.getFileName().toString().endsWith(".que"))) {
            ds.forEach(path -> queueNumber++);
        } catch(IOException e) {
            throw new IGateAdapterException(adapter, e, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {currDir.getName(), e.getMessage()});
        }
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.queue.AbstractFileQueue#push(com.quaredex.igate.adapter.AdapterParameter, int)
     */
    @Override
    public void push(AdapterParameter adapterParameter, int priority) throws IGateAdapterException {
        try {
            String date = null;
            String time = null;
            int iNum = 0;

            pushLock.lock();
            // `concurrent` is read once under the lock, so both halves of this method act on the
            // same choice even if the flag changes meanwhile.
            boolean concurrentLocal = concurrent;
            try {
                // When `updateCurrentPosition` reports true the counter restarts at 0, otherwise
                // it grows by one; for example, 4 becomes 5 and the file is named
                // `0000000005.que`.
                if (updateCurrentPosition(System.currentTimeMillis())) {
                    queueNumber = 0;
                } else {
                    queueNumber++;
                }

                if (!concurrentLocal) {
                    saveFileQueue(adapterParameter, priority, currentDate, currentTime, String.format("%010d.que", queueNumber));
                } else {
                    // Date, time and number are copied while locked because another push may
                    // change the shared fields before the unlocked write below.
                    date = currentDate;
                    time = currentTime;
                    iNum = queueNumber;
                }
            } finally {
                pushLock.unlock();
            }

            if (concurrentLocal) {
                saveFileQueue(adapterParameter, priority, date, time, String.format("%010d.que", iNum));
            }
        } catch(Throwable t) {
            // Any failure, including one from `saveFileQueue`, is wrapped here, and the notify
            // below is then skipped.
            throw new IGateAdapterException(adapter, t, "EGRT0119", "[EGRT0119] Error to put on the queue {0} : {1}", new Object[] {adapter.getAdapterId(), t.getMessage()});
        }

        synchronized(this) {
            notifyAll();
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
