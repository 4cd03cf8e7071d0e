/*
 * Runs a file-transfer conversation over a session, in either role (center or edge) and either
 * direction (sending or receiving). It authenticates with a 0200/0210 exchange and announces a
 * file with 0400/0410. Data then moves as numbered 0700/0710 packets of one buffer-sized chunk
 * each, checked with 0420/0430 missing-data exchanges, and the file is closed with 0440/0450. The
 * session ends with 0220/0230. Receiving writes packets to a file channel strictly in sequence
 * order and parks out-of-order packets in a sorted map. Sending reads the file in the same chunk
 * size, so a sequence number and a byte offset convert into each other. The shared state is the
 * chunk buffer, the current sequence number and the pending-check flag. When the connection uses a
 * length header, each outgoing message gets its length written in.
 */
package com.quaredex.igate.activity.adapter.file.kftc;

import com.quaredex.igate.activity.adapter.file.AbstractFileProtocol;
import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.connector.AbstractConnector;
import com.quaredex.igate.exception.ExceptionManager;
import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.log.FileRepositoryPK;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.repository.meta.Interface;
import com.quaredex.igate.repository.meta.Service;
import com.quaredex.igate.session.x25.X25Session;
import com.quaredex.igate.util.NIOUtils;
import com.quaredex.igate.util.PacketUtils;
import com.quaredex.igate.util.PatternUtils;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.password.Password;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 금결원(금융결제원) 파일 프로토콜
 *
 */
public abstract class Kftc0200 extends KftcFile {

    /**
     * Set in initialize; only when true does composeMessage write a length field into each
     * outgoing message, and dataOffset is widened to skip that field.
     */
    protected boolean lengthHeader = false;				// 길이헤더 전송방식 (false면 수신길이 연속 전송방식)
    protected int lengthOffset;							// 길이필드 위치
    protected int lengthLength;							// 길이필드 자리수
    protected int lengthCompensation;					// 길이값 보정
    /**
     * Caps how many out-of-order packets onDataPacket keeps in sequenceMap; packets arriving past
     * the cap are dropped and later reported as missing in the 0430 bitmap.
     */
    protected int sequencePerBlock = 100;				// Block당 전송 Sequence 갯수
    /**
     * Two one-character codes; setHeader picks index 0 or 1 by role and direction, and the center
     * compares the incoming code against index 1 to decide that it is the sender.
     */
    protected String[] fileTransferCode;				// 파일전송구분
    /**
     * Two one-character codes; setHeader writes index 1 when acting as center and index 0
     * otherwise.
     */
    protected String[] messageTransferCode;				// 전문전송구분
    /**
     * The four response codes below can be overridden by adapter properties in initialize and are
     * sent back in place of "000" when a request is rejected.
     */
    protected String responseUser = "210";				// 사용자 인증 실패
    protected String responsePassword = "220";			// 비밀번호 또는 암호화 수집/배포 설정 오류
    protected String responseTransferred = "410";		// 기전송 파일
    protected String responseInterface = "420";			// 등록되지 않은 파일

    /**
     * Direct buffer whose capacity is the payload size of one data packet and the unit behind
     * calculateSequence and calculateFileOffset. It is allocated in openFileRecv or openFileSend,
     * so the data-packet methods depend on one of those having run first.
     */
    private ByteBuffer dataBuffer;
    /**
     * Receiving: the next sequence number that may be written to the file. Sending: the next
     * sequence number to give a normal 0700 packet.
     */
    protected int seqNo;
    /**
     * True while received data still awaits a 0420 confirmation; it keeps isRecvDone false even
     * when the offset has reached the file length, and it stops a 0700 from resetting seqNo.
     */
    private boolean needMissingCheck;

    /**
     * Out-of-order received packets keyed by sequence number; the TreeMap keeps them sorted, and a
     * duplicate sequence replaces the earlier record.
     */
    private Map<Integer, Record> sequenceMap = new TreeMap<>();

    /**
     * 생성자
     *
     * @param meta	the activity meta
     *
     */
    public Kftc0200(Activity meta) {
        super(meta, true);
    }

    @Override
    protected void initialize(Object... args) throws IGateException {
        // The length header is used only on a non-X25 session whose connector does not have
        // packet.protocol set to true.
        lengthHeader = !(adapterParameter.getSession() instanceof X25Session) && !((AbstractConnector)adapterParameter.getSession().getConnector()).getProperty("packet.protocol", false);

        if(lengthHeader) {
            lengthOffset = ((AbstractConnector)adapterParameter.getSession().getConnector()).getProperty("packet.header.offset", 0);
            lengthLength = ((AbstractConnector)adapterParameter.getSession().getConnector()).getProperty("packet.header.length", 4);
            lengthCompensation = ((AbstractConnector)adapterParameter.getSession().getConnector()).getProperty("packet.header.compensation", 0);
            // Pushes the payload start past the length field. For example, offset 0 and length 4
            // add 4 to dataOffset, and this affects the dataBuffer size and how many bytes
            // makeLoggingData keeps.
            dataOffset += (lengthOffset + lengthLength);
        }

        super.initialize(args);

        // A block size set to 0 would make onDataPacket keep no out-of-order packets at all.
        sequencePerBlock = adapter.getProperty("file.block.sequenceNo", sequencePerBlock);

        // The property must have at least two characters or charAt throws; only the first two are
        // used, and the default "RS" gives {"R", "S"}.
        String opt = adapter.getProperty("file.code.fileTransfer", "RS");
        fileTransferCode = new String[]{
            Character.toString(opt.charAt(0)),
            Character.toString(opt.charAt(1))
        };

        // Same two-character rule as the file transfer code; the default "BC" gives {"B", "C"}.
        opt = adapter.getProperty("file.code.messageTransfer", "BC");
        messageTransferCode = new String[]{
            Character.toString(opt.charAt(0)),
            Character.toString(opt.charAt(1))
        };

        responseUser = adapter.getProperty("file.response.user", responseUser);
        responsePassword = adapter.getProperty("file.response.password", responsePassword);
        responseTransferred = adapter.getProperty("file.response.transferred", responseTransferred);
        responseInterface = adapter.getProperty("file.response.interface", responseInterface);
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#open()
     */
    @Override
    protected boolean open() throws IGateException {
        // The center reads the peer's 0200 and answers 0210. An edge sends the 0200 itself, but a
        // sending edge only does so when activateSend finds a file. A true result lets the
        // conversation continue.
        Record record;

        if(center) {
            // 1. 0200 사용자 인증요청 수신
            Object readedData = adapterParameter.getRequestData();
            record = null;
            try {
                record = parseMessage(readedData);

                // The peer's file transfer code selects direction. With the default "RS", an
                // incoming "S" makes this center the sender and an "R" makes it the receiver.
                sending = fileTransferCode[1].equals(getFileTransferCode(record));
            } finally {
                // Runs even when parsing throws, so a malformed request is still logged; in that
                // case record is null and sending keeps its earlier value. The log type is "SFR"
                // when sending and "IFR" otherwise.
                if(null != loggingActivity && null != readedData) {
                    adapterParameter.setResponseData(readedData);
                    adapterParameter.setResponseStartTimestamp(adapterParameter.getRequestStartTimestamp());
                    adapterParameter.setResponseEndTimestamp(adapterParameter.getRequestEndTimestamp());
                    makeLoggingData(false, adapterParameter, record);
                    loggingData((sending ? "S" : "I") + "FR", adapterParameter);
                }
            }

            // Anything other than a 0200 ends the conversation with an exception before any reply
            // is written.
            String kind = getMessageCode(record);
            if(!"0200".equals(kind)) {
                throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", new Object[] {adapter.getAdapterId(), "open", kind});
            }

            // 2. 사용자 인증 성공
            // 3. 0210 사용자 인증응답 송신
            String resCode = "000";
            // Authentication is enforced only when file.userId is configured; without it any user
            // is accepted and resCode stays "000".
            final String userId = adapter.getProperty("file.userId", (String)null);
            // The variable kind is reused to hold the received user id, which is echoed back in
            // the 0210 below.
            kind = getUserId(record);
            if(!StringUtils.isBlank(userId)) {
                final String password = adapter.getProperty("file.password", (String)null);
                if(!userId.equals(kind)) {
                    resCode = responseUser;
                    if (logger.isWarnEnabled()) {
                        MessageLog.warn(logger, "EGAT0042", "[EGAT0042] Invalid user {1} at {0}", new Object[] {adapter.getAdapterId(), kind});
                    }
                } else if(!StringUtils.isBlank(password) && !Password.decrypt(password).equals(decryption(record))) {
                    // The password check runs only when file.password is set. The stored value is
                    // decrypted and compared with the password decrypted from the record, and a
                    // user-id mismatch takes precedence over it.
                    resCode = responsePassword;
                    if (logger.isWarnEnabled()) {
                        MessageLog.warn(logger, "EGAT0043", "[EGAT0043] Invalid password of {1} at {0}", new Object[] {adapter.getAdapterId(), kind});
                    }
                }
            }

            // The list of files to send is loaded only after successful authentication.
            if(sending && "000".equals(resCode)) {
                // 전송
                fileSends = fileUtils.getSending(adapter.getAdapterId(), true);
            }

            // create0200 fills in the configured user id; the next line overwrites it with the id
            // the peer sent.
            record = create0200("0210", resCode);
            setUserId(record, kind);
            writeMessage(record);

            // When activateSend yields a file, its date and name become the fileName that
            // setHeader puts into later messages. Otherwise fileRepository is cleared so that
            // openFileSend returns false.
            if(sending) {
                // 5. 0700/0710 파일송신, 0420 분실확인송신, 분실데이터 재전송
                if(activateSend()) {
                    fileDate = fileRepository.getPk().getFileDate();
                    fileName = fileRepository.getPk().getFileName();
                } else {
                    fileRepository = null;
                }
            }

            // A failed authentication still sends the 0210 carrying its error code, then returns
            // false.
            return "000".equals(resCode);
        } else {
            // A sending edge authenticates only if a file is waiting, so with nothing to send no
            // 0200 goes out and open returns false.
            if(sending) {
                looping = false;

                // 1. 사용자 인증할 파일이 있는지 확인
                if(!activateSend()) {
                    return false;
                }
                fileDate = fileRepository.getPk().getFileDate();
                fileName = fileRepository.getPk().getFileName();

                // 2. 0200 사용자 인증요청 송신
                // 3. 0210 사용자 인증응답 수신
                record = sendMessage(create0200("0200", null), (readed)->{
                    return defaultPredicate.test(readed) && "0210".equals(getMessageCode(readed));
                });
                String response = getResponse(record);
                // On a rejected login the file is marked 'R' and released before the exception is
                // thrown, so it is not left in progress.
                if(!"000".equals(response)) {
                    fileRepository.setFileStatus('R');
                    fileUtils.updateStatus(fileRepository, false);
                    fileRepository = null;
                    throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] {adapter.getAdapterId(), response});
                }

                // 5. 0700/0710 파일송신, 0420 분실확인송신, 분실데이터 재전송
            } else {
                looping = false;

                // 1. 사용자 인증 수신할 파일이 있는지 확인
                // 2. 0200 사용자 인증요청 송신
                // 3. 0210 사용자 인증응답 수신
                record = sendMessage(create0200("0200", null), defaultPredicate);
                String tx = getMessageCode(record);
                if("0210".equals(tx)) {
                    tx = getResponse(record);
                    if(!"000".equals(tx)) {
                        throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] {adapter.getAdapterId(), tx});
                    }
                } else if("0400".equals(tx)) {
                    // 5. 0400 송신파일처리 수신
                    setReceivedRecord(record);
                } else {
                    throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", new Object[] {adapter.getAdapterId(), "open", tx});
                }
            }
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#isOpenRecv(com.quaredex.igate.message.Record)
     */
    @Override
    protected boolean isOpenRecv(Record record) throws IGateException {
        // 5. 0400 송신파일처리 수신
        return "0400".equals(getMessageCode(record));
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#openFileRecv(com.quaredex.igate.message.Record)
     */
    @Override
    protected boolean openFileRecv(Record record) throws IGateException {
        // A null resCode means the file is accepted so far; any non-null value is a rejection code
        // sent back in the 0410.
        String resCode = null;
        long receivedLength = 0;

        // 6. 송신파일처리 성공
        // 7. 0410 송신파일처리응답 송신
        if(!center) {
            looping = true;
        }

        adapterParameter.setRequestStartTimestamp(new Date());

        // The date, name and sequence all come from the announced file name; see the substring
        // positions in getFileDate and getFileSequence.
        fileDate = getFileDate(record);
        fileName = getFileName(record);
        fileSequence = getFileSequence(record);
        fileRepository = fileUtils.getFileRepository(new FileRepositoryPK('R', adapter.getAdapterId(), fileDate, fileName, fileSequence));
        // No repository exists for this file yet. Unless an interface is found or
        // unknownInterfaceMode is on, the file is rejected with responseInterface. The error is
        // reported through ExceptionManager, not thrown, so the 0410 still goes out.
        if(null == fileRepository) {
            setInterface();
            if(null == interfaceMeta && !unknownInterfaceMode) {
                resCode = responseInterface;
                IGateActivityException iGateActivityException = new IGateActivityException(getId(), "EGAT0047", "[EGAT0047] Unrecognized file {1} at {0}", new Object[] {adapter.getAdapterId(), fileName});
                if (logger.isWarnEnabled()) {
                    logger.warn(iGateActivityException.getMessage(), iGateActivityException);
                }
                ExceptionManager.handleException(iGateActivityException);
            } else {
                // A new repository takes its expected length from the file size carried in the
                // 0400.
                createReceiveFileRepository(fileDate, fileName, fileSequence, false);
                fileRepository.setFileLength(getFileSize(record));
                fileUtils.updateLength(fileRepository);
            }
        } else if(fileRepository.isReceived()){
            resCode = responseTransferred;
            receivedLength = fileRepository.getFileOffset();
            fileRepository = null;
        } else {
            // If the announced size differs from the stored length, the offset is reset to 0 and
            // reception restarts from the beginning.
            if(fileRepository.getFileLength() != getFileSize(record)) {
                fileRepository.setFileLength(getFileSize(record));
                fileUtils.updateLength(fileRepository);
                fileRepository.setFileOffset(0);
            }
            // A resumed transfer restores the interface and transaction id saved with the
            // repository.
            interfaceMeta = (null != fileRepository.getInterfaceServiceId() ? (Interface)interfaceManager.get(fileRepository.getInterfaceServiceId()) : null);
            transactionContextBean.setValue("TID", fileRepository.getTransactionId());
        }

        if(null == resCode) {
            transactionContextBean.setValue("IID", fileRepository.getInterfaceServiceId());
            fileRepository.setFileStatus('A');
            fileUtils.updateStatus(fileRepository, false);
            // Without continueMode any stored offset is discarded and the file is rewritten from
            // byte 0.
            if(!continueMode) {
                fileRepository.setFileOffset(0);
            }
            // Payload size per packet; for example, a data maximum of 4096 and a dataOffset of 96
            // give a 4000-byte buffer.
            dataBuffer = ByteBuffer.allocateDirect(readSocket.getDataMax() - dataOffset);
            // A fresh file waits with seqNo 0 until the first 0700 sets it to 1. A resumed file
            // computes seqNo from the offset: offset 8000 with a 4000-byte buffer gives
            // 8000/4000+1 = 3. needMissingCheck is set so that a 0700 does not reset it.
            if(0 == fileRepository.getFileOffset()) {
                seqNo = 0;
                needMissingCheck = false;
            } else {
                seqNo = calculateSequence(fileRepository.getFileOffset());
                needMissingCheck = true;
            }
            try {
                openWriteFileChannel(new File(fileRepository.getFilePath()).toPath(), fileRepository.getFileOffset());
                resCode = "000";
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
            }
        }

        // The 0410 tells the sender where to resume: the current offset, or for an
        // already-received file the offset it had reached. The sending side adopts this value as
        // its file offset.
        writeMessage(create0400("0410", resCode, (null == fileRepository ? receivedLength : fileRepository.getFileOffset())));

        if(null != fileRepository) {
            fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#isRecvDone()
     */
    @Override
    protected boolean isRecvDone() throws IGateException {
        // 8. 0700/0710 파일송신
        // 9. 0440/0220 파일송신처리 수신 시 10, 아니면 8
        return null == fileRepository || (fileRepository.getFileLength() <= fileRepository.getFileOffset() && !needMissingCheck);
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#isDataPacket(com.quaredex.igate.message.Record)
     */
    @Override
    protected boolean isDataPacket(Record record) throws IGateException {
        // 8. 0700/0710 파일송신
        switch (getMessageCode(record)) {
            // A 0700 arriving with no check pending starts a new run: seqNo becomes 1, the map is
            // emptied and a check is marked pending. Then it falls through to the 0710 case, so
            // retransmitted 0710 packets never reset state.
            case "0700":
                if(!needMissingCheck) {
                    seqNo = 1;
                    needMissingCheck = true;
                    sequenceMap.clear();
                }
            case "0710":
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Maps a byte offset to a 1-based sequence with a 4000-byte buffer: 0 gives 1, 3999 gives 1
     * and 4000 gives 2. It needs dataBuffer to be allocated.
     */
    protected int calculateSequence(long size) {
        return (int)(size / dataBuffer.capacity() + 1);
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#onDataPacket(com.quaredex.igate.message.Record)
     */
    @Override
    protected void onDataPacket(Record record) throws IGateException {
        // 8. 7-1. 0420 분실확인송신
        if(!saveDataPacket(record)) {
            // An out-of-order packet is parked only while the map has room. Then any consecutive
            // run starting at seqNo is drained and written, so a gap that has just been filled
            // also flushes the packets queued behind it.
            if(sequenceMap.size() < sequencePerBlock) {
                sequenceMap.put(getSequenceNo(record), record);
            }

            int idx = seqNo;
            while(true) {
                record = sequenceMap.remove(new Integer(idx));
                if(null == record) {
                    break;
                }

                saveDataPacket(record);

                ++idx;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#isMissingCheck(com.quaredex.igate.message.Record)
     */
    @Override
    protected boolean isMissingCheck(Record record) throws IGateException {
        // 9. 0420 분실확인송신
        return "0420".equals(getMessageCode(record));
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#onMissingCheck(com.quaredex.igate.message.Record)
     */
    @Override
    protected void onMissingCheck(Record record) throws IGateException {
        // 10. 분실데이터 검색
        // 11. 0430 분실확인응답 응답
        int curSeqNo = getSequenceNo(record);
        // Rejects a negative sequence or one past the file's last sequence. For example, length
        // 10000 with a 4000-byte buffer has last sequence 3, so a 0420 for 4 fails.
        if(0 > curSeqNo || calculateSequence(fileRepository.getFileLength()) < curSeqNo) {
            throw new IGateActivityException(getId(), "EGAT0040", "[EGAT0040] Invalid telegram {2} at {0}/{1}", new Object[] {adapter.getAdapterId(), "onMissingCheck", Integer.toString(curSeqNo)});
        }
        int missingCount = 0;
        // Builds a bitmap with one character per sequence from 1 to curSeqNo: '1' means received
        // and '0' means missing. Everything below seqNo has already been written and counts as
        // received.
        StringBuffer sb = new StringBuffer(curSeqNo);
        for(int idx = 1; seqNo > idx; ++idx) {
            sb.append('1');
        }
        // Parked packets are written only until the first gap; later ones stay parked but are
        // still marked '1'. Example: seqNo 5, curSeqNo 8 and map {5,7,8} write 5, then give
        // "11111011" with one missing.
        for(int idx = seqNo; curSeqNo >= idx; ++idx) {
            if(sequenceMap.containsKey(new Integer(idx))) {
                if(0 == missingCount) {
                    saveDataPacket(sequenceMap.remove(new Integer(idx)));
                }
                sb.append('1');
            } else {
                sb.append('0');
                ++missingCount;
            }
        }
        // Only a gap-free check saves the offset and clears needMissingCheck, which lets
        // isRecvDone finish or lets the next 0700 start a new run.
        if(0 == missingCount) {
            fileUtils.updateOffset(fileRepository);
            needMissingCheck = false;
        }

        writeMessage(create0430(curSeqNo, missingCount, sb.toString()));
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#isCloseRecv(com.quaredex.igate.message.Record)
     */
    @Override
    protected boolean isCloseRecv(Record record) throws IGateException {
        // Either a file close (0440) or a disconnect (0220) ends the receive loop.
        switch (getMessageCode(record)) {
            case "0440":
            case "0220":
                return true;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#closeFileRecv()
     */
    @Override
    protected boolean closeFileRecv() throws IGateException {
        // 11. 0440/0220 파일송신처리 수신
        // 12. 0450 파일송신처리 응답 송신
        closeFileChannel(null);

        // Stays 0 when there is no repository (a rejected or already-received file), and so 0 is
        // reported in the 0450.
        long fileSize = 0;
        // Blocks until a message that passes defaultPredicate and carries 0440 or 0220 arrives.
        Record record = readMessage((readed)->{
            if(defaultPredicate.test(readed)) {
                switch (getMessageCode(readed)) {
                    case "0440":
                    case "0220":
                        return true;
                }
            }
            return false;
        });
        String tx = getMessageCode(record);
        if(null != fileRepository) {
            Throwable throwable = null;
            // The file counts as complete only when the offset has reached the announced length.
            // Complete files become 'D', and on the center updateReservedSchedule runs. A short
            // file becomes 'E' and is reported, not thrown.
            if(fileRepository.getFileLength() <= fileRepository.getFileOffset()) {
                fileRepository.setFileStatus('D');
                fileUtils.updateStatus(fileRepository, true);
                if(center) {
                    updateReservedSchedule();
                }
            } else {
                fileRepository.setFileStatus('E');
                fileUtils.updateStatus(fileRepository, true);
                throwable = new IGateActivityException(getId(), "EGAT0046", "[EGAT0046] Invalid File Size {2} of {1} at {0}", new Object[] {adapter.getAdapterId(), fileRepository.getPk().getFileName(), Long.toString(getFileSize(record))});
                if (logger.isWarnEnabled()) {
                    logger.warn(throwable.getMessage(), throwable);
                }
                ExceptionManager.handleException(throwable);
            }
            adapterParameter.setRequestEndTimestamp(new Date());
            fileUtils.saveFileLog(true, adapterParameter, fileRepository, throwable);
            // The offset actually written is what the 0450 reports back.
            fileSize = fileRepository.getFileOffset();
            fileRepository = null;
        }

        // A 0220 gets no 0450; the record is handed on through setReceivedRecord instead.
        if("0220".equals(tx)) {
            // 13. 0220 사용자 확인연결해제 수신
            setReceivedRecord(record);
        } else {
            writeMessage(create0400("0450", "000", fileSize));
        }

        //10(center), 1(edge)
        return true;
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#openFileSend()
     */
    @Override
    protected boolean openFileSend() throws IGateException {
        // 5. 0700/0710 파일송신, 0420 분실확인송신, 분실데이터 재전송
        // 6. 전송완료 시 10, 아니면 5
        if(null == fileRepository) {
            // Nothing was selected, or the login was rejected, so there is no file to send.
            return false;
        }

        if(!center) {
            looping = true;
        }

        adapterParameter.setRequestStartTimestamp(new Date());

        // Looks up the service for the file's stored interface service id.
        service = (Service)serviceManager.get(fileRepository.getInterfaceServiceId());
        // Announces the full file length in a 0400 and waits for the matching 0410.
        Record record = sendMessage(create0400("0400", null, fileRepository.getFileLength()), (readed)->{
            return defaultPredicate.test(readed) && "0410".equals(getMessageCode(readed));
        });
        String response = getResponse(record);
        // The peer already has the file, so it is marked 'D' without sending any data;
        // fileRepository becomes null, which makes isSendDone true immediately.
        if(responseTransferred.equals(response)) {
            fileRepository.setFileStatus('D');
            fileUtils.updateStatus(fileRepository, false);
            fileRepository = null;
        } else if("000".equals(response)) {
            // The size in the 0410 is the peer's resume offset. For example, 8000 with a 4000-byte
            // buffer starts at sequence 3, and 0 starts at sequence 1.
            fileRepository.setFileOffset(getFileSize(record));
            dataBuffer = ByteBuffer.allocateDirect(readSocket.getDataMax() - dataOffset);
            seqNo = (0 < fileRepository.getFileOffset() ? calculateSequence(fileRepository.getFileOffset()) : 1);
            try {
                openReadFileChannel(new File(fileRepository.getFilePath()).toPath(), fileRepository.getFileOffset());
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
            }
            fileUtils.saveFileLog(false, adapterParameter, fileRepository, null);
        } else {
            // Any other response marks the file 'E' and increments its delivery count; the error
            // is reported and logged, and false is returned instead of throwing.
            fileRepository.setFileStatus('E');
            fileUtils.updateStatusWithDeliveryCount(fileRepository);
            Throwable throwable = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] {adapter.getAdapterId(), response});
            if (logger.isWarnEnabled()) {
                logger.warn(throwable.getMessage(), throwable);
            }
            ExceptionManager.handleException(throwable);
            fileUtils.saveFileLog(false, adapterParameter, fileRepository, throwable);
            fileRepository = null;
            return false;
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#isSendDone()
     */
    @Override
    protected boolean isSendDone() throws IGateException {
        // 8. 11-1. 0440 파일송신처리 송신
        return null == fileRepository || fileRepository.getFileLength() <= fileRepository.getFileOffset();
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#sendNormalData()
     */
    @Override
    protected void sendNormalData() throws IGateException {
        // 8. 7-1-1. 0710 파일송신
        byte[] data = new byte[dataBuffer.capacity()];
        // Sends the rest of the file in one pass: each chunk becomes a 0700 with the next seqNo,
        // and the loop stops when a read yields zero bytes at the file length.
        int readed;
        for( ; ; ) {
            try {
                copyFileToBuffer(dataBuffer);
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
            }
            // After the flip the limit equals the number of bytes read.
            readed = dataBuffer.limit();
            if(0 >= readed) {
                return;
            }
            // The array is resized only for a shorter final chunk, because get(data) must read
            // exactly data.length bytes.
            if(data.length != readed) {
                data = new byte[readed];
            }
            dataBuffer.get(data);
            writeMessage(create0700("0700", seqNo++, data));
        }
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#sendMissingCheck()
     */
    @Override
    protected Object sendMissingCheck() throws IGateException {
        // 8. 7-2-1. 0420 분실확인송신
        Record record = sendMessage(create0420(seqNo - 1), (readed)->{
            return defaultPredicate.test(readed) && "0430".equals(getMessageCode(readed));
        });
        // The 0420 asks about every sequence up to the last one sent (seqNo - 1); a non-"000"
        // answer aborts the transfer.
        String response = getResponse(record);
        if(!"000".equals(response)) {
            throw new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] {adapter.getAdapterId(), response});
        }

        // With nothing missing, the channel position becomes the confirmed offset and is saved,
        // and null tells the caller there is nothing to resend.
        int missingCount = getMissingCount(record);
        if(0 == missingCount) {
            try {
                fileRepository.setFileOffset(fileChannel.position());
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
            }
            fileUtils.updateOffset(fileRepository);
            return null;
        }

        // Decodes the bitmap: a '0' at 0-based index ix is sequence ix+1, so "11111011" with count
        // 1 gives {6}. The array holds at most the smaller of the count and the bitmap length, and
        // extra zeros are ignored.
        char[] seqs = ((String)getMissingSequences(record)).toCharArray();
        int[] missingSeqs = new int[Math.max(0, Math.min(missingCount, seqs.length))];
        for(int ix = 0, iy = 0; seqs.length > ix && missingSeqs.length > iy; ++ix) {
            if('0' == seqs[ix]) {
                missingSeqs[iy++] = ix + 1;
            }
        }

        // The int array is the argument sendMissingData expects.
        return missingSeqs;
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#sendMissingData(java.lang.Object)
     */
    @Override
    protected void sendMissingData(Object missingDataInfo) throws IGateException {
        // 8. 7-2-1-1. 0710 파일송신
        byte[] data = new byte[dataBuffer.capacity()];
        // The current position is saved and restored at the end, so normal sending continues where
        // it was after the resend.
        long position;
        try {
            position = fileChannel.position();
        } catch (IOException ioe) {
            throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
        }
        // Each missing sequence is re-read from (seq-1) times the buffer capacity and sent as a
        // 0710 that keeps its original number.
        for(int seq : (int[])missingDataInfo) {
            try {
                fileChannel.position(calculateFileOffset(seq));
                copyFileToBuffer(dataBuffer);
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
            }

            int readed = dataBuffer.limit();
            // The last chunk of the file can be shorter than the buffer, so the array is resized
            // to match.
            if(data.length != readed) {
                data = new byte[readed];
            }
            dataBuffer.get(data);
            writeMessage(create0700("0710", seq, data));
        }
        try {
            // Moves back to the saved position so normal sending resumes where it stopped.
            fileChannel.position(position);
        } catch (IOException ioe) {
            throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
        }
    }

    /**
     * Inverse of calculateSequence: with a 4000-byte buffer, sequence 3 starts at byte 8000. The
     * product is computed in long.
     */
    protected long calculateFileOffset(int seq) {
        return (long)(seq - 1) * dataBuffer.capacity();
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#closeFileSend()
     */
    @Override
    protected boolean closeFileSend() throws IGateException {
        // 8. 11-1. 0440 파일송신처리 송신
        // 12. 0450 파일송신처리 응답 수신
        closeFileChannel(null);
        // Announces the end of the file with its length (0 if there is no repository) and waits
        // for the 0450.
        Record record = sendMessage(create0400("0440", null, null != fileRepository ? fileRepository.getFileLength() : 0), (readed)->{
            return defaultPredicate.test(readed) && "0450".equals(getMessageCode(readed));
        });

        if(null != fileRepository) {
            Throwable throwable = null;
            String response = getResponse(record);
            // Either success or "already transferred" counts as delivered.
            if("000".equals(response) || responseTransferred.equals(response)) {
                fileRepository.setFileStatus('D');
                fileUtils.updateStatus(fileRepository, true);
            } else {
                fileRepository.setFileStatus('E');
                // Any other response marks the file 'E' with its delivery count incremented; the
                // error is reported but not thrown.
                fileUtils.updateStatusWithDeliveryCount(fileRepository);
                throwable = new IGateActivityException(getId(), "EGAT0041", "[EGAT0041] Invalid response code {1} at {0}", new Object[] {adapter.getAdapterId(), response});
                ExceptionManager.handleException(throwable);
            }
            adapterParameter.setRequestEndTimestamp(new Date());
            fileUtils.saveFileLog(true, adapterParameter, fileRepository, throwable);
            fileRepository = null;
        }

        // 15. 1(false(다중전송)), 13(true)
        return true;
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#isClose(com.quaredex.igate.message.Record)
     */
    @Override
    protected boolean isClose(Record record) throws IGateException {
        // Only a disconnect request closes the session.
        return "0220".equals(getMessageCode(record));
    }

    /* (non-Javadoc)
     * @see com.quaredex.igate.activity.adapter.file.kftc.KftcFile#close()
     */
    @Override
    protected void close() throws IGateException {
        // The sender starts the disconnect with a 0220 and accepts any reply that passes
        // defaultPredicate; the receiver waits for that 0220 and answers 0230 with "000".
        if(sending) {
            sendMessage(create0200("0220", null), defaultPredicate);
        } else {
            readMessage((readed)-> {
                return defaultPredicate.test(readed) && "0220".equals(getMessageCode(readed));
            });
            writeMessage(create0200("0230", "000"));
        }
    }

    /*
     * 길이 헤더 방식이 필요한 경우 전송 시 길이 추가
     */
    @Override
    protected Object composeMessage(Record message) throws IGateException {
        // The superclass serializes the record; here the length field is only rewritten in the
        // serialized bytes.
        byte[] data = (byte[])super.composeMessage(message);
        if(lengthHeader) {
            try {
                // Writes the length into lengthLength characters at lengthOffset, applying the
                // compensation and using the file.charset property (default ms949) and the
                // adapter's endian setting. Checked exceptions are wrapped in RuntimeException,
                // while runtime exceptions and errors are rethrown unchanged.
                PacketUtils.replaceLength(adapter.getProperty("file.charset", "ms949"), adapter.getEndian(), 'D', lengthLength, lengthCompensation, data, lengthOffset);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return data;
    }

    @Override
    protected void makeLoggingData(boolean isRequestData, AdapterParameter param, Record record) {
        // 데이터가 전송되는 경우 FileData를 제거하고 Header만 보존한다.
        try {
            // For data packets, unless loggingFileData is on, only the first dataOffset bytes (the
            // header, including any length prefix) are kept for logging. Any failure is only
            // logged, so logging never interrupts the transfer.
            if(null != record && !loggingFileData) {
                switch(getMessageCode(record)) {
                    case "0700":
                    case "0710":
                        byte[] data = new byte[dataOffset];
                        if(isRequestData) {
                            System.arraycopy((byte[])param.getRequestData(), 0, data, 0, data.length);
                            param.setRequestData(data);
                        } else {
                            System.arraycopy((byte[])param.getResponseData(), 0, data, 0, data.length);
                            param.setResponseData(data);
                        }
                        break;
                }
            }
        } catch (Throwable t) {
            if (logger.isWarnEnabled()) {
                logger.warn(t.getMessage(), t);
            }
        }
    }

    @Override
    protected String getFieldId(AbstractFileProtocol.FieldCode fieldCode) {
        // Maps each field code to its path in the record layout; a code with no mapping yields
        // null.
        switch(fieldCode) {
            case Message:
                return "HEAD\\MessageCode";
            case FileTransfer:
                return "HEAD\\FileTransfer";
            case Transfer:
                return "HEAD\\TransferCode";
            case FileName:
                return "HEAD\\FileName";
            case Response:
                return "HEAD\\ResponseCode";
            case Transmit:
                return "BODY\\Transmit";
            case UserId:
                return "BODY\\UserId";
            case Password:
                return "BODY\\Password";
            case FileSize:
                return "BODY\\FileSize";
            case SequenceNo:
                return "BODY\\SequenceNo";
            case MissingCount:
                return "BODY\\MissingCount";
            case MissingSequences:
                return "BODY\\MissingSequences";
            case DataSize:
                return "BODY\\DataSize";
            case Data:
                return "BODY\\Data";
        }

        return null;
    }

    @Override
    protected String getFileDate(Record record) {
        // The file name layout is: characters 0–5 are the file code, 6–8 the organization code,
        // 9–11 the file sequence, and 12 onward the date.
        return getFileName(record).substring(12);
    }

    @Override
    protected int getFileSequence(Record record) {
        try {
            // A non-numeric sequence part is logged as a warning and treated as 0.
            return Integer.parseInt(getFileName(record).substring(9, 12));
        } catch(Throwable t) {
            if (logger.isWarnEnabled()) {
                logger.warn(t.getMessage(), t);
            }
        }
        return 0;
    }

    @Override
    protected String getOrganizationCode(Record record) {
        return getFileName(record).substring(6, 9);
    }

    @Override
    protected String getFileCode(String fileName) {
        return fileName.substring(0, 6);
    }

    @Override
    protected char[] getKey(String organizationCode, String authenticationId, String date) {
        // Builds a 16-character key. It holds the last two characters of the upper-cased
        // organization code, then the first six characters of the date, then the first eight
        // upper-cased characters of the id, padded with Z (so "abc" becomes "ABCZZZZZ"). It needs
        // at least two characters of organization code and six of date.
        char[] key = new char[16];

        organizationCode = organizationCode.toUpperCase();
        key[0] = organizationCode.charAt(organizationCode.length() - 2);
        key[1] = organizationCode.charAt(organizationCode.length() - 1);

        System.arraycopy(date.toCharArray(), 0, key, 2, 6);

        if(8 > authenticationId.length()) {
            authenticationId = authenticationId + "ZZZZZZZZ";
        }
        System.arraycopy(authenticationId.toUpperCase().toCharArray(), 0, key, 8, 8);

        return key;
    }

    protected boolean saveDataPacket(Record record) throws IGateException {
        // Only the packet numbered seqNo is written. Writing it advances seqNo and records the new
        // channel position as the offset; any other packet returns false and changes nothing.
        if(getSequenceNo(record) == seqNo) {
            copyDataToBuffer(record, dataBuffer);
            try {
                NIOUtils.writeFully(fileChannel, dataBuffer);
                fileRepository.setFileOffset(fileChannel.position());
            } catch (IOException ioe) {
                throw new IGateActivityException(getId(), ioe, "EGCM0011", "[EGCM0011] IO Error at file {0} : {1}", new Object[] {fileRepository.getFilePath(), ioe.toString()});
            }
            ++seqNo;
            return true;
        }
        return false;
    }

    protected void copyDataToBuffer(Record record, ByteBuffer dataBuffer) throws IGateException {
        // Takes DataSize bytes from the Data field; a size larger than the buffer capacity makes
        // put throw an overflow exception.
        dataBuffer.clear();
        dataBuffer.put((byte[])getData(record), 0, getDataSize(record));
        dataBuffer.flip();
    }

    protected void copyFileToBuffer(ByteBuffer dataBuffer) throws IOException {
        // Reads no further than the recorded file length. For example, length 10000 at position
        // 8000 narrows the limit to 2000, and at the end the limit is 0, which stops
        // sendNormalData.
        long size = fileRepository.getFileLength() - fileChannel.position();
        if(size < (long)dataBuffer.capacity()) {
            dataBuffer.position(0);
            dataBuffer.limit((int)size);
        } else {
            dataBuffer.clear();
        }
        NIOUtils.readFully(fileChannel, dataBuffer);
        dataBuffer.flip();
    }

    protected Record create0200(String kind, String resCode) throws IGateException {
        // One timestamp feeds both the transmit field and the password encryption, so the two stay
        // consistent within a message.
        final long current = System.currentTimeMillis();
        Record record = createRecord(kind);
        setHeader(record, kind, resCode);
        setTransmit(record, PatternUtils.dateFormatStandard.format(current).substring(4, 14));
        setUserId(record, adapter.getProperty("file.userId", (String)null));
        // Only an edge's 0200 carries a password, and only when file.password is configured.
        if(!center && "0200".equals(kind) && !StringUtils.isBlank(adapter.getProperty("file.password", (String)null))) {
            setPassword(record, encryption(current));
        }
        return record;
    }

    /**
     * Used for 0400/0410 announcements and 0440/0450 closes; fileSize carries the length or the
     * resume offset.
     */
    protected Record create0400(String kind, String resCode, long fileSize) throws IGateException {
        Record record = createRecord(kind);
        setHeader(record, kind, resCode);
        setFileSize(record, fileSize);
        return record;
    }

    /**
     * Asks the peer which sequences up to seq it has received.
     */
    protected Record create0420(int seq) throws IGateException {
        Record record = createRecord("0420");
        setHeader(record, "0420", null);
        setSequenceNo(record, seq);
        return record;
    }

    /**
     * Always answers "000"; the result is carried in the count and the '0'/'1' bitmap.
     */
    protected Record create0430(int seq, int count, String missingCheck) throws IGateException {
        Record record = createRecord("0430");
        setHeader(record, "0430", "000");
        setSequenceNo(record, seq);
        setMissingCount(record, count);
        setMissingSequences(record, missingCheck);
        return record;
    }

    /**
     * The same builder serves new packets (0700) and resent ones (0710).
     */
    protected Record create0700(String kind, int seq, byte[] data) throws IGateException {
        Record record = createRecord(kind);
        setHeader(record, kind, null);
        setSequenceNo(record, seq);
        setDataSize(record, data.length);
        setData(record, data);
        return record;
    }

    protected void setHeader(Record record, String kind, String resCode) throws IGateException {
        setMessageCode(record, kind);
        // Roles mirror each other: a center writes index 1 when sending and 0 when receiving, and
        // an edge does the reverse. So a receiving edge's index 1 is what makes the center choose
        // to send in open.
        setFileTransferCode(record, center ? (sending ? fileTransferCode[1] : fileTransferCode[0]) : (sending ? fileTransferCode[0] : fileTransferCode[1]));
        setTransferCode(record, center ? messageTransferCode[1] : messageTransferCode[0]);
        // Every message carries the current fileName, which is set once a file is chosen.
        setFileName(record, fileName);
        if(null != resCode) {
            setResponse(record, resCode);
        }
    }

}
