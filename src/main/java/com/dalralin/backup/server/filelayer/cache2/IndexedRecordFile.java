/*
 * Keeps a disk-backed table that maps record numbers to fixed six-byte block pointers. A bitmap
 * (PageIndex) marks which record numbers are present, and each present number's entry sits at the
 * slot rankOf gives it. The file holds a fixed header (markers, version, dirty value, capacity,
 * record count), then the bitmap, a four-byte marker, then the packed entries. pageIndex is null
 * until create writes a fresh header or load reads one back. Appends are staged in memory and
 * written out in runs of consecutive numbers, while reads use a window of entries cached in the
 * same byte array, so every read flushes staged writes first.
 */
package com.dalralin.backup.server.filelayer.cache2;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.backup.server.filelayer.index.IndexCursor;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.web.screens.ScreenRegistry;
import com.dalralin.util.BlockBitmap;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The constructor is protected, so instances come from subclasses or package code; the key and
 * sequence passed in are only stored and returned by getKey and getSequence.
 */
public class IndexedRecordFile extends FileLayer {
    private static Logger logger;
    /**
     * Set by the static block to the first string it produces, before any table slot is filled.
     */
    public static final String VERSION_TAG;
    public static final int DEFAULT_CACHE_BYTES = 524288;
    /**
     * Written at offset 0 by writeHeader and compared by checkMarker in readHeader, so a file that
     * does not start with it is rejected on load; MARK_B plays the same role at offset 4.
     */
    private static final long MARK_A = 3874287088l;
    /**
     * Version stamped into every file create writes. A stored version at or above it selects the
     * wide layout: 8-byte capacity field, record count at 28, header size 26. Below it, the count
     * is at 24 and the header size is 18.
     */
    private static final long VERSION_THRESHOLD = 131328L;
    private static final long MARK_B = 3874287080l;
    /**
     * Written just after the bitmap at baseOffset plus the bitmap byte size; these are the four
     * bytes dataStart skips before the first entry.
     */
    private static final long ROOT_MARK = 3991270388l;
    /**
     * Fixed header offsets: markers at 0 and 4, header size at 8, version at 10, dirty value at
     * 14, the long handed to setFileSize at 16, capacity at 20. The record count follows capacity
     * at the offset countFieldOffset picks.
     */
    protected static final long HEADER_POS_0 = 0L;
    protected static final long HEADER_POS_4 = 4L;
    protected static final long HEADER_POS_8 = 8L;
    protected static final long HEADER_POS_10 = 10L;
    private static final long HEADER_POS_14 = 14L;
    private static final long HEADER_POS_16 = 16L;
    private static final long HEADER_POS_20 = 20L;
    protected static final long HEADER_BASE = 4L;
    /**
     * Present record numbers; null until create or load builds it, and reset to null by initState.
     */
    private PageIndex pageIndex;
    /**
     * Entries per read window and per staging batch, read in initState from a system integer
     * property with 682 as default, giving a 4092-byte buffer.
     */
    private int cacheSize;
    /**
     * Shared by the read window and by flushPending's staging; entry i of the window starts at
     * byte i*6.
     */
    private byte[] cacheBytes;
    /**
     * Appended entries not yet on disk, in call order; flushIfFull keeps pendingCount below
     * cacheSize before each add.
     */
    private SizedBlockPointer[] pending;
    private int pendingCount;
    /**
     * Wraps cacheBytes; its limit is set to the window's byte length before each read or write.
     */
    private ByteBuffer cacheView;
    /**
     * Entry slot (not record number) of the first cached entry is windowStart, and windowCount
     * says how many follow; windowCount 0 means no valid read window.
     */
    private int windowCount;
    private int windowStart;
    private CacheKey key;
    private long sequence;
    /**
     * False from the constructor; while false, create and load open the file themselves and close
     * closes it.
     */
    private boolean fileOpened;
    /**
     * Total bytes loadWindow has read since the last initState.
     */
    private long bytesRead;
    public AtomicInteger accessCounter = new AtomicInteger(0);
    private long version;
    private long capacity;
    private long recordCount;
    private static final String[] strings;

    /**
     * initState runs here so the buffers and staging slots exist before create or load.
     */
    protected IndexedRecordFile(CacheKey key, long sequence) throws FileLayerException {
        this.key = key;
        this.sequence = sequence;
        this.fileOpened = false;
        initState();
    }

    /**
     * Answers from the bitmap alone, without reading any entry.
     */
    public synchronized boolean isSet(int recordIndex) throws FileLayerException {
        ensureLoaded();
        return pageIndex.isSet((long) recordIndex);
    }

    /**
     * Returns the live bitmap, not a copy, so changes made through it affect later lookups and
     * what save writes.
     */
    public synchronized PageIndex getPageIndex() throws FileLayerException {
        ensureLoaded();
        return pageIndex;
    }

    /**
     * Negative record numbers throw. An unset number returns false and leaves out untouched.
     * Otherwise rankOf turns the number into the entry slot that readEntry copies into out.
     */
    public synchronized boolean get(long count, BlockPointer out) throws FileLayerException {
        ensureLoaded();
        if (logger.isTraceEnabled()) {
            logger.trace(strings[11] + count + strings[8]);
        }
        if (count < 0) {
            throw new FileLayerException(strings[12] + count + strings[8]);
        }
        if (!pageIndex.isSet(count)) {
            return false;
        }
        readEntry(pageIndex.rankOf(count), out);
        return true;
    }

    /**
     * The number must be below capacity and already set in the bitmap. The entry is copied into
     * staging and stamped with its number, so rb can be reused at once. Nothing reaches disk until
     * a batch fills, a read happens or save runs. There is no duplicate check: appending the same
     * number twice raises recordCount twice.
     */
    public synchronized void append(long count, BlockPointer rb) throws FileLayerException {
        boolean flag = BlockPointer.flowFlag;
        ensureLoaded();
        if (count >= capacity) {
            throw new FileLayerException(strings[14] + count + strings[15] + capacity + strings[8]);
        }
        if (!pageIndex.isSet(count)) {
            throw new FileLayerException(strings[16] + count + strings[13]);
        }
        // Flushes when all cacheSize slots are taken, so pending[pendingCount] below is always in
        // range.
        flushIfFull();
        rb.copyTo(pending[pendingCount]);
        pending[pendingCount].setCount(count);
        ++recordCount;
        ++pendingCount;
        if (ScreenRegistry.flowCounter != 0) {
            BlockPointer.flowFlag = !flag;
        }
    }

    public IndexHolder newHolder() {
        return new IndexHolder();
    }

    /**
     * The holder's index is incremented before the test, so each call moves to the next record
     * number. A false result leaves the index past the unset number, so iteration stops at the
     * first gap.
     */
    public synchronized boolean get(IndexHolder idx, BlockPointer rb) throws FileLayerException {
        ensureLoaded();
        ++idx.index;
        if (!pageIndex.isSet((long) idx.index)) {
            return false;
        }
        readEntry(this.pageIndex.rankOf(idx.index), rb);
        return true;
    }

    /**
     * Initializes a new, empty file. The bitmap comes from indexBytes, and the count applyBytes
     * returns sizes the quota reservation and the file extension. The header's count field takes
     * the recordCount field, not that local.
     */
    protected synchronized void create(File file, long size, long maxRecords, byte[] indexBytes, int setCount, QuotaTracker tracker) throws UtilException, FileLayerException {
        boolean flag = BlockPointer.flowFlag;
        ensureOpen();
        // Passes false for readOnly, so the file is opened for writing.
        if (fileOpened == false) openBackingFile(file, false);
        try {
            // Requires both position and length to be zero after seeking to 0, so create refuses a
            // file that already has content.
            backingFile.seek(0);
            if ((backingFile.getPosition() != 0) || (backingFile.getLength() != 0)) throw new FileLayerException(strings[31]);
        } catch (IOException ex) {
            throw new FileLayerException(strings[28], ex);
        }
        try {
            if ((backingFile.getPosition() != 0) || (backingFile.getLength() != 0)) throw new FileLayerException(strings[31]);
        } catch (IOException ex) {
            throw new FileLayerException(strings[28], ex);
        }
        setSynced(true);
        setFileSize(size);
        capacity = maxRecords;
        pageIndex = new PageIndex((int)capacity);
        // This local shadows the recordCount field.
        int recordCount = pageIndex.applyBytes(indexBytes, setCount);
        if (logger.isDebugEnabled()) {
            logger.debug(strings[27]);
            BlockBitmap missing = (BlockBitmap)pageIndex.clone();
            missing.clearRange(0, missing.length() - 1);
            logger.debug(strings[29] + recordCount);
            logger.debug(strings[30] + missing.toString("\n"));
            logger.debug(strings[32] + pageIndex.toString("\n"));
            logger.debug(strings[27]);
        }
        // Reserves quota for the whole file up to the end of the last entry before anything is
        // written; once writeHeader returns, the file position is added as actual usage. With the
        // wide layout, a 16-byte bitmap and 10 entries, the reservation is 36+16+4+60 = 116.
        if (tracker != null) tracker.reserveUsage(entryOffset(recordCount));
        writeHeader(recordCount);
        if (tracker != null) {
            try {
                tracker.addUsage(backingFile.getPosition());
            } catch (IOException ex) {
                throw new FileLayerException(strings[26], ex);
            }
        }
        setDirty(true);
        if (flag) {
            ScreenRegistry.flowCounter++;
        }
    }

    /**
     * Opens the file read-only and runs readHeader to validate it and fill capacity and
     * recordCount. It then builds the bitmap from baseOffset and preloads the first window.
     */
    protected synchronized void load(File file) throws FileLayerException, DirtyException {
        ensureOpen();
        if (fileOpened == false) openBackingFile(file, true);
        readHeader();
        // When the named system property is true, the bitmap bytes are read whole into a zeroed
        // array sized by PageIndex.sizeFor(capacity) and wrapped. Otherwise PageIndex reads the
        // backing file at the same offset itself.
        if (Boolean.getBoolean(strings[18])) {
            byte[] indexBytes = new byte[PageIndex.sizeFor((int)capacity)];
            Arrays.fill(indexBytes, (byte)0);
            ByteBuffer indexBuffer = ByteBuffer.wrap(indexBytes);
            try {
                backingFile.readFully(indexBuffer, baseOffset());
            } catch (IOException ex) {
                throw new FileLayerException(strings[19]);
            }
            pageIndex = new PageIndex(indexBytes, 0);
            if (!BlockPointer.flowFlag) {
                // refreshWindow needs pageIndex for its offsets, so it runs only after the bitmap
                // is built.
                refreshWindow();
                setDirty(true);
                return;
            }
        }
        pageIndex = new PageIndex(backingFile, baseOffset());
        refreshWindow();
        setDirty(true);
    }

    /**
     * The finally block closes the file and resets state even when save throws, so the instance
     * can be used again with create or load; the save exception still propagates.
     */
    protected synchronized void close() throws FileLayerException {
        try {
            save();
        } finally {
            if (backingFile != null && fileOpened == false) backingFile.close();
            initState();
        }
    }

    @Override
    public synchronized void save() throws FileLayerException {
        // Skipped when needsSave reports nothing to write.
        if (!needsSave()) return;
        // Staged entries go out before the bitmap and the counts, so the header never describes
        // entries that are still only in memory.
        flushPending();
        pageIndex.writeTo(backingFile, baseOffset());
        writeCapacity();
        writeRecordCount();
        if (syncOnSave) {
            try {
                backingFile.sync();
            } catch (IOException ex) {
                throw new FileLayerException(strings[25], ex);
            }
        }
        // setSynced(false) is called after a completed save, the reverse of create's
        // setSynced(true).
        setSynced(false);
    }

    public long getCapacity() {
        return capacity;
    }

    public long getRecordCount() {
        return recordCount;
    }

    public synchronized long getBytesRead() {
        return bytesRead;
    }

    @Override
    public synchronized String toString() {
        // Appends capacity and record count lines to the superclass text.
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append(strings[41]).append(capacity).append("\n");
        buf.append(strings[40]).append(recordCount).append("\n");
        return buf.toString();
    }

    /**
     * Returns the instance to its pre-load state. Fresh buffers replace the old ones, so a cached
     * window and staged entries are dropped without being written; close runs save before this.
     */
    private void initState() throws FileLayerException {
        boolean flag = BlockPointer.flowFlag;
        // Read on every call, so a changed property takes effect at the next close or
        // construction.
        cacheSize = Integer.getInteger(strings[17], 682);
        lastOffset = -1l;
        capacity = 0;
        bytesRead = 0l;
        recordCount = 0l;
        pageIndex = null;
        // Six bytes per entry.
        cacheBytes = new byte[cacheSize * 6];
        Arrays.fill(cacheBytes, (byte)0);
        cacheView = ByteBuffer.wrap(cacheBytes);
        windowCount = 0;
        windowStart = 0;
        pending = new SizedBlockPointer[cacheSize];
        for (int i = 0; i < cacheSize; i++) {
            pending[i] = new SizedBlockPointer();
            if (flag) break;
        }
        pendingCount = 0;
    }

    /**
     * Writes every header field of a new file in offset order. version is forced to the threshold
     * first, so headerSize and countFieldOffset use the wide layout. entryCount only sizes the
     * file.
     */
    private void writeHeader(long entryCount) throws FileLayerException {
        boolean flag = BlockPointer.flowFlag;
        byte[] capField = new byte[8];
        ByteBuffer capBuf = ByteBuffer.wrap(capField);
        version = VERSION_THRESHOLD;
        try {
            if (logger.isDebugEnabled()) {
                logger.fatal(strings[23] + backingFile.getLength() + strings[8]);
            }
            writeMarker(MARK_A, HEADER_POS_0);
            writeMarker(MARK_B, HEADER_POS_4);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[22] + backingFile.getLength() + strings[8]);
            }
            // Header size, 26 here because version was just set.
            ByteUtil.writeInt(this.intScratch, 0, headerSize());
            writeBuffer(pointerBuffer, HEADER_POS_8);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[22] + backingFile.getLength() + strings[8]);
            }
            ByteUtil.putLong(this.longScratch, 0, VERSION_THRESHOLD);
            writeBuffer(counterBuffer, HEADER_POS_10);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[22] + backingFile.getLength() + strings[8]);
            }
            // Current dirty value from the superclass.
            ByteUtil.writeInt(this.intScratch, 0, getDirtyValue());
            writeBuffer(pointerBuffer, HEADER_POS_14);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[22] + backingFile.getLength() + strings[8]);
            }
            // lastOffset is -1 after initState unless the superclass has changed it.
            ByteUtil.putLong(this.longScratch, 0, lastOffset);
            writeBuffer(counterBuffer, HEADER_POS_16);
            if (logger.isDebugEnabled()) {
                logger.debug(strings[22] + backingFile.getLength() + strings[8]);
            }
            // version was set to the threshold above, so the 8-byte capField path is taken here
            // and for the count below.
            if (version >= VERSION_THRESHOLD) {
                ByteUtil.writeLong(capField, 0, capacity);
                writeBuffer(capBuf, HEADER_POS_20);
                if (flag) {
                    ByteUtil.putLong(this.longScratch, 0, capacity);
                    writeBuffer(counterBuffer, HEADER_POS_20);
                }
            } else {
                ByteUtil.putLong(this.longScratch, 0, capacity);
                writeBuffer(counterBuffer, HEADER_POS_20);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(strings[22] + backingFile.getLength() + strings[8]);
            }
            if (version >= VERSION_THRESHOLD) {
                ByteUtil.writeLong(capField, 0, recordCount);
                writeBuffer(capBuf, countFieldOffset());
                if (flag) {
                    ByteUtil.putLong(this.longScratch, 0, recordCount);
                    writeBuffer(counterBuffer, countFieldOffset());
                }
            } else {
                ByteUtil.putLong(this.longScratch, 0, recordCount);
                writeBuffer(counterBuffer, countFieldOffset());
            }
            if (logger.isDebugEnabled()) {
                logger.debug(strings[22] + backingFile.getLength() + strings[8]);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(strings[21] + backingFile.getLength() + strings[8]);
            }
            // Places ROOT_MARK after the space reserved for the bitmap, whose bytes save writes
            // later. The one-byte write that follows extends the file. With base 36, a 16-byte
            // bitmap and 10 entries: marker at 52, entries at 56–115, last byte written at 115.
            writeMarker(ROOT_MARK, baseOffset() + pageIndex.getByteSize());
            // extend the file to hold all entries
            backingFile.write(ByteBuffer.wrap(new byte[1]), entryOffset(entryCount) - 1);
        } catch (IOException e) {
            // IOException and UtilException each map to FileLayerException with their own message,
            // keeping the cause.
            throw new FileLayerException(strings[24], e);
        } catch (UtilException e) {
            throw new FileLayerException(strings[20], e);
        }
    }

    /**
     * Reads the header in the order writeHeader wrote it. The version comes before any
     * layout-dependent field, so headerSize and countFieldOffset follow the layout stored in the
     * file.
     */
    private void readHeader() throws FileLayerException, DirtyException {
        boolean flag = BlockPointer.flowFlag;
        byte[] capField = new byte[8];
        ByteBuffer capBuf = ByteBuffer.wrap(capField);
        try {
            long markA = readLong(HEADER_POS_0);
            checkMarker(MARK_A, markA);
            long markB = readLong(HEADER_POS_4);
            checkMarker(MARK_B, markB);
            readBuffer(pointerBuffer, HEADER_POS_8);
            int headerSize = ByteUtil.readInt(this.intScratch, 0);
            readBuffer(counterBuffer, HEADER_POS_10);
            version = ByteUtil.readLong(this.longScratch, 0);
            checkVersion(VERSION_THRESHOLD, version);
            logger.debug(strings[1] + version + "");
            // Passes the header size expected for this version and the one stored at offset 8 to
            // readEntryHeader.
            readEntryHeader(headerSize(), headerSize);
            readBuffer(pointerBuffer, HEADER_POS_14);
            setDirtyValue(ByteUtil.readInt(this.intScratch, 0));
            // A set dirty value stops the load with DirtyException before capacity or count are
            // read.
            if (isDirty()) throw new DirtyException(strings[3]);
            readBuffer(counterBuffer, HEADER_POS_16);
            long writeCounter = ByteUtil.readLong(this.longScratch, 0);
            // The long at offset 16 goes to setFileSize.
            setFileSize(writeCounter);
            if (version >= VERSION_THRESHOLD) {
                readBuffer(capBuf, HEADER_POS_20);
                capacity = ByteUtil.readLongFrom(capField, 0);
                if (flag) {
                    readBuffer(counterBuffer, HEADER_POS_20);
                    capacity = ByteUtil.readLong(this.longScratch, 0);
                }
            } else {
                readBuffer(counterBuffer, HEADER_POS_20);
                capacity = ByteUtil.readLong(this.longScratch, 0);
            }
            if (version >= VERSION_THRESHOLD) {
                readBuffer(capBuf, countFieldOffset());
                recordCount = ByteUtil.readLongFrom(capField, 0);
                if (flag) {
                    readBuffer(counterBuffer, countFieldOffset());
                    recordCount = ByteUtil.readLong(this.longScratch, 0);
                }
            } else {
                readBuffer(counterBuffer, countFieldOffset());
                recordCount = ByteUtil.readLong(this.longScratch, 0);
            }
        } catch (IOException e) {
            throw new FileLayerException(strings[0]);
        } catch (UtilException e) {
            throw new FileLayerException(strings[2]);
        }
    }

    /**
     * index is an entry slot. Reads up to cacheSize entries starting there, fewer near the end:
     * with recordCount 1000, cacheSize 682 and index 500, count is 500 and 3000 bytes are read.
     */
    private void loadWindow(int index) throws FileLayerException {
        if (index >= recordCount) {
            throw new FileLayerException(strings[10] + (recordCount - 1l) + strings[9] + index + strings[8]);
        }
        int count;
        if (index + cacheSize > recordCount) {
            count = (int)(recordCount - index);
            if (BlockPointer.flowFlag) {
                count = cacheSize;
            }
        } else {
            count = cacheSize;
        }
        // clear then limit so the read fills exactly count*6 bytes from position 0.
        cacheView.clear();
        cacheView.limit(count * 6);
        try {
            // Same value as dataStart: the entry array begins after the bitmap and the four-byte
            // marker.
            long bufPos = baseOffset() + pageIndex.getByteSize() + 4;
            bytesRead += backingFile.read(cacheView, bufPos + index * 6l);
        } catch (IOException err) {
            throw new FileLayerException(strings[7]);
        }
        windowStart = index;
        windowCount = count;
        // Rewound so the next read or flush starts at byte 0.
        cacheView.rewind();
    }

    /**
     * Writes staged entries only when the batch is full.
     */
    private void flushIfFull() throws FileLayerException {
        if (pendingCount < cacheSize) return;
        flushPending();
    }

    /**
     * Writes the run staged in cacheBytes to its slots on disk. windowCount is reset afterwards so
     * the staged bytes are never taken for a read window.
     */
    private void flushWindow() throws FileLayerException {
        cacheView.rewind();
        cacheView.limit(windowCount * 6);
        int writeBytes;
        try {
            long pos = baseOffset() + pageIndex.getByteSize() + 4;
            writeBytes = backingFile.write(cacheView, pos + windowStart * 6l);
        } catch (IOException e) {
            throw new FileLayerException(strings[34], e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[33] + writeBytes + strings[35]);
        }
        windowCount = 0;
        cacheView.clear();
    }

    /**
     * Groups staged entries into runs of consecutive record numbers. Each run goes to consecutive
     * slots starting at rankOf of its first number, one write per run. Counts 3,4,5,9 give one
     * 18-byte write and one 6-byte write. Out-of-order or repeated numbers just start new runs,
     * and a later write of the same slot wins.
     */
    private void flushPending() throws FileLayerException {
        boolean flag = BlockPointer.flowFlag;
        if (pendingCount == 0) return;
        if (logger.isDebugEnabled()) logger.debug(strings[38] + pendingCount + strings[36]);
        windowCount = 0;
        // One below the first number, so the first entry counts as continuing the run; windowCount
        // is 0 then anyway, which starts a run.
        long prior = pending[0].getCount() - 1;
        for (int i = 0; i < pendingCount; i++) {
            // a gap in the record numbers starts a new contiguous run
            if (windowCount > 0 && pending[i].getCount() != prior + 1) flushWindow();
            if (windowCount == 0) {
                // Only the first entry of a run needs rankOf; later ones fill the following slots.
                windowStart = pageIndex.rankOf(pending[i].getCount());
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[37] + windowStart + strings[39] + pending[i].getCount() + strings[8]);
                }
            }
            // Serialized at its position within the current run.
            pending[i].writeTo(cacheBytes, windowCount * 6);
            ++windowCount;
            prior = pending[i].getCount();
            if (flag) break;
        }
        // The last run has no following gap to trigger its write.
        if (windowCount > 0) flushWindow();
        pendingCount = 0;
    }

    /**
     * index is an entry slot from rankOf. flushPending runs first because staging reuses
     * cacheBytes, and so this read sees every appended entry. After a flush windowCount is 0, so
     * the window is reloaded.
     */
    private void readEntry(int index, BlockPointer rb) throws FileLayerException {
        flushPending();
        if (index >= recordCount) {
            throw new FileLayerException(strings[10] + (recordCount - 1l) + strings[9] + index + strings[8]);
        }
        // Window hit when index lies in [windowStart, windowStart + windowCount).
        if (index < windowStart || index >= windowStart + windowCount) loadWindow(index);
        int offset = index - windowStart;
        // Entries are read in place from the cached bytes at the entry's offset in the window.
        rb.readFrom(cacheBytes, offset * 6);
    }

    /**
     * Reads the marker after the bitmap, then preloads the first window only when records exist,
     * since loadWindow(0) throws on an empty table.
     */
    private void refreshWindow() throws FileLayerException {
        readLongInto(ROOT_MARK, baseOffset() + pageIndex.getByteSize());
        if (recordCount > 0) loadWindow(0);
    }

    @Override
    protected synchronized int readDirtyField() throws FileLayerException {
        // The dirty value lives at offset 14 in both layouts.
        return readInt(HEADER_POS_14);
    }

    @Override
    protected synchronized void updateDirtyField() throws FileLayerException {
        markDirty(HEADER_POS_14);
    }

    /**
     * Always 8 bytes at offset 20, the same form writeHeader and readHeader use in the wide
     * layout.
     */
    private void writeCapacity() throws FileLayerException {
        byte[] capField = new byte[8];
        ByteBuffer capBuf = ByteBuffer.wrap(capField);
        try {
            ByteUtil.writeLong(capField, 0, capacity);
            writeBuffer(capBuf, HEADER_POS_20);
        } catch (IOException e) {
            throw new FileLayerException(strings[5]);
        } catch (UtilException e) {
            throw new FileLayerException(strings[4]);
        }
    }

    /**
     * 8 bytes at the offset countFieldOffset picks for the loaded version.
     */
    private void writeRecordCount() throws FileLayerException {
        byte[] capField = new byte[8];
        ByteBuffer capBuf = ByteBuffer.wrap(capField);
        try {
            ByteUtil.writeLong(capField, 0, recordCount);
            writeBuffer(capBuf, countFieldOffset());
        } catch (IOException e) {
            throw new FileLayerException(strings[5]);
        } catch (UtilException e) {
            throw new FileLayerException(strings[4]);
        }
    }

    /**
     * The mode string comes from the decoded table; fileOpened is left unchanged.
     */
    private void openBackingFile(File file, boolean readOnly) throws FileLayerException {
        this.backingFile = new BackingFile(file, strings[6], readOnly);
    }

    /**
     * Wide layout: 36 + bitmap byte size + 4 for the marker.
     */
    private long dataStart() {
        return baseOffset() + pageIndex.getByteSize() + 4;
    }

    /**
     * Each entry is six bytes, so slot 3 with a 16-byte bitmap in the wide layout starts at 56 +
     * 18 = 74.
     */
    private long entryOffset(long index) {
        return dataStart() + index * 6l;
    }

    private long countFieldOffset() {
        // 28 in the wide layout, otherwise 24.
        if (version >= VERSION_THRESHOLD) return HEADER_POS_20 + 8;
        return HEADER_POS_20 + 4;
    }

    private int headerSize() {
        // Wide layout 26, older 18, so baseOffset is 36 or 28.
        if (version >= VERSION_THRESHOLD) return 26;
        return 18;
    }

    private long baseOffset() {
        return 10 + headerSize();
    }

    /**
     * First byte after recordCount entries, counted from dataStart.
     */
    public synchronized long endOffset() {
        return entryOffset(recordCount);
    }

    /**
     * Builds a new cursor without passing it anything from this file.
     */
    public IndexCursor createCursor() {
        return new IndexCursor();
    }

    public IndexHolder getIndexHolder() {
        return newHolder();
    }

    /**
     * Both this and nextBlock delegate to get(holder), so each advances the holder before reading;
     * neither re-reads the current record.
     */
    public boolean readBlock(IndexHolder idx, BlockPointer rb) throws FileLayerException {
        return get(idx, rb);
    }

    public boolean nextBlock(IndexHolder idx, BlockPointer rb) throws FileLayerException {
        return get(idx, rb);
    }

    /**
     * Same lookup as get(count, out): false for an unset number.
     */
    public boolean lookup(long count, BlockPointer out) throws FileLayerException {
        return get(count, out);
    }

    /**
     * Read the pointer of the block into out; false if the block is not in this index.
     */
    public boolean isSameAs(long count, BlockPointer out) throws FileLayerException {
        return get(count, out);
    }

    /**
     * Record the pointer of the block.
     */
    public void markSame(long count, BlockPointer rb) throws FileLayerException {
        // Same checks and staging as append, including the recordCount increment.
        append(count, rb);
    }

    /**
     * This method, getSize and getTotalBlocks all report capacity, the maximum record number
     * bound.
     */
    public long getDataLength() {
        return getCapacity();
    }

    public long getSize() {
        return getCapacity();
    }

    public long getTotalBlocks() {
        return getCapacity();
    }

    /**
     * Reports the record count.
     */
    public long getPosition() {
        return getRecordCount();
    }

    public long getSequence() {
        return sequence;
    }

    public CacheKey getKey() {
        return key;
    }

    // decodes the class's string table
    static {
        // Builds the 42-entry table. Every char of each encoded string is XORed with one of five
        // keys chosen by its position mod 5, and the result is interned. The state machine sends
        // the first result to VERSION_TAG, then fills slots 0 through 41 in order.
        String[] decoded = new String[42];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        // Starting at 41 routes the first value to tag; the default case then fills slot 0.
        int state = 41;
        String tag = null;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // The inner loop alternates a bound check with an XOR step, so each char from 0 to
            // length-1 is transformed exactly once, a length-1 string included.
            boolean atCheck = length != 1;
            while (true) {
                if (!atCheck) {
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 90;
                            break;
                        case 1:
                            key = 48;
                            break;
                        case 2:
                            key = 11;
                            break;
                        case 3:
                            key = 102;
                            break;
                        default:
                            key = 29;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                    pos++;
                    atCheck = true;
                    continue;
                }
                if (length <= pos) {
                    break;
                }
                atCheck = false;
            }
            String value = new String(chars).intern();
            // Each case stores the value in the current slot, moves to the next slot and advances
            // the state by one.
            switch (state) {
                case 0:
                    target[slot] = value;
                    target = decoded;
                    slot = 2;
                    encoded = "";
                    state = 1;
                    continue decode;
                case 1:
                    target[slot] = value;
                    target = decoded;
                    slot = 3;
                    encoded = "";
                    state = 2;
                    continue decode;
                case 2:
                    target[slot] = value;
                    target = decoded;
                    slot = 4;
                    encoded = "";
                    state = 3;
                    continue decode;
                case 3:
                    target[slot] = value;
                    target = decoded;
                    slot = 5;
                    encoded = "";
                    state = 4;
                    continue decode;
                case 4:
                    target[slot] = value;
                    target = decoded;
                    slot = 6;
                    encoded = "";
                    state = 5;
                    continue decode;
                case 5:
                    target[slot] = value;
                    target = decoded;
                    slot = 7;
                    encoded = "";
                    state = 6;
                    continue decode;
                case 6:
                    target[slot] = value;
                    target = decoded;
                    slot = 8;
                    encoded = "";
                    state = 7;
                    continue decode;
                case 7:
                    target[slot] = value;
                    target = decoded;
                    slot = 9;
                    encoded = "";
                    state = 8;
                    continue decode;
                case 8:
                    target[slot] = value;
                    target = decoded;
                    slot = 10;
                    encoded = "";
                    state = 9;
                    continue decode;
                case 9:
                    target[slot] = value;
                    target = decoded;
                    slot = 11;
                    encoded = "";
                    state = 10;
                    continue decode;
                case 10:
                    target[slot] = value;
                    target = decoded;
                    slot = 12;
                    encoded = "";
                    state = 11;
                    continue decode;
                case 11:
                    target[slot] = value;
                    target = decoded;
                    slot = 13;
                    encoded = "";
                    state = 12;
                    continue decode;
                case 12:
                    target[slot] = value;
                    target = decoded;
                    slot = 14;
                    encoded = "";
                    state = 13;
                    continue decode;
                case 13:
                    target[slot] = value;
                    target = decoded;
                    slot = 15;
                    encoded = "";
                    state = 14;
                    continue decode;
                case 14:
                    target[slot] = value;
                    target = decoded;
                    slot = 16;
                    encoded = "";
                    state = 15;
                    continue decode;
                case 15:
                    target[slot] = value;
                    target = decoded;
                    slot = 17;
                    encoded = "";
                    state = 16;
                    continue decode;
                case 16:
                    target[slot] = value;
                    target = decoded;
                    slot = 18;
                    encoded = "";
                    state = 17;
                    continue decode;
                case 17:
                    target[slot] = value;
                    target = decoded;
                    slot = 19;
                    encoded = "";
                    state = 18;
                    continue decode;
                case 18:
                    target[slot] = value;
                    target = decoded;
                    slot = 20;
                    encoded = "";
                    state = 19;
                    continue decode;
                case 19:
                    target[slot] = value;
                    target = decoded;
                    slot = 21;
                    encoded = "";
                    state = 20;
                    continue decode;
                case 20:
                    target[slot] = value;
                    target = decoded;
                    slot = 22;
                    encoded = "";
                    state = 21;
                    continue decode;
                case 21:
                    target[slot] = value;
                    target = decoded;
                    slot = 23;
                    encoded = "";
                    state = 22;
                    continue decode;
                case 22:
                    target[slot] = value;
                    target = decoded;
                    slot = 24;
                    encoded = "";
                    state = 23;
                    continue decode;
                case 23:
                    target[slot] = value;
                    target = decoded;
                    slot = 25;
                    encoded = "";
                    state = 24;
                    continue decode;
                case 24:
                    target[slot] = value;
                    target = decoded;
                    slot = 26;
                    encoded = "";
                    state = 25;
                    continue decode;
                case 25:
                    target[slot] = value;
                    target = decoded;
                    slot = 27;
                    encoded = "";
                    state = 26;
                    continue decode;
                case 26:
                    target[slot] = value;
                    target = decoded;
                    slot = 28;
                    encoded = "";
                    state = 27;
                    continue decode;
                case 27:
                    target[slot] = value;
                    target = decoded;
                    slot = 29;
                    encoded = "";
                    state = 28;
                    continue decode;
                case 28:
                    target[slot] = value;
                    target = decoded;
                    slot = 30;
                    encoded = "";
                    state = 29;
                    continue decode;
                case 29:
                    target[slot] = value;
                    target = decoded;
                    slot = 31;
                    encoded = "";
                    state = 30;
                    continue decode;
                case 30:
                    target[slot] = value;
                    target = decoded;
                    slot = 32;
                    encoded = "";
                    state = 31;
                    continue decode;
                case 31:
                    target[slot] = value;
                    target = decoded;
                    slot = 33;
                    encoded = "";
                    state = 32;
                    continue decode;
                case 32:
                    target[slot] = value;
                    target = decoded;
                    slot = 34;
                    encoded = "";
                    state = 33;
                    continue decode;
                case 33:
                    target[slot] = value;
                    target = decoded;
                    slot = 35;
                    encoded = "";
                    state = 34;
                    continue decode;
                case 34:
                    target[slot] = value;
                    target = decoded;
                    slot = 36;
                    encoded = "";
                    state = 35;
                    continue decode;
                case 35:
                    target[slot] = value;
                    target = decoded;
                    slot = 37;
                    encoded = "";
                    state = 36;
                    continue decode;
                case 36:
                    target[slot] = value;
                    target = decoded;
                    slot = 38;
                    encoded = "";
                    state = 37;
                    continue decode;
                case 37:
                    target[slot] = value;
                    target = decoded;
                    slot = 39;
                    encoded = "";
                    state = 38;
                    continue decode;
                case 38:
                    target[slot] = value;
                    target = decoded;
                    slot = 40;
                    encoded = "";
                    state = 39;
                    continue decode;
                case 39:
                    target[slot] = value;
                    target = decoded;
                    slot = 41;
                    encoded = "";
                    state = 40;
                    continue decode;
                // The last value fills slot 41 and ends the loop.
                case 40:
                    target[slot] = value;
                    break decode;
                case 41:
                    tag = value;
                    encoded = "";
                    state = -1;
                    continue decode;
                default:
                    target[slot] = value;
                    target = decoded;
                    slot = 1;
                    encoded = "";
                    state = 0;
                    continue decode;
            }
        }
        VERSION_TAG = tag;
        strings = decoded;
        // Assigned after the table, when class initialization finishes.
        logger = Logger.getLogger(IndexedRecordFile.class.getName());
    }
}
