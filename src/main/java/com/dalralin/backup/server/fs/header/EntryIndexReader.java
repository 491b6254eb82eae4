/*
 * Reads directory records from an FsDataEntry's data stream into a map from name to RecordId, all
 * within the constructor. A 4096-byte buffer is filled by readInto, one record is parsed at the
 * front and checked, and the unread rest is shifted down so the next record also starts at offset
 * 0. An FsException raised while parsing is only logged as a warning, which keeps the entries
 * gathered so far. An IOException from the stream reaches the caller.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.FsDataEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.stream.BlockInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class EntryIndexReader implements DirectoryNode
{
    /**
     * Keys are the record names and values are FsInodeId objects. A later record with the same
     * name replaces the earlier one.
     */
    private Map entries;
    /**
     * Set once the stream returns -1. After that, readInto adds nothing, so the loop runs only on
     * bytes already in the buffer.
     */
    private boolean endReached;
    private static Logger log;
    private static final String[] strings;
    
    public EntryIndexReader(final FsDataEntry dataEntry) throws IOException {
        this.endReached = false;
        this.entries = new HashMap();
        this.loadEntries(dataEntry);
    }
    
    private void loadEntries(final FsDataEntry dataEntry) throws IOException {
        int readcount = InodeRecord.readCount;
        final BlockInputStream in = dataEntry.getData();
        final EntryRecord record = new EntryRecord();
        int readAgain = 0;
        int nread = 0;
        try {
            final byte[] buffer = new byte[4096];
            while (true) {
                // readAgain is the offset where new bytes go. nread counts the buffered bytes not
                // yet consumed by a record.
                nread += this.readInto(in, buffer, readAgain);
                // Fewer than 12 bytes cannot hold a record header. The loop stops here only when
                // readCount is zero.
                if (nread < 12) {
                    if (readcount == 0) {
                        break;
                    }
                }
                record.parse(buffer, 0);
                // A record must fit in the buffer, be a multiple of 4 bytes and be at least 12
                // bytes long. The last check also rejects length 0, which passes the first two but
                // would consume nothing and loop forever.
                if (record.getRecordLength() > buffer.length) {
                    throw new FsException(EntryIndexReader.strings[1]);
                }
                if (record.getRecordLength() % 4 != 0) {
                    throw new FsException(EntryIndexReader.strings[2]);
                }
                if (record.getRecordLength() < 12) {
                    throw new FsException(EntryIndexReader.strings[0]);
                }
                final FsInodeId node = new RecordId(record.getInode());
                // Records with an empty name or inode id 0 are skipped but still consumed.
                if (record.getNameLength() > 0) {
                    if (node.getId() > 0L) {
                        final String entryName = record.getName();
                        this.entries.put(entryName, node);
                    }
                }
                // shift the unread remainder to the front of the buffer
                final int backLen = buffer.length - record.getRecordLength();
                // For example, a 16-byte record moves bytes 16-4095 to 0-4079, and the next
                // readInto fills from 4080 to the end.
                System.arraycopy(buffer, record.getRecordLength(), buffer, 0, backLen);
                nread -= record.getRecordLength();
                readAgain = backLen;
                if (readcount == 0) {
                    continue;
                }
                break;
            }
        }
        catch (final FsException e) {
            EntryIndexReader.log.warn(e.getMessage());
        }
    }
    
    /**
     * Reads into buffer from start up to the end of the buffer and returns how many bytes were
     * added. It returns 0 at once after end of stream.
     */
    private int readInto(final InputStream in, final byte[] buffer, final int start) throws IOException {
        int readcount = InodeRecord.readCount;
        int nread = start;
        final int maxReadLen = buffer.length;
        if (this.endReached) {
            return 0;
        }
        while (nread < buffer.length) {
            final int rd = in.read(buffer, nread, maxReadLen - nread);
            if (rd == -1) {
                this.endReached = true;
                break;
            }
            nread += rd;
            // When readCount is zero it keeps reading until the buffer is full or the stream ends.
            // Otherwise it makes a single read call.
            if (readcount == 0) {
                continue;
            }
            break;
        }
        return nread - start;
    }
    
    @Override
    public Map getEntries() {
        return this.entries;
    }
    
    // decodes the message table
    static {
        final String[] table = new String[3];
        String[] target = table;
        int n = 0;
        String str = "";
        int n2 = -1;
        while (true) {
            final int clinit = n2;
            final char[] data = str.toCharArray();
            final int length = data.length;
            int magic = 0;
            while (magic < length) {
                data[magic] ^= (char)(switch (magic % 5) {
                    case 0 -> 66;
                    case 1 -> 61;
                    case 2 -> 44;
                    case 3 -> 87;
                    default -> 49;
                });
                ++magic;
            }
            str = new String(data).intern();
            // The switch runs three times, with n2 going -1, 0, 1, and stores the texts at indexes
            // 0, 1 and 2. Only the last pass publishes the table and creates the logger, so both
            // exist only once the whole block has finished.
            switch (clinit) {
                default: {
                    target[n] = str;
                    str = "";
                    n = 1;
                    target = table;
                    n2 = 0;
                    continue;
                }
                case 0: {
                    target[n] = str;
                    str = "";
                    n = 2;
                    target = table;
                    n2 = 1;
                    continue;
                }
                case 1: {
                    target[n] = str;
                    strings = table;
                    log = Logger.getLogger(EntryIndexReader.class.getName());
                    break;
                }
            }
            break;
        }
    }
}
