/*
 * Runs a file transfer in both directions over request and response telegrams, building on the
 * parent adapter's message flow. When receiving, open accepts only a first telegram of kind
 * 0600/001. openFileRecv then finds or creates the file repository entry, answers 0610 and takes
 * the block-0 0320 message, and closeFileRecv takes block 9999, sets the final status and reads
 * the next 0600 (process 002 or 003). Sending mirrors this: openFileSend sends 0600 and a
 * generated header, and closeFileSend sends a generated trailer and either moves on to the next
 * file or ends with 0600/003. The open and close calls share fileRepository, fileChannel,
 * dataBuffer, bodyLength, fileDate and fileName, and a null fileRepository means no file is in
 * progress.
 */
package com.quaredex.igate.activity.adapter.file.ked;

import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.file.IFileConverter;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.util.NIOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/***************************************************************************
 * &lt;KED DB이관 DB-수신/송신 어댑터&gt;
 * 
 ***************************************************************************/
public class KedDbTransferScb extends KedDbTransferKfb {
    /**
     * Process code sent in the opening 0600 request; it starts at "001" and closeFileSend changes
     * it to "002", so later files in the same session open with 002.
     */
    protected String sendMode;

    public KedDbTransferScb(Activity meta) {
        super(meta);
        this.sendMode = "001";
        this.useDataSize = true;
    }

    @Override
    protected boolean open() throws IGateException {
        Record recv = null;
        // In sending mode open returns activateSend's result and does no parsing or logging.
        if (sending) return activateSend();
        try {
            recv = parseMessage(adapterParameter.getRequestData());
        } finally {
            if (null != loggingActivity) {
                adapterParameter.setResponseData(adapterParameter.getRequestData());
                adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
                adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
                makeLoggingData(false, adapterParameter, recv);
                // sending is false at this point because of the early return, so the prefix here
                // is "IFR".
                loggingData((sending ? "S" : "I") + "FR", adapterParameter);
            }
        }
        // For example, message code 0600 with process code 001 gives "0600/001", the only kind
        // accepted; any other kind throws EGAT0040 after it has been logged.
        String kind = getMessageCode(recv) + '/' + getProcessCode(recv);
        if (!"0600/001".equals(kind)) throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", new Object[] { adapter.getAdapterId(), "open", kind });
        setReceivedRecord(recv);
        this.fileDate = getFileDate(recv);
        this.fileName = getFileName(recv);
        return true;
    }

    /**
     * Process code 001 starts the first file and 002 starts each following file, which
     * closeFileRecv also reads.
     */
    @Override
    protected boolean isOpenRecv(Record recv) throws IGateException {
        return "0600".equals(getMessageCode(recv))
            && ("001".equals(getProcessCode(recv)) || "002".equals(getProcessCode(recv)));
    }

    @Override
    protected boolean openFileRecv(Record recv) throws IGateException {
        // Response code sent back in the 0610 reply; it stays "000" unless a branch below replaces
        // it.
        String res = "000";
        this.adapterParameter.setRequestStartTimestamp(new Date());
        this.fileRepository = this.fileUtils.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, this.fileSequence));
        // Without an entry, one is created if the interface is known or unknownInterfaceMode is
        // on; otherwise the reply is responseInterface and fileRepository stays null. An entry
        // already received gives responseTransferred and is dropped, and any other entry is
        // resumed with its own transaction id.
        if (null == fileRepository) {
            setInterface();
            if (null != interfaceMeta || unknownInterfaceMode)
                createReceiveFileRepository(this.fileDate, this.fileName, this.fileSequence, false);
            else {
                res = responseInterface;
                IGateActivityException exception = new IGateActivityException(getId(), "EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}", new Object[] { adapter.getAdapterId(), this.fileName });
                if (logger.isWarnEnabled()) logger.warn(exception.getMessage(), exception);
                ExceptionManager.handleException(exception);
            }
        } else if (fileRepository.isReceived()) {
            res = responseTransferred;
            fileRepository = null;
        } else {
            interfaceMeta = null != fileRepository.getInterfaceServiceId() ? (Interface) interfaceManager.get(fileRepository.getInterfaceServiceId()) : null;
            transactionContextBean.setValue("TID", fileRepository.getTransactionId());
        }
        if (null != fileRepository) {
            transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());
            // The record length falls back to the file size declared in the message; a null
            // interfaceMeta makes bodyLength 0.
            setRecordLength(fileRepository.getInterfaceServiceId(), interfaceMeta, (int)getFileSize(recv));
        }
        // The 0610 reply is sent in every case and echoes the incoming process code; when
        // fileRepository is null no data steps follow.
        writeMessage(create0600("0610", res, getProcessCode(recv)));
        if (null != fileRepository) {
            fileRepository.setFileStatus('A');
            this.fileUtils.updateStatus(fileRepository, false);
            try {
                // The channel is opened at offset 0, so a resumed file is written again from its
                // start.
                openWriteFileChannel(new File(this.fileRepository.getFilePath()).toPath(), 0L);
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
            }
            recv = readMessage(
                msg -> this.defaultPredicate.test(msg) && "0320".equals(getMessageCode(msg)) && 0 == getBlockNo(msg) );
            // With records, the capacity is rounded down to whole records: dataMax 1000,
            // dataOffset 50 and bodyLength 300 give 950 / 300 * 300 = 900; without records it is
            // the full 950.
            dataBuffer = ByteBuffer.allocateDirect(0 < this.bodyLength ? (readSocket.getDataMax() - dataOffset) / bodyLength * bodyLength : readSocket.getDataMax() - dataOffset);
            // copyDataToBuffer copies only Body data, so the header leaves the buffer empty and
            // the write adds no bytes.
            copyDataToBuffer(recv, IFileConverter.LineType.Header, dataBuffer);
            try {
                NIOUtils.writeFully(fileChannel, dataBuffer);
                fileRepository.setFileOffset(fileChannel.position());
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), ioe.toString() });
            }
            this.fileUtils.updateOffset(fileRepository);
            // Block 0 is acknowledged with 0330, echoing the data that was received.
            writeMessage(create0320("0330", 0, 0, 1, (byte[])getData(recv)));
            this.blockNo = this.seqNo = 0;
            // Cleared here and read in closeFileRecv to choose between error and done status.
            this.needMissingCheck = false;
            this.fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
        }
        return true;
    }

    @Override
    protected boolean closeFileRecv() throws IGateException {
        boolean res = true;
        Record recv;
        if (null != this.fileRepository) {
            // Waits for the trailer block, number 9999; like the header, its data is not written
            // to the file.
            recv = readMessage(
                msg -> this.defaultPredicate.test(msg) && "0320".equals(getMessageCode(msg)) && 9999 == getBlockNo(msg) );
            copyDataToBuffer(recv, IFileConverter.LineType.Trailer, dataBuffer);
            try {
                NIOUtils.writeFully(fileChannel, dataBuffer);
                fileRepository.setFileOffset(fileChannel.position());
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), ioe.toString() });
            }
            // The acknowledgement goes out before the channel is closed and the final status is
            // stored.
            writeMessage(create0320("0330", 9999, 999, 1, (byte[])getData(recv)));
            closeFileChannel(null);
            this.fileUtils.updateOffset(this.fileRepository);
            Throwable exception = null;
            // If needMissingCheck is set, the file is marked 'E' and EGAT0046 is raised; otherwise
            // its length becomes the last written offset, it is marked 'D' and the reserved
            // schedule is updated.
            if (this.needMissingCheck) {
                this.fileRepository.setFileStatus('E');
                this.fileUtils.updateStatus(this.fileRepository, true);
                exception = new IGateActivityException(getId(), "EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}", new Object[] { adapter.getAdapterId(), this.fileRepository.getPk().getFileName(), Integer.valueOf(0) });
                if (logger.isWarnEnabled()) logger.warn(exception.getMessage(), exception);
                ExceptionManager.handleException(exception);
            } else {
                this.fileRepository.setFileLength(fileRepository.getFileOffset());
                this.fileUtils.updateLength(this.fileRepository);
                this.fileRepository.setFileStatus('D');
                this.fileUtils.updateStatus(this.fileRepository, true);
                updateReservedSchedule();
            }
            this.adapterParameter.setRequestEndTimestamp(new Date());
            this.fileUtils.saveFileLog(true, adapterParameter, fileRepository, exception);
            fileRepository = null;
        }
        // This read also happens when no file was accepted, so the session always waits for the
        // next 0600 with process 002 or 003.
        recv = readMessage(msg -> this.defaultPredicate.test(msg) && "0600".equals(getMessageCode(msg))
                && ("002".equals(getProcessCode(msg)) || "003".equals(getProcessCode(msg))) );
        // Process code 002 stores the next file's date, name and record and returns false; 003
        // returns true.
        if ("002".equals(getProcessCode(recv))) {
            fileDate = getFileDate(recv);
            fileName = getFileName(recv);
            setReceivedRecord(recv);
            res = false;
        }
        return res;
    }

    @Override
    protected boolean openFileSend() throws IGateException {
        // Needs fileRepository set by the caller, since it is read at once.
        this.adapterParameter.setRequestStartTimestamp(new Date());
        fileDate = fileRepository.getPk().getFileDate();
        fileName = fileRepository.getPk().getFileName();
        service = (Service) serviceManager.get(fileRepository.getInterfaceServiceId());
        setRecordLength(fileRepository.getInterfaceServiceId(), service, 0);
        // Sends 0600 with the current sendMode and waits for a 0610 that carries the same process
        // code.
        Record recv = sendMessage(create0600("0600", null, sendMode),
                msg -> this.defaultPredicate.test(msg) && "0610".equals(getMessageCode(msg)) && sendMode.equals(getProcessCode(msg)) );
        String res = getResponse(recv);
        // When the receiver already has the file, it is marked 'D' without sending any data and
        // manyMode is returned.
        if (responseTransferred.equals(res)) {
            fileRepository.setFileStatus('D');
            fileUtils.updateStatus(fileRepository, false);
            fileRepository = null;
            return manyMode;
        } else if (!"000".equals(res)) {
            fileRepository.setFileStatus('E');
            this.fileUtils.updateStatusWithDeliveryCount(fileRepository);
            IGateActivityException exception = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { adapter.getAdapterId(), res });
            if (logger.isWarnEnabled()) logger.warn(exception.getMessage(), exception);
            ExceptionManager.handleException(exception);
            this.fileUtils.saveFileLog(false, adapterParameter, fileRepository, exception);
            fileRepository = null;
            return false;
        }
        // Capacity is rounded down to whole records of the write socket's data size.
        dataBuffer = ByteBuffer.allocateDirect((writeSocket.getDataMax() - dataOffset) / bodyLength * bodyLength);
        try {
            // The header is built from fileDate and not read from the file, so the channel stays
            // at 0 and the stored offset is 0.
            openReadFileChannel(new File(fileRepository.getFilePath()).toPath(), 0L);
            copyFileToBuffer(IFileConverter.LineType.Header, dataBuffer);
            fileRepository.setFileOffset(fileChannel.position());
        } catch (IOException ioe) {
            throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), ioe.toString() });
        }
        byte[] data = new byte[dataBuffer.limit()];
        dataBuffer.get(data);
        recv = sendMessage(create0320("0320", 0, 0, 1, data),
                msg -> this.defaultPredicate.test(msg) && "0330".equals(getMessageCode(msg)) && 0 == getBlockNo(msg) );
        // Block 0 carried the header, so body blocks start at 1.
        blockNo = 1;
        fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
        return true;
    }

    @Override
    protected boolean closeFileSend() throws IGateException {
        Record recv;
        IGateActivityException exception = null;
        if (null != fileRepository) {
            try {
                // The trailer is generated as well, so the offset stored here is the position
                // where the body ended.
                copyFileToBuffer(IFileConverter.LineType.Trailer, dataBuffer);
                fileRepository.setFileOffset(fileChannel.position());
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { fileRepository.getFilePath(), ioe.toString() });
            }
            closeFileChannel(null);
            byte[] data = new byte[dataBuffer.limit()];
            dataBuffer.get(data);
            // The trailer goes out as block 9999 with sequence 999, and the matching 0330 is
            // awaited.
            recv = sendMessage(create0320("0320", 9999, 999, 1, data),
                msg -> this.defaultPredicate.test(msg) && "0330".equals(getMessageCode(msg)) && 9999 == getBlockNo(msg) );
            fileUtils.updateOffset(fileRepository);
            String res = getResponse(recv);
            if ("000".equals(res)) {
                fileRepository.setFileStatus('D');
                fileUtils.updateStatus(fileRepository, true);
            } else {
                fileRepository.setFileStatus('E');
                fileUtils.updateStatusWithDeliveryCount(fileRepository);
                exception = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { adapter.getAdapterId(), res });
                if (logger.isWarnEnabled()) logger.warn(exception.getMessage(), exception);
                ExceptionManager.handleException(exception);
            }
            this.adapterParameter.setRequestEndTimestamp(new Date());
            this.fileUtils.saveFileLog(true, adapterParameter, fileRepository, exception);
            fileRepository = null;
        }
        // Set whether or not a file was sent, so any later opening request uses process code 002.
        sendMode = "002";
        // Only when no error occurred and manyMode is on does it try the next file; if
        // activateSend finds one, it returns false without ending the session, and otherwise it
        // sends 0600/003.
        if (null == exception && this.manyMode && activateSend()) return false;
        sendMessage(create0600("0600", null, "003"),
                msg -> this.defaultPredicate.test(msg) && "0610".equals(getMessageCode(msg)) && "003".equals(getProcessCode(msg)) );
        return true;
    }

    @Override
    protected void setRecordLength(String metaId, PropertiedMeta record, int dataSize) throws IGateException {
        // A null meta gives bodyLength 0; otherwise file.body.length is used, falling back to
        // dataSize, and a value of zero or less throws EGAT0044, for example with no property and
        // dataSize 0.
        if (null == record)
            this.bodyLength = 0;
        else if (0 >= (this.bodyLength = record.getProperty("file.body.length", dataSize)))
            throw new IGateActivityException(getId(), "EGAT0044", "[EGAT0044] Invalid Record''s Length {1} at {0}", new Object[] { metaId, Integer.toString(bodyLength) });
        // Header and trailer are generated, not read as lengths from the file, so both are zero.
        this.headerLength = this.trailerLength = 0;
    }

    @Override
    protected void copyDataToBuffer(Record msg, IFileConverter.LineType type, ByteBuffer buffer) throws IGateException {
        // Only Body data is copied; for Header and Trailer the clear and flip leave an empty
        // buffer.
        buffer.clear();
        switch (type) {
            case Body:
                // With no record length the whole data is copied; otherwise data size times
                // bodyLength bytes are copied, for example 3 records of 300 give 900.
                if (0 >= bodyLength)
                    buffer.put((byte[])getData(msg));
                else
                    buffer.put((byte[])getData(msg), 0, getDataSize(msg) * bodyLength);
                break;
            default:
                break;
        }
        buffer.flip();
    }

    @Override
    protected int copyFileToBuffer(IFileConverter.LineType type, ByteBuffer buffer) throws IOException {
        int res = 0; String head;
        switch (type) {
            case Header:
                buffer.position(0);
                // A limit of 9 fits "H" plus an 8-character fileDate; a longer date would overflow
                // the put.
                buffer.limit(9);
                head = "H" + fileDate;
                buffer.put(head.getBytes(StandardCharsets.ISO_8859_1));
                buffer.flip();
                res = 1;
                break;
            case Body:
                long offset = fileChannel.position(), max = offset + buffer.capacity(), fileLength = fileRepository.getFileLength();
                // Counts whole records that fit from the current position, stopping at the file
                // length, e.g. position 0, capacity 900, length 500, record 300 gives 2 records.
                while (offset < max && offset < fileLength) {
                    offset += bodyLength;
                    ++res;
                }
                buffer.position(0);
                // The limit is set to whole records, for example 2 records of 300 give 600 bytes
                // to read fully.
                buffer.limit(bodyLength * res);
                NIOUtils.readFully(fileChannel, buffer);
                buffer.flip();
                break;
            case Trailer:
                buffer.position(0);
                // Same layout as the header with "T", giving one block.
                buffer.limit(9);
                head = "T" + fileDate;
                buffer.put(head.getBytes(StandardCharsets.ISO_8859_1));
                buffer.flip();
                res = 1;
                break;
        }
        return res;
    }
}
