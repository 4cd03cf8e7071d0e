/*
 * Keeps the parent adapter's message flow and changes only setup and framing. It reads a
 * two-character transfer code property, takes the record length from file.body.length alone, and
 * writes only body data from received messages. On the sending side it generates a 9-byte header
 * and trailer from the file date and reads the body in whole records that fit the buffer.
 */
package com.quaredex.igate.activity.adapter.file.ked;

import com.quaredex.igate.exception.IGateActivityException;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.message.file.IFileConverter;
import com.quaredex.igate.repository.PropertiedMeta;
import com.quaredex.igate.repository.meta.Activity;
import com.quaredex.igate.util.NIOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/***************************************************************************
 * &lt;KED DB이관 DB-송수신 어댑터&gt;
 * 
 ***************************************************************************/
public class KedDbTransferShcd extends KedDbTransferKfb {

    public KedDbTransferShcd(Activity meta) {
        super(meta);
        this.useDataSize = true;
    }

    @Override
    protected void initialize(Object... params) throws IGateException {
        super.initialize(params);
        // The default "SR" splits into "S" and "R"; extra characters are ignored, and a value
        // shorter than two characters throws StringIndexOutOfBoundsException.
        String opt = adapter.getProperty("file.code.fileTransfer", "SR");
        fileTransferCode = new String[] { Character.toString(opt.charAt(0)), Character.toString(opt.charAt(1)) };
    }

    @Override
    protected void setRecordLength(String metaId, PropertiedMeta record, int dataSize) throws IGateException {
        // A null meta gives bodyLength 0; otherwise the property falls back to dataSize, and a
        // result of zero or less throws EGAT0044.
        if (null == record)
            this.bodyLength = 0;
        else if (0 >= (this.bodyLength = record.getProperty("file.body.length", dataSize)))
            throw new IGateActivityException(getId(), "EGAT0044", "[EGAT0044] Invalid Record''s Length {1} at {0}", new Object[] { metaId, Integer.toString(bodyLength) });
        // Header and trailer are generated here, not taken from the file, so their lengths are
        // zero.
        this.headerLength = this.trailerLength = 0;
    }

    @Override
    protected void copyDataToBuffer(Record msg, IFileConverter.LineType type, ByteBuffer buffer) throws IGateException {
        // Only Body data is copied; Header and Trailer leave an empty flipped buffer, so nothing
        // is written for them.
        buffer.clear();
        switch (type) {
            case Body:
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
                // The 9-byte limit fits "H" plus an 8-character fileDate; a longer date would
                // overflow the put.
                buffer.limit(9);
                head = "H" + fileDate;
                buffer.put(head.getBytes(StandardCharsets.ISO_8859_1));
                buffer.flip();
                res = 1;
                break;
            case Body:
                long offset = fileChannel.position(), max = offset + buffer.capacity(), fileLength = fileRepository.getFileLength();
                // Counts records from the current position up to the buffer capacity or file length,
                // e.g. position 0, capacity 900, length 600, record 300 gives 2; a file that ends
                // inside a record fails at the read.
                while (offset < max && offset < fileLength) {
                    offset += bodyLength;
                    ++res;
                }
                buffer.position(0);
                // The limit is set to whole records, for example 2 records of 300 give 600 bytes.
                buffer.limit(bodyLength * res);
                NIOUtils.readFully(fileChannel, buffer);
                buffer.flip();
                break;
            case Trailer:
                buffer.position(0);
                buffer.limit(9);
                // Same 9-byte layout with "T", counted as one block.
                head = "T" + fileDate;
                buffer.put(head.getBytes(StandardCharsets.ISO_8859_1));
                buffer.flip();
                res = 1;
                break;
        }
        return res;
    }
}
