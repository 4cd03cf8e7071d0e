/*
 * Writes raw trace-log bytes into files under a root directory, with the index number as part of
 * each file name. checkNext must be called with the current time before each save. Once that time
 * reaches the stored boundary, it closes the open channel, builds a new file name from the time
 * and index, and moves the boundary to the start of the next hour; it then opens the channel if
 * none is open. saveTraceLogFile copies the bytes through one fixed-capacity ByteBuffer in chunks
 * and appends them, and after a write error it drops the channel so the next checkNext reopens it.
 */
package com.quaredex.igate.tracelog;

import com.quaredex.igate.util.NIOUtils;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.apache.commons.logging.Log;

public class TraceLogFileContext {
    
    /**
     * logger
     */
    private final Log logger;

    /**
     * traceLogPath
     */
    private final File root;
    
    /**
     * index
     */
    private final int index;

    /**
     * bufferSize
     */
    private final int bufferSize;
    
    /**
     * fileBuffer
     */
    private final ByteBuffer fileBuffer;
    
    /**
     * next file time
     */
    private long nextFileTime = 0L;

    /**
     * currentFile
     */
    protected File currentFile;

    /**
     * target file
     */
    protected FileChannel currentFileChannel;
    
    /**
     * 
     * @param logger
     * @param root
     * @param index
     * @param fileBuffer
     */
    public TraceLogFileContext(final Log logger, final File root, final int index, final ByteBuffer fileBuffer) {
        this.logger = logger;
        this.root = root;
        this.index = index;
        // The buffer's capacity caps how many bytes each write carries; the same buffer is cleared
        // and refilled for every chunk of every save.
        this.bufferSize = fileBuffer.capacity();
        this.fileBuffer = fileBuffer;
    }

    /**
     * 
     * check file time, close prev file and open next file
     * @param curr
     * @throws IOException
     */
    public void checkNext(long curr) throws IOException {
        // nextFileTime starts at 0, so the first call always chooses a file, whatever time is
        // passed.
        if (curr >= nextFileTime) {
            if (null != currentFileChannel) {
                try {
                    currentFileChannel.close();
                } catch (Throwable t) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(t.getMessage(), t);
                    }
                } finally {
                    currentFileChannel = null;
                }
            }
            
            // The name is the first ten characters of the formatted time, a dash, the index and
            // ".dat"; if an hour later the name comes out the same, APPEND makes the reopened
            // channel continue that file.
            currentFile = new File(root, PatternUtils.dateFormatStandard.format(curr).substring(0, 10) + "-" + Integer.toString(index) + ".dat");
            if (logger.isDebugEnabled()) {
                MessageLog.debug(logger, TraceLogMessage.CHANGE_FILE, TraceLogMessage.CHANGE_FILE_MESSAGE, new Object[] { currentFile.toString() });
            }

            // Example: curr at 10:25:13.400 local time plus one hour is 11:25:13.400, truncated to
            // 11:00:00; the epoch seconds times 1000 give the millisecond boundary for the next
            // switch.
            nextFileTime = Instant.ofEpochMilli(curr).atZone(ZoneId.systemDefault()).plusHours(1L).truncatedTo(ChronoUnit.HOURS).toEpochSecond() * 1000L;
        }

        // This also reopens the channel after a failed write closed it, even when the hour
        // boundary has not been reached.
        if (null == currentFileChannel) {
            currentFileChannel = FileChannel.open(currentFile.toPath(), 
                    StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        }
    }
    
    /**
     * 
     * @param buffer
     * @throws IOException 
     */
    protected void saveTraceLogFile(final byte[] buffer) throws IOException {
        // Relies on checkNext having opened currentFileChannel first; an empty array skips the
        // loop and writes nothing.
        try {
            int offset = 0;
            while (buffer.length > offset) {
                int len = buffer.length - offset;
                // Example: 10000 bytes with a 4096-byte buffer go out as chunks of 4096, 4096 and
                // 1808.
                if (bufferSize < len) {
                    len = bufferSize;
                }
                
                fileBuffer.clear();
                fileBuffer.put(buffer, offset, len);
                fileBuffer.flip();
                
                // The count is read from the flipped buffer before the write, which may move its
                // position.
                offset += fileBuffer.remaining();
                
                NIOUtils.writeFully(currentFileChannel, fileBuffer);
            }
        } catch (IOException e) {
            // Closing and clearing the channel here makes the next checkNext open a fresh one; the
            // original exception is still rethrown to the caller.
            if (null != currentFileChannel) {
                try {
                    currentFileChannel.close();
                } catch (Throwable t) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(t.getMessage(), t);
                    }
                } finally {
                    currentFileChannel = null;
                }
            }
            
            throw e;
        }
    }
}
