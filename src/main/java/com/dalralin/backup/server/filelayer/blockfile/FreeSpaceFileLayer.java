/*
 * Keeps a per-block record of free space for the owning IndexFile, both in memory and in a side
 * file whose path is the owner's data file path plus dataFileSuffix. load() opens the side file
 * and either reads the header and the stored entries into a sorted set and a block bitmap, or
 * rebuilds them by visiting every block through the block cache. Callers then keep the set current
 * through addFreeRange, addCachedBlock and removeCachedBlock, and read it through getFreeBytes,
 * peekFirst and removeFirst. save() rewrites the header and then all entries, syncs, and reports
 * each change in file size to the data set's quota. All public and protected entry points are
 * synchronized on the instance, so the set, bitmap and file are changed under one lock.
 */
package com.dalralin.backup.server.filelayer.blockfile;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.OffsetKey;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Util;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.BlockBitmap;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This class manages the store of free space information for an IndexFile.
 * The free space data is kept in its own file next to the IndexFile's data
 * file. The file has a header that is managed together with the FileLayer
 * superclass. After the header comes a count of the number of entries,
 * followed by the sorted entries. Each entry is simply a FreeRange object
 * holding a position and a length.
 */
public class FreeSpaceFileLayer extends FileLayer {

    /**
     * Appended to the absolute path of the owner's data file to name the side file, so each
     * IndexFile has exactly one free space file next to it; assigned once, at the end of the
     * static initializer.
     */
    public static final String dataFileSuffix;
    // ~ --- magic numbers ----------------------------------------------------
    private static final long HEADER_MAGIC_1 = 3925403878L;
    /**
     * Magic 1 and 2 open the file at offsets 0 and 4 and are checked first on load; magic 3 is
     * written at OFFSET_ENTRIES_HEADER and checked again by readEntries before the count is read.
     */
    private static final long HEADER_MAGIC_2 = 3925403880L;
    private static final long HEADER_MAGIC_3 = 3924354547L;
    /**
     * Stored as a short at offset 8 by writeHeader; readHeader passes the stored value to
     * verifyLength against this constant, so changing it makes existing files fail to load.
     */
    private static final int HEADER_LENGTH = 15;
    /**
     * Written at offset 10 on every header write and compared by checkVersion on load; reset also
     * puts storedVersion back to this value.
     */
    private static final long INITIAL_VERSION = 65792L;
    // ~ --- offsets into the file --------------------------------------------
    private static final long OFFSET_ZERO = 0L;
    /**
     * Header layout: magic 1 at 0, magic 2 at 4, header length at 8, version at 10, dirty field at
     * 14, flags at 16, set id at 17, count at 21, then entries from 29 onward, each entry taking 6
     * bytes.
     */
    private static final long OFFSET_MAGIC_2 = 4L;
    private static final long OFFSET_HEADER_LENGTH = 8L;
    private static final long OFFSET_VERSION = 10L;
    private static final long OFFSET_DIRTY = 14L;
    private static final long OFFSET_FLAGS = 16L;
    private static final long OFFSET_SET_ID = 17L;
    private static final long OFFSET_COUNT = 21L;
    private static final long OFFSET_ENTRIES_HEADER = 25L;
    private static final long OFFSET_ENTRIES_DATA = 25L;
    private static final long OFFSET_ENTRY_DATA = 29L;
    // ~ --- flags bits -------------------------------------------------------
    private static final int FLAG_DIRTY = 1;
    // ~ --- constants --------------------------------------------------------
    private static final long MAGIC_LONG_A = 12884901882L;
    private static final long MAGIC_LONG_B = 268435464L;
    private static final long MAGIC_LONG_C = 44739244L;
    private static Logger log;
    // ~ --- dynamic members --------------------------------------------------
    private IndexFile owner;
    /**
     * Sorted set of FreeRange entries; takeFirst treats its elements as OffsetKey, and
     * removeCachedBlock removes by a bare OffsetKey, so the set must order and match elements by
     * offset alone.
     */
    private TreeSet freeRanges;
    /**
     * One bit per block: set when addFreeRange records free space for that block, cleared when it
     * records zero.
     */
    private BlockBitmap freeBitmap;
    /**
     * File length last reported to the quota tracker; openFile seeds it with the current length so
     * an existing file is not charged again.
     */
    private long lastFileSize = 0L;
    private long storedVersion;
    /**
     * Flag word read from and written to offset 16; writeEntries clears bit 1 before writing
     * entries and readEntries asserts it is clear.
     */
    private int flags;

    // Decodes the string table, the data file suffix and sets up logging
    static
    {
        // The 42 table slots are filled by a small state machine: each pass XORs every character
        // of the current input with a key that repeats every five positions, interns the result,
        // and the state picks where it goes. State 41 runs first and yields the suffix, the
        // default case then fills slot 0, and states 0 to 39 fill slots 1 to 40, each naming the
        // next slot and state.
        String table[] = new String[42];
        String target[] = table;
        int index = 0;
        String encoded = "";
        int state = 41;
        String suffix = null;
L1:
        while (true)
        {
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            while (pos < length)
            {
                char key;
                switch (pos % 5)
                {
                case 0:
                    key = '\023';
                    break;

                case 1:
                    key = 'X';
                    break;

                case 2:
                    key = '\b';
                    break;

                case 3:
                    key = 'W';
                    break;

                default:
                    key = '*';
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ key);
                pos++;
            }
            String decoded = (new String(chars)).intern();
            switch (state)
            {
            case 0:
                target[index] = decoded;
                target = table;
                index = 2;
                encoded = "";
                state = 1;
                break;

            case 1:
                target[index] = decoded;
                target = table;
                index = 3;
                encoded = "";
                state = 2;
                break;

            case 2:
                target[index] = decoded;
                target = table;
                index = 4;
                encoded = "";
                state = 3;
                break;

            case 3:
                target[index] = decoded;
                target = table;
                index = 5;
                encoded = "";
                state = 4;
                break;

            case 4:
                target[index] = decoded;
                target = table;
                index = 6;
                encoded = "";
                state = 5;
                break;

            case 5:
                target[index] = decoded;
                target = table;
                index = 7;
                encoded = "";
                state = 6;
                break;

            case 6:
                target[index] = decoded;
                target = table;
                index = 8;
                encoded = "";
                state = 7;
                break;

            case 7:
                target[index] = decoded;
                target = table;
                index = 9;
                encoded = "";
                state = 8;
                break;

            case 8:
                target[index] = decoded;
                target = table;
                index = 10;
                encoded = "";
                state = 9;
                break;

            case 9:
                target[index] = decoded;
                target = table;
                index = 11;
                encoded = "";
                state = 10;
                break;

            case 10:
                target[index] = decoded;
                target = table;
                index = 12;
                encoded = "";
                state = 11;
                break;

            case 11:
                target[index] = decoded;
                target = table;
                index = 13;
                encoded = "";
                state = 12;
                break;

            case 12:
                target[index] = decoded;
                target = table;
                index = 14;
                encoded = "";
                state = 13;
                break;

            case 13:
                target[index] = decoded;
                target = table;
                index = 15;
                encoded = "";
                state = 14;
                break;

            case 14:
                target[index] = decoded;
                target = table;
                index = 16;
                encoded = "";
                state = 15;
                break;

            case 15:
                target[index] = decoded;
                target = table;
                index = 17;
                encoded = "";
                state = 16;
                break;

            case 16:
                target[index] = decoded;
                target = table;
                index = 18;
                encoded = "";
                state = 17;
                break;

            case 17:
                target[index] = decoded;
                target = table;
                index = 19;
                encoded = "";
                state = 18;
                break;

            case 18:
                target[index] = decoded;
                target = table;
                index = 20;
                encoded = "";
                state = 19;
                break;

            case 19:
                target[index] = decoded;
                target = table;
                index = 21;
                encoded = "";
                state = 20;
                break;

            case 20:
                target[index] = decoded;
                target = table;
                index = 22;
                encoded = "";
                state = 21;
                break;

            case 21:
                target[index] = decoded;
                target = table;
                index = 23;
                encoded = "";
                state = 22;
                break;

            case 22:
                target[index] = decoded;
                target = table;
                index = 24;
                encoded = "";
                state = 23;
                break;

            case 23:
                target[index] = decoded;
                target = table;
                index = 25;
                encoded = "";
                state = 24;
                break;

            case 24:
                target[index] = decoded;
                target = table;
                index = 26;
                encoded = "";
                state = 25;
                break;

            case 25:
                target[index] = decoded;
                target = table;
                index = 27;
                encoded = "";
                state = 26;
                break;

            case 26:
                target[index] = decoded;
                target = table;
                index = 28;
                encoded = "";
                state = 27;
                break;

            case 27:
                target[index] = decoded;
                target = table;
                index = 29;
                encoded = "";
                state = 28;
                break;

            case 28:
                target[index] = decoded;
                target = table;
                index = 30;
                encoded = "";
                state = 29;
                break;

            case 29:
                target[index] = decoded;
                target = table;
                index = 31;
                encoded = "";
                state = 30;
                break;

            case 30:
                target[index] = decoded;
                target = table;
                index = 32;
                encoded = "";
                state = 31;
                break;

            case 31:
                target[index] = decoded;
                target = table;
                index = 33;
                encoded = "";
                state = 32;
                break;

            case 32:
                target[index] = decoded;
                target = table;
                index = 34;
                encoded = "";
                state = 33;
                break;

            case 33:
                target[index] = decoded;
                target = table;
                index = 35;
                encoded = "";
                state = 34;
                break;

            case 34:
                target[index] = decoded;
                target = table;
                index = 36;
                encoded = "";
                state = 35;
                break;

            case 35:
                target[index] = decoded;
                target = table;
                index = 37;
                encoded = "";
                state = 36;
                break;

            case 36:
                target[index] = decoded;
                target = table;
                index = 38;
                encoded = "";
                state = 37;
                break;

            case 37:
                target[index] = decoded;
                target = table;
                index = 39;
                encoded = "";
                state = 38;
                break;

            case 38:
                target[index] = decoded;
                target = table;
                index = 40;
                encoded = "";
                state = 39;
                break;

            case 39:
                target[index] = decoded;
                target = table;
                index = 41;
                encoded = "";
                state = 40;
                break;

            case 40:
                target[index] = decoded;
                // Case 40 fills the last slot (41), publishes the finished table, and only then
                // creates the logger, ending the loop.
                stringTable = table;
                assertionsDisabled = !FreeSpaceFileLayer.class.desiredAssertionStatus();
                log = Logger.getLogger(FreeSpaceFileLayer.class.getName());
                break L1;

            case 41:
                suffix = decoded;
                encoded = "";
                state = -1;
                break;

            default:
                target[index] = decoded;
                target = table;
                index = 1;
                encoded = "";
                state = 0;
                break;
            }
        }
        // Assigned after the loop because the suffix was held in a local; the final static field
        // gets exactly one assignment.
        dataFileSuffix = suffix;
    }

    /**
     * Constructs a new FreeSpaceFileLayer object for the specified IndexFile.
     */
    protected FreeSpaceFileLayer(IndexFile file)
        throws FileLayerException
    {
        owner = file;
        // The data set's id is kept so writeHeader can store it at OFFSET_SET_ID and readHeader
        // can reject a file written for another set.
        setId = owner.getFileSystem().getDataSet().getSetID();
        // Only sets up the in-memory set and bitmap; no file is touched until load, truncate or
        // rebuild call openFile.
        initialize();
    }

    private void initialize()
    {
        reset();
    }

    private void openFile()
        throws FileLayerException
    {
        // Reopening is skipped so the existing handle and lastFileSize baseline stay in place
        // across repeated calls.
        if (backingFile != null && backingFile.isOpen())
        {
            return;
        }
        File file = new File(owner.getDataFile().getFile().getAbsolutePath() + dataFileSuffix);
        try
        {
            // createNewFile leaves an existing file alone and creates an empty one otherwise, so
            // the length check in load can tell a new file from a stored one.
            file.createNewFile();
        }
        catch (IOException exception)
        {
            throw new FileLayerException(stringTable[34], exception);
        }
        // Baseline for updateQuota: only growth or shrinkage after this point is reported. For
        // example, a 47-byte file opened here and later saved at 59 bytes is charged 12.
        lastFileSize = file.length();
        // Replaces any closed handle left from an earlier close.
        backingFile = new BackingFile(file, stringTable[35], false);
    }

    public synchronized void load()
        throws FileLayerException, DirtyException
    {
        // A second load on a loaded layer does nothing, so in-memory changes since the first load
        // are kept.
        if (isLoaded())
        {
            return;
        }
        openFile();
        // Clears any entries left in memory so the file or the rebuild is the only source.
        reset();
        // A zero-length file, including one just created by openFile, has no header to verify, so
        // it is rebuilt from the blocks instead of read.
        if ((backingFile.getFile().exists()) && (backingFile.getFile().length() > 0L))
        {
            readHeader();
            readEntries();
            if (log.isDebugEnabled())
            {
                log.debug(stringTable[41] + toString());
                if (RecordAddress.pendingCount != 0)
                {
                    rebuild();
                }
            }
        } else
        {
            // Rebuild also writes a fresh header via truncate, so the file is valid even before
            // the first save.
            rebuild();
        }
        setDirty(true);
        setLoaded(true);
    }

    public synchronized void truncate()
        throws FileLayerException
    {
        openFile();
        try
        {
            // Drops all old content; updateQuota then reports the shrink as negative usage before
            // the header is written back.
            backingFile.setLength(0L);
        }
        catch (IOException ioexception)
        {
            throw new FileLayerException(stringTable[12], ioexception);
        }
        updateQuota();
        // writeHeader stores a count of zero, which matches the emptied in-memory state reset
        // produces next.
        writeHeader();
        reset();
        setDirty(true);
        setLoaded(true);
    }

    /**
     * Rebuilds the free space data from every block of the owning IndexFile.
     */
    public synchronized void rebuild()
        throws FileLayerException, DirtyException
    {
        boolean flag = RecordAddress.pendingCount != 0;
        if (log.isDebugEnabled())
        {
            log.debug(stringTable[8] + toString());
        }
        // Starts from an empty file and an empty set, so every range below comes from the blocks
        // as they are now.
        truncate();
        BlockCache blockcache = owner.getFileSystem().getBlockCache();
        int i = 0;
        do
        {
            if (i >= owner.getBlockCount())
            {
                break;
            }
            // Checked once per block so a long rebuild over many blocks can be interrupted between
            // blocks.
            TaskSignal.checkGlobalInterrupt();
            // The block index is passed to addFreeRange as the range position, so the bitmap bit
            // for that index tracks the block.
            BlockFileLayer blockfilelayer = blockcache.getBlock(owner, i);
            try
            {
                addFreeRange(i, blockfilelayer.getFreeSpace());
            }
            finally
            {
                // Released in finally so a failure in addFreeRange, or an interrupt, never leaves
                // the block held in the cache.
                blockcache.releaseBlock(blockfilelayer);
            }
            i++;
        } while (!flag);
    }

    private void writeFlags()
        throws FileLayerException
    {
        try
        {
            ByteUtil.putInt(flagBytes, 0, flags);
            writeChunk(flagBuffer, OFFSET_FLAGS);
        }
        catch (IOException ioexception)
        {
            throw new FileLayerException(stringTable[11], ioexception);
        }
        catch (UtilException utilexception)
        {
            throw new FileLayerException(stringTable[10], utilexception);
        }
    }

    private void writeCount(int i)
        throws FileLayerException
    {
        try
        {
            // The count is stored through valueBytes at offset 21; both writeHeader (with 0) and
            // writeEntries (with the real size) use this path.
            ByteUtil.putLong(valueBytes, 0, i);
            writeChunk(valueBuffer, OFFSET_COUNT);
        }
        catch (IOException ioexception)
        {
            throw new FileLayerException(stringTable[9], ioexception);
        }
        catch (UtilException utilexception)
        {
            throw new FileLayerException(stringTable[10], utilexception);
        }
    }

    private void writeHeader()
        throws FileLayerException
    {
        // The dirty state is marked before any header field is rewritten, and updateDirtyField
        // below stores it at offset 14.
        setDirty(true);
        try
        {
            writeValue(HEADER_MAGIC_1, 0L);
            writeValue(HEADER_MAGIC_2, OFFSET_MAGIC_2);
            ByteUtil.putShort(headerBytes, 0, HEADER_LENGTH);
            writeChunk(headerBuffer, OFFSET_HEADER_LENGTH);
            ByteUtil.putLong(valueBytes, 0, INITIAL_VERSION);
            writeChunk(valueBuffer, OFFSET_VERSION);
            // The dirty field and flags are written between the version and the set id to keep to
            // the offsets listed above.
            updateDirtyField();
            writeFlags();
            ByteUtil.putLong(valueBytes, 0, setId);
            writeChunk(valueBuffer, OFFSET_SET_ID);
            writeCount(0);
            writeValue(HEADER_MAGIC_3, OFFSET_ENTRIES_HEADER);
            // Reports any size change the header write caused, such as growth from an empty file
            // after truncate.
            updateQuota();
        }
        catch (IOException ioexception)
        {
            throw new FileLayerException(stringTable[30], ioexception);
        }
        catch (UtilException utilexception)
        {
            throw new FileLayerException(stringTable[29], utilexception);
        }
    }

    private void readHeader()
        throws FileLayerException, DirtyException
    {
        int i = 0;
        try
        {
            // Checks run in file order; the first mismatch throws, and the remaining fields are
            // not read.
            verifyValue(HEADER_MAGIC_1, 0L);
            verifyValue(HEADER_MAGIC_2, OFFSET_MAGIC_2);
            readChunk(headerBuffer, OFFSET_HEADER_LENGTH);
            verifyLength(HEADER_LENGTH, ByteUtil.getShort(headerBytes, 0));
            readChunk(valueBuffer, OFFSET_VERSION);
            storedVersion = ByteUtil.getLong(valueBytes, 0);
            checkVersion(INITIAL_VERSION, storedVersion);
            // The dirty field is read and checked before flags and set id; a file left marked
            // dirty is rejected below with DirtyException rather than loaded.
            i = readDirtyField();
            verifyDirty(i);
            readChunk(flagBuffer, OFFSET_FLAGS);
            flags = ByteUtil.getInt(flagBytes, 0);
            readChunk(valueBuffer, OFFSET_SET_ID);
            long l1 = ByteUtil.getLong(valueBytes, 0);
            // Rejects a file whose stored set id differs from the one taken from the owner's data
            // set in the constructor.
            verifySetId(l1);
            if (isDirtyOnDisk())
            {
                throw new DirtyException(stringTable[31], owner.getFileSystem().getIdentifier());
            }
        }
        catch (IOException ioexception)
        {
            throw new FileLayerException(stringTable[33], ioexception);
        }
        catch (UtilException utilexception)
        {
            throw new FileLayerException(stringTable[32], utilexception);
        }
    }

    private void readEntries()
        throws FileLayerException
    {
        boolean flag = RecordAddress.pendingCount != 0;
        if (log.isDebugEnabled())
        {
            log.debug(stringTable[26]);
        }
        FreeRange freerange = null;
        // 1020 bytes hold exactly 170 six-byte entries.
        byte bytes[] = new byte[1020];
        ByteBuffer bytebuffer = ByteBuffer.wrap(bytes);
        int i = 0;
        long l = 0L;
        // Clears every block bit, from 0 to blockCount - 1, so only blocks listed in the file end
        // up marked free.
        freeBitmap.clearRange(0, owner.getBlockCount() - 1);
        try
        {
            // Bit 1 is cleared by writeEntries before entries are written, so finding it set means
            // the entries are not in the expected state; checked only when assertions are enabled.
            if (!assertionsDisabled && Util.getBits(flags, 1))
            {
                throw new AssertionError(stringTable[25]);
            }
            verifyValue(HEADER_MAGIC_3, OFFSET_ENTRIES_HEADER);
            readChunk(valueBuffer, OFFSET_COUNT);
            int j = (int)ByteUtil.getLong(valueBytes, 0);
            // Absolute file position of the next entry; it advances by 6 per entry, independent of
            // where the buffer was last filled.
            long l1 = OFFSET_ENTRY_DATA;
            // Starting at the buffer length forces a fill before the first entry is parsed.
            int k = bytes.length;
            freerange = new FreeRange();
            for (int i1 = 0; i1 < j; i1++)
            {
                // Interrupt is polled every 100 entries, at entries 0, 100, 200 and so on.
                if (i1 % 100 == 0)
                {
                    TaskSignal.checkGlobalInterrupt();
                }
                // Refills when fewer than 6 bytes remain. Tracing: after 169 entries k is 1014,
                // which is not above 1014, so entry 170 is parsed from 1014 to 1019; k then
                // becomes 1020 and the next entry triggers a read starting at 29 + 170 * 6.
                if (k > bytes.length - 6)
                {
                    int j1 = readChunk(bytebuffer, l1);
                    // A result of -1 means end of file was hit before count entries were read, so
                    // the stored count and file length disagree.
                    if (j1 == -1)
                    {
                        throw new FileLayerException(stringTable[24] + j + stringTable[23]);
                    }
                    k = 0;
                }
                freerange.clear();
                freerange.readFrom(bytes, k);
                if (log.isDebugEnabled())
                {
                    log.debug(stringTable[22] + freerange);
                }
                addFreeRange(freerange.getOffset(), freerange.getLength());
                k += 6;
                l1 += 6L;
                if (flag)
                {
                    break;
                }
            }

        }
        catch (UtilException utilexception)
        {
            throw new FileLayerException(stringTable[27], utilexception);
        }
        catch (IOException ioexception)
        {
            throw new FileLayerException(stringTable[28], ioexception);
        }
    }

    private void writeEntries()
        throws FileLayerException
    {
        boolean flag = RecordAddress.pendingCount != 0;
        if (log.isDebugEnabled())
        {
            log.debug(stringTable[2]);
        }
        setDirty(true);
        // Bit 1 is cleared and written before any entry, so the flags on disk are in place before
        // the entry data is rewritten.
        flags = Util.setBits(flags, false, 1);
        writeFlags();
        int i = freeRanges.size();
        writeCount(i);
        byte bytes[] = new byte[1020];
        ByteBuffer bytebuffer = ByteBuffer.wrap(bytes);
        Iterator iterator = freeRanges.iterator();
        int j = 0;
        long l = OFFSET_ENTRY_DATA;
        try
        {
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                FreeRange freerange = (FreeRange)iterator.next();
                // Throttled interrupt poll; see checkInterrupt.
                checkInterrupt();
                freerange.writeTo(bytes, j);
                if (log.isDebugEnabled())
                {
                    log.debug(stringTable[1] + freerange);
                }
                j += 6;
                // Flushes once 1014 bytes (169 entries) are buffered, since another entry would
                // need bytes up to 1020. The write returns the count written, which advances the
                // file position l.
                if (j > bytes.length - 6 - 1)
                {
                    bytebuffer.limit(j);
                    l += writeChunk(bytebuffer, l);
                    j = 0;
                }
                if (flag)
                {
                    break;
                }
            } while (true);
            // Writes the partial last buffer; with 3 ranges, j is 18 here and l ends at 29 + 18 =
            // 47.
            if (j > 0)
            {
                bytebuffer.limit(j);
                l += writeChunk(bytebuffer, l);
            }
            // Trims the file to the last written entry so entries from an earlier, larger save do
            // not remain after the data.
            backingFile.setLength(l);
            updateQuota();
        }
        catch (IOException ioexception)
        {
            throw new FileLayerException(stringTable[0], ioexception);
        }
    }

    @Override
    protected synchronized void updateDirtyField()
        throws FileLayerException
    {
        // Both dirty field hooks use offset 14, which writeHeader and readHeader reach through
        // these overrides.
        writeDirty(OFFSET_DIRTY);
    }

    @Override
    protected synchronized int readDirtyField()
        throws FileLayerException
    {
        return readDirty(OFFSET_DIRTY);
    }

    @Override
    public synchronized void save()
        throws FileLayerException
    {
        // Unmodified layers skip all disk writes, including the sync and quota update.
        if (!isModified())
        {
            return;
        }
        // Marked dirty before rewriting, and cleared only after the entries are written and
        // synced, so an interrupted save leaves the dirty state set.
        setDirty(true);
        writeHeader();
        if (log.isDebugEnabled())
        {
            log.debug(stringTable[39] + toString());
        }
        // Must follow writeHeader, which resets the count to 0; writeEntries writes the real count
        // and the data.
        writeEntries();
        if (dirty)
        {
            try
            {
                // Flushes the file to the device before the dirty state is cleared.
                backingFile.sync();
            }
            catch (IOException ioexception)
            {
                throw new FileLayerException(stringTable[40], ioexception);
            }
        }
        setDirty(false);
        // Records the final size after writeEntries trimmed the file.
        updateQuota();
    }

    public synchronized void close()
        throws FileLayerException
    {
        // If save throws, the finally block still closes the file and unloads, so in-memory
        // changes not yet saved are dropped.
        try
        {
            save();
        }
        finally
        {
            if (backingFile != null)
            {
                backingFile.close();
            }
            // Clears the set and bitmap so a later load starts from the file.
            initialize();
            setLoaded(false);
        }
    }

    public synchronized void addFreeRange(long l, int i)
        throws FileLayerException
    {
        boolean flag = RecordAddress.pendingCount != 0;
        // A zero length only clears the block's bit and adds no entry, so the set never holds
        // zero-length ranges; getFreeBytes relies on that.
        if (i == 0)
        {
            freeBitmap.clear((int)l);
            if (!log.isDebugEnabled())
            {
                return;
            }
            log.debug(stringTable[21] + l + stringTable[19] + i + stringTable[20]);
            if (!flag)
            {
                return;
            }
        }
        // Non-zero free space marks the block in the bitmap and then adds a range; if an equal
        // entry is already in the set, TreeSet.add leaves it and its old length in place.
        freeBitmap.set((int)l);
        if (log.isDebugEnabled())
        {
            log.debug(stringTable[18] + l + stringTable[19] + i + stringTable[20]);
        }
        freeRanges.add(new FreeRange(l, i));
        if (log.isDebugEnabled())
        {
            log.debug(stringTable[17] + l + stringTable[19] + i + stringTable[20]);
        }
    }

    protected synchronized void addCachedBlock(BlockFileLayer blockfilelayer)
        throws FileLayerException
    {
        // Uses the block's address offset as the range position and its current free space as the
        // length.
        addFreeRange(blockfilelayer.getAddress().getOffset(), blockfilelayer.getFreeSpace());
    }

    protected synchronized void removeCachedBlock(BlockFileLayer blockfilelayer)
        throws FileLayerException
    {
        // Drops any old entry for this offset first, so the range re-added below carries the
        // block's current free space; if that is zero, no entry remains and the bit is cleared.
        freeRanges.remove(new OffsetKey(blockfilelayer.getAddress().getOffset()));
        addCachedBlock(blockfilelayer);
    }

    protected synchronized long getFreeBytes()
        throws FileLayerException
    {
        boolean flag = RecordAddress.pendingCount != 0;
        long l = 0L;
        // syncFreeRanges runs before the sum so the total reflects the current ranges.
        syncFreeRanges();
        if (freeRanges.isEmpty())
        {
            if (log.isDebugEnabled())
            {
                log.debug(stringTable[38]);
            }
            return l;
        }
        for (Iterator iterator = freeRanges.iterator(); iterator.hasNext();)
        {
            FreeRange freerange = (FreeRange)iterator.next();
            // A zero-length entry cannot come from addFreeRange, so one found here is reported as
            // an error rather than counted.
            if (freerange.getLength() == 0)
            {
                throw new FileLayerException(stringTable[37] + freerange.offset + stringTable[36]);
            }
            // The total is the sum of all range lengths; ranges of 100 and 250 bytes give 350, and
            // an empty set gives 0.
            l += freerange.getLength();
            if (flag)
            {
                break;
            }
        }

        return l;
    }

    protected synchronized long removeFirst()
        throws FileLayerException
    {
        return takeFirst(true);
    }

    private synchronized long takeFirst(boolean flag)
        throws FileLayerException
    {
        FreeRange freerange = null;
        // -1 is returned when the set is empty, so callers must check for it before using the
        // result as a position.
        long l = -1L;
        if (log.isDebugEnabled())
        {
            log.debug(FreeSpaceFileLayer.stringTable[15] + freeRanges);
        }
        if (!freeRanges.isEmpty())
        {
            // first() gives the lowest offset in the set's order, which is the position returned.
            OffsetKey offsetkey = (OffsetKey)freeRanges.first();
            l = offsetkey.offset;
            if (log.isDebugEnabled())
            {
                log.debug(FreeSpaceFileLayer.stringTable[13] + offsetkey);
            }
            // Only removeFirst removes; peekFirst leaves the set as is. A failed removal of the
            // element just found means the set's ordering and matching disagree, and is raised as
            // an error.
            if (flag && !freeRanges.remove(offsetkey))
            {
                throw new FileLayerException(FreeSpaceFileLayer.stringTable[14]);
            }
        }
        return l;
    }

    protected synchronized long peekFirst()
        throws FileLayerException
    {
        return takeFirst(false);
    }

    /**
     * Brings memory back to an empty state: version to INITIAL_VERSION, flags to 0, and the set
     * and bitmap created on first use or cleared afterwards; the file is not touched.
     */
    protected synchronized void reset()
    {
        boolean flag = RecordAddress.pendingCount != 0;
        storedVersion = INITIAL_VERSION;
        flags = 0;
        if (freeRanges == null)
        {
            freeRanges = new TreeSet();
            if (flag)
            {
                freeRanges.clear();
            }
        } else
        {
            freeRanges.clear();
        }
        if (freeBitmap == null)
        {
            freeBitmap = new BlockBitmap();
            if (!flag)
            {
                return;
            }
        }
        freeBitmap.reset();
    }

    @Override
    public synchronized String toString()
    {
        // A system property named by a table entry supplies the line separator placed between the
        // summary lines and passed to the bitmap's own dump.
        String s = System.getProperty(stringTable[6]);
        String s1 = s;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(stringTable[3]).append(s);
        stringbuffer.append(stringTable[5]).append(owner.getBlockCount()).append(s);
        stringbuffer.append(stringTable[4]).append(freeRanges.size()).append(s);
        stringbuffer.append(stringTable[7]).append(s);
        stringbuffer.append(freeBitmap.toString(s1)).append(s);
        return stringbuffer.toString();
    }

    private void updateQuota()
        throws FileLayerException
    {
        // Charges the data set only the difference since the last report. A file going from 47 to
        // 29 bytes reports -18; lastFileSize is updated only if addUsage returns normally.
        long l = lastFileSize;
        long l1 = 0L;
        QuotaTracker quotatracker = null;
        try
        {
            l1 = backingFile.length();
        }
        catch (IOException ioexception)
        {
            throw new FileLayerException(stringTable[16], ioexception);
        }
        l = l1 - lastFileSize;
        try
        {
            quotatracker = new QuotaTracker(null, owner.getFileSystem().getDataSet(), true);
            // The tracker is always disposed in finally, even when addUsage throws.
            quotatracker.addUsage(l);
            lastFileSize = l1;
        }
        finally
        {
            if (quotatracker != null)
            {
                quotatracker.dispose();
            }
        }
    }

    /**
     * Throttles the global interrupt check: while no signal has been seen, each call polls the
     * global task signal and records the time it was first found set. After that, calls within
     * INTERRUPT_CHECK_INTERVAL_MS of the recorded time return at once, and later calls run
     * TaskSignal.checkGlobalInterrupt before polling again.
     */
    private void checkInterrupt()
    {
        if (interruptRequested)
        {
            if (System.currentTimeMillis() <= lastInterruptCheck + INTERRUPT_CHECK_INTERVAL_MS)
            {
                return;
            }
            TaskSignal.checkGlobalInterrupt();
            if (RecordAddress.pendingCount == 0)
            {
                return;
            }
        }
        interruptRequested = TaskSignal.getGlobalTaskSignal().isSignalSet();
        if (interruptRequested)
        {
            lastInterruptCheck = System.currentTimeMillis();
        }
    }

    /**
     * Set by checkInterrupt when the global task signal is seen; together with lastInterruptCheck
     * it limits how often the full check runs.
     */
    private boolean interruptRequested = false;
    private long lastInterruptCheck = 0L;
    private static final long INTERRUPT_CHECK_INTERVAL_MS = 30000L;
    /**
     * Messages and log text, used by index throughout; filled once by the static initializer
     * before any instance exists.
     */
    private static final String stringTable[];
    /**
     * Taken from the class's desired assertion status; readEntries checks the flag bit only when
     * this is false.
     */
    static final boolean assertionsDisabled;

}
