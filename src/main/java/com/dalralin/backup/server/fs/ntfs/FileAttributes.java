/*
 * Decodes the fixed 66-byte attribute header of an index entry and the little-endian UTF-16 name
 * of nameLength characters that follows it. The header holds a 48-bit entry id, a size, five
 * 64-bit timestamps, owner ids, attribute bits, the name length and a version. parseFrom reads
 * from a byte array and decodes the name only when isValid accepts the header, while readFrom
 * pulls exactly getHeaderSize bytes from a stream and always decodes the name. Timestamps count
 * 100 ns units from 1601, and the epoch-second getters convert them to Unix seconds for isValid's
 * range checks.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.web.screens.ScreenState;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class FileAttributes {
    /**
     * Attribute bit values for getAttributeFlags, each a distinct single bit.
     */
    public static final int ATTR_ARCHIVE = 32;
    public static final int ATTR_COMPRESSED = 2048;
    public static final int ATTR_DEVICE = 64;
    public static final int ATTR_DIRECTORY = 16;
    public static final int ATTR_ENCRYPTED = 16384;
    public static final int ATTR_HIDDEN = 2;
    public static final int ATTR_NORMAL = 128;
    public static final int ATTR_NOT_INDEXED = 8192;
    public static final int ATTR_OFFLINE = 4096;
    public static final int ATTR_READONLY = 1;
    public static final int ATTR_REPARSE = 1024;
    public static final int ATTR_SPARSE = 512;
    public static final int ATTR_SYSTEM = 4;
    public static final int ATTR_TEMPORARY = 256;
    public static final int TYPE_DIRECTORY = 2;
    public static final int TYPE_FILE = 1;
    public static final int TYPE_NONE = 0;
    protected long accessTime;
    protected int attributeFlags;
    protected long backupTime;
    protected long changeTime;
    protected long creationTime;
    protected long entryId;
    protected String name;
    protected int nameLength;
    protected long ownerGroupId;
    protected long ownerId;
    /**
     * ByteCodec set by CatalogRecord through setRecord; this class only stores and returns it.
     */
    private ByteCodec record;
    protected long size;
    protected int version;
    protected long writeTime;
    
    /**
     * Subtracting EPOCH_OFFSET moves the count to 1970, and dividing by 10,000,000 gives seconds,
     * truncating toward zero. EPOCH_OFFSET + 25,000,000 gives 2, and a time one full second or
     * more before 1970 gives a negative number.
     */
    public long getCreationEpochSeconds() {
		return (this.getCreationTime() - EPOCH_OFFSET)/10000000L;
	}
    public long getAccessEpochSeconds() {
		return (this.getAccessTime() - EPOCH_OFFSET)/10000000L;
	}
    public long getWriteEpochSeconds() {
		return (this.getWriteTime() - EPOCH_OFFSET)/10000000L;
	}


    public void setRecord(ByteCodec parent) {
        this.record = parent;
    }

    public ByteCodec getRecord() {
        return this.record;
    }

    /**
     * Bytes taken by the header and name together: 66 fixed bytes plus two per UTF-16 character,
     * so a 5-character name gives 76.
     */
    public int getHeaderSize() {
        return (getNameLength() * 2) + 66;
    }

    public long getEntryId() {
        return this.entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getAccessTime() {
        return this.accessTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public long getWriteTime() {
        return this.writeTime;
    }

    public void setWriteTime(long writeTime) {
        this.writeTime = writeTime;
    }

    public long getChangeTime() {
        return this.changeTime;
    }

    public void setChangeTime(long changeTime) {
        this.changeTime = changeTime;
    }

    public long getBackupTime() {
        return this.backupTime;
    }

    public void setBackupTime(long backupTime) {
        this.backupTime = backupTime;
    }

    public long getOwnerId() {
        return this.ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getOwnerGroupId() {
        return this.ownerGroupId;
    }

    public void setOwnerGroupId(long ownerGroupId) {
        this.ownerGroupId = ownerGroupId;
    }

    public int getAttributeFlags() {
        return this.attributeFlags;
    }

    public void setAttributeFlags(int attributeFlags) {
        this.attributeFlags = attributeFlags;
    }

    public int getNameLength() {
        return this.nameLength;
    }

    public void setNameLength(int nameLength) {
        this.nameLength = nameLength;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Requires the size to be no larger than any of the three raw timestamps and the version to be
     * 3 or lower. Each of the three epoch values must also lie between 0 and 3,153,600,000
     * seconds, which is 100 years of 365 days counted from 1970.
     */
    public boolean isValid() {
        long maxEpochSeconds = 3153600000L;
        if (getSize() > getCreationTime()) {
            return false;
        }
        if (getSize() > getAccessTime()) {
            return false;
        }
        if (getSize() > getWriteTime()) {
            return false;
        }
        
        if(getCreationEpochSeconds()<0 || getCreationEpochSeconds()>maxEpochSeconds) {
            return false;
        }
        if(getAccessEpochSeconds()<0 || getAccessEpochSeconds()>maxEpochSeconds) {
            return false;
        }
        if(getWriteEpochSeconds()<0 || getWriteEpochSeconds()>maxEpochSeconds) {
            return false;
        }
        if (getVersion() > 3) {
            return false;
        }
        return true;
    }

    public void parseFrom(byte[] source, int offset) throws FsException {
        boolean guard = AbstractIndexBlock.loopGuard;
        // The mask keeps only the low 48 bits of the first 8 bytes, dropping the top 16.
        setEntryId(ByteCodec.readLong(source, offset + 0) & 281474976710655L);//48bit num
        setSize(ByteCodec.readLong(source, offset + 8));
        setCreationTime(ByteCodec.readLong(source, offset + 16));
        setAccessTime(ByteCodec.readLong(source, offset + 24));
        setWriteTime(ByteCodec.readLong(source, offset + 32));
        setChangeTime(ByteCodec.readLong(source, offset + 40));
        setBackupTime(ByteCodec.readLong(source, offset + 48));
        setOwnerId(ByteCodec.readUInt32(source, offset + 56));
        setOwnerGroupId(ByteCodec.readUInt32(source, offset + 60));
        setAttributeFlags(ByteCodec.readUInt16(source, offset + 60));
        setNameLength(ByteCodec.readUInt8(source, offset + 64));
        setVersion(ByteCodec.readUInt8(source, offset + 65));
        // The name is reset first so a header rejected by isValid leaves it null, even on an
        // object parsed before.
        this.name = null;
        if (isValid()) {
            // Name is stored as little-endian UTF-16 after the fixed header.
            char[] nmebuf = new char[getNameLength()];
            int pos = offset + 66;
            // The name needs nameLength * 2 bytes from offset + 66: for offset 0 and length 5 the
            // array must hold at least 76 bytes, otherwise FsException is thrown before any name
            // byte is read.
            if (pos < 0 || (long) pos + (nmebuf.length * 2L) > source.length) {
                throw new FsException("File name extends past the end of the index record");
            }
            int i = 0;
            while (i < nmebuf.length) {
                // Low byte first: bytes 0x41 then 0x00 form the character 0x0041.
                nmebuf[i] = (char) (source[pos + (i * 2)] & 255 | ((source[(pos + (i * 2)) + 1] & 255) << 8));
                i++;
                if (guard) {
                    break;
                }
            }
            this.name = new String(nmebuf);
        }
    }

    public void readFrom(InputStream source) throws FsException, IOException {
        boolean guard = AbstractIndexBlock.loopGuard;
        byte[] buf = new byte[66];
        int headerRead = 0;
        // Reads repeat until all 66 header bytes arrive, since read may return fewer; end of
        // stream throws EOFException.
        while (headerRead < buf.length) {
            int read = source.read(buf, headerRead, buf.length - headerRead);
            if (read < 0) {
                throw new EOFException();
            }
            headerRead += read;
            if (guard) {
                break;
            }
        }
        setEntryId(ByteCodec.readLong(buf, 0) & 281474976710655L);// 48bit num
        setSize(ByteCodec.readLong(buf, 8));
        setCreationTime(ByteCodec.readLong(buf, 16));
        setAccessTime(ByteCodec.readLong(buf, 24));
        setWriteTime(ByteCodec.readLong(buf, 32));
        setChangeTime(ByteCodec.readLong(buf, 40));
        setBackupTime(ByteCodec.readLong(buf, 48));
        setOwnerId(ByteCodec.readUInt32(buf, 56));
        setOwnerGroupId(ByteCodec.readUInt32(buf, 60));
        setAttributeFlags(ByteCodec.readUInt16(buf, 60));
        setNameLength(ByteCodec.readUInt8(buf, 64));
        setVersion(ByteCodec.readUInt8(buf, 65));
        // The name length is a single unsigned byte, so this buffer holds at most 255 * 2 = 510
        // bytes.
        byte[] nmebuf = new byte[(getNameLength() * 2)];
        int nameRead = 0;
        while (nameRead < nmebuf.length) {
            int read = source.read(nmebuf, nameRead, nmebuf.length - nameRead);
            if (read < 0) {
                throw new EOFException();
            }
            nameRead += read;
            if (guard) {
                break;
            }
        }
        // Unlike parseFrom, the name is decoded here without consulting isValid;
        // CatalogRecord.readFrom only checks that getHeaderSize matches its payload length.
        char[] strbuf = new char[getNameLength()];
        int base = 0;
        int i = 0;
        while (i < strbuf.length) {
            strbuf[i] = (char) (nmebuf[base + (i * 2)] & 255 | (nmebuf[(base + (i * 2)) + 1] & 255) << 8);
            i++;
            if (guard) {
                break;
            }
        }
        this.name = new String(strbuf);
        if (ScreenState.mode != 0) {
            AbstractIndexBlock.loopGuard = guard;
        }
    }
    // Difference between the Windows FILETIME epoch (1601) and the Unix epoch, in 100 ns units.
    private static final long EPOCH_OFFSET = 116444736000000000L;
}
