/*
 * Parses a fixed-layout binary header into plain fields through a ByteCodec, which setReader must
 * supply before readBlock is called. readBlock checks the buffer length, may switch the codec's
 * byte order based on the level field, reads each field at a fixed offset, and then validates the
 * hash text and the level. Each validation failure surfaces as one wrapping FsException whose
 * cause holds the specific error. The static initializer fills the message table that supplies
 * both the charset name and the error texts.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.BinaryRecord;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.web.screens.resource.ScreenState;

public class EntryHeader implements BinaryRecord {
    protected long dataOffset;
    protected long dataLength;
    protected long createdTime;
    protected long modifiedTime;
    protected long accessedTime;
    protected long changedTime;
    protected long sizeBytes;
    protected long allocatedBytes;
    protected long ownerId;
    protected long groupId;
    protected long permissions;
    protected int flags;
    protected int linkCount;
    protected int typeCode;
    protected int version;
    protected byte[] hash;
    protected long serial;
    protected int depth;
    protected int childCount;
    protected int level;
    protected int state;
    protected long position;
    protected long length;
    protected byte[] keyBytes;
    protected byte[] ivBytes;
    /**
     * Reads every integer field; readBlock may flip its byte order, and the flip stays on this
     * codec for any later reads through it.
     */
    private ByteCodec reader;
    /**
     * Held only for callers; readBlock never reads it.
     */
    private BlockExtent context;
    private static final String[] errorMessages;

	public void setReader(ByteCodec processor) {
		reader = processor;
	}

	public ByteCodec getReader() {
		return reader;
	}

	public BlockExtent getContext() {
		return context;
	}

	public void setContext(BlockExtent envelope) {
		context = envelope;
	}

	/**
	 * Fixed size reported for this record, larger than the 116 bytes that readBlock parses and
	 * checks.
	 */
	public int size() {
		return 204;
	}

    public long getDataOffset() {
        return dataOffset;
    }

    public void setDataOffset(long dataOffset) {
        this.dataOffset = dataOffset;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public long getAccessedTime() {
        return accessedTime;
    }

    public void setAccessedTime(long accessedTime) {
        this.accessedTime = accessedTime;
    }

    public long getChangedTime() {
        return changedTime;
    }

    public void setChangedTime(long changedTime) {
        this.changedTime = changedTime;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public long getAllocatedBytes() {
        return allocatedBytes;
    }

    public void setAllocatedBytes(long allocatedBytes) {
        this.allocatedBytes = allocatedBytes;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getPermissions() {
        return permissions;
    }

    public void setPermissions(long permissions) {
        this.permissions = permissions;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getLinkCount() {
        return linkCount;
    }

    public void setLinkCount(int linkCount) {
        this.linkCount = linkCount;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns the array itself; readBlock allocates a new 12-byte array on each call instead of
     * reusing this one.
     */
    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public long getSerial() {
        return serial;
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    public void setKeyBytes(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    public byte[] getIvBytes() {
        return ivBytes;
    }

    public void setIvBytes(byte[] ivBytes) {
        this.ivBytes = ivBytes;
    }

	/**
	 * Byte layout: eleven 32-bit values at offsets 0 to 40, four 16-bit values at 44 to 50, 12
	 * hash bytes at 52, a 32-bit serial at 64, four 16-bit values at 68 to 74, 32-bit position and
	 * length at 76 and 80, then 16 key bytes at 84 and 16 IV bytes at 100. The last IV byte ends
	 * at 100 + 16 = 116, which is why the length check needs start + 116.
	 */
	public void readBlock(byte[] buffer, int start) throws FsException {
    	// Sampled once at entry; when nonzero, a read that passes validation increments
    	// ScreenState.visits.
    	boolean monitor = Record.loopFlag != 0;
        if (buffer.length < start + 116) {
            throw new FsException(errorMessages[5]);
        }

        // a level field above 255 means the record uses the other byte order
        if (reader.readUInt16(buffer, start + 72) > 255) {
        	// Example: a level of 1 stored as bytes 01 00 reads as 256 in the wrong order, so the
        	// codec flips before any field is read. A reading of 255 or less leaves the order
        	// unchanged.
        	reader.setBigEndian(!reader.isBigEndian());
        }

        setDataOffset(reader.readUInt32(buffer, start + 0));
        setDataLength(reader.readUInt32(buffer, start + 4));
        setCreatedTime(reader.readUInt32(buffer, start + 8));
        setModifiedTime(reader.readUInt32(buffer, start + 12));
        setAccessedTime(reader.readUInt32(buffer, start + 16));
        setChangedTime(reader.readUInt32(buffer, start + 20));
        setSizeBytes(reader.readUInt32(buffer, start + 24));
        setAllocatedBytes(reader.readUInt32(buffer, start + 28));
        setOwnerId(reader.readUInt32(buffer, start + 32));
        setGroupId(reader.readUInt32(buffer, start + 36));
        setPermissions(reader.readUInt32(buffer, start + 40));
        setFlags(reader.readUInt16(buffer, start + 44));
        setLinkCount(reader.readUInt16(buffer, start + 46));
        setTypeCode(reader.readUInt16(buffer, start + 48));
        setVersion(reader.readUInt16(buffer, start + 50));
        hash = new byte[12];
        System.arraycopy(buffer, start + 52, hash, 0, 12);
        setSerial(reader.readUInt32(buffer, start + 64));
        setDepth(reader.readUInt16(buffer, start + 68));
        setChildCount(reader.readUInt16(buffer, start + 70));
        setLevel(reader.readUInt16(buffer, start + 72));
        setState(reader.readUInt16(buffer, start + 74));
        setPosition(reader.readUInt32(buffer, start + 76));
        setLength(reader.readUInt32(buffer, start + 80));
        keyBytes = new byte[16];
        System.arraycopy(buffer, start + 84, keyBytes, 0, 16);
        ivBytes = new byte[16];
        System.arraycopy(buffer, start + 100, ivBytes, 0, 16);

        try {
            // Decodes the hash bytes with the charset named by errorMessages[0]; the header is
            // accepted only if that text starts with one of the three prefixes in errorMessages[1]
            // to [3].
            String patch = new String(hash, errorMessages[0]);
            if (!patch.startsWith(errorMessages[1]) &&
                    !patch.startsWith(errorMessages[2]) &&
                    !patch.startsWith(errorMessages[3])) {
                throw new FsException(errorMessages[6] + patch);
            }
            // Only levels 0, 1 and 2 pass, and this check runs after the fields are already set,
            // so a rejected header leaves its values in place.
            if (level > 2 || level < 0) {
                throw new FsException(errorMessages[7] + level);
            }
        } catch (Exception e) {
            // The FsExceptions thrown just above are also caught here, so any validation failure
            // reaches callers as errorMessages[4] with the specific failure as its cause.
            FsException wrappedError = new FsException(errorMessages[4]);
            wrappedError.initCause(e);
            throw wrappedError;
        }
        
        if (monitor)
        	++ScreenState.visits;
	}

    static {
		// undo the XOR mask on each stored string
		String[] masked = { "", "", "", "", "", "", "", "" };
		// How readBlock uses the table: entry 0 is a charset name, entries 1 to 3 are accepted
		// hash prefixes, and entries 4 to 7 are exception messages.
		String[] messages = new String[8];
		for (int n = 0; n < masked.length; n++) {
			char[] chars = masked[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The mask value depends only on the character index modulo 5, so it repeats every
				// five characters.
				chars[i] = (char) (chars[i]
						^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 29
								: 33 : 14 : 66 : 106));
			}
			messages[n] = new String(chars).intern();
		}
		errorMessages = messages;
    }
}
