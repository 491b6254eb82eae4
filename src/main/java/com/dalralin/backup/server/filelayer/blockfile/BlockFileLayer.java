package com.dalralin.backup.server.filelayer.blockfile;

import com.dalralin.backup.server.ServerInfo;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.DirtyFileLayer;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayerVersion;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.io.BlockBufferIo;
import com.dalralin.util.BlockBitmap;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
* Block file layer
* 
* A Block File layout consists of a header block followed by the blocks.
* Each block consists of an entry block and a data block.
* 
* The header block is defined as:
* 
* Magic Number (4-bytes)
* Dirty (1-byte)
* Owners Flag (1-byte)
* Owners (4-byte)
* Used Count (2-bytes)
* Free Head (2-byte)
* Free Tail (2-byte)
* 
* The blocks are pre-allocated when the file is created. This guarantees
* that each entry will be found at a specific address. Released blocks
* are kept in a linked free list.
*/

public class BlockFileLayer extends DirtyFileLayer {

    private static Logger log;

    /** Default constructor */
    public BlockFileLayer() throws FileLayerException {
    }

    /**
     * Open the BlockBufferIo and read the state of the file layer.  If
     * the requested version is different from the version being read
     * then save the file layer if it is dirty.  If the versions are the
     * same then assume the file layer is in a valid state.
     *
     * A DirtyException is thrown if the file's dirty flag is set.
     *
     * @param fl The record file holding the index.
     * @param ver The desired owner's version.
     * @exception DirtyException if the file is dirty.
     * @exception FileLayerException if there was an error initializing
     * the file layer.
     */
    @Override
    public synchronized void open(FileLayer fl, FileLayerVersion ver)
        throws FileLayerException, DirtyException
    {
        // If already open for this version there is nothing to do;
        //  otherwise save a dirty file before switching versions.
        store = (RecordFile) fl;
        if (isOpen()) {
            if (owner.equals(ver))
                return;
            if (isDirty())
                save();
        }
        owner = ver;
        indexFile = store.getIndexFile();
        pageOffset = store.getPageOffset(ver.getVersionId());

        io = new BlockBufferIo(indexFile, IO_BUFFER_SIZE);

        // Check if the file is dirty
        loadHeader(owner);
        setOpen(true);
    }

    /**
     * Given a version and a record file, initialize a new block file
     * layer at the given offset.
     *
     * @param ver The desired owner's version.
     * @param c The record file holding the index.
     * @param ptr The offset of the file layer in the index file.
     * @exception FileLayerException if there was an error initializing
     * the file layer.
     */
    public synchronized void create(FileLayerVersion ver, RecordFile c, long ptr)
        throws FileLayerException, DirtyException
    {
        if (needsSave())
            save();
        store = c;
        owner = ver;
        indexFile = store.getIndexFile();
        pageOffset = ptr;

        io = new BlockBufferIo(indexFile, IO_BUFFER_SIZE);

        // Set the dirty flag
        setDirty(true);

        // Set the global block counters
        usedCount = blockCount;
        freeHead = 0;
        freeTail = NIL_LINK;

        writeHeader();
        magic = MAGIC_NUMBER;
        ownerVersion = owner.getVersionId();
        setOpen(true);
    }

    /**
     * Read the entry block and the data block of the specified block.
     *
     * @param bp The block to fetch.
     * @param be Receives the block entry.
     * @param rai Receives the record address of the data block.
     * @return true if the block entry reports data.
     * @exception FileLayerException if the block belongs to another
     * owner or could not be read.
     * @exception CorruptBlockException if the block entry is corrupt.
     */
    public synchronized boolean readBlock(BlockPointer bp,
        BlockEntry be, RecordAddress rai)
        throws FileLayerException, CorruptBlockException
    {
        // Position file point at beginning of block, fetch header
        long offset = blockOffset(bp.length);

        try {
            // Check the block belongs to us
            if (bp.offset != owner.getVersionId())
                throw new FileLayerException(strings[38] +
                    new Long(owner.getVersionId()).toString() + strings[40] +
                    new Long(bp.offset).toString() + strings[1]);

            // Fetch the block header and validate.
            readAt(entryBuffer, pageOffset + offset);
            be.clear();
            be.readFrom(entryBytes);
            if (!skipChecks && be.isCorrupt())
                throw new CorruptBlockException(strings[39]);

            // Fetch the data block
            readAt(dataBuffer, pageOffset + offset + ENTRY_SIZE);
            rai.reset();
            rai.readFrom(dataBytes);
        } catch (IOException ioe) {
            throw new FileLayerException(strings[19],ioe);
        }

        if (be.hasData())
            return true;
        else
            return false;
    }

    /**
     * Fill the bitmap with the used bits of the blocks: the blocks
     * of the free chain are cleared.
     *
     * @param sbm The bitmap to fill with used bits.
     * @return The block count less the blocks of the free chain.
     * @exception FileLayerException if there was an error while
     * reading the file.
     */
    public synchronized int countFreeBlocks(BlockBitmap sbm)
        throws FileLayerException
    {
        int entry, free;
        boolean abort = RecordAddress.abortFlag != 0;

        try {
            if (log.isDebugEnabled())
                log.debug(strings[35]); 
            sbm.clearAll();
            if (log.isDebugEnabled())
                log.debug(strings[33] +
                    (blockCount-1) + strings[1]);
            sbm.flip(0, blockCount - 1);
            if (freeHead != NIL_LINK) {
                sbm.flip(freeHead, blockCount - 1);
                free = blockCount - freeHead;
                if (abort)
                    free = blockCount;
            } else
                free = blockCount;
            if (log.isDebugEnabled())
                log.debug(strings[34]); 

            for (entry=freeTail; entry != NIL_LINK;) {

                // Set the clear bit
                sbm.clear(entry);
                free--;

                // Read the next entry
                readAt(entryBuffer, pageOffset + blockOffset(entry));
                freeChain.clear();
                freeChain.readLink(entryBytes);
                entry = freeChain.getNext();

                if (abort)
                    break;
            }
            return free;
        } catch (IOException ioe) {
            throw new FileLayerException(strings[19], ioe);
        }
    }

    /**
     * Return a list of BlockEntrys of the free chain.  The chain is
     * not assumed to be continuous, so every read is repositioned.
     *
     * @return List the list of entries.
     */
    public List listEntries()
        throws FileLayerException
    {
        BlockEntry be;
        int entry=freeTail;
        boolean abort = RecordAddress.abortFlag != 0;
        List entries = new Vector();

        while (entry != NIL_LINK) {

            // Read the next entry
            be = new BlockEntry();
            be.clear();
            try {
                readAt(entryBuffer, pageOffset + blockOffset(entry));
            } catch (IOException ioe) {
                throw new FileLayerException(strings[19], ioe);
            }
            be.readFields(entryBytes);
            entry = be.getNext();
            entries.add(be);
            if (abort)
                break;
        }
        return entries;
    }

    /**
     * Allocate a new block from the free chain.  If there are no free
     * entries in the freeHead then return an entity from the freeTail
     * chain.
     *
     * @param bp The block pointer reference.
     * @param be The block entry to write.
     * @exception FileLayerException if the block could not be appended.
     */
    public synchronized void appendBlock(BlockPointer bp, BlockEntry be)
        throws FileLayerException
    {
        try {

            // Verify this user controls the index: compare the owners.
            checkOwner();
            if (!indexFile.isWritable())
                throw new FileLayerException(strings[2] +
                    getName());

            // Don't attempt to append any block if the file is full.
            if (usedCount == 0)
                throw new FileLayerException(strings[3] +
                    owner.getVersionId() + strings[1]);

            // Verify the block entry is valid.
            if (!be.isValid())
                throw new FileLayerException(strings[4]);

            // Write the file buffer to the index disk.
            setDirty(true);

            // Take an entity from the free list and atach it.
            bp.length = takeFreeBlock();
            bp.offset = owner.getVersionId();
  
            be.writeTo(entryBytes);
            writeAt(entryBuffer, pageOffset + blockOffset(bp.length));

            // Write the data block at the end of the index entry.  At
            // this point we do not know the location of the data file.
            writeData(bp, RecordAddress.createMax());
        } catch (IOException ioe) {
            throw new FileLayerException(strings[0], ioe);
        }
    }

    /**
     * Write the datafile information to the index block.
     *
     * @param bh The block pointer of the index entry.
     * @param rai The record address to write into the data block.
     * @exception FileLayerException if there was an error writing the
     * file or if the block belongs to another owner.
     */
    public synchronized void writeData(BlockPointer bh,
        RecordAddress rai)
        throws FileLayerException
    {
        try {

            // authenticate the descriptor;  make sure it matches
            // the assigned desc.
            checkOwner();

            // verify the offset is ok
            if (bh.offset != owner.getVersionId())
                throw new FileLayerException(strings[8] +
                    new Long(owner.getVersionId()).toString() + strings[9] +
                    new Long(bh.offset).toString() + strings[1]);

            // writing data to the index - set the dirty flag so we do not loose data
            setDirty(true);

            // update the data block
            rai.writeTo(dataBytes);
            writeAt(dataBuffer, pageOffset +
                blockOffset(bh.length) + ENTRY_SIZE);
        } catch (IOException e) {
            throw new FileLayerException(strings[10], e);
        }
    }

    /**
     * Release the block and attach it to the free list.
     *
     * @param bp The user block reference.
     * @exception FileLayerException if the block belongs to another
     * owner or could not be written.
     */
    public synchronized void freeBlock(BlockPointer bp)
        throws FileLayerException
    {
        try {

            // Verify this user controls the index: compare the owners.
            checkOwner();

            // verify the offset is ok
            if (bp.offset != owner.getVersionId())
                throw new FileLayerException(strings[42] +
                    new Long(owner.getVersionId()).toString() + strings[41] +
                    new Long(bp.offset).toString() + strings[1]);

            // freeBlock block - set the dirty flag so we do not loose data
            setDirty(true);

            // add the entry to the global free list.
            freeChain.clear();
            freeChain.setFree(true);
            freeChain.setNext(freeTail);
            freeTail = bp.length;
            freeChain.writeLink(entryBytes);
            writeAt(entryBuffer, pageOffset + blockOffset(freeTail));

            // re-calculate the used count
            usedCount++;
        } catch (IOException ioe) {
            throw new FileLayerException(strings[43], ioe);
        }
    }

    /**
     * Collect the used blocks whose entry carries the given key.  Each
     * matching entry is put into the map with its data block when the
     * entry is not corrupt and the data block is readable; the block
     * is then returned to the free list.
     *
     * @return The number of blocks freed.
     */
    public synchronized int collectByKey(long lAlphaKey, Map hmAlphaCollection)
        throws FileLayerException
    {
        int fragmentCount, entry, collCount=0;
        BlockEntry be, de;
        BlockPointer bh;
        RecordAddress da;
        boolean abort = RecordAddress.abortFlag != 0;

        fragmentCount=0;
        entry = 0;
        be = new BlockEntry();
        da = null;
        bh = new BlockPointer();

        // compute the free list and set the 'used' bits in the bitmap
        if (log.isDebugEnabled())
            log.debug(strings[21]); 
        fragmentCount = countFreeBlocks();
        if (log.isDebugEnabled())
            log.debug(strings[22] + fragmentCount + strings[1]); 
        if (fragmentCount <= 0)
            return 0;

        // iterate the used blocks
        hmAlphaCollection.clear();
        for (int i = 0; i < blockCount; i++) {

            if (usedBits.get((long) i)) {
                entry = blockOffset(i);
                try {
                    readAt(entryBuffer, pageOffset + entry);
                } catch (IOException ie) {
                    throw new FileLayerException(strings[19], ie);
                }
                be.clear();
                be.readFrom(entryBytes);

                // If the key matches, store the entry in the collection
                // and free the block.
                if (be.getKey() == lAlphaKey) {
                    de = new BlockEntry();
                    be.copyTo(de);
                    da = new RecordAddress();

                    // Skip the data block of corrupt entries
                    if (!be.isCorrupt()) {
                        try {
                            readAt(dataBuffer, pageOffset + entry + ENTRY_SIZE);
                        } catch (IOException ie) {
                            throw new FileLayerException(strings[20], ie);
                        }
                        try {
                            da.readFrom(dataBytes);
                            hmAlphaCollection.put(de, da);
                        } catch (FileLayerException fe) {
                            // unreadable data blocks are left out of the collection
                        }
                    }

                    // Free the entry block by adding it to the tail of the free list.
                    bh.reset();
                    bh.offset = owner.getVersionId();
                    bh.length = i;
                    freeBlock(bh);
                    collCount++;
                }
            }

            if (abort)
                break;
        }
        return collCount;
    }

    /**
     * Return the number of free entries in the index.
     *
     * @return The number of free entries in the index.
     */
    public synchronized int getUsedCount() {
        return usedCount;
    }

    /**
     * Return the number of blocks in the index.
     *
     * @return The number of blocks in the index.
     */
    public synchronized int getBlockCount() {
        return blockCount;
    }

    @Override
    public synchronized String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(strings[15]).append(fileSize).append("\n");
        buffer.append(strings[18]).append(blockCount).append("\n");
        buffer.append(strings[17]).append(dataStart).append("\n");
        buffer.append(strings[13]).append(usedCount).append("\n");
        buffer.append(strings[16]).append(freeHead).append("\n");
        buffer.append(strings[14]).append(freeTail).append("\n");
        return buffer.toString();
    }

    /**
     * Return the size in bytes of the file layer for the current
     * block count.
     *
     * @return The size of the file layer.
     */
    public synchronized int getFileSize() {
        return fileSize;
    }

    /**
     * Write the used count, free head and free tail to the header
     * and clear the dirty flag.
     */
    @Override
    public synchronized void save() throws FileLayerException {
        if (needsSave()) {
            try {
                if (log.isDebugEnabled())
                    log.debug(strings[11]);
                ByteUtil.putShort(countBytes, 0, usedCount);
                writeAt(countBuffer, pageOffset + OFFSET_COUNT);
                ByteUtil.putShort(countBytes, 0, freeHead);
                writeAt(countBuffer, pageOffset + OFFSET_FREE_HEAD);
                ByteUtil.putShort(countBytes, 0, freeTail);
                writeAt(countBuffer, pageOffset + OFFSET_FREE_TAIL);
                if (syncOnSave)
                    indexFile.sync();
                setDirty(false);
            } catch (UtilException ue) {
                throw new FileLayerException(strings[12], ue);
            } catch (IOException ioe) {
                throw new FileLayerException(strings[12], ioe);
            }
        }
    }

    /**
     * Return the number of free blocks of the page.
     */
    public synchronized int getFreeSpace() {
        return usedCount;
    }

    public synchronized boolean isEmpty() {
        return usedCount == 0;
    }

    public synchronized boolean isFull() {
        if (usedCount == blockCount)
            return true;
        else
            return false;
    }

    /**
     * Return true if the owner versions match.
     *
     * @return True if the owners are the same.
     */
    @Override
    public boolean isOwnerMatching() {
        return ownerVersion == owner.getVersionId();
    }

    /**
     * Return true if the magic number read from the header is valid.
     *
     * @return True if the magic number matches.
     */
    @Override
    public boolean hasValidMagic() {
        return magic == MAGIC_NUMBER;
    }

    /**
     * Write the header of the index file.
     */
    private synchronized void writeHeader()
        throws FileLayerException
    {
        if (log.isDebugEnabled())
            log.debug(strings[6]); 
        try {

            // Write out the header record to the index:
            //  magic number
            //  dirty flag
            //  owner version
            //  Used blocks
            //  head/tail
            //

            // Write the magic number
            writeMagic(MAGIC_NUMBER, pageOffset);

            // Write state, owner
            ByteUtil.putByte(dirtyBytes, 0, getState());
            writeAt(dirtyBuffer, pageOffset + OFFSET_DIRTY);
            ByteUtil.putByte(dirtyBytes, 0, 0);
            writeAt(dirtyBuffer, pageOffset + OFFSET_FLAG);
            ByteUtil.putUnsignedInt(ownerBytes, 0, owner.getVersionId());
            writeAt(ownerBuffer, pageOffset + OFFSET_OWNER);

            // Write used, head, tail
            ByteUtil.putShort(countBytes, 0, usedCount);
            writeAt(countBuffer, pageOffset + OFFSET_COUNT);
            ByteUtil.putShort(countBytes, 0, freeHead);
            writeAt(countBuffer, pageOffset + OFFSET_FREE_HEAD);
            ByteUtil.putShort(countBytes, 0, freeTail);
            writeAt(countBuffer, pageOffset + OFFSET_FREE_TAIL);
        } catch (IOException e) {
            throw new FileLayerException(strings[5], e);
        } catch (com.dalralin.util.UtilException ue) {
            throw new FileLayerException(strings[7], ue);
        }
    }

    @Override
    protected int writeAt(ByteBuffer bb, long nPosition)
        throws java.io.IOException
    {
        return io.write(bb, nPosition);
    }

    protected void readAt(ByteBuffer bb, long nPosition)
        throws FileLayerException, java.io.IOException
    {
        io.seek(nPosition);
        bb.rewind();
        io.read(bb.array(), 0, bb.limit());
    }

    /**
     * Set the index dirty bit in the record file as well.
     */
    @Override
    protected void setDirty(boolean b)
        throws FileLayerException
    {
        if (b)
            store.setDirty(b);
        super.setDirty(b);
    }

    /**
     * Pass the inoperable state on to the record file as well.
     */
    @Override
    protected void setState(int state)
        throws FileLayerException
    {
        if (state == 1)
            store.setState(state);
        super.setState(state);
    }

    /**
     * Calculate the max file size based on the block count and header
     */
    public static int fileSizeFor(int count) {
        return DATA_START + count * BLOCK_SIZE;
    }

    /**
     * Return the offset of the given block in the file layer.
     */
    private int blockOffset(int block) {
        return dataStart + block * BLOCK_SIZE;
    }

    public void resize(int count) {

        // Set the filesize
        if (blockCount != count)
            fileSize = fileSizeFor(count);

        // Reset blockcount, datastart
        blockCount = count;
        dataStart = DATA_START;

        // Reset the stream blocks
        if (freeChain == null)
            freeChain = new BlockEntry();
        freeChain.clear();
        if (entryBytes == null ||
            entryBytes.length != ENTRY_SIZE)
            entryBytes = new byte[ENTRY_SIZE];
        Arrays.fill(entryBytes, (byte) 0);
        entryBuffer = ByteBuffer.wrap(entryBytes);

        // Reset the info blocks
        if (dataBytes == null ||
            dataBytes.length != INFO_SIZE)
            dataBytes = new byte[INFO_SIZE];
        Arrays.fill(dataBytes, (byte) 0);
        dataBuffer = ByteBuffer.wrap(dataBytes);

        // Reset the used bits
        if (usedBits == null ||
            usedBits.size() != blockCount)
            usedBits = new BlockBitmap(blockCount);
        usedBits.clearAll();
    }

    public void reset() {
        usedCount = 0;
        freeHead = NIL_LINK;
        freeTail = NIL_LINK;
    }

    /**
     * Take an entity from the free list.  Blocks are taken from the
     * free head until it is exhausted, then from the free tail chain.
     *
     * @exception FileLayerException if the index file is full.
     */
    private int takeFreeBlock()
        throws FileLayerException
    {
        boolean abort = RecordAddress.abortFlag != 0;
        int block = freeHead;

        if (freeHead != NIL_LINK) {

            // Block value is set above - set the next value
            if (freeHead + 1 == blockCount) {
                freeHead = NIL_LINK;   // Get from freeTail
                if (abort)
                    freeHead++;
            } else {
                freeHead++;
            }
            if (!log.isDebugEnabled()) {
                usedCount--;
                return block;
            }
            log.debug(strings[25] + freeHead + strings[1]);
            log.debug(strings[24] + block +
                strings[23]);
            if (!abort) {
                usedCount--;
                return block;
            }
        }
        if (freeTail == NIL_LINK)
            throw new FileLayerException(strings[27]);

        block = freeTail;

        // Read the tail value of the next chained entry
        try {
            readAt(entryBuffer, pageOffset + blockOffset(block));
        } catch (IOException ie) {
            throw new FileLayerException(strings[19], ie);
        }
        freeChain.clear();
        freeChain.readLink(entryBytes);
        freeTail = freeChain.getNext();
        if (log.isDebugEnabled())
            log.debug(strings[24] + block +
                strings[26]);
        usedCount--;
        return block;
    }

    /**
     * Fill the used bits bitmap.
     */
    private int countFreeBlocks()
        throws FileLayerException
    {
        return countFreeBlocks(usedBits);
    }

    /**
     * Read the index header.  This provides the number of used blocks
     * along with the head and the tail.  Check the magic, the dirty
     * state and the owner unless checks are skipped.
     */
    private synchronized void loadHeader(FileLayerVersion ver)
        throws FileLayerException, DirtyException
    {
        try {
            // Read the magic number from the first bytes in the file.
            magic = readMagic(pageOffset);
            if (!skipChecks)
                checkMagic(MAGIC_NUMBER, magic);

            // Check if the file is dirty.
            readAt(dirtyBuffer, pageOffset + OFFSET_DIRTY);
            setState(ByteUtil.getByte(dirtyBytes, 0));
            if (!skipChecks && isDirty()) {

                if (ServerInfo.isVerbose()) {
                    throw new DirtyException(
                        ver + strings[31],
                        owner);
                } else {
                    throw new DirtyException(
                        strings[28],
                        owner);
                }
            }

            // Load the owner flag, make sure the owners match.
            readAt(dirtyBuffer, pageOffset + OFFSET_FLAG);
            ByteUtil.getByte(dirtyBytes, 0);
            readAt(ownerBuffer, pageOffset + OFFSET_OWNER);
            ownerVersion = ByteUtil.getUnsignedInt(ownerBytes, 0);
            owner = ver;

            if (!skipChecks && ownerVersion != owner.getVersionId())
                throw new FileLayerException(strings[32] +
                    new Long(ownerVersion).toString() +
                    strings[30] +
                    new Long(owner.getVersionId()).toString() + strings[1]);

            // Load the used count, head and tail.
            readAt(countBuffer, pageOffset + OFFSET_COUNT);
            usedCount = ByteUtil.getShort(countBytes, 0);
            readAt(countBuffer, pageOffset + OFFSET_FREE_HEAD);
            freeHead = ByteUtil.getShort(countBytes, 0);
            readAt(countBuffer, pageOffset + OFFSET_FREE_TAIL);
            freeTail = ByteUtil.getShort(countBytes, 0);
        } catch (com.dalralin.util.UtilException ue) {
            throw new FileLayerException(strings[29], ue);
        } catch (IOException ioe) {
            throw new FileLayerException(strings[29], ioe);
        }
    }

    /**
     * Write the dirty state into the header.
     */
    @Override
    protected void updateDirtyField() throws FileLayerException {
        try {
            ByteUtil.putByte(dirtyBytes, 0, getState());
            io.write(dirtyBuffer, pageOffset + OFFSET_DIRTY);
        } catch (IOException ioe) {
            throw new FileLayerException(strings[37]);
        } catch (com.dalralin.util.UtilException ue) {
            throw new FileLayerException(strings[36]);
        }
    }

    @Override
    protected int readDirtyField() throws FileLayerException
    {
        try {
            readAt(dirtyBuffer, pageOffset + OFFSET_DIRTY);
            return ByteUtil.getByte(dirtyBytes, 0);
        } catch (IOException ioe) {
            throw new FileLayerException(strings[37]);
        } catch (com.dalralin.util.UtilException ue) {
            throw new FileLayerException(strings[36]);
        }
    }

    /** Constants */
    public final static int
        MAX_FILE_SIZE = 67108864,
        BLOCK_CACHE = 1024,
        HEADER_FIELD_SIZE = 12,
        DATA_START = 16; // header size

    private final static int
        ENTRY_SIZE = 27, // entry block size
        INFO_SIZE = 6, // data block size
        BLOCK_SIZE = ENTRY_SIZE + INFO_SIZE, // block size
        IO_BUFFER_SIZE = 4096;

    private final static long
        MAGIC_NUMBER = 0xe9e4f8f0L;

    private final static int
        OFFSET_DIRTY = 4, // Offset of dirty bit
        OFFSET_FLAG = 5, // Flag identifying owner
        OFFSET_OWNER = 6, // Offset of owner
        OFFSET_COUNT = 10, // Offset of the used count
        OFFSET_FREE_HEAD = OFFSET_COUNT + 2, // Offset of the free head
        OFFSET_FREE_TAIL = OFFSET_FREE_HEAD + 2; // Offset of the free tail

    private final static int
        NIL_LINK = 0xFFFF, // terminates linked list
        NIL_BLOCK = 0xFFFF;

    /* runtime settings */
    private RecordFile
        store; // The record file this index will use as the device.
    private BlockBufferIo
        io; // The buffered io we use for reading and writing the index.
    private int
        blockCount, // The number of blocks in the index.
        fileSize, // The size in bytes of the index.
        dataStart, // Data start position
        usedCount, // The number of free blocks in the index.
        freeHead, // The index of the first never used block in the file
        freeTail; // The index of the first block of the free chain.
    private long
        magic, // The magic number.
        ownerVersion; // The owner's version.
    private byte[]
        entryBytes, // Entry block buffer array
        dataBytes; // Data block buffer array
    private ByteBuffer
        entryBuffer, // Entry block byte buffer
        dataBuffer; // Data block byte buffer
    private BlockEntry
        freeChain; // Scratch entry for walking the free chain
    private BlockBitmap
        usedBits;

    private static final String[] strings;

    static
    {
        // Decode the obfuscated message table.
        String[] table = new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "" };
        for (int n = 0; n < table.length; n++) {
            char[] chars = table[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 30;
                        break;
                    case 1:
                        key = 71;
                        break;
                    case 2:
                        key = 12;
                        break;
                    case 3:
                        key = 61;
                        break;
                    default:
                        key = 111;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            table[n] = new String(chars).intern();
        }
        strings = table;
        log = Logger.getLogger(BlockFileLayer.class.getName());
    }
}
