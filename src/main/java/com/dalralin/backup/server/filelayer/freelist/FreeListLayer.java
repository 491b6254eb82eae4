package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.OffsetKey;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.BlockBitmap;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Maintains a disk resident set of "free list" lists, one per size class along with a "bitmap"
 * structure.
 */

public class FreeListLayer extends FileLayer {

  private static Logger log = Logger.getLogger(FreeListLayer.class.getName());

  /**
   * Suffix appended to the paged file's path to name the backing file.
   */
  public static final String FREE_LIST_SUFFIX;

  /**
   * Magic number at header offset 0.
   */
  private static final long MAGIC_A = 3840338150L;

  /**
   * Magic number at header offset 4.
   */

  private static final long MAGIC_B = 3840338152L;

  /**
   * Magic number starting each list block.
   */
  private static final long MAGIC_ENTRY = 3840338163L;

  /**
   * Short value stored at header offset 8 and checked on load.
   */
  private static final int SIGNATURE_LEN = 15;

  /**
   * Stamp stored at header offset 10 and checked on load.
   */
  private static final long VERSION_STAMP = 65792L;

  /**
   * Header offset 0.
   */

  private static final long OFFSET_MAGIC_A = 0;

  /**
   * Header offset 4.
   */
  private static final long OFFSET_MAGIC_B = 4;

  /**
   * Header offset 8.
   */
  private static final long OFFSET_SIGNATURE = 8;

  /**
   * Header offset 10.
   */
  private static final long OFFSET_VERSION = 10;

  /**
   * Header offset of the dirty field.
   */
  private static final long OFFSET_DIRTY = 14;

  /**
   * Header offset of the entry count.
   */
  private static final long OFFSET_ENTRY_COUNT = 16;

  /**
   * Header offset of the set id.
   */
  private static final long OFFSET_SET_ID = 17;

  /**
   * Header offset of the list count.
   */
  private static final long OFFSET_LIST_COUNT = 21;

  /**
   * File offset where the lists start.
   */
  private static final long OFFSET_LISTS = 25;

  protected static final int NO_SET = 0;

  /**
   * Size derived from the bitmap size for 1000000 blocks.
   */
  public static final int ENTRY_BYTES = computeBitmapSize();

  private PagedFile pagedFile;

  private int[] sizeClasses;

  /**
   * Free entries, one TreeSet per size class keyed by Integer; key 0 holds the head list.
   */
  private HashMap freeLists;

  private long lastFileLength = 0;
  private BlockBitmap bitmap;

  protected FreeListLayer(PagedFile pagedFile) throws InvalidArgumentException, FileLayerException {
    super();
    setReady(false);
    this.pagedFile = pagedFile;
    super.setId = pagedFile.getContext().getVolume().getSetID();
    initSizeClasses();
  }

  private void initSizeClasses() throws InvalidArgumentException {
    this.sizeClasses = TableLayout.buildIndexes(pagedFile.getRecordSize(), pagedFile.getPageSize());
    resetLists();
  }

  /**
   * Sets up the free lists maps into a pristine state and allocates missing ones.
   */
  protected synchronized void resetLists() {
    final boolean singleStep = PagedFile.singleStepMode;
    stamp = VERSION_STAMP;
    entryCount = 0;

    TreeSet treeSet;
    if (freeLists == null) {
      freeLists = new HashMap();
    }

    for (int i = 0; i < this.sizeClasses.length; ++i) {
      treeSet = (TreeSet) freeLists.get(sizeClasses[i]);
      if (treeSet == null) {
        treeSet = new TreeSet();
        freeLists.put(sizeClasses[i], treeSet);
        if (singleStep) {
          treeSet.clear();
        }
      } else {
        treeSet.clear();
      }
      if (singleStep) {
        break;
      }
    }
    treeSet = (TreeSet) freeLists.get(0);
    if (treeSet == null) {
      treeSet = new TreeSet();
      freeLists.put(0, treeSet);
      if (singleStep) {
        treeSet.clear();
      }
    } else {
      treeSet.clear();
    }
    if (bitmap == null) {
      bitmap = new BlockBitmap(1000000);
      if (!singleStep) {
        return;
      }
    }
    bitmap.clear();
  }

  private void ensureBackingFile() throws FileLayerException {
    if (super.backingFile == null || !super.backingFile.isValid()) {
      File file = new File(pagedFile.getBackingFile().getFile().getAbsolutePath() + FREE_LIST_SUFFIX);
      try {
        file.createNewFile();
      } catch (IOException e) {

        throw new FileLayerException(strings[11], e);
      }
      lastFileLength = file.length();
      super.backingFile = new BackingFile(file, strings[12], false);
    }
  }

  public synchronized void load() throws FileLayerException, DirtyException {
    if (isEmpty()) {
      return;
    }

    ensureBackingFile();

    resetLists();
    File f = backingFile.getFile();
    if (!f.exists() || f.length() <= 0) {
      rebuild();
    } else {
      readHeader();
      readEntries();
      if (log.isDebugEnabled()) {
        log.debug(strings[38] + this.toString());

        if (PagedFile.singleStepMode) {
          rebuild();
        }
      }
    }
    markDirty(true);
    setReady(true);
  }

  public synchronized void clear() throws FileLayerException {

    ensureBackingFile();
    try {
      backingFile.setLength(0);
    } catch (IOException e) {
      throw new FileLayerException(strings[23], e);
    }
    updateSizeQuota();

    writeHeader();

    resetLists();
    markDirty(true);
    setReady(true);
  }

  /**
   * Records a block as a free entry if it has used items, otherwise in the bitmap.
   */
  public synchronized void addFreeBlock(FreeListFile flf)
      throws FileLayerException, DirtyException {
    if (flf.getUsedCount() > 0) {
      storeEntry(flf);
      if (!PagedFile.singleStepMode) {
        return;
      }
    }
    bitmap.setBit((int) flf.getKey().getOffset());
  }

  /**
   * Clears the backing file and rebuilds the in-memory lists from every page of the paged file.
   */
  public synchronized void rebuild() throws FileLayerException, DirtyException {
    final boolean SINGLE_STEP = PagedFile.singleStepMode;
    if (log.isDebugEnabled()) {
      log.debug(FreeListLayer.strings[25] + this.toString());
    }

    clear();

    BlockCache cache = pagedFile.getContext().getCache();
    FreeListFile flb;
    for (int i = 0; i < pagedFile.getPageCount(); i++) {
      TaskSignal.checkGlobalInterrupt();
      flb = (FreeListFile) cache.get(pagedFile, i);
      try {
        addFreeBlock(flb);
      } finally {
        cache.release(flb);
      }
      if (SINGLE_STEP) {
        return;
      }
    }

  }

  /**
   * Writes the entry count into the header.
   */
  private void writeEntryCount() throws FileLayerException {
    try {
      ByteUtil.putInt(intBuf, 0, entryCount);
      writeBuffer(countBuf, OFFSET_ENTRY_COUNT);
    } catch (IOException ioe) {
      throw new FileLayerException(strings[33], ioe);
    } catch (UtilException ue) {
      throw new FileLayerException(strings[32], ue);
    }
  }

  private void writeCount(final int count) throws FileLayerException {
    try {
      ByteUtil.putLong(longBuf, 0, count);
      writeBuffer(scratch, OFFSET_LIST_COUNT);
    } catch (IOException ioe) {
      throw new FileLayerException(strings[37], ioe);
    } catch (UtilException ue) {
      throw new FileLayerException(strings[32], ue);
    }
  }

  private void writeHeader() throws FileLayerException {
    markDirty(true);
    try {
      // Write the two magic numbers.
      writeMagic(MAGIC_A, OFFSET_MAGIC_A);
      writeMagic(MAGIC_B, OFFSET_MAGIC_B);

      ByteUtil.fillSignature(sigBuf, 0, SIGNATURE_LEN);
      writeBuffer(headerBuf, OFFSET_SIGNATURE);

      ByteUtil.putLong(longBuf, 0, VERSION_STAMP);
      writeBuffer(scratch, OFFSET_VERSION);

      updateDirtyField();
      writeEntryCount();

      ByteUtil.putLong(longBuf, 0, setId);
      writeBuffer(scratch, OFFSET_SET_ID);

      writeCount(0);
      updateSizeQuota();
    } catch (IOException ioe) {
      throw new FileLayerException(strings[10], ioe);
    } catch (UtilException ue) {
      throw new FileLayerException(strings[9], ue);
    }

  }

  private void readHeader() throws FileLayerException, DirtyException {
    try {
      checkMagic(MAGIC_A, readLong(OFFSET_MAGIC_A));
      checkMagic(MAGIC_B, readLong(OFFSET_MAGIC_B));

      readBuffer(headerBuf, OFFSET_SIGNATURE);
      checkVersion(SIGNATURE_LEN, ByteUtil.getShort(sigBuf, 0));

      readBuffer(scratch, OFFSET_VERSION);
      this.stamp = ByteUtil.getLong(longBuf, 0);
      checkVersion(VERSION_STAMP, this.stamp);
      readDirtyFlag(readDirtyField());

      readBuffer(countBuf, OFFSET_ENTRY_COUNT);
      entryCount = ByteUtil.getInt(intBuf, 0);

      readBuffer(scratch, OFFSET_SET_ID);
      checkSetId(ByteUtil.getLong(longBuf, 0));

      if (isDirtyPending()) {
        throw new DirtyException(strings[24], pagedFile.getContext().getHost());
      }
    } catch (IOException ioe) {
      throw new FileLayerException(strings[10], ioe);
    } catch (UtilException ue) {
      throw new FileLayerException(strings[9], ue);
    }

  }

  private void readEntries() throws FileLayerException {
    final boolean singleStep = PagedFile.singleStepMode;
    if (log.isDebugEnabled()) {
      log.debug(strings[27]);
    }
    long offset;
    byte[] bytes = new byte[1020];
    ByteBuffer buff = ByteBuffer.wrap(bytes);
    FreeEntry fe;
    int list;
    int bcount;
    int len, dataIndex, count;
    bitmap.setRange(0, pagedFile.getPageCount() - 1);

    try {

      readBuffer(scratch, OFFSET_LIST_COUNT);
      count = (int) ByteUtil.getLong(longBuf, 0);
      offset = OFFSET_LISTS;
      fe = new FreeEntry();

      for (int ix = 0; ix < count; ++ix) {
        checkMagic(MAGIC_ENTRY, readLong(offset));
        offset += 0x4;
        readBuffer(scratch, offset);
        list = (int) ByteUtil.getLong(longBuf, 0);
        offset += 0x4;
        readBuffer(scratch, offset);
        bcount = (int) ByteUtil.getLong(longBuf, 0);
        offset += 0x4;
        dataIndex = bytes.length;
        for (int j = 0; j < bcount; ++j) {
          if (j % 100 == 0) {
            TaskSignal.checkGlobalInterrupt();
          }

          // Entries are 6 bytes each; refill the buffer when the next one does not fit.
          if (dataIndex > bytes.length - 6) {
            len = readBuffer(buff, offset);
            if (len == -1) {
              throw new FileLayerException(strings[28] + bcount + strings[30]);
            }
            dataIndex = 0;
          }
          fe.clear();
          fe.readFrom(bytes, dataIndex);
          if (log.isDebugEnabled()) {
            log.debug(strings[26] + fe);
          }
          addEntry(fe.getOffset(), list, fe.getSize(), list == 0);
          bitmap.clearBit((int) fe.getOffset());

          dataIndex = dataIndex + 6;
          offset += 6;

          if (singleStep) {
            return;
          }
        }
        if (singleStep) {
          return;
        }
      }
    } catch (UtilException ue) {
      throw new FileLayerException(strings[29], ue);
    } catch (IOException ioe) {
      throw new FileLayerException(strings[31], ioe);
    }

  }

  /**
   * Writes entries to the backing file.
   */
  private void writeEntries() throws FileLayerException {
    final boolean singleStep = PagedFile.singleStepMode;
    if (log.isDebugEnabled()) {
      log.debug(strings[0]);
    }
    TreeSet list;
    long fp = OFFSET_LISTS;
    int count = 0;
    markDirty(true);
    writeEntryCount();
    try {
      list = (TreeSet) freeLists.get(0);
      if (!list.isEmpty()) {
        fp = writeList(list, 0, fp);
        count += 1;
      }
      for (int ix = 0; ix < sizeClasses.length; ++ix) {
        list = (TreeSet) freeLists.get(sizeClasses[ix]);
        if (!list.isEmpty()) {
          fp = writeList(list, sizeClasses[ix], fp);
          count += 1;
        }
        if (singleStep) {
          break;
        }
      }

      writeCount(count);
      backingFile.setLength(fp);
      updateSizeQuota();
    } catch (IOException ioe) {
      throw new FileLayerException(strings[1], ioe);
    }

  }

  private long writeList(TreeSet list, int itemSize, long position) throws FileLayerException {
    final boolean singleStep = PagedFile.singleStepMode;
    byte[] bytes = new byte[1020];
    ByteBuffer buff = ByteBuffer.wrap(bytes);
    int chunkLen = 0;
    long fp = position;
    Iterator it;

    try {
      writeMagic(MAGIC_ENTRY, fp);
      fp += 0x4;
      ByteUtil.putLong(longBuf, 0, itemSize);
      writeBuffer(scratch, fp);
      fp += 0x4;
      ByteUtil.putLong(longBuf, 0, list.size());
      writeBuffer(scratch, fp);
      fp += 0x4;

      it = list.iterator();

      FreeEntry fe;
      while (it.hasNext()) {
        checkInterrupt();

        fe = (FreeEntry) it.next();
        fe.writeTo(bytes, chunkLen);
        if (log.isDebugEnabled()) {
          log.debug(strings[8] + fe);
        }
        chunkLen = chunkLen + 6;
        if (chunkLen > bytes.length - 6 - 1) {
          buff.limit(chunkLen);
          fp += writeBuffer(buff, fp);
          chunkLen = 0;
        }
        if (singleStep) {
          break;
        }
      }
      if (chunkLen > 0) {
        buff.limit(chunkLen);
        fp += writeBuffer(buff, fp);
      }
      return fp;
    } catch (IOException ioe) {
      throw new FileLayerException(strings[1], ioe);
    } catch (UtilException ue) {
      throw new FileLayerException(strings[7], ue);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected synchronized void updateDirtyField() throws FileLayerException {
    writeDirtyAt(OFFSET_DIRTY);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected synchronized int readDirtyField() throws FileLayerException {
    return readDirtyAt(OFFSET_DIRTY);
  }

  /**
   * Saves the free entries back to the {@link BackingFile}.
   *
   * @throws FileLayerException if writing the backing file fails.
   */
  @Override
  public synchronized void save() throws FileLayerException {
    if (!needsSave()) {
      return;
    }
    markDirty(true);

    writeHeader();
    if (log.isDebugEnabled()) {
      log.debug(strings[21] + this.toString());
    }
    writeEntries();

    if (hasPendingSync) {
      try {
        backingFile.sync();
      } catch (IOException ioe) {
        throw new FileLayerException(strings[22], ioe);
      }
    }

    markDirty(false);

    updateSizeQuota();

  }

  /**
   * Saves the freelist entries, then closes the backing file and resets the lists.
   *
   * @throws FileLayerException if saving fails.
   */
  public synchronized void close() throws FileLayerException {
    try {
      save();
    } finally {

      if (backingFile != null) {
        backingFile.close();
      }
      resetLists();
    }
  }

  /**
   * Returns a string describing the free list, including its bitmap.
   *
   * @return string describing the free list
   *
   */
  @Override
  public synchronized String toString() {
    final String cr = "\n";
    StringBuffer sb = new StringBuffer();

    sb.append(FreeListLayer.strings[39]);

    sb.append(FreeListLayer.strings[40]);
    sb.append(bitmap.format(cr));
    return sb.toString();
  }

  /**
   * Adds an entry for the given block.
   */
  private void storeEntry(FreeListFile flf) {
    addEntry(flf.getKey().getOffset(), flf.getBlockSize(), flf.getUsedCount(), flf.isFull());
  }

  /**
   * Adds a free entry into the free list at the proper size class; entries of full blocks go to
   * list 0.
   */
  private void addEntry(long blockOffset, int blockSize, int usedCount, boolean full) {
    TreeSet list = null;
    if (full) {
      list = (TreeSet) freeLists.get(0);
    } else {
      list = (TreeSet) freeLists.get(blockSize);
    }
    // The usedCount is stored as the entry's size.
    list.add(new FreeEntry(blockOffset, usedCount));
  }

  /**
   * Purge an entry from the head free list.
   *
   * @param offsetFp file offset of freelistblock to remove from head of list.
   */
  protected synchronized void removeEntry(long offsetFp) {

    TreeSet list = (TreeSet) freeLists.get(new Integer(0));

    list.remove(new OffsetKey(offsetFp, -1));

  }

  /**
   * Update the bitmap and (size) map based on the current size/allocation condition of the free
   * list block.
   */
  protected synchronized void recordBlock(FreeListFile flb) {
    markBitmap:
    {
      if (flb.isEmpty()) {
        bitmap.setBit((int) flb.getKey().getOffset());
        if (!log.isDebugEnabled()) {
          break markBitmap;
        }
        log.debug(strings[17] + flb.getKey().getOffset() + strings[19]
            + flb.getUsedCount() + strings[4]);
        if (!PagedFile.singleStepMode) {
          break markBitmap;
        }
      }

      bitmap.clearBit((int) flb.getKey().getOffset());
      if (log.isDebugEnabled()) {
        log.debug(strings[18] + flb.getKey().getOffset() + strings[19] + flb.getUsedCount()
            + strings[4]);
      }
    }

    if (!flb.isEmpty()) {
      storeEntry(flb);
      if (log.isDebugEnabled()) {
        log.debug(strings[16] + flb.getKey().getOffset() + strings[19]
            + flb.getUsedCount() + strings[4]);
      }
    }
  }

  /**
   * Removes the block's entry from its size class list and records it again.
   */
  protected synchronized void unrecordBlock(FreeListFile flb) {

    bitmap.clearIndex((long) (int) flb.getKey().getOffset());

    TreeSet list = (TreeSet) freeLists.get(new Integer(flb.getBlockSize()));
    list.remove(new OffsetKey(flb.getKey().getOffset()));

    if (flb.isEmpty()) {
      bitmap.setBit((int) flb.getKey().getOffset());
      if (!PagedFile.singleStepMode) {
        return;
      }
    }

    bitmap.clearBit((int) flb.getKey().getOffset());

    storeEntry(flb);
  }

  /**
   * Returns and removes the first offset of the given list, or -1 if the list is empty.
   */
  protected synchronized long takeOffset(int listKey) throws FileLayerException {
    return firstOffset(listKey, true);
  }

  /**
   * Returns the first offset of the given list, or -1 if empty, removing it if consume is set.
   */
  private long firstOffset(int listKey, boolean consume) throws FileLayerException {
    TreeSet treeList = null;
    OffsetKey freeEntry = null;
    long offset = -1;
    treeList = (TreeSet) freeLists.get(new Integer(listKey));
    if (log.isDebugEnabled()) {
      log.debug(FreeListLayer.strings[35] + treeList);
    }
    if (!treeList.isEmpty()) {

      freeEntry = (OffsetKey) treeList.first();
      offset = freeEntry.offset;

      if (log.isDebugEnabled()) {
        log.debug(FreeListLayer.strings[34] + freeEntry);
      }
      if (consume) {

        if (!treeList.remove(freeEntry)) {
          throw new FileLayerException(FreeListLayer.strings[36]);
        }
      }
    }

    return offset;
  }

  /**
   * Same as take offset, except that it doesn't consume.
   */
  protected synchronized long peekOffset(int listKey) throws FileLayerException {
    return firstOffset(listKey, false);
  }

  /**
   * Returns a new bitmap with the offsets of the head list set.
   */
  protected synchronized BlockBitmap snapshotBitmap() {
    final boolean singleStep = PagedFile.singleStepMode;
    int set = 1000000;
    BlockBitmap snapshot = new BlockBitmap(set);

    TreeSet list = (TreeSet) freeLists.get(new Integer(0));
    Iterator it = list.iterator();
    OffsetKey key = null;
    while (it.hasNext()) {
      key = (OffsetKey) it.next();
      snapshot.setBit((int) key.offset);
      if (singleStep) {
        return snapshot;
      }
    }

    return snapshot;
  }

  /**
   * Returns and removes the first offset of the head list.
   */
  protected synchronized long takeHeadOffset() throws FileLayerException {
    return takeOffset(0);
  }

  private static int computeBitmapSize() {

    int bits = BlockBitmap.bytesFor(1000000);
    return 2 * 8 + 8 * bits;
  }

  private long sumSizes(TreeSet set) throws FileLayerException {
    final boolean singleStep = PagedFile.singleStepMode;
    long sum = 0;
    Iterator it = null;
    long size;
    OffsetKey key;

    if (set.isEmpty()) {
      if (log.isDebugEnabled()) {
        log.debug(FreeListLayer.strings[14]);
      }
      return sum;
    }

    it = set.iterator();
    while (it.hasNext()) {
      key = (OffsetKey) it.next();
      size = key.getSize();
      if (size == 0) {
        throw new FileLayerException(FreeListLayer.strings[15] + key.offset + FreeListLayer.strings[13]);
      }
      sum = sum + size;
      if (singleStep) {
        return sum;
      }
    }

    return sum;
  }

  /**
   * Computes the total freespace in this backingfile.
   *
   * @return the total freespace in this backingfile
   */
  protected synchronized long getFreeBytes() throws FileLayerException {
    final boolean singleStep = PagedFile.singleStepMode;
    TreeSet listCopy;
    long sum = 0;

    if (log.isDebugEnabled()) {
      log.debug(FreeListLayer.strings[2]);
    }

    listCopy = (TreeSet) freeLists.get(new Integer(0));
    sum = sum + sumSizes(listCopy);
    for (int ix = 0; ix < sizeClasses.length; ++ix) {

      listCopy = (TreeSet) freeLists.get(new Integer(sizeClasses[ix]));

      if (log.isDebugEnabled()) {
        log.debug(FreeListLayer.strings[3] + sizeClasses[ix] + FreeListLayer.strings[4]);
      }

      sum = sum + sumSizes(listCopy);

      if (singleStep) {
        break;
      }
    }
    if (log.isDebugEnabled()) {
      log.debug(FreeListLayer.strings[5] + sum + FreeListLayer.strings[6]);
    }
    return sum;
  }

  /**
   * Compute the total intrinsic storage capacity of the freelist entry set, 0-size-class storage
   * inclusive.
   */
  protected synchronized long getTotalBytes() throws FileLayerException {
    final boolean singleStep = PagedFile.singleStepMode;
    long sum = 0;
    TreeSet list = null;
    try {
      list = (TreeSet) freeLists.get(new Integer(0));
      sum = sum + (long) TableLayout.entrySize(
          pagedFile.getRecordSize(), pagedFile.getPageSize()) * list.size();
      for (int ix = 0; ix < sizeClasses.length; ++ix) {
        list = (TreeSet) freeLists.get(new Integer(sizeClasses[ix]));
        sum = sum + (sumSizes(list) * sizeClasses[ix]);
        if (singleStep) {
          return sum;
        }
      }
      return sum;
    } catch (InvalidArgumentException iae) {
      throw new FileLayerException(iae);
    }
  }

  /**
   * Returns true if the candidate page is listed in the free-head list.
   *
   * @param pageOffset file offset of the page
   *
   * @return true if the candidate page is listed in the free-head list
   */
  protected synchronized boolean containsHead(long pageOffset) {
    TreeSet list = (TreeSet) freeLists.get(new Integer(0));
    return list.contains(new OffsetKey(pageOffset));
  }

  /**
   * Adds the change in backing file size since the last call to the {@link QuotaTracker}.
   *
   * @throws FileLayerException if the backing file length cannot be read
   */
  private void updateSizeQuota() throws FileLayerException {
    QuotaTracker tracker = null;
    long lengthDelta = lastFileLength;

    try {
      long currentLength = backingFile.length();
      lengthDelta = currentLength - lastFileLength;

      tracker = new QuotaTracker(null, pagedFile.getContext().getVolume(), true);
      tracker.addUsage(lengthDelta);

      lastFileLength = currentLength;
    } catch (IOException ioe) {
      throw new FileLayerException(strings[20], ioe);
    } finally {
      if (tracker != null) {
        tracker.dispose();
      }
    }
  }

  /**
   * Signal interrupt pending flag.
   */
  private boolean interruptPending = false;

  /**
   * Signal time of last check.
   */
  private long lastSignalCheck = 0;

  private void checkInterrupt() {

    if (interruptPending) {
      if (System.currentTimeMillis() > (lastSignalCheck + SIGNAL_CHECK_INTERVAL_MS)) {
        TaskSignal.checkGlobalInterrupt();
        if (!PagedFile.singleStepMode) {
          return;
        }
      } else {
        return;
      }
    }

    interruptPending = TaskSignal.getGlobalTaskSignal().isSignalSet();

    if (interruptPending) {
      lastSignalCheck = System.currentTimeMillis();
    }
  }

  /**
   * Check for task interrupt every 30 seconds.
   */
  private static final long SIGNAL_CHECK_INTERVAL_MS = 30000L;

  private long stamp;

  private int entryCount;

  private static final String[] strings;

  static {
    FREE_LIST_SUFFIX = decode("");
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        ""
    };
    String[] tmp = new String[41];
    for (int i = 0; i < encoded.length; i++) {
      tmp[i] = decode(encoded[i]);
    }
    strings = tmp;
  }

  /**
   * Reverses the XOR applied to the stored strings.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 40;
          break;
        case 1:
          mask = 51;
          break;
        case 2:
          mask = 106;
          break;
        case 3:
          mask = 19;
          break;
        default:
          mask = 44;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    }
    return new String(chars).intern();
  }
}
