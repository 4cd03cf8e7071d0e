/*
 * Implements a record-oriented batch file transfer over a socket session, as both sender and
 * receiver, through hooks that a file-protocol base class calls. A session opens with a 0600/0610
 * exchange, and each file starts with 0700/0710. A file's bytes travel as 0320 data packets
 * grouped into blocks of up to 100 sequence numbers. After each block a 0620 missing-check is
 * answered by a 0300 carrying a per-sequence status string, and any missing sequences are resent
 * as 0310. Each file ends with 0720/0730 and the session with 0800/0810. The shared counters
 * blockNo and seqNo and the file repository's offset tie these steps together, and updateOffset is
 * called only once a block is confirmed gap-free, so a resumed transfer with process code 002
 * restarts at a block boundary.
 */
package com.quaredex.igate.activity.adapter.file.ked;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.ISocketSession;
import com.quaredex.igate.util.NIOUtils;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * KED 신용정보원 - 배치 프로토콜
 */
public class KedCreditBureauBatch extends AbstractFileProtocol {

    /**
     * Two four-character codes split from the file.code.fileTransfer property; setHeader picks one
     * of them by role and direction.
     */
    protected String[] fileTransferCode;
    /**
     * Response code meaning the file was already transferred completely; the default is 102,
     * replaced by file.response.transferred when that property is set.
     */
    protected String responseTransferred = "102";
    /**
     * Response code sent in the 0710 when an incoming file matches no registered interface; the
     * default is 401.
     */
    protected String responseInterface = "401";
    /**
     * Bytes per file record, taken from the file.body.length property of the interface or service
     * meta, otherwise 900; every size and count conversion below multiplies or divides by it.
     */
    protected int recordLength;
    /**
     * Current block number, starting at 1, with up to 100 sequences per block. On the receiver it
     * stays 0 until the first 0320 of a fresh file increments it.
     */
    protected int blockNo;
    /**
     * Sequence number within the block, 1..100: on the sender, the next one to send; on the
     * receiver, the next one expected in order.
     */
    protected int seqNo;
    /**
     * Direct buffer holding one packet's payload. Its capacity is a whole number of records, so
     * sequence n of block b starts at file offset ((b-1)*100 + n-1) * capacity.
     */
    protected ByteBuffer dataBuffer;

    /**
     * Receiver flag that is true while the current block still awaits a gap-free 0620 check. While
     * it is set, isRecvDone stays false and a 0320 cannot open a new block.
     */
    private boolean needMissingCheck;
    /**
     * Receiver holding area for packets that arrived ahead of seqNo, keyed and ordered by sequence
     * number; it is cleared when a new block begins.
     */
    private Map<Integer, Record> sequenceMap = new TreeMap<>();

    /**
     * Sets writeRetry to 3 and dataOffset to 28. dataOffset is the header length subtracted in
     * calculateDataSize and the number of bytes kept when data packets are logged.
     */
    public KedCreditBureauBatch(Activity meta) {
        super(meta, true);
        this.writeRetry = 3;
        this.dataOffset = 28;
    }

    @Override
    protected void initialize(Object... args) throws IGateException {
        super.initialize(args);

        // The property needs at least eight characters, or substring throws; with the default
        // value the two codes are CB02 and RB02.
        String opt = this.adapter.getProperty("file.code.fileTransfer", "CB02RB02");
        this.fileTransferCode = new String[] { opt.substring(0, 4), opt.substring(4, 8) };
        this.responseTransferred = this.adapter.getProperty("file.response.transferred", this.responseTransferred);
        this.responseInterface = this.adapter.getProperty("file.response.interface", this.responseInterface);
    }

    /**
     * Opens the session. The sender sends 0600 and requires a 0610 with 000. The receiver parses
     * the 0600 it has already received, logs it, and answers with a 0610 carrying 000.
     */
    @Override
    protected boolean open() throws IGateException {
        Record record = null;

        if (this.sending) {
            // ---------------------
            // Send File Mode
            // ---------------------
            // ---------------------
            // Open - 회선개설 - 송신 : 0600 --> 0610 : 수신
            // ---------------------

            if (!activateSend()) return false;

            // The file date and name placed in the 0600 header come from the fileRepository that
            // is current once activateSend has returned true.
            this.fileDate = this.fileRepository.getPk().getFileDate();
            this.fileName = this.fileRepository.getPk().getFileName();

            record = sendMessage(
                create0600(),
                (readed) -> defaultPredicate.test(readed) && "0610".equals(getMessageCode(readed))
            );

            String kind = getResponse(record);

            // Any 0610 response other than 000 aborts the open with EGAT0041.
            if (!"000".equals(kind)) {
                throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { this.adapter.getAdapterId(), kind });
            }

        } else {
            // ---------------------
            // Receive File Mode
            // ---------------------
            // ---------------------
            // Open - 회선개설 - 수신 : 0600 <-- 0610 : 송신
            // ---------------------

            try {
                // The receiver's 0600 is already held as the adapter parameter's request data, so
                // it is parsed here instead of being read from the socket.
                record = parseMessage(this.adapterParameter.getRequestData());

            } finally {
                // Logging runs in finally, so the opening request is recorded even when parsing
                // throws, in which case record is still null. The response fields are copied from
                // the request so the log entry is complete.
                if (null != this.loggingActivity) {
                    this.adapterParameter.setResponseData(this.adapterParameter.getRequestData());
                    this.adapterParameter.setResponseStartTimestamp(this.adapterParameter.getRequestStartTimestamp());
                    this.adapterParameter.setResponseEndTimestamp(this.adapterParameter.getRequestEndTimestamp());
                    makeLoggingData(false, this.adapterParameter, record);
                    loggingData("IFR", this.adapterParameter);
                }
            }

            String kind = getMessageCode(record);

            // Only a 0600 may open a receiving session; any other code raises EGAT0040.
            if (!"0600".equals(kind)) {
                throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", new Object[] { this.adapter.getAdapterId(), "open", kind });
            }

            // create0720 only builds a header plus a transmit time, so it is reused here for the
            // 0610 acknowledgement with 000.
            writeMessage(create0720("0610", "000"));
        }

        return true;
    }

    @Override
    protected boolean isOpenRecv(Record record) throws IGateException {
        return "0700".equals(getMessageCode(record));
    }

    /**
     * Answers the peer's 0700. It looks up the repository entry for the announced date and name
     * and chooses one of four outcomes: reject, already done, fresh start or resume. It then
     * replies with a 0710 whose size field holds the number of records already held.
     */
    @Override
    protected boolean openFileRecv(Record record) throws IGateException {
        String resCode = null;
        int receivedCount = 0;

        // ---------------------
        // 파일 개시 - 수신 : 0700 <-- 0710 : 송신
        // ---------------------

        this.adapterParameter.setRequestStartTimestamp(new Date());

        // request data binding
        this.fileName = getFileName(record);
        this.fileDate = getFileDate(record);

        // logic start
        this.fileRepository = this.fileUtils.getFileRepository(new FileRepositoryPK('R', this.adapter.getAdapterId(), this.fileDate, this.fileName, this.fileSequence));

        // No entry means a new file. It is accepted only if an interface matches or
        // unknownInterfaceMode is on. Otherwise the 0710 carries responseInterface, and
        // fileRepository stays null so no data is written.
        if (null == this.fileRepository) {
            // 파일 정보 없을 때
            setInterface();

            if (null == this.interfaceMeta && !this.unknownInterfaceMode) {
                // 미등록 실패
                resCode = this.responseInterface;

                if (this.logger.isWarnEnabled()) {
                    MessageLog.warn(this.logger, "EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}", new Object[] { this.adapter.getAdapterId(), this.fileName });
                }

                ExceptionManager.handleException(new IGateActivityException(getId(), "EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}", new Object[] { this.adapter.getAdapterId(), this.fileName }));

            } else {
                // 정상
                createReceiveFileRepository(this.fileDate, this.fileName, this.fileSequence, false);
                setRecordLength(this.fileRepository.getInterfaceServiceId(), this.interfaceMeta, 900);
                // The announced size is a record count, and calculateFileLength adds two records,
                // so 10 records of 900 bytes give an expected length of 10800.
                this.fileRepository.setFileLength(calculateFileLength(getFileSize(record)));
                this.fileUtils.updateLength(this.fileRepository);
            }

        } else if (this.fileRepository.isReceived()) {
            // 수신파일 이미 완료
            resCode = this.responseTransferred;
            // Already received: the record length is set only to convert the stored length into
            // receivedCount, e.g. 10800 / 900 - 2 = 10. The repository is then dropped so no data
            // is accepted.
            setRecordLength(this.fileRepository.getInterfaceServiceId(), null != this.fileRepository.getInterfaceServiceId() ? (Interface) this.interfaceManager.get(this.fileRepository.getInterfaceServiceId()) : null, 900);
            receivedCount = calculateFileRecord(this.fileRepository.getFileLength());
            this.fileRepository = null;

        } else {
            // 미수신, 수신 필요
            this.interfaceMeta = null != this.fileRepository.getInterfaceServiceId() ? (Interface) this.interfaceManager.get(this.fileRepository.getInterfaceServiceId()) : null;

            // Without interface meta the true length is unknown. It is set to Long.MAX_VALUE and
            // the offset to 0, and closeFileRecv later replaces the length with the offset
            // actually reached.
            if (null == this.interfaceMeta) {
                setRecordLength(this.fileRepository.getInterfaceServiceId(), this.interfaceMeta, 900);
                this.fileRepository.setFileLength(Long.MAX_VALUE);
                this.fileRepository.setFileOffset(0L);

            } else {
                setRecordLength(this.fileRepository.getInterfaceServiceId(), this.interfaceMeta, 900);

                // If the peer now announces a different size, the stored length is replaced and
                // the partial data is discarded by resetting the offset to 0.
                if (calculateFileLength(getFileSize(record)) != this.fileRepository.getFileLength()) {
                    this.fileRepository.setFileLength(calculateFileLength(getFileSize(record)));
                    this.fileUtils.updateLength(this.fileRepository);
                    this.fileRepository.setFileOffset(0L);
                }
            }

            this.transactionContextBean.setValue("TID", this.fileRepository.getTransactionId());
        }

        if (null != this.fileRepository) {
            // Every accepted file has its transaction and interface ids put into the transaction
            // context and is marked status A before any data arrives.
            this.transactionContextBean.setValue("IID", this.fileRepository.getInterfaceServiceId());
            this.fileRepository.setFileStatus('A');
            this.fileUtils.updateStatus(this.fileRepository, false);

            // A resume is kept only when continueMode is on and the 0700 carries process code 002,
            // which create0700 sets on a sender whose offset is above zero. In every other case
            // the file is received from the start.
            if (!this.continueMode || !Objects.equals("002", getProcessCode(record))) {
                this.fileRepository.setFileOffset(0L);
            }

            // Sized from the read socket so that each payload holds whole records; see
            // calculateDataSize.
            this.dataBuffer = ByteBuffer.allocateDirect(calculateDataSize(this.readSocket));

            // Fresh start: blockNo 0 and needMissingCheck false make the first 0320 open block 1
            // at sequence 1.
            if (0L == this.fileRepository.getFileOffset()) {
                resCode = "000";
                receivedCount = 0;
                this.seqNo = 0;
                this.blockNo = 0;
                this.needMissingCheck = false;
            } else if (this.fileRepository.getFileLength() == this.fileRepository.getFileOffset()) {
                resCode = this.responseTransferred;
                receivedCount = calculateFileRecord(this.fileRepository.getFileLength());
                this.needMissingCheck = false;
            } else {
                resCode = "000";
                // receivedCount is offset / recordLength - 1, and the sender turns it back into
                // the same offset with calculateOffsetLength.
                receivedCount = calculateOffsetRecord(this.fileRepository.getFileOffset());
                // The saved offset becomes a count of completed sequences and then a block and
                // next sequence; e.g. 250 sequences give block 3 and seq 51. needMissingCheck is
                // set so that the next 0320 does not increment blockNo again.
                this.seqNo = calculateSequenceCount(this.fileRepository.getFileOffset());
                this.blockNo = this.seqNo / 100 + 1;
                this.seqNo = this.seqNo % 100 + 1;
                this.needMissingCheck = true;
            }

            try {
                // The write channel is positioned at the kept offset, so a resumed file continues
                // in place.
                openWriteFileChannel(new File(this.fileRepository.getFilePath()).toPath(), this.fileRepository.getFileOffset());
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
            }
        }

        // The 0710 is sent in every branch, including rejection, where resCode is
        // responseInterface.
        writeMessage(create0700("0710", resCode, receivedCount));

        if (null != this.fileRepository) {
            this.fileUtils.saveFileLog(false, this.adapterParameter, this.fileRepository, null);
        }

        return true;
    }

    @Override
    protected boolean isRecvDone() throws IGateException {
        // && binds before ||, so receiving is done when no file is active, or when the offset has
        // reached the length with no block check pending.
        return null == this.fileRepository || this.fileRepository.getFileLength() <= this.fileRepository.getFileOffset() && !this.needMissingCheck;
    }

    @Override
    protected boolean isDataPacket(Record record) throws IGateException {
        // A 0320 arriving with no check pending opens a new block: it increments blockNo, restarts
        // seqNo at 1 and clears held packets, then falls through to the 0310 case. A 0320 arriving
        // while a check is pending, as after a resume, leaves the counters unchanged.
        switch (getMessageCode(record)) {
            case "0320":
                if (!this.needMissingCheck) {
                    this.blockNo++;
                    this.seqNo = 1;
                    this.needMissingCheck = true;
                    this.sequenceMap.clear();
                }
            case "0310":
                break;
            default:
                return false;
        }

        // Packets of any other block are not treated as data packets.
        return getBlockNo(record) == this.blockNo;
    }

    /**
     * Writes a packet only when it is exactly the next expected sequence, which keeps the file
     * contiguous; the offset then follows the channel position. Any other sequence is held in
     * sequenceMap until a missing check.
     */
    @Override
    protected void onDataPacket(Record record) throws IGateException {
        // 데이터 전문 수신 : 0320 or 0310 --> 읽기만 !
        int sequence = getSequenceNo(record);

        if (sequence == this.seqNo) {
            // 정상
            copyDataToBuffer(record, this.dataBuffer);

            try {
                NIOUtils.writeFully(this.fileChannel, this.dataBuffer);
                this.fileRepository.setFileOffset(this.fileChannel.position());
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
            }

            this.seqNo++;

        } else {
            // 순서가 어긋난 전문은 결번 확인 시까지 보관
            this.sequenceMap.put(getSequenceNo(record), record);
        }
    }

    @Override
    protected boolean isMissingCheck(Record record) throws IGateException {
        return "0620".equals(getMessageCode(record)) && getBlockNo(record) == this.blockNo;
    }

    /**
     * Builds the 0300 answer with one character per sequence. Sequences before seqNo are already
     * written and get '1'. From seqNo up to the sender's last sequence, a held packet gets '1' and
     * a missing one gets '0'. Spaces fill the rest up to 100.
     */
    @Override
    protected void onMissingCheck(Record record) throws IGateException {
        // 결번 확인 전문 수신 : 0620 --> 읽기 쓰기 !
        // '0'(0x30) - FAIL, '1'(0x31) - OK, ' '(0x20) - ETC Ignored
        // 누락된 seqNo 가 없을 때 데이터 write

        int curSeqNo = getSequenceNo(record);
        int missingCount = 0;

        // The int argument sets only the StringBuffer's initial capacity, not its content.
        StringBuffer sb = new StringBuffer(curSeqNo);
        // 결번확인 시작 순번 이전까지는 정상 처리
        for (int idx = 1; this.seqNo > idx; idx++) {
            sb.append('1');
        }

        // 결번 확인 대상
        for (int idx = this.seqNo; curSeqNo >= idx; idx++) {
            // Held packets are written in order while no gap has been seen, because each one's
            // number equals seqNo, which onDataPacket then advances. After the first gap, held
            // packets remain in the map, still marked '1'. Example: seqNo 4, held 4, 5 and 7, and
            // curSeqNo 8 write 4 and 5 and yield 11111010 followed by 92 spaces.
            if (this.sequenceMap.containsKey(new Integer(idx))) {
                if (0 == missingCount) {
                    onDataPacket(this.sequenceMap.remove(new Integer(idx)));
                }

                sb.append('1');

            } else {
                sb.append('0');
                missingCount++;
            }
        }

        // seq 미도달 확인 번호 부족분
        for (int idx = curSeqNo + 1; 100 >= idx; idx++) {
            sb.append(' ');
        }

        // Only a gap-free block persists the offset and clears needMissingCheck, which lets the
        // next 0320 open a new block or lets isRecvDone finish the file.
        if (0 == missingCount) {
            this.fileUtils.updateOffset(this.fileRepository);
            this.needMissingCheck = false;
        }

        writeMessage(create0300(this.blockNo, curSeqNo, sb.toString()));
    }

    @Override
    protected boolean isCloseRecv(Record record) throws IGateException {
        return "0720".equals(getMessageCode(record));
    }

    /**
     * Ends a received file. It closes the write channel, waits through readMessage for a 0720 that
     * passes defaultPredicate, sets the final status and answers with a 0730 carrying 000.
     */
    @Override
    protected boolean closeFileRecv() throws IGateException {
        // ---------------------
        // 파일 종료 - 수신 : 0720 <-- 0730
        // ---------------------
        closeFileChannel(null);

        readMessage(
            (readed) -> defaultPredicate.test(readed) && "0720".equals(getMessageCode(readed))
        );

        if (null != this.fileRepository) {
            // A file without interface meta had Long.MAX_VALUE as its length, so once no check is
            // pending the offset reached becomes the length and the status below becomes D.
            if (null == this.interfaceMeta && !this.needMissingCheck) {
                this.fileRepository.setFileLength(this.fileRepository.getFileOffset());
                this.fileUtils.updateLength(this.fileRepository);
            }

            Throwable throwable = null;

            // A file whose offset is short of its length ends in status E with EGAT0046. The
            // exception goes to ExceptionManager instead of being thrown, so the 0730 still goes
            // out.
            if (this.fileRepository.getFileLength() <= this.fileRepository.getFileOffset()) {
                this.fileRepository.setFileStatus('D');
                this.fileUtils.updateStatus(this.fileRepository, true);
                updateReservedSchedule();
            } else {
                this.fileRepository.setFileStatus('E');
                this.fileUtils.updateStatus(this.fileRepository, true);
                throwable = new IGateActivityException(getId(), "EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}", new Object[] { this.adapter.getAdapterId(), this.fileRepository.getPk().getFileName(), 0 });

                if (this.logger.isWarnEnabled()) {
                    this.logger.warn(throwable.getMessage(), throwable);
                }

                ExceptionManager.handleException(throwable);
            }

            this.adapterParameter.setRequestEndTimestamp(new Date());
            this.fileUtils.saveFileLog(true, this.adapterParameter, this.fileRepository, throwable);
            this.fileRepository = null;
        }

        writeMessage(create0720("0730", "000"));

        // ---------------------
        // EOF 처리
        // ---------------------
        return false;
    }

    /**
     * Announces the current file with a 0700 carrying its record count, and process code 002 when
     * resuming, then acts on the 0710. The transferred code marks the file D and sends no data.
     * 000 sets up block and sequence. Any other code marks the file E and returns false.
     */
    @Override
    protected boolean openFileSend() throws IGateException {
        // ---------------------
        // 파일 개시 - 송신 : 0700 --> 0710
        // ---------------------

        this.adapterParameter.setRequestStartTimestamp(new Date());

        // 송신
        this.service = (Service) this.serviceManager.get(this.fileRepository.getInterfaceServiceId());
        this.fileName = this.fileRepository.getPk().getFileName();

        setRecordLength(this.fileRepository.getInterfaceServiceId(), this.service, 900);

        // Without continueMode every send restarts at offset 0, which also keeps process code 002
        // out of the 0700.
        if (!this.continueMode) {
            this.fileRepository.setFileOffset(0L);
        }

        Record record = sendMessage(
            create0700("0700", null, calculateFileRecord(this.fileRepository.getFileLength())),
            (readed) -> defaultPredicate.test(readed) && "0710".equals(getMessageCode(readed))
        );

        // The buffer must exist before the resume arithmetic below, because calculateSequenceCount
        // reads its capacity.
        this.dataBuffer = ByteBuffer.allocateDirect(calculateDataSize(this.writeSocket));

        String responseCode = getResponse(record);

        if (this.responseTransferred.equals(responseCode)) {
            // 수신파일 이미 완료
            this.fileRepository.setFileStatus('D');
            this.fileUtils.updateStatus(this.fileRepository, false);
            this.fileRepository = null;

        } else if ("000".equals(responseCode)) {
            // On resume the receiver's count decides where to continue: 399 records of 900 bytes
            // give offset 360000, which is 100 sequences of 3600 bytes, so sending goes on at
            // block 2, seq 1.
            if (0L < this.fileRepository.getFileOffset()) {
                this.fileRepository.setFileOffset(calculateOffsetLength(getFileSize(record)));
                this.seqNo = calculateSequenceCount(this.fileRepository.getFileOffset());
            } else {
                this.seqNo = 0;
            }

            this.blockNo = this.seqNo / 100 + 1;
            this.seqNo = this.seqNo % 100 + 1;

        } else {
            // Any other response sets status E, updates the delivery count, and logs and reports
            // EGAT0041 without throwing, leaving no file active.
            this.fileRepository.setFileStatus('E');
            this.fileUtils.updateStatusWithDeliveryCount(this.fileRepository);
            IGateActivityException iGateActivityException = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { this.adapter.getAdapterId(), responseCode });

            if (this.logger.isWarnEnabled()) {
                this.logger.warn(iGateActivityException.getMessage(), iGateActivityException);
            }

            ExceptionManager.handleException(iGateActivityException);
            this.fileUtils.saveFileLog(false, this.adapterParameter, this.fileRepository, iGateActivityException);
            this.fileRepository = null;
            return false;
        }

        if (null != this.fileRepository) {
            try {
                // The read channel starts at the offset, so sendNormalData continues where the
                // receiver stopped.
                openReadFileChannel(new File(this.fileRepository.getFilePath()).toPath(), this.fileRepository.getFileOffset());
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
            }

            this.fileUtils.saveFileLog(false, this.adapterParameter, this.fileRepository, null);
        }

        return true;
    }

    @Override
    protected boolean isSendDone() throws IGateException {
        // The sender's offset changes only in sendMissingCheck, so sending ends after the last
        // block is confirmed gap-free, or when no file is active.
        return null == this.fileRepository || this.fileRepository.getFileLength() <= this.fileRepository.getFileOffset();
    }

    /**
     * Streams the rest of the current block as one 0320 per buffer of file data. It runs from
     * seqNo up to 100 or until the file is exhausted, leaving seqNo one past the last sequence
     * sent.
     */
    @Override
    protected void sendNormalData() throws IGateException {
        // 데이터 전송 : 0320 --> write 만 !
        byte[] data = new byte[this.dataBuffer.capacity()];

        while (100 >= this.seqNo) {
            try {
                copyFileToBuffer(this.dataBuffer);
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
            }

            int readed = this.dataBuffer.limit();

            if (0 >= readed) {
                break;
            }

            // The array is reused while chunks are full-size and replaced for a shorter final
            // chunk, so it holds exactly the bytes read.
            if (data.length != readed) {
                data = new byte[readed];
            }

            this.dataBuffer.get(data);
            writeMessage(create0320("0320", this.blockNo, this.seqNo, data));
            this.seqNo++;
        }
    }

    /**
     * Sends a 0620 with the last sequence sent (seqNo - 1) and waits for a 0300 of the same block;
     * a non-000 response throws. Character i-1 of the returned string covers sequence i, and any
     * sequence before seqNo not marked '1' is counted as missing.
     */
    @Override
    protected Object sendMissingCheck() throws IGateException {
        // 결번 확인 : 0620 --> 결번 정보 확인 후, 결번 목록 반환 !
        // '0'(0x30) - FAIL, '1'(0x31) - OK, ' '(0x20) - ETC Ignored

        Record record = sendMessage(
            create0620(this.blockNo, this.seqNo - 1),
            (readed) -> defaultPredicate.test(readed) && "0300".equals(getMessageCode(readed)) && getBlockNo(readed) == this.blockNo
        );

        String response = getResponse(record);

        if (!"000".equals(response)) {
            throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { this.adapter.getAdapterId(), response });
        }

        char[] seqs = ((String) getMissingSequences(record)).toCharArray();
        List<Integer> missingSeqList = new LinkedList<>();

        for (int i = 1; this.seqNo > i; i++) {
            if ('1' != seqs[i - 1]) {
                missingSeqList.add(Integer.valueOf(i));
            }
        }

        // With no gaps the block is final. The read position is saved and persisted as the offset,
        // the counters move to the next block at seq 1, and null means nothing needs resending.
        if (missingSeqList.isEmpty()) {
            try {
                this.fileRepository.setFileOffset(this.fileChannel.position());
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
            }

            this.fileUtils.updateOffset(this.fileRepository);
            this.blockNo++;
            this.seqNo = 1;
            return null;
        }

        // Otherwise the missing numbers are returned as an int array, which sendMissingData
        // receives as its argument.
        int[] missingSeqs = new int[missingSeqList.size()];
        int index = 0;

        for (Integer seq : missingSeqList) {
            missingSeqs[index++] = seq;
        }

        return missingSeqs;
    }

    /**
     * Resends each listed sequence as 0310 by seeking to its place in the file. It then restores
     * the read position so that normal sending continues from where it stopped.
     */
    @Override
    protected void sendMissingData(Object missingDataInfo) throws IGateException {
        // 결번 전송 : 0310 --> 결번 데이터 전송 (read, write) 후 기존 read position 복구 해야 함 !

        byte[] data = new byte[this.dataBuffer.capacity()];
        long position;

        try {
            position = this.fileChannel.position();
        } catch (IOException ioe) {
            throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
        }

        for (int seq : (int[]) missingDataInfo) {
            try {
                // Sequences are fixed-size chunks from the file start: block 2, seq 5 with
                // capacity 3600 lies at (100 + 4) * 3600 = 374400. The long cast makes the product
                // be computed in long.
                this.fileChannel.position(((long) (this.blockNo - 1) * 100 + seq - 1) * this.dataBuffer.capacity());
                copyFileToBuffer(this.dataBuffer);
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
            }

            // The file's final sequence may be shorter, because copyFileToBuffer limits the read
            // to the bytes left before the file length.
            int readed = this.dataBuffer.limit();

            if (data.length != readed) {
                data = new byte[readed];
            }

            this.dataBuffer.get(data);
            writeMessage(create0320("0310", this.blockNo, seq, data));
        }

        try {
            this.fileChannel.position(position);
        } catch (IOException ioe) {
            throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] { this.fileRepository.getFilePath(), ioe.toString() });
        }

    }

    /**
     * Closes the read channel, sends a 0720 and waits for the 0730. 000 or the transferred code
     * marks the file D. Any other code marks it E, updates the delivery count and reports EGAT0041
     * without throwing.
     */
    @Override
    protected boolean closeFileSend() throws IGateException {
        // ---------------------
        // 파일 종료 - 송신 : 0720 --> 0730
        // ---------------------

        IGateActivityException exception = null;

        closeFileChannel(null);

        Record record = sendMessage(
            create0720("0720", null),
            (readed) -> defaultPredicate.test(readed) && "0730".equals(getMessageCode(readed))
        );

        String response = getResponse(record);

        if (null != this.fileRepository) {
            if ("000".equals(response) || this.responseTransferred.equals(response)) {
                this.fileRepository.setFileStatus('D');
                this.fileUtils.updateStatus(this.fileRepository, true);
            } else {
                this.fileRepository.setFileStatus('E');
                this.fileUtils.updateStatusWithDeliveryCount(this.fileRepository);
                exception = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { this.adapter.getAdapterId(), response });

                if (this.logger.isWarnEnabled()) {
                    this.logger.warn(exception.getMessage(), exception);
                }

                ExceptionManager.handleException(exception);
            }

            this.adapterParameter.setRequestEndTimestamp(new Date());
            this.fileUtils.saveFileLog(true, this.adapterParameter, this.fileRepository, exception);
            this.fileRepository = null;

        } else if (!"000".equals(response) && !this.responseTransferred.equals(response)) {
            exception = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] { this.adapter.getAdapterId(), response });

            if (this.logger.isWarnEnabled()) {
                this.logger.warn(exception.getMessage(), exception);
            }

            ExceptionManager.handleException(exception);
        }

        // ---------------------
        // MULTI 처리
        // ---------------------
        if (null == exception && this.manyMode && activateSend()) {
            // Reached only when there is no error, manyMode is on and activateSend returned true.
            // The date of the file now in fileRepository is kept for the next 0700, and false is
            // returned instead of true.
            this.fileDate = this.fileRepository.getPk().getFileDate();
            return false;
        }

        return true;
    }

    @Override
    protected boolean isClose(Record record) throws IGateException {
        // 회선종료 - 수신 : 0800 <-- 0810 : 송신

        return "0800".equals(getMessageCode(record));
    }

    /**
     * Ends the session. fileName is cleared first because setHeader copies it into every message,
     * so the 0800 and 0810 are not built with the last file's name.
     */
    @Override
    protected void close() throws IGateException {
        this.fileName = null;

        if (this.sending) {
            // ---------------------
            // Send File Mode
            // ---------------------

            // ---------------------
            // Close - 회선종료 - 송신 : 0800 --> 0810 : 수신
            // ---------------------

            sendMessage(
                create0720("0800", null),
                (readed) -> defaultPredicate.test(readed) && "0810".equals(getMessageCode(readed))
            );

        } else {
            // ---------------------
            // Receive File Mode
            // ---------------------

            // ---------------------
            // Close - 회선종료 - 수신 : 0800 <-- 0810 : 송신
            // ---------------------
            readMessage(
                (readed) -> defaultPredicate.test(readed) && "0800".equals(getMessageCode(readed))
            );

            writeMessage(create0720("0810", "000"));
        }
    }

    /**
     * Unless loggingFileData is set, 0310 and 0320 messages are cut to their first dataOffset (28)
     * bytes in the logging parameters, so file contents stay out of the message log. Any Throwable
     * raised here is only logged as a warning.
     */
    @Override
    protected void makeLoggingData(boolean isRequestData, AdapterParameter param, Record record) {
        // 로그에 데이터 전문 쓰지 않음 처리
        try {
            if (null != record && !this.loggingFileData) {
                switch (getMessageCode(record)) {
                    case "0310":
                    case "0320":
                        byte[] data = new byte[this.dataOffset];

                        if (isRequestData) {
                            System.arraycopy((byte[]) param.getRequestData(), 0, data, 0, data.length);
                            param.setRequestData(data);

                        } else {
                            System.arraycopy((byte[]) param.getResponseData(), 0, data, 0, data.length);
                            param.setResponseData(data);
                        }

                        break;
                    default:
                }
            }
        } catch (Throwable t) {
            if (this.logger.isWarnEnabled()) {
                this.logger.warn(t.getMessage(), t);
            }
        }
    }

    /**
     * Maps each field code to the path used to read or write that field in a record. Header fields
     * sit under HEAD, and any other code gives null.
     */
    @Override
    protected String getFieldId(FieldCode fieldCode) {
        switch (fieldCode) {
            case FileTransfer:
                return "HEAD\\FileTransfer";
            case Message:
                return "HEAD\\MessageCode";
            case Response:
                return "HEAD\\ResponseCode";
            case Organization:
                return "HEAD\\OrganizationCode";
            case FileName:
                return "HEAD\\FileName";
            case Transmit:
                return "Transmit";
            case Process:
                return "ProcessCode";
            case FileDate:
                return "FileDate";
            case FileSize:
                return "FileSize";
            case BlockNo:
                return "BlockNo";
            case SequenceNo:
                return "SequenceNo";
            case DataSize:
                return "DataSize";
            case Data:
                return "Data";
            case MissingCount:
                return "MissingCount";
            case MissingSequences:
                return "MissingSequences";
            default:
                return null;
        }
    }

    /**
     * 회선개설 - 아웃바운드
     * 
     * @return Record
     * 
     * @throws IGateException
     */
    protected Record create0600() throws IGateException {
        Record record = createRecord("0600");

        setHeader(record, "0600", null);
        setTransmit(record, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(4, 14)); // MMDDhhmmss - 자동
        setFileDate(record, this.fileDate);

        return record;
    }

    /**
     * 파일개시 송신 0700 --> 0710 - 수신 , 수신 0700 <-- 0710 - 송신
     * 
     * @param kind
     *            : 0700 or 0710
     * @param response
     *            - 파일개시 응답일 경우에만 필요함
     * @param recordCount
     * 
     * @return Record
     * 
     * @throws IGateException
     */
    protected Record create0700(String kind, String response, int recordCount) throws IGateException {
        Record record = createRecord(kind);

        setHeader(record, kind, response);
        setTransmit(record, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(4, 14)); // MMDDhhmmss - 자동

        // Process code 002 marks the 0700 as a resume, and openFileRecv keeps its offset only when
        // it sees this code. The branch reads fileRepository, so building a 0700 needs an active
        // file.
        if ("0700".equals(kind)) {
            if (0L < this.fileRepository.getFileOffset()) {
                setProcessCode(record, "002");
            }
        }

        setFileDate(record, this.fileDate);
        // The size field holds a record count, not bytes: the sender passes length / recordLength
        // - 2, and the receiver's 0710 passes the records it already holds.
        setFileSize(record, recordCount);

        return record;
    }

    /**
     * 데이터 송신 0310 | 0320 --> 수신
     * 
     * @param kind
     *            : 0310 or 0320
     * @param block
     * @param sequence
     * @param data
     * 
     * @return Record
     * 
     * @throws IGateException
     */
    protected Record create0320(String kind, int block, int sequence, byte[] data) throws IGateException {
        Record record = createRecord(kind);

        setHeader(record, kind, null);
        setBlockNo(record, block);
        setSequenceNo(record, sequence);
        setData(record, data);

        return record;
    }

    /**
     * 결번 확인 송신 0620 --> 수신
     * 
     * @param block
     * @param sequence
     * 
     * @return Record
     * 
     * @throws IGateException
     */
    protected Record create0620(int block, int sequence) throws IGateException {
        Record record = createRecord("0620");

        setHeader(record, "0620", null);
        setTransmit(record, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(4, 14)); // MMDDhhmmss - 자동
        setBlockNo(record, block);
        setSequenceNo(record, sequence);

        return record;
    }

    /**
     * 결번 확인 응답 0300 --> 송신
     * 
     * @param block
     * @param sequence
     * @param missingCheck
     * 
     * @return Record
     * 
     * @throws IGateException
     */
    protected Record create0300(int block, int sequence, String missingCheck) throws IGateException {
        Record record = createRecord("0300");

        setHeader(record, "0300", "000");
        setTransmit(record, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(4, 14)); // MMDDhhmmss - 자동
        setBlockNo(record, block);
        setSequenceNo(record, sequence);
        setMissingSequences(record, missingCheck);

        return record;
    }

    /**
     * 송/수신 - 종료
     * 
     * @param kind
     *            예> 0720:송신발신, 0730:수신응답
     * @param response
     * 
     * @return Record
     * 
     * @throws IGateException
     */
    protected Record create0720(String kind, String response) throws IGateException {
        Record record = createRecord(kind);

        setHeader(record, kind, response);
        setTransmit(record, PatternUtils.dateFormatStandard.format(System.currentTimeMillis()).substring(4, 14)); // MMDDhhmmss - 자동

        return record;
    }

    /**
     * 전문 헤더의 구분자, 코드 값 세팅
     * 
     * @throws IGateException
     */
    protected void setHeader(Record record, String kind, String response) throws IGateException {
        // center and sending both true, or both false, select the second code; exactly one true
        // selects the first. For one direction, a non-center sender and a center receiver
        // therefore both use the first code.
        setFileTransferCode(record, this.center ? this.sending ? this.fileTransferCode[1] : this.fileTransferCode[0] : this.sending ? this.fileTransferCode[0] : this.fileTransferCode[1]);

        setMessageCode(record, kind);

        // Requests pass null, so their response field is left unset.
        if (null != response) {
            setResponse(record, response);
        }

        setOrganizationCode(record, this.adapter.getProperty("file.organization", (String) null));

        setFileName(record, this.fileName);
    }

    /**
     * meta의 Property에 설정된 메세지 길이를 읽어 세팅함 없을 경우 매개변수 길이로 세팅
     * 
     * @param metaId
     * @param propertiedMeta
     * @param length
     * 
     * @throws IGateException
     */
    protected void setRecordLength(String metaId, PropertiedMeta propertiedMeta, int length) throws IGateException {
        // A PropertiedMeta's file.body.length overrides the given default. A null meta, as for an
        // unregistered file, leaves the default, which is 900 at every call here.
        this.recordLength = null != propertiedMeta ? propertiedMeta.getProperty("file.body.length", length) : length;
    }

    /**
     * Largest multiple of recordLength that fits after the header, e.g. (4096 - 28) / 900 * 900 =
     * 3600; the result is 0 when not even one record fits.
     */
    protected int calculateDataSize(ISocketSession socket) throws IGateException {
        return (socket.getDataMax() - this.dataOffset) / this.recordLength * this.recordLength;
    }

    /**
     * Number of buffer-sized sequences covering size bytes, rounded up: 360000 with capacity 3600
     * gives 100, and 360001 gives 101. It needs dataBuffer to be allocated.
     */
    protected int calculateSequenceCount(long size) {
        int blockLength = this.dataBuffer.capacity();

        return (int) ((size + blockLength - 1L) / blockLength);
    }

    /**
     * Records in a file length minus two, e.g. 10800 / 900 - 2 = 10; it is the inverse of
     * calculateFileLength.
     */
    protected int calculateFileRecord(long fileLength) {
        return (int) (fileLength / this.recordLength) - 2;
    }

    /**
     * Bytes for a record count plus two extra records: 10 records of 900 bytes give 10800. The 2L
     * keeps the product in long.
     */
    protected long calculateFileLength(long records) {
        return this.recordLength * (2L + records);
    }

    /**
     * Records counted as already received, one fewer than the records spanned by the offset:
     * 360000 / 900 - 1 = 399.
     */
    protected int calculateOffsetRecord(long fileOffset) {
        return (int) (fileOffset / this.recordLength) - 1;
    }

    /**
     * Inverse of calculateOffsetRecord: 900 * (1 + 399) = 360000.
     */
    protected long calculateOffsetLength(long records) {
        return this.recordLength * (1L + records);
    }

    /**
     * Clears, fills and flips the buffer so it is ready to be written to the file. A payload
     * larger than the capacity makes put throw BufferOverflowException.
     */
    protected void copyDataToBuffer(Record record, ByteBuffer dataBuffer) throws IGateException {
        byte[] data = (byte[]) getData(record);

        dataBuffer.clear();
        dataBuffer.put(data, 0, data.length);
        dataBuffer.flip();
    }

    /**
     * Reads the next chunk from the current channel position: a full buffer, or only the bytes
     * left before the recorded file length. After flip, the limit holds the number of bytes
     * placed, so a limit of 0 tells sendNormalData the file is exhausted.
     */
    protected void copyFileToBuffer(ByteBuffer dataBuffer) throws IOException {
        long size = this.fileRepository.getFileLength() - this.fileChannel.position();

        if (size < dataBuffer.capacity()) {
            dataBuffer.position(0);
            dataBuffer.limit((int) size);
        } else {
            dataBuffer.clear();
        }

        NIOUtils.readFully(this.fileChannel, dataBuffer);
        dataBuffer.flip();
    }
}
