/*
 * Manages a fixed array of equal-size blocks stored at an offset inside a PagedFile: a header at
 * startOffset, then an 8-byte entry per block, then the block data. Free space is tracked two
 * ways. freeHead is a watermark from which blocks have never been handed out, and freeTail heads a
 * chain of released blocks linked through each entry's next field; 0xFFFF ends either, and 0xFFFE
 * marks a block in use. writeBlock takes a slot via popFree and stores a pointer with the data,
 * readBlock and freeBlock compare against that pointer, and save writes the counters back.
 * configure must run before open or initialize, because it creates the header buffer and the
 * shared entry object.
 */
package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.DirtyFileLayer;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayerVersion;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.io.BlockBufferIo;
import com.dalralin.backup.server.web.screens.ScreenRegistry.ScreenState;
import com.dalralin.util.BlockBitmap;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Every public method synchronizes on the instance because entry, entryBytes and blockBytes are
 * single scratch buffers reused by each call.
 */
public class FreeListFile extends DirtyFileLayer {
	private static Logger log;

	public static final int HEADER_PREFIX_LEN = 18;
	/**
	 * Blocks smaller than this many bytes go through the buffered blockIo; larger blocks are read
	 * and written directly with readBuffer and writeBuffer.
	 */
	public static final int BUFFERED_BLOCK_LIMIT = 4096;

	private static final int IO_BUFFER_SIZE = 1024;
	/**
	 * Kept in the first four bytes of the header; readHeader stores what it finds in baseOffset,
	 * and isValid compares that value with this constant.
	 */
	private static final long MAGIC_NUMBER = 0xF0E7F3F4L;

	/**
	 * Byte positions from startOffset: magic at 0, a one-byte dirty state, a flags byte, the owner
	 * stamp, block size, then 2-byte fields for block count, the usedCount counter, freeHead and
	 * freeTail, with the entry table starting 22 bytes in.
	 */
	private static final int OFFSET_DIRTY = 4;
	private static final int OFFSET_FLAGS = 5;
	private static final int OFFSET_STAMP = 6;
	private static final int OFFSET_BLOCK_SIZE = 10;
	private static final int OFFSET_BLOCK_COUNT = 14;
	private static final int OFFSET_USED_COUNT = 16;
	private static final int OFFSET_FREE_HEAD = 18;
	private static final int OFFSET_FREE_TAIL = 20;
	private static final int OFFSET_EXTRA = 22;

	private int fileId;
	private int mode;
	/**
	 * Owner stamp as read from disk; isCurrent compares it with the current version's owner id.
	 */
	private long ownerId;
	/**
	 * Holds the magic value read from disk rather than an offset.
	 */
	private long baseOffset;
	/**
	 * When true, the whole entry table is kept in extraBytes, loaded on open and written back by
	 * save; configure sets it to false.
	 */
	private boolean hasExtra;
	private int tableBytes;
	private int headerBytes;
	private int headerSize;

	/**
	 * Counts blocks still available: initialize sets it to blockCount, popFree lowers it and
	 * freeBlock raises it, so isFull means every block is free and isEmpty means none is left.
	 */
	private int usedCount;
	/**
	 * First never-allocated slot; every slot from here to blockCount - 1 is free, or 0xFFFF when
	 * that range is used up.
	 */
	private int freeHead;
	/**
	 * Most recently released slot, heading a chain linked through entry.next and ended by 0xFFFF.
	 */
	private int freeTail;
	private int blockSize;
	private int blockCount;
	/**
	 * Position of block 0 relative to startOffset: 22 plus 8 bytes per entry.
	 */
	private int dataStart;

	private byte[] headerArray;
	private ByteBuffer headerBuffer;

	/**
	 * Its contents hold only until the next method call overwrites them.
	 */
	private FreeListEntry entry;
	private byte[] entryBytes;
	private ByteBuffer entryBuffer;

	private byte[] extraBytes;
	private ByteBuffer extraBuffer;

	private byte[] blockBytes;
	private ByteBuffer blockBuffer;

	private PagedFile owner;
	private BlockBufferIo entryIo;
	private BlockBufferIo blockIo;

	public FreeListFile() throws FileLayerException {
		super();
	}

	@Override
	public synchronized void open(FileLayer layer, FileLayerVersion version)
			throws FileLayerException, DirtyException {
		PagedFile pagedFile;

		// owner is replaced even when the early return below is taken.
		pagedFile = (PagedFile) layer;
		this.owner = pagedFile;
		if (this.isOpen() && this.fileVersion.equals(version))
			return;

		// The previous version's pending counters must reach disk before the fields are repointed
		// to the new version.
		if (this.isOpen() && this.isDirty())
			this.save();

		// The version number must equal the paged file's data file id; otherwise this throws
		// before any field changes.
		checkRevision(pagedFile.getDataFileId(), version.getVersionNumber());
		this.fileVersion = version;
		this.dataFile = this.owner.getFile();
		this.startOffset = this.owner.getPageOffset(version.getOwnerId());

		this.entryIo = new BlockBufferIo(this.dataFile, IO_BUFFER_SIZE);
		// readHeader must come first because setupBuffers sizes the table and block buffers from
		// the blockSize and blockCount it loads.
		this.readHeader();
		this.setupBuffers();
		if (this.hasExtra)
			this.readExtra();
		super.setReady(true);
		return;
	}

	/**
	 * Builds a fresh layout in which every block is free through the watermark (freeHead 0, empty
	 * chain, counter equal to blkCount), so the entry table is not written here. It uses entry, so
	 * configure must have run.
	 */
	public synchronized void initialize(FileLayerVersion ver, PagedFile pagedFile, long offset, int blkSize, int blkCount)
			throws FileLayerException {
		boolean singleStep = PagedFile.singleStepMode;
		if (this.needsSave())
			this.save();
		checkRevision(pagedFile.getDataFileId(), ver.getVersionNumber());
		if (this.blockBytes != null)
			Arrays.fill(this.blockBytes, (byte) 0);
		if (this.entryBytes != null)
			Arrays.fill(this.entryBytes, (byte) 0);
		if (this.extraBytes != null)
			Arrays.fill(this.extraBytes, (byte) 0);
		this.entry.reset();
		this.owner = pagedFile;
		this.fileVersion = ver;
		this.dataFile = pagedFile.getFile();
		this.startOffset = offset;
		this.blockSize = blkSize;
		this.blockCount = blkCount;
		this.stamp = this.fileVersion.getStamp();

		// Marking dirty flushes the owner first, and writeHeader then records this dirty state on
		// disk along with the counters.
		this.markDirty(true);
		this.usedCount = this.blockCount;
		this.freeHead = 0;
		this.freeTail = 0xFFFF;

		this.entryIo = new BlockBufferIo(this.dataFile, IO_BUFFER_SIZE);
		this.writeHeader();
		this.setupBuffers();
		this.setReady(true);

		if (singleStep)
			ScreenState.pendingSteps++;
	}

	public synchronized boolean isFull() {
		return (this.usedCount == this.blockCount);
	}

	public synchronized boolean isEmpty() {
		return (this.usedCount == 0);
	}

	/**
	 * Refuses while any block is handed out, that is, while the free counter is below blockCount.
	 */
	public synchronized void format(int blkSize, int blkCount) throws FileLayerException {
		this.ensureOpen();
		if (!this.isFull())
			throw new FileLayerException(messages[6]);
		this.initialize(this.fileVersion, this.owner, this.startOffset, blkSize, blkCount);
		return;
	}

	/**
	 * rec must carry this layer's version number and owner id, and its slot must name a block in
	 * use; when check is set, the stored pointer must also match ptr. Only len bytes are copied
	 * from the block buffer into buf at offset.
	 */
	public synchronized int readBlock(RecordAddress rec, BlockPointer ptr, boolean check, byte[] buf, int offset, int len)
			throws FileLayerException {
		this.ensureOpen();
		this.checkRecord(rec);
		int blkIndex = rec.slot;
		// Checks only the upper bound: with 100 blocks, slot 100 is rejected and 99 is accepted.
		this.checkBlockIndex(blkIndex);
		this.readEntry(rec, this.entry);
		// 0xFFFE is the in-use marker set by writeBlock, so a free slot cannot be read.
		if (this.entry.next != 0xFFFE)
			throw new FileLayerException(messages[48]);
		if (check) {
			if (!ptr.isSameAs(this.entry.pointer))
				throw new FileLayerException(
						(messages[16] + rec.toString() + messages[11] + ptr.toString() + messages[14]
								+ this.entry.pointer.toString() + messages[15]));
		}
		long blkOffset = this.getBlockOffset(blkIndex);
		// Blocks under 4096 bytes are read through blockIo; larger ones are read straight into
		// blockBuffer.
		if (this.isSmallBlock()) {
			this.blockIo.read(this.blockBuffer, blkOffset);
			if (!PagedFile.singleStepMode) {
				System.arraycopy(this.blockBytes, 0, buf, offset, len);
				return len;
			}
		}
		try {
			readBuffer(this.blockBuffer, blkOffset);
		} catch (IOException e) {
			throw new FileLayerException(messages[47], e);
		}
		System.arraycopy(this.blockBytes, 0, buf, offset, len);
		return len;
	}

	/**
	 * Checks only the owner stamp in rec, not its version number, and reads the 8-byte entry from
	 * extraBytes when hasExtra is set or from the file through entryIo otherwise.
	 */
	public synchronized void readEntry(RecordAddress rec, FreeListEntry entry) throws FileLayerException {
		this.ensureOpen();
		this.checkStamp(this.fileVersion.getOwnerId(), rec.pageNumber);
		if (this.hasExtra) {
			entry.readFrom(extraBytes, (int) getEntryOffset(rec.slot));
			if (!PagedFile.singleStepMode)
				return;
		}
		this.entryIo.read(this.entryBuffer, this.getEntryOffset(rec.slot));
		entry.readFrom(this.entryBytes, 0);
		return;
	}

	/**
	 * Does no open or stamp check of its own, so callers make those checks before calling it.
	 */
	public synchronized void writeEntry(RecordAddress rec, FreeListEntry entry) throws FileLayerException {
		if (this.hasExtra) {
			entry.writeTo(this.extraBytes, (int) getEntryOffset(rec.slot));
			if (!PagedFile.singleStepMode)
				return;
		}
		entry.writeTo(this.entryBytes, 0);
		try {
			this.entryIo.write(this.entryBuffer, this.getEntryOffset(rec.slot));
		} catch (IOException e) {
			throw new FileLayerException(messages[3], e);
		}
		return;
	}

	/**
	 * Addresses a raw slot with no record checks, for walking the released chain; on the file path
	 * it uses decodeFrom rather than readFrom.
	 */
	private synchronized void loadEntry(int slot, FreeListEntry entry) throws FileLayerException {
		if (this.hasExtra) {
			entry.readFrom(extraBytes, (int) this.getEntryOffset(slot));
			if (!PagedFile.singleStepMode)
				return;

		}
		this.entryIo.read(entryBuffer, this.getEntryOffset(slot));
		entry.decodeFrom(this.entryBytes, 0);
		return;
	}

	/**
	 * Ignores the incoming rec.slot: popFree chooses the slot and writes it back into rec.slot for
	 * the caller to keep. The entry is recorded as in use with ptr before the data bytes are
	 * written.
	 */
	public synchronized void writeBlock(RecordAddress rec, BlockPointer ptr, byte[] buf, int offset, int len)
			throws FileLayerException {
		this.ensureOpen();
		this.checkStamp(this.fileVersion.getOwnerId(), rec.pageNumber);
		this.checkSize(len);
		// Throws when the free counter is zero, so popFree is reached only when some slot is
		// available.
		this.checkNotEmpty();
		this.markDirty(true);
		int blkIndex = popFree();
		rec.slot = blkIndex;
		if (log.isDebugEnabled())
			log.debug(messages[38] + blkIndex + messages[15]);
		ptr.copyTo(this.entry.pointer);
		this.entry.next = 0xFFFE;
		this.writeEntry(rec, this.entry);
		long blkOffset = this.getBlockOffset(blkIndex);
		if (log.isDebugEnabled())
			log.debug((messages[39] + len + messages[40] + blkOffset + messages[37] + offset + messages[34]
					+ buf.length + messages[36] + this.blockBytes.length + messages[15]));
		// Only len bytes are replaced; the rest of blockBytes keeps whatever the previous call
		// left there.
		System.arraycopy(buf, offset, this.blockBytes, 0, len);
		try {
			if (this.isSmallBlock()) {
				this.blockIo.write(this.blockBuffer, blkOffset);
				if (!PagedFile.singleStepMode)
					return;
			}
			writeBuffer(this.blockBuffer, blkOffset);
		} catch (IOException e) {
			throw new FileLayerException(messages[35], e);
		}
		return;
	}

	/**
	 * Pushes the slot onto the front of the released chain and clears its pointer; ptr may be null
	 * to skip the pointer comparison.
	 */
	public synchronized void freeBlock(RecordAddress rec, BlockPointer ptr, int len) throws FileLayerException {
		this.ensureOpen();
		this.checkStamp(this.fileVersion.getOwnerId(), rec.pageNumber);
		this.checkSize(len);
		this.checkNotFull();
		this.markDirty(true);

		int blkIndex = rec.slot;
		this.readEntry(rec, this.entry);
		if (ptr != null) {
			if (!ptr.isSameAs(this.entry.pointer))
				throw new FileLayerException(
						(messages[16] + rec.toString() + messages[11] + ptr.toString() + messages[14]
								+ this.entry.pointer.toString() + messages[15]));
		}
		// A slot whose next is not 0xFFFE is already free, so releasing it twice is refused unless
		// skipChecks is set.
		if (!skipChecks && this.entry.next != 0xFFFE) {
			if (log.isDebugEnabled())
				log.debug(messages[10] + this.entry);
			throw new FileLayerException((messages[9] + blkIndex + messages[13]));
		}
		// Example: with freeTail 0xFFFF, freeing slot 7 sets entry.next to 0xFFFF and freeTail to
		// 7; freeing slot 2 after that sets entry.next to 7 and freeTail to 2.
		this.entry.next = this.freeTail;
		this.freeTail = blkIndex;
		this.entry.pointer.reset();
		this.writeEntry(rec, this.entry);
		if (log.isDebugEnabled()) {
			log.debug(messages[8] + blkIndex + messages[12] + this.fileVersion.getOwnerId() + messages[17]
					+ this.entry.next + messages[15]);
		}
		this.usedCount++;
	}

	public synchronized int getUsedCount() {
		return this.usedCount;
	}

	public synchronized int getBlockSize() {
		return this.blockSize;
	}

	public synchronized int getBlockCount() {
		return this.blockCount;
	}

	/**
	 * Sets a bit for every free block: the untouched range from freeHead to the last block, then
	 * each slot reached by following next links from freeTail.
	 */
	public synchronized void markFreeBlocks(BlockBitmap bitmap) throws FileLayerException {
		boolean singleStep = PagedFile.singleStepMode;
		this.ensureOpen();

		if (log.isDebugEnabled())
			log.debug(messages[32] + this.fileVersion.getOwnerId() + messages[15]);

		if (bitmap.getSize() < this.blockCount)
			bitmap.ensureCapacity(this.blockCount);
		// The bitmap is cleared whatever it held before, so afterwards it reflects only this
		// layer.
		bitmap.clear();
		bitmap.clearRange(0, this.blockCount - 1);
		if (this.freeHead != 0xFFFF)
			bitmap.setRange(this.freeHead, this.blockCount - 1);
		int pos = this.freeTail;
		// Relies on the chain ending in 0xFFFF with no slot repeated.
		while (pos != 0xFFFF) {
			bitmap.mark(pos);
			int current = pos;
			this.entry.reset();
			if (log.isDebugEnabled()) {
				log.debug((messages[33] + current + messages[15]));
			}
			this.loadEntry(current, this.entry);
			pos = this.entry.next;
			if (singleStep)
				break;
		}
		return;
	}

	@Override
	public synchronized String toString() {
		boolean saveMode = PagedFile.singleStepMode;
		StringBuffer sbuf;

		sbuf = new StringBuffer();
		sbuf.append(super.toString());
		sbuf.append(messages[25]).append(this.fileId).append("\n");
		sbuf.append(messages[29]).append(this.blockSize).append("\n");
		sbuf.append(messages[27]).append(this.blockCount).append("\n");
		sbuf.append(messages[26]).append(this.dataStart).append("\n");
		sbuf.append(messages[31]).append(this.usedCount).append("\n");
		sbuf.append(messages[28]).append(this.freeHead).append("\n");
		sbuf.append(messages[30]).append(this.freeTail).append("\n");
		String result = sbuf.toString();
		if (ScreenState.pendingSteps != 0)
			PagedFile.singleStepMode = !saveMode;
		return result;
	}

	public synchronized int getFileId() {
		return this.fileId;
	}

	public synchronized int getFreeHead() {
		return this.freeHead;
	}

	/**
	 * Returns -1 before any version has been set by open or initialize.
	 */
	public synchronized int getRevision() {
		return this.fileVersion != null ? this.fileVersion.getVersionNumber() : -1;
	}

	/**
	 * Returns the 22-byte fixed header length, which is also where the entry table begins.
	 */
	public static int getHeaderSize() {
		return OFFSET_EXTRA;
	}

	/**
	 * Example: 100 blocks gives 22 + 800 = 822 bytes before the block data.
	 */
	public static int computeHeaderSize(int blkCount) {
		return getHeaderSize() + computeTableSize(blkCount);
	}

	public static int computeTableSize(int blkCount) {
		return blkCount * 8;
	}

	/**
	 * Writes the single dirty byte at offset 4 immediately, without waiting for save.
	 */
	@Override
	protected synchronized void updateDirtyField() throws FileLayerException {
		try {
			ByteUtil.writeByte(this.dirtyBytes, 0, this.getDirtyValue());
			this.dataFile.write(this.dirtyBuffer, this.startOffset + OFFSET_DIRTY);
		} catch (IOException e) {
			throw new FileLayerException(messages[19]);
		} catch (UtilException e) {
			throw new FileLayerException(messages[18]);
		}
	}

	@Override
	protected synchronized int readDirtyField() throws FileLayerException {
		try {
			this.dataFile.read(this.dirtyBuffer, this.startOffset + OFFSET_DIRTY);
			return ByteUtil.readByte(this.dirtyBytes, 0);
		} catch (IOException e) {
			throw new FileLayerException(messages[19]);
		} catch (UtilException e) {
			throw new FileLayerException(messages[18]);
		}
	}

	/**
	 * Writes only the three counters and, when hasExtra is set, the in-memory entry table; block
	 * size and count are written once by writeHeader. The dirty flag is cleared last, so a failure
	 * before that point leaves the layer dirty.
	 */
	@Override
	public synchronized void save() throws FileLayerException {
		if (!this.needsSave())
			return;
		try {
			ByteUtil.writeShort(this.intBytes, 0, this.usedCount);
			this.writeBuffer(this.intBuffer, this.startOffset + OFFSET_USED_COUNT);
			ByteUtil.writeShort(this.intBytes, 0, this.freeHead);
			this.writeBuffer(this.intBuffer, this.startOffset + OFFSET_FREE_HEAD);
			ByteUtil.writeShort(this.intBytes, 0, this.freeTail);
			this.writeBuffer(this.intBuffer, this.startOffset + OFFSET_FREE_TAIL);
			if (this.hasExtra)
				writeBuffer(this.extraBuffer, this.startOffset + OFFSET_EXTRA);
			if (this.forceSync)
				this.dataFile.sync();

			this.markDirty(false);
		} catch (UtilException e) {
			throw new FileLayerException(messages[0], e);
		} catch (IOException e) {
			throw new FileLayerException(messages[0], e);
		}
		return;
	}

	private void checkRevision(int expected, int actual) throws FileLayerException {
		if (actual != expected)
			throw new FileLayerException((messages[5] + actual + messages[4] + expected));
	}

	private void checkStamp(long expected, long actual) throws FileLayerException {
		if (actual != expected)
			throw new FileLayerException((messages[42] + actual + messages[4] + expected));
	}

	private void checkBlockIndex(int blkIndex) throws FileLayerException {
		if (blkIndex >= this.blockCount)
			throw new FileLayerException(messages[9] + new Integer(blkIndex).toString() + messages[24]
					+ (this.blockCount - 1) + messages[15]);
	}

	/**
	 * A record belongs here only if its file number equals the version number and its page number
	 * equals the owner id.
	 */
	private void checkRecord(RecordAddress rec) throws FileLayerException {
		this.checkRevision(this.fileVersion.getVersionNumber(), rec.fileNumber);
		this.checkStamp(this.fileVersion.getOwnerId(), rec.pageNumber);
	}

	private void checkSize(int len) throws FileLayerException {
		if (len > this.blockSize)
			throw new FileLayerException(messages[20] + len + messages[21] + this.blockSize);
	}

	private void checkNotEmpty() throws FileLayerException {
		if (this.isEmpty())
			throw new FileLayerException(messages[7]);
	}

	private void checkNotFull() throws FileLayerException {
		if (this.isFull())
			throw new FileLayerException((messages[43] + this.fileVersion.getOwnerId() + messages[44]));
	}

	private void readExtra() throws FileLayerException {
		try {
			readBuffer(this.extraBuffer, this.startOffset + OFFSET_EXTRA);
		} catch (IOException e) {
			throw new FileLayerException(messages[41], e);
		}
	}

	/**
	 * Prefers the never-used range: it returns freeHead and advances it, setting it to 0xFFFF once
	 * the last block is taken, and only after that pops the head of the released chain. Example
	 * with blockCount 3: three calls return 0, 1 and 2; after freeBlock on 1, the next call
	 * returns 1 and sets freeTail to that entry's next.
	 */
	private int popFree() throws FileLayerException {
		boolean singleStep = PagedFile.singleStepMode;
		int blkIndex;

		if (this.freeHead != 0xFFFF) {
			blkIndex = this.freeHead;
			if (this.freeHead + 1 == this.blockCount) {
				this.freeHead = 0xFFFF;
				if (!singleStep) {
					this.usedCount--;
					return blkIndex;
				}
			}
			this.freeHead++;
			if (!singleStep) {
				this.usedCount--;
				return blkIndex;
			}
		}
		if (this.freeTail == 0xFFFF)
			throw new FileLayerException(messages[23]);
		else {
			blkIndex = this.freeTail;
			this.loadEntry(blkIndex, this.entry);
			// A chain member still marked as in use means the chain and the entries disagree, so
			// allocation stops here.
			if (this.entry.next == 0xFFFE)
				throw new FileLayerException(messages[22]);
			this.freeTail = this.entry.next;
			this.usedCount--;
			return blkIndex;
		}
	}

	/**
	 * Must run before open or initialize: it creates the entry object used by initialize and the
	 * 22-byte header buffer that readHeader fills. Block size and count stay -1 until a header is
	 * read or written.
	 */
	public synchronized void configure(int _fileId, int _mode) {
		this.hasExtra = false;
		this.blockSize = -1;
		this.blockCount = -1;
		this.headerSize = getHeaderSize();
		this.fileId = _fileId;
		this.mode = _mode;
		if (this.entry == null)
			this.entry = new FreeListEntry();
		this.entry.reset();
		this.headerArray = new byte[this.headerSize];
		this.headerBuffer = ByteBuffer.wrap(this.headerArray);
	}

	/**
	 * Derives the table size and the data start from blockCount, then reuses the entry, table and
	 * block arrays when their lengths already fit, zeroing them either way.
	 */
	private void setupBuffers() throws FileLayerException {
		this.tableBytes = computeTableSize(this.blockCount);
		this.headerBytes = computeHeaderSize(this.blockCount);
		this.dataStart = OFFSET_EXTRA + this.tableBytes;

		if (this.hasExtra) {
			if (this.extraBytes == null || this.extraBytes.length != 8 * this.blockCount)
				this.extraBytes = new byte[8 * this.blockCount];
			Arrays.fill(this.extraBytes, (byte) 0);
			this.extraBuffer = ByteBuffer.wrap(this.extraBytes);
			if (PagedFile.singleStepMode) {
				if (this.entryBytes == null || this.entryBytes.length != 8)
					this.entryBytes = new byte[8];
				Arrays.fill(this.entryBytes, (byte) 0);
				this.entryBuffer = ByteBuffer.wrap(this.entryBytes);
			}
		} else {
			if (this.entryBytes == null || this.entryBytes.length != 8)
				this.entryBytes = new byte[8];
			Arrays.fill(this.entryBytes, (byte) 0);
			this.entryBuffer = ByteBuffer.wrap(this.entryBytes);
		}

		if (this.blockBytes == null || this.blockBytes.length != this.blockSize)
			this.blockBytes = new byte[this.blockSize];
		Arrays.fill(this.blockBytes, (byte) 0);
		this.blockBuffer = ByteBuffer.wrap(this.blockBytes);

		// Built only when blockSize is below 4096, so the ternary always yields a 4096-byte
		// buffer.
		if (this.isSmallBlock())
			this.blockIo = new BlockBufferIo(this.dataFile, (this.blockSize > BUFFERED_BLOCK_LIMIT ? this.blockSize
					: BUFFERED_BLOCK_LIMIT));
	}

	private boolean isSmallBlock() {
		return this.blockSize < BUFFERED_BLOCK_LIMIT;
	}

	/**
	 * Returns an index into extraBytes when hasExtra is set, otherwise an absolute file position;
	 * for example, slot 5 at startOffset 1000 maps to 1000 + 22 + 40 = 1062.
	 */
	private long getEntryOffset(int blkIndex) {
		if (this.hasExtra)
			return blkIndex * 8;
		return this.startOffset + OFFSET_EXTRA + blkIndex * 8;
	}

	/**
	 * Example: startOffset 4096, 100 blocks of 512 bytes, slot 3 gives 4096 + 822 + 1536 = 6454.
	 */
	private long getBlockOffset(int blkIndex) {
		return this.startOffset + (this.dataStart + blkIndex * this.blockSize);
	}

	/**
	 * Writes every header field at its fixed offset except the entry table; the flags byte is
	 * always written as zero.
	 */
	private synchronized void writeHeader() throws FileLayerException {
		try {
			this.writeMagic(MAGIC_NUMBER, this.startOffset);
			this.updateDirtyField();
			ByteUtil.writeByte(this.dirtyBytes, 0, 0);
			this.dataFile.write(this.dirtyBuffer, this.startOffset + OFFSET_FLAGS);
			ByteUtil.writeLong(this.longBytes, 0, this.fileVersion.getOwnerId());
			this.writeBuffer(this.longBuffer, this.startOffset + OFFSET_STAMP);
			ByteUtil.writeLong(this.longBytes, 0, (long) this.blockSize);
			this.writeBuffer(this.longBuffer, this.startOffset + OFFSET_BLOCK_SIZE);
			ByteUtil.writeShort(this.intBytes, 0, this.blockCount);
			this.writeBuffer(this.intBuffer, this.startOffset + OFFSET_BLOCK_COUNT);
			ByteUtil.writeShort(this.intBytes, 0, this.usedCount);
			this.writeBuffer(this.intBuffer, this.startOffset + OFFSET_USED_COUNT);
			ByteUtil.writeShort(this.intBytes, 0, this.freeHead);
			this.writeBuffer(this.intBuffer, this.startOffset + OFFSET_FREE_HEAD);
			ByteUtil.writeShort(this.intBytes, 0, this.freeTail);
			this.writeBuffer(this.intBuffer, this.startOffset + OFFSET_FREE_TAIL);
		} catch (IOException e) {
			throw new FileLayerException(messages[2], e);
		} catch (UtilException e) {
			throw new FileLayerException(messages[1], e);
		}
	}

	/**
	 * Fills the 22-byte header buffer from startOffset, then checks the magic value, the dirty
	 * state and the owner stamp unless skipChecks is set, throwing DirtyException for a layer left
	 * dirty. The flags byte is read but not kept.
	 */
	private void readHeader() throws FileLayerException, DirtyException {
		try {
			readBuffer(this.headerBuffer, this.startOffset);

			this.baseOffset = ByteUtil.readUnsignedInt(headerArray, 0);
			if (!skipChecks) {
				this.checkMagic(MAGIC_NUMBER, this.baseOffset);
			}

			this.changeState(ByteUtil.readByte(this.headerArray, OFFSET_DIRTY));

			if (!skipChecks && this.isDirty())
				throw new DirtyException(messages[46], this.fileVersion);

			ByteUtil.readByte(this.headerArray, OFFSET_FLAGS);
			this.ownerId = ByteUtil.readUnsignedInt(this.headerArray, OFFSET_STAMP);
			if (!skipChecks && this.ownerId != this.fileVersion.getOwnerId())
				throw new FileLayerException((messages[45] + new Long(this.ownerId).toString() + messages[11]
						+ new Long(this.fileVersion.getOwnerId()).toString() + messages[15]));
			this.blockSize = (int) ByteUtil.readUnsignedInt(this.headerArray, OFFSET_BLOCK_SIZE);
			this.blockCount = ByteUtil.readShort(this.headerArray, OFFSET_BLOCK_COUNT);
			this.usedCount = ByteUtil.readShort(this.headerArray, OFFSET_USED_COUNT);
			this.freeHead = ByteUtil.readShort(this.headerArray, OFFSET_FREE_HEAD);
			this.freeTail = ByteUtil.readShort(this.headerArray, OFFSET_FREE_TAIL);
		} catch (UtilException e) {
			throw new FileLayerException(messages[41], e);
		} catch (IOException e) {
			throw new FileLayerException(messages[41], e);
		}
	}

	/**
	 * does this file appear to have a valid file layer header?
	 * 
	 * @return true if this is a valid file layer
	 */

	@Override
	public boolean isValid() {
		return (this.baseOffset == MAGIC_NUMBER);
	}

	/**
	 * is this file up to date, based on the header state?
	 */

	@Override
	public boolean isCurrent() {
		return (this.ownerId == this.fileVersion.getOwnerId());
	}

	/**
	 * Counts every block as taken, with no free range and an empty chain; it neither marks the
	 * layer dirty nor writes anything.
	 */
	public void resetCounters() {
		this.usedCount = 0;
		this.freeHead = 0xFFFF;
		this.freeTail = 0xFFFF;
	}

	/**
	 * Setting dirty first flushes the owning paged file; clearing dirty does not.
	 */
	@Override
	protected void markDirty(boolean on) throws FileLayerException {
		if (on)
			this.owner.flush(on);
		super.markDirty(on);
	}

	/**
	 * State value 1 is also passed to the owner's setRecordCount before the base class records it.
	 */
	@Override
	protected void changeState(int fileState) throws FileLayerException {
		if (fileState == 1)
			this.owner.setRecordCount(fileState);
		super.changeState(fileState);
	}

	/**
	 * The null checks cover a layer that was never opened or initialized, and blockIo exists only
	 * for blocks under 4096 bytes.
	 */
	@Override
	public void close() throws Exception {
		super.close();
		if (this.entryIo != null)
			this.entryIo.close();
		if (this.blockIo != null)
			this.blockIo.close();
	}

	static {
		// The table needs 49 entries because the indexes used across the class run from 0 to 48.
		String[] decoded = new String[49];
		for (int index = 0; index < decoded.length; index++) {
			// each message is stored masked with a repeating five-value XOR key
			char[] chars = "".toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 0x50;
					break;
				case 1:
					key = 0x38;
					break;
				case 2:
					key = 0x12;
					break;
				case 3:
					key = 0x5a;
					break;
				default:
					key = 0x10;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		messages = decoded;
		// Set after messages is filled, so both are ready before any instance method can log or
		// throw.
		log = Logger.getLogger(FreeListFile.class.getName());
	}

	private static final String[] messages;
}
