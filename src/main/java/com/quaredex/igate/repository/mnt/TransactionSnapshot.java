/*
 * Describes one snapshot of a transaction, tagged by snapshotCode with start and end codes for
 * interfaces and services, identified by snapshot, instance, adapter and transaction ids and
 * carrying error, timeout and done flags. It serializes itself by hand through Externalizable:
 * writeExternal and readExternal move the same eleven fields in the same order, so a field added
 * to one must be added to the other at the same position. Elapsed time and elapsed type live in
 * memory only and are not part of that stream.
 */
package com.quaredex.igate.repository.mnt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TransactionSnapshot implements Externalizable {
    
    /**
     * Still checked for Externalizable classes when a stream is read, so changing it makes
     * existing streams unreadable.
     */
    private static final long serialVersionUID = 8526169580723693601L;
        
    public static final byte PREFIX = -0x59;
    
    /**
     * Values for snapshotCode: an upper-case letter marks a start and the matching lower-case
     * letter the end.
     */
    public static final char CODE_INTERFACE_START     = 'I';
    public static final char CODE_INTERFACE_END       = 'i';
    
    public static final char CODE_SERVICE_START       = 'S';
    public static final char CODE_SERVICE_END         = 's';
    
    /**
     * Values for elapsedType; 'S' equals CODE_SERVICE_START as well, which does not clash because
     * the two sets go into different fields.
     */
    public static final char ELAPSED_SHORT            = 'S';
    public static final char ELAPSED_MIDDLE           = 'M';
    public static final char ELAPSED_LONG             = 'L';
    
    private char     snapshotCode;
    private String   snapshotId;
    private long     snapshotTimestamp;
    
    private String   instanceId;
    private String   adapterId;
    private String   transactionId;
    
    private String   interfaceServiceId;
    private String   interfaceServiceName;
    
    /**
     * Flags start as 'N'; the setters accept any char and no value is checked.
     */
    private char     errorYn = 'N';
    private char     timeoutYn = 'N';
    private char     doneYn = 'N';
    
    private int      elapsedTime;
    /**
     * readExternal never sets these two, so a read copy keeps elapsedTime 0 and elapsedType
     * ELAPSED_SHORT from the field initializers, which run in the public no-arg constructor
     * Externalizable uses.
     */
    private char     elapsedType = ELAPSED_SHORT;

    public char getSnapshotCode() {
        return snapshotCode;
    }

    public void setSnapshotCode(char snapshotCode) {
        this.snapshotCode = snapshotCode;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public long getSnapshotTimestamp() {
        return snapshotTimestamp;
    }

    public void setSnapshotTimestamp(long snapshotTimestamp) {
        this.snapshotTimestamp = snapshotTimestamp;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getAdapterId() {
        return adapterId;
    }

    public void setAdapterId(String adapterId) {
        this.adapterId = adapterId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getInterfaceServiceId() {
        return interfaceServiceId;
    }

    public void setInterfaceServiceId(String interfaceServiceId) {
        this.interfaceServiceId = interfaceServiceId;
    }

    public String getInterfaceServiceName() {
        return interfaceServiceName;
    }

    public void setInterfaceServiceName(String interfaceServiceName) {
        this.interfaceServiceName = interfaceServiceName;
    }

    public char getErrorYn() {
        return errorYn;
    }

    public void setErrorYn(char errorYn) {
        this.errorYn = errorYn;
    }

    public char getTimeoutYn() {
        return timeoutYn;
    }

    public void setTimeoutYn(char timeoutYn) {
        this.timeoutYn = timeoutYn;
    }

    public char getDoneYn() {
        return doneYn;
    }

    public void setDoneYn(char doneYn) {
        this.doneYn = doneYn;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public char getElapsedType() {
        return elapsedType;
    }

    public void setElapsedType(char elapsedType) {
        this.elapsedType = elapsedType;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF throws NullPointerException for a null string and UTFDataFormatException past
        // 65535 encoded bytes, so all six string fields must be set and bounded before writing.
        out.writeChar(snapshotCode);
        out.writeUTF(snapshotId);
        out.writeLong(snapshotTimestamp);
        out.writeUTF(instanceId);
        out.writeUTF(adapterId);
        out.writeUTF(transactionId);
        out.writeUTF(interfaceServiceId);
        out.writeUTF(interfaceServiceName);
        out.writeChar(errorYn);
        out.writeChar(timeoutYn);
        out.writeChar(doneYn);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal wrote; any shift would hand bytes to the wrong
        // fields or end in an IOException.
        snapshotCode = in.readChar();
        snapshotId = in.readUTF();
        snapshotTimestamp = in.readLong();
        instanceId = in.readUTF();
        adapterId = in.readUTF();
        transactionId = in.readUTF();
        interfaceServiceId = in.readUTF();
        interfaceServiceName = in.readUTF();
        errorYn = in.readChar();
        timeoutYn = in.readChar();
        doneYn = in.readChar();
    }
    
}
