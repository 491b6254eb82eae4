/*
 * Holds one index entry decoded either from a byte array (parseFrom) or from a stream (readFrom).
 * The entry is a 16-byte header with a 48-bit target offset, a total length, a payload length and
 * flag bits. After the header come an optional FileAttributes payload, an optional 8-byte
 * extension offset and up to 7 padding bytes. getHeaderLength and isConsistent recompute this
 * layout from the decoded fields. The ByteCodec given to setParent is passed to each
 * FileAttributes the record creates, so setParent has to come before parsing.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class CatalogRecord {
    public static final int FLAG_HAS_EXTENSION = 1;
    public static final int FLAG_SKIP_ATTRIBUTES = 2;
    protected FileAttributes attributes;
    protected long dataSize;
    protected long extendedOffset;
    /**
     * Backing field of getFlags and setFlags, so it holds the flag bits read from header bytes
     * 12-13.
     */
    protected int metaLength;
    protected long offset;
    private ByteCodec parent;
    protected long totalSize;

    public void setParent(ByteCodec parent) {
        this.parent = parent;
    }

    public ByteCodec getParent() {
        return this.parent;
    }

    public long getOffset() {
        return this.offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDataSize() {
        return this.dataSize;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public int getFlags() {
        return this.metaLength;
    }

    public void setFlags(int metaLength) {
        this.metaLength = metaLength;
    }

    public FileAttributes getAttributes() {
        return this.attributes;
    }

    public void setAttributes(FileAttributes attributes) {
        this.attributes = attributes;
    }

    public long getExtendedOffset() {
        return this.extendedOffset;
    }

    public void setExtendedOffset(long extendedOffset) {
        this.extendedOffset = extendedOffset;
    }

    /**
     * Header plus payload, plus 8 when flag bit 1 is set: dataSize 76 with bit 1 gives 16 + 76 + 8
     * = 100, and trailing padding is not counted.
     */
    public int getHeaderLength() {
        int result = (int) (16 + getDataSize());
        if ((getFlags() & 1) != 0) {
            return result + 8;
        }
        return result;
    }

    /**
     * Accepts the record only if three things hold: totalSize leaves 0 to 7 bytes after the
     * 16-byte header and the payload, the payload is under 578 bytes, and, unless flag bit 2 is
     * set, the attributes pass isValid. For example, totalSize 96 with dataSize 76 leaves 4 bytes
     * and passes.
     */
    public boolean isConsistent() {
        if (getTotalSize() - getDataSize() - 16L > 7L) {
            return false;
        }
        if (getTotalSize() - getDataSize() - 16L < 0L) {
            return false;
        }
        if ((getFlags() & 2) == 0 && !getAttributes().isValid()) {
            return false;
        }
        if (getDataSize() >= 578L) {
            return false;
        }
        return true;
    }

    // Stored strings are XOR-masked with a five-value repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public void parseFrom(byte[] source, int offset) throws FsException {
        setOffset(ByteCodec.readLong(source, offset + 0) & 281474976710655L); // 48 bit number
        setTotalSize(ByteCodec.readUInt16(source, offset + 8));
        setDataSize(ByteCodec.readUInt16(source, offset + 10));
        setFlags(ByteCodec.readUInt16(source, offset + 12));
        // Attributes start right after the 16-byte header; with flag bit 2 set, the field is
        // cleared so a value from an earlier parse of this object does not remain.
        if ((getFlags() & 2) == 0) {
            FileAttributes attrs = new FileAttributes();
            attrs.setRecord(this.parent);
            attrs.parseFrom(source, offset + 16);
            setAttributes(attrs);
            if (AbstractIndexBlock.loopGuard) {
                setAttributes((FileAttributes) null);
            }
        } else {
            setAttributes((FileAttributes) null);
        }
        // The extension offset sits right after the payload: for offset 0 and dataSize 76 it is
        // read from bytes 92-99, and FsException is thrown if the array is shorter than 100 bytes.
        if ((getFlags() & 1) != 0 && getDataSize() < 578) {
            if ((long) offset + 16L + getDataSize() + 8L > source.length) {
                throw new FsException("Extended offset extends past the end of the index record");
            }
            setExtendedOffset(ByteCodec.readLong(source, (int) ((offset + 16) + getDataSize())) & 281474976710655L);
        }
    }

    public void readFrom(InputStream source) throws FsException, IOException {
        boolean guard = AbstractIndexBlock.loopGuard;
        byte[] buf = new byte[16];
        int headerRead = 0;
        // InputStream.read may return fewer bytes than asked, so reading repeats until all 16
        // header bytes are in; end of stream throws EOFException.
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
        setOffset(ByteCodec.readLong(buf, 0) & 281474976710655L); // 48 bit
        setTotalSize(ByteCodec.readUInt16(buf, 8));
        setDataSize(ByteCodec.readUInt16(buf, 10));
        setFlags(ByteCodec.readUInt16(buf, 12));
        int consumedBytes = 0 + 16;
        if ((getFlags() & 2) == 0) {
            FileAttributes attrs = new FileAttributes();
            attrs.setRecord(this.parent);
            attrs.readFrom(source);
            // FileAttributes.readFrom consumes getHeaderSize bytes, so this check ensures the
            // stream has consumed exactly the declared payload length before the extension is
            // read.
            if (attrs.getHeaderSize() == getDataSize()) {
                setAttributes(attrs);
            } else {
                throw new FsException(messages[1]);
            }
        } else {
            // With flag bit 2 set, the payload bytes are passed over without decoding.
            source.skip(getDataSize());
        }
        consumedBytes = (int) (consumedBytes + getDataSize());
        if ((getFlags() & 1) != 0) {
            byte[] extBuf = new byte[8];
            int offsetRead = 0;
            while (offsetRead < extBuf.length) {
                int read = source.read(extBuf, offsetRead, extBuf.length - offsetRead);
                if (read < 0) {
                    throw new EOFException();
                }
                offsetRead += read;
                if (guard) {
                    break;
                }
            }
            setExtendedOffset(ByteCodec.readLong(extBuf, 0) & 281474976710655L); // 48 bit number
            consumedBytes += 8;
        }
        // The remaining padding must be 0 to 7 bytes and is skipped so the stream ends at the next
        // record: totalSize 104 after consuming 16 + 76 + 8 = 100 skips 4 bytes.
        if (getTotalSize() - consumedBytes > 7) {
            throw new FsException(messages[0]);
        } else if (getTotalSize() - consumedBytes >= 0) {
            source.skip(getTotalSize() - consumedBytes);
        } else {
            throw new FsException(messages[0]);
        }
    }

    /**
     * Error texts for readFrom: index 0 for bad padding, index 1 for a payload length that differs
     * from the attribute header size.
     */
    private static final String[] messages = {decode(""), decode("")};
}
