/*
 * Manages the on-disk storage for one host, set and partition: a list of paged block data files,
 * one journal index file, and the two block caches and the writer built on them. open() fetches
 * the data-file records for this host, set and device from the object-model peer client, opens
 * each block file at its recorded index, and opens the journal. Only then does it build the caches
 * and the writer. writeBlock creates block file 0 and a fresh journal instead, and newBlock
 * appends further block files. Static helpers resolve the directory tree disk/volume/host/set,
 * choosing and saving a storage disk for the set when it has none. reload() reopens everything in
 * recovery mode and frees journal and block entries that do not point at each other.
 */
package com.dalralin.backup.server.filelayer.cache3;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayerVersion;
import com.dalralin.backup.server.filelayer.blockfile.BlockCacheLimits;
import com.dalralin.backup.server.filelayer.blockfile.BlockEntry;
import com.dalralin.backup.server.filelayer.blockfile.BlockFileLayer;
import com.dalralin.backup.server.filelayer.blockfile.FreeSpaceFileLayer;
import com.dalralin.backup.server.filelayer.blockfile.IndexFile;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.cache2.IncrementalLayerCache;
import com.dalralin.backup.server.filelayer.freelist.BlockLayout;
import com.dalralin.backup.server.filelayer.freelist.FreeListEntry;
import com.dalralin.backup.server.filelayer.freelist.FreeListFile;
import com.dalralin.backup.server.filelayer.freelist.FreeListIndex;
import com.dalralin.backup.server.filelayer.freelist.LayoutLimits;
import com.dalralin.backup.server.filelayer.freelist.PagedFile;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Two instances are equal exactly when their CacheKey identities are equal, so two layers built
 * for the same host ID, set ID and device path compare equal. The methods that change open state
 * or the block list are synchronized on the instance.
 */
public class PartitionFileLayer {
   /**
    * Built once in the constructor from host ID, set ID and device path. It is the key passed to
    * both caches and to every page version created during reload.
    */
   private CacheKey identity;
   private Set set;
   private Host host;
   private Partition partition;
   /**
    * Becomes true only after open or writeBlock has finished every step. close clears it before
    * releasing anything.
    */
   private boolean opened;
   /**
    * PagedFile instances indexed by data-file number, so position n holds file number n. It stays
    * null when loadRecords finds no records. Entry 0 supplies the record size and page stride used
    * to size the primary cache.
    */
   private List blocks;
   private IndexFile journal;
   private BlockCache primaryCache;
   private BlockCache secondaryCache;
   private IncrementalLayerCache writer;
   /**
    * Busy flag set from outside through setBusy. open and reload refuse to run while it is set;
    * close does not check it.
    */
   private AtomicBoolean inUse = new AtomicBoolean(false);
   /**
    * Starts at zero in the constructor and is reported by toString.
    */
   protected AtomicInteger counter;
   private static Logger logger;
   public static final String FILE_SUFFIX;
   /**
    * readHeader rejects a header file when more than this many bytes are available to read.
    */
   public static final int HEADER_SIZE = 56;
   /**
    * Message fragments, filled once in the static initializer. Log and exception texts are built
    * by concatenating these entries by index around runtime values.
    */
   private static final String[] STRINGS;

   /**
    * Only stores the identity objects and builds the cache key; no file or record is touched. open
    * or writeBlock must run before the block list, journal, caches or writer exist.
    */
   protected PartitionFileLayer(Host host, Set set, Partition p) {
      this.counter = new AtomicInteger(0);
      this.set = set;
      this.host = host;
      this.partition = p;
      this.identity = new CacheKey(this.host.getHostID(), this.set.getSetID(), p.getDevicePath());
      this.opened = false;
      this.inUse.set(false);
   }

   /**
    * Does nothing when already open and throws when the layer is marked busy. Steps run in a fixed
    * order, because createCaches reads the journal's entry size and block 0's record size and
    * stride. It therefore needs loadRecords and verifyJournal to have succeeded first.
    */
   public synchronized void open() throws FileLayerException, DirtyException {
      if (!this.isOpen()) {
         if (this.isBusy()) {
            throw new FileLayerException(this.getIdentity() + STRINGS[81]);
         } else {
            try {
               this.loadRecords();
               this.verifyJournal();
               this.createCaches();
               this.createWriter();
            } catch (FileLayerException e) {
               // Releases whatever the earlier steps created; close tolerates null caches, writer
               // and journal, so a failure at any step can be unwound here.
               this.closeQuietly();
               throw e;
            } catch (DirtyException e) {
               this.closeQuietly();
               throw e;
            } catch (Throwable e) {
               this.closeQuietly();
               // Any other failure, including unchecked ones, is wrapped so callers only see the
               // declared exception types, after the partial state has been closed.
               throw new FileLayerException(STRINGS[108], e);
            }

            // Only reached when every step succeeded, so isOpen never reports a half-built layer.
            this.opened = true;
         }
      }
   }

   /**
    * Builds a new, empty partition store. It saves data-file record 0, creates block file 0 with
    * the given storage, compression, key and page size, then creates the journal file and finally
    * the caches and writer. It fails if the layer is already open.
    */
   protected synchronized void writeBlock(int storageType, int compressionType, byte[] encryptionKey, int pageSize, boolean deleteOnClose, QuotaTracker quota) throws FileLayerException, DirtyException, InvalidArgumentException {
      // A fresh list is used because the file created below must sit at index 0.
      this.blocks = new Vector();
      PagedFile blockFile = null;
      this.checkNotOpen();
      blockFile = new PagedFile(this);
      // The record is saved in the object model, on the pool disk with the most free space, before
      // the physical file is created.
      OMDataFile f = this.createDataFile(0);
      File d = getDataFile(f);

      try {
         blockFile.create(this.identity.getSetId(), f, d, storageType, compressionType, encryptionKey, pageSize, deleteOnClose, quota);
      } finally {
         // When create threw or did not complete, the half-made file is closed here and the
         // original exception still propagates out of the try.
         if (blockFile != null && !blockFile.isCreated()) {
            blockFile.close();
         }

      }

      this.blocks.add(0, blockFile);
      this.journal = new IndexFile(this);
      File journalFile = this.getJournalFile();

      try {
         this.journal.create(journalFile, quota);
      } finally {
         // Same rule for the journal: a journal that did not become ready is closed, and the
         // exception from create continues upward.
         if (this.journal != null && !this.journal.isReady()) {
            this.journal.close();
         }

      }

      // Only now do both the journal entry size and block 0's stride exist, which createCaches
      // needs.
      this.createCaches();
      this.createWriter();
      this.opened = true;
   }

   /**
    * Appends the next block file. Its number is the current list size, so with three files the new
    * one is number 3. checkFileNumber rejects numbers a RecordAddress cannot hold. The set's own
    * type settings are used and no key is passed. The block list must already exist, through open
    * or writeBlock.
    */
   public synchronized PagedFile newBlock(int minPageSize, boolean deleteOnClose, QuotaTracker quota) throws FileLayerException, InvalidArgumentException {
      int n = this.blocks.size();
      PagedFile blockFile = null;
      RecordAddress.checkFileNumber(n);
      blockFile = new PagedFile(this);
      OMDataFile f = this.createDataFile(n);
      File d = getDataFile(f);

      try {
         blockFile.create(this.set.getSetID(), f, d, this.set.getEncryptionType(), this.set.getCompressionType(), (byte[])null, minPageSize, deleteOnClose, quota);
      } finally {
         if (blockFile != null && !blockFile.isCreated()) {
            blockFile.close();
         }

      }

      // Added only after create succeeded, so every listed file is a created one.
      this.blocks.add(blockFile);
      return blockFile;
   }

   /**
    * Shuts down the primary cache, the secondary cache, the writer, the journal and then every
    * block file. A failure in a guarded step is logged and remembered, and the remaining steps
    * still run. The single exception thrown at the end only reports that something failed.
    */
   public synchronized void close() throws FileLayerException {
      // Cleared first so the layer reports closed even if a later step fails.
      this.opened = false;
      boolean hasErrors = false;

      try {
         if (this.primaryCache != null) {
            this.primaryCache.close();
         }
      } catch (Throwable e) {
         hasErrors = true;
         logger.error(STRINGS[46], e);
      }

      try {
         if (this.secondaryCache != null) {
            this.secondaryCache.close();
         }
      } catch (Throwable e) {
         hasErrors = true;
         logger.error(STRINGS[45], e);
      }

      if (this.writer != null) {
         this.writer.closeAll();
      }

      try {
         if (this.journal != null) {
            this.journal.close();
         }
      } catch (Throwable e) {
         hasErrors = true;
         logger.error(STRINGS[50], e);
      }

      // rollbackBlocks returns true when at least one block file failed to close.
      if (this.rollbackBlocks()) {
         hasErrors = true;
      }

      if (hasErrors) {
         throw new FileLayerException(STRINGS[48] + this.identity.getSetId() + STRINGS[44] + this.host.getHostName() + STRINGS[49]);
      } else {
         if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[47] + this);
         }

      }
   }

   /**
    * Used on open failures so that the exception from the failed step, not one from closing, is
    * what reaches the caller; close's own error is only logged.
    */
   private void closeQuietly() {
      try {
         this.close();
      } catch (FileLayerException e) {
         logger.error(e.getMessage());
      }

   }

   public Set getSet() {
      return this.set;
   }

   public Host getHost() {
      return this.host;
   }

   public Partition getPartition() {
      return this.partition;
   }

   public boolean isOpen() {
      return this.opened;
   }

   public CacheKey getIdentity() {
      return this.identity;
   }

   /**
    * Returns the list itself, so callers see files later appended by newBlock.
    */
   protected List getBlocks() {
      return this.blocks;
   }

   public IndexFile getJournal() {
      return this.journal;
   }

   public BlockCache getSecondaryCache() {
      return this.secondaryCache;
   }

   public BlockCache getPrimaryCache() {
      return this.primaryCache;
   }

   public IncrementalLayerCache getWriter() {
      return this.writer;
   }

   /**
    * The secondary cache is sized from BlockCacheLimits capacity, the journal entry size and an
    * integer system property defaulting to 15. The primary cache's page count starts at 15. With
    * compression it becomes the length of the layout computed for block 0's record size. It is
    * then scaled by a second system property, default 1, plus one; with the defaults that gives 15
    * * 1 + 1 = 16.
    */
   private void createCaches() throws FileLayerException {
      this.secondaryCache = new BlockCache(this.identity, BlockCacheLimits.getCapacity(), this.journal.getEntrySize(), Integer.getInteger(STRINGS[99], 15));
      int cachePages = 15;
      if (this.set.isUsingCompression()) {
         try {
            // Block 0 must already exist in the list here; its record size drives the layout.
            cachePages = BlockLayout.computeLayout(((PagedFile)this.blocks.get(0)).getRecordSize(), this.set.getEncryptionType()).length;
         } catch (InvalidArgumentException e) {
            throw new FileLayerException(e);
         }
      }

      int cachePageSize = cachePages * Integer.getInteger(STRINGS[98], 1) + 1;
      if (logger.isDebugEnabled()) {
         logger.debug(STRINGS[97] + cachePageSize + STRINGS[96]);
      }

      // Entries are block 0's page stride, so every block file is cached with the first file's
      // stride.
      this.primaryCache = new BlockCache(this.identity, LayoutLimits.getCapacity(), ((PagedFile)this.blocks.get(0)).getPageStride(), cachePageSize);
   }

   /**
    * Created last in open and writeBlock because the writer is constructed from this layer's
    * caches and files.
    */
   private void createWriter() {
      this.writer = new IncrementalLayerCache(this);
   }

   private void checkNotOpen() throws FileLayerException {
      if (this.opened) {
         throw new FileLayerException(STRINGS[72]);
      }
   }

   /**
    * The journal lives in the set directory, which is created if missing and given a storage disk
    * if the set has none. It is named after the partition's storage device name plus a fixed
    * suffix. A NullPointerException while building the path is reported as FileLayerException.
    */
   private File getJournalFile() throws FileLayerException {
      File d = null;
      d = this.getDirectory();

      try {
         return new File(d, this.partition.getStorageDevName() + STRINGS[53]);
      } catch (NullPointerException e) {
         throw new FileLayerException(STRINGS[21], e);
      }
   }

   /**
    * Replaces the journal field before opening, so close can release it even when a check below
    * fails. A journal that is not ready fails. A journal whose handle exists but reports invalid
    * also fails; a null handle passes.
    */
   private void verifyJournal() throws FileLayerException, DirtyException, InvalidArgumentException {
      this.journal = new IndexFile(this);
      this.journal.open(this.getJournalFile());
      if (!this.journal.isReady()) {
         throw new FileLayerException(STRINGS[42] + this.host.getHostName() + STRINGS[1] + this.set.getSetID() + STRINGS[3] + this.partition.getDevicePath() + STRINGS[0]);
      } else if (this.journal.getHandle() != null && !this.journal.getHandle().isValid()) {
         throw new FileLayerException(STRINGS[43] + this.host.getHostName() + STRINGS[1] + this.set.getSetID() + STRINGS[3] + this.partition.getDevicePath() + STRINGS[0]);
      }
   }

   private void loadRecords() throws FileLayerException, DirtyException {
      this.loadRecords(false);
   }

   /**
    * Requests every data-file record for this set, host and device with the range 0 to
    * Integer.MAX_VALUE. When none exist it returns early, leaving the block list as it was, which
    * is null on a new instance; reload relies on that null.
    */
   private void loadRecords(boolean needsRecovery) throws FileLayerException, DirtyException {
      Records records = null;

      try {
         records = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient().doGetBySetHostDevice(this.set.getSetID(), this.host.getHostID(), this.partition.getDevicePath(), 0, 2147483647);
         if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[51] + records.size() + STRINGS[52]);
         }
      } catch (OMNotFoundException e) {
         return;
      } catch (OMException e) {
         throw new FileLayerException(e);
      }

      // The capacity only presizes the list, which starts empty. restoreBlocks inserts each file
      // at its data-file ID with add(index), so records must arrive in ascending ID order with no
      // gaps. Example: IDs 0, 1, 2 fill positions 0, 1, 2. A first record with ID 1 would make
      // add(1) on an empty list throw IndexOutOfBoundsException.
      this.blocks = new Vector(records.size());
      this.restoreBlocks(records, needsRecovery);
   }

   /**
    * For each record it checks, when assertions are enabled, that the record belongs to this
    * partition, set and host. It then opens the block file at the path derived from the record,
    * requires it to be created with a valid or absent handle, and inserts it at its data-file ID.
    * On a FileLayerException or DirtyException it closes the file in progress and every file
    * already listed, then rethrows.
    */
   private void restoreBlocks(Collection records, boolean needsRecovery) throws FileLayerException, DirtyException {
      PagedFile blockFile = null;

      try {
         for(Iterator iterator = records.iterator(); iterator.hasNext(); ) {
            OMDataFile f = (OMDataFile)iterator.next();
            if (logger.isDebugEnabled()) {
               logger.debug(STRINGS[37] + f.getSet().getHost().getHostName() + STRINGS[31] + f.getPartition().getDevicePath() + STRINGS[26] + f.getSet().getSetID() + STRINGS[38] + f.getDataFileID() + STRINGS[0]);
            }

            assert f.getPartition().getDevicePath().equals(this.getPartition().getDevicePath()) : STRINGS[32] + this.getPartition().getDevicePath() + STRINGS[27] + f.getPartition().getDevicePath() + "";

            assert f.getSet().getSetID() == this.getSet().getSetID() : STRINGS[28] + this.getSet().getSetID() + STRINGS[35] + f.getSet().getSetID() + "";

            assert f.getSet().getHost().getHostID().equals(this.getHost().getHostID()) : STRINGS[29] + this.getHost().getHostID() + STRINGS[36] + f.getSet().getHost().getHostID() + "";

            blockFile = new PagedFile(this);
            // True only when called through reload, letting the file open despite an unclean
            // state.
            blockFile.setNeedsRecovery(needsRecovery);
            blockFile.open(getDataFile(f));
            if (!blockFile.isCreated()) {
               throw new FileLayerException(STRINGS[39] + blockFile.getDataFileId() + STRINGS[30] + this.host.getHostName() + STRINGS[1] + this.set.getSetID() + STRINGS[3] + this.partition.getDevicePath() + STRINGS[0]);
            }

            if (blockFile.getHandle() != null && !blockFile.getHandle().isValid()) {
               throw new FileLayerException(STRINGS[40] + blockFile.getDataFileId() + STRINGS[30] + this.host.getHostName() + STRINGS[1] + this.set.getSetID() + STRINGS[3] + this.partition.getDevicePath() + STRINGS[0]);
            }

            // The long ID is narrowed to int; RecordAddress.checkFileNumber bounds the numbers
            // given to new files.
            this.blocks.add((int)f.getDataFileID(), blockFile);
            if (logger.isDebugEnabled()) {
               logger.debug(STRINGS[33] + (int)f.getDataFileID() + STRINGS[41] + blockFile.getDataFileId() + STRINGS[0]);
            }
         }

      } catch (FileLayerException e) {
         // The failing file was created but never added to the list, so rollbackBlocks alone would
         // not close it.
         if (blockFile != null) {
            try {
               blockFile.close();
               if (logger.isDebugEnabled()) {
                  logger.debug(STRINGS[24] + blockFile.getDataFileId() + STRINGS[25] + this.partition.getDevicePath() + STRINGS[26] + this.set.getSetID() + "");
               }
            } catch (Throwable closeError) {
               logger.error(STRINGS[23] + blockFile.getDataFileId() + STRINGS[25] + this.partition.getDevicePath() + STRINGS[26] + this.set.getSetID() + "", closeError);
            }
         }

         this.rollbackBlocks();
         if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[34]);
         }

         throw e;
      } catch (DirtyException e) {
         if (blockFile != null) {
            try {
               blockFile.close();
               if (logger.isDebugEnabled()) {
                  logger.debug(STRINGS[24] + blockFile.getDataFileId() + STRINGS[25] + this.partition.getDevicePath() + STRINGS[26] + this.set.getSetID() + "");
               }
            } catch (Throwable closeError) {
               logger.error(STRINGS[23] + blockFile.getDataFileId() + STRINGS[25] + this.partition.getDevicePath() + STRINGS[26] + this.set.getSetID() + "", closeError);
            }
         }

         this.rollbackBlocks();
         if (logger.isDebugEnabled()) {
            logger.debug(STRINGS[34]);
         }

         throw e;
      }
   }

   /**
    * Closes every non-null block file and logs each result. It returns true if any close threw and
    * false for a null list. The list keeps the closed files afterwards.
    */
   private boolean rollbackBlocks() {
      boolean hasErrors = false;
      if (this.blocks == null) {
         return false;
      } else {
         Iterator iterator = this.blocks.iterator();

         while(true) {
            PagedFile block;
            do {
               if (!iterator.hasNext()) {
                  return hasErrors;
               }

               block = (PagedFile)iterator.next();
            } while(block == null);

            try {
               block.close();
               if (logger.isDebugEnabled()) {
                  logger.debug(STRINGS[24] + block.getDataFileId() + STRINGS[25] + this.partition.getDevicePath() + STRINGS[26] + this.set.getSetID() + "");
               }
            } catch (Throwable e) {
               hasErrors = true;
               logger.error(STRINGS[23] + block.getDataFileId() + STRINGS[25] + this.partition.getDevicePath() + STRINGS[26] + this.set.getSetID() + "", e);
            }
         }
      }
   }

   protected static File getDataFile(OMDataFile f) throws FileLayerException {
      return getDataFile(f, true);
   }

   /**
    * Path is the set directory on the record's own disk, plus the partition's storage device name,
    * the data-file ID and a fixed suffix. For ID 2 the name is the device name followed by "2" and
    * the suffix. With create false, missing directories are not made and the path is still
    * returned. A set without a disk gets one assigned and saved either way.
    */
   public static File getDataFile(OMDataFile f, boolean create) throws FileLayerException {
      File d = null;
      d = getSetDirectory(f.getSet().getHost(), f.getSet(), f.getDisk(), create);

      try {
         return new File(d, f.getPartition().getStorageDevName() + "" + f.getDataFileID() + STRINGS[69]);
      } catch (NullPointerException e) {
         throw new FileLayerException(STRINGS[21], e);
      }
   }

   /**
    * Incremental files sit in the set directory on the set's storage disk, named by the
    * incremental's file name plus a fixed suffix; the directories are created when missing.
    */
   public static File getIncrementalFile(Incremental inc, Host host) throws FileLayerException {
      File d = null;
      d = getSetDirectory(host, inc.getSet(), inc.getSet().getStorageDisk(), true);

      try {
         return new File(d, inc.getFileName() + STRINGS[22]);
      } catch (NullPointerException e) {
         throw new FileLayerException(STRINGS[21], e);
      }
   }

   /**
    * Each data file picks its disk independently, so block files of one partition can sit on
    * different disks. getDataFile therefore resolves each path through the record's disk rather
    * than the set's. The record is saved before any file is created.
    */
   private OMDataFile createDataFile(int index) throws FileLayerException {
      RecordAddress.checkFileNumber(index);
      StorageDisk disk = pickStorageDisk(this.host);
      OMDataFile f = new OMDataFile(index, this.set, disk, this.partition);

      try {
         f.save();
         return f;
      } catch (OMException e) {
         throw new FileLayerException(e);
      }
   }

   /**
    * Picks the disk of the host's storage pool with the most free space.
    */
   protected static StorageDisk pickStorageDisk(Host host) throws FileLayerException {
      StoragePool pool = null;
      pool = host.getVolume().getStoragePool();
      Records disks = null;

      try {
         // Asks the peer client for the pool's disks with range arguments 0 and 999; a pool with
         // no disks is reported as FileLayerException.
         disks = PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doGetByStoragePool(pool, 0, 999);
      } catch (OMNotFoundException e) {
         throw new FileLayerException(STRINGS[29] + host.getHostName() + STRINGS[80]);
      } catch (OMException e) {
         throw new FileLayerException(e);
      }

      StorageDisk d = null;
      long max = 0L;

      // Keeps the disk with strictly the most free space, so on a tie the first one wins. Example:
      // free space 0, 500, 500 selects the second disk. A disk reporting zero is never chosen.
      for(Iterator iterator = disks.iterator(); iterator.hasNext(); ) {
         StorageDisk disk = (StorageDisk)iterator.next();
         long free = 0L;

         try {
            free = disk.getFreeSpace();
         } catch (OMException e) {
            throw new FileLayerException(e);
         }

         if (free > max) {
            max = free;
            d = disk;
         }
      }

      // An empty list, or every disk reporting zero free space, leaves max at 0, so the method
      // throws instead of returning a full disk.
      if (max != 0L && d != null) {
         return d;
      }

      throw new FileLayerException(STRINGS[29] + host.getHostName() + STRINGS[79]);
   }

   private StorageDisk assignSetStorageDisk() throws FileLayerException {
      return assignStorageDisk(this.set);
   }

   /**
    * Stores the chosen disk on the set and saves the set, so later directory lookups reuse it. If
    * the save fails, the in-memory set still holds the new disk.
    */
   private static StorageDisk assignStorageDisk(Set dataSet) throws FileLayerException {
      StorageDisk disk = pickStorageDisk(dataSet.getHost());
      dataSet.setStorageDisk(disk);

      try {
         dataSet.save();
         return disk;
      } catch (OMException e) {
         throw new FileLayerException(e);
      }
   }

   private File ensureDirectory(File d, String prepend) throws FileLayerException {
      return ensureDirectory(d, prepend, true);
   }

   /**
    * Creates a missing directory with mkdir only when create is true. mkdir makes a single level,
    * so getSetDirectory builds parents first. A missing path with create false is returned
    * unchanged. An existing non-directory, or a SecurityException, becomes FileLayerException
    * using the prepend text.
    */
   private static File ensureDirectory(File d, String prepend, boolean create) throws FileLayerException {
      try {
         if (!d.exists()) {
            if (create && !d.mkdir()) {
               throw new FileLayerException(STRINGS[20] + prepend + STRINGS[18] + d.getAbsolutePath() + STRINGS[0]);
            }
         } else if (!d.isDirectory()) {
            throw new FileLayerException(prepend + STRINGS[18] + d.getAbsolutePath() + STRINGS[19]);
         }

         return d;
      } catch (SecurityException e) {
         throw new FileLayerException(prepend + STRINGS[17] + d.getAbsolutePath() + STRINGS[0]);
      }
   }

   private static File diskDirectory(StorageDisk disk) throws FileLayerException {
      return diskDirectory(disk, true);
   }

   /**
    * Root of the tree is the disk's configured path; a null path makes the File constructor throw
    * NullPointerException, reported here as FileLayerException.
    */
   private static File diskDirectory(StorageDisk disk, boolean create) throws FileLayerException {
      File d = null;

      try {
         d = new File(disk.getPath());
      } catch (NullPointerException e) {
         throw new FileLayerException(STRINGS[85]);
      }

      return ensureDirectory(d, STRINGS[84], create);
   }

   private static File volumeDirectory(Volume volume, File parent) throws FileLayerException {
      return volumeDirectory(volume, parent, true);
   }

   /**
    * Second level, named by the volume ID's string form under the disk directory.
    */
   private static File volumeDirectory(Volume volume, File parent, boolean create) throws FileLayerException {
      File d = null;

      try {
         d = new File(parent, volume.getVolumeID().toString());
      } catch (NullPointerException e) {
         throw new FileLayerException(STRINGS[86]);
      }

      return ensureDirectory(d, STRINGS[87], create);
   }

   private static File hostDirectory(Host host, File parent) throws FileLayerException {
      return hostDirectory(host, parent, true);
   }

   /**
    * Third level, named by the host ID's string form under the volume directory.
    */
   private static File hostDirectory(Host host, File parent, boolean create) throws FileLayerException {
      File d = null;

      try {
         d = new File(parent, host.getHostID().toString());
      } catch (NullPointerException e) {
         throw new FileLayerException(STRINGS[82]);
      }

      return ensureDirectory(d, STRINGS[83], create);
   }

   private static File getSetDirectory(Host host, Set set, StorageDisk disk) throws FileLayerException {
      return getSetDirectory(host, set, disk, true);
   }

   /**
    * Resolves <disk path>/<volume ID>/<host ID>/<set ID>, creating each level in order when create
    * is true. Example: disk path /d, volume 7, host h and set 42 give /d/7/h/42. The volume comes
    * from the host, not from the set. A null disk is replaced by a newly assigned and saved one
    * before any path is built.
    */
   public static File getSetDirectory(Host host, Set set, StorageDisk disk, boolean create) throws FileLayerException {
      File diskDir = null;
      File hostDir = null;
      if (disk == null) {
         disk = assignStorageDisk(set);
      }

      diskDir = diskDirectory(disk, create);
      hostDir = hostDirectory(host, volumeDirectory(host.getVolume(), diskDir, create), create);

      File setDir;
      try {
         setDir = new File(hostDir, Long.toString(set.getSetID()));
      } catch (NullPointerException e) {
         throw new FileLayerException(STRINGS[5]);
      }

      return ensureDirectory(setDir, STRINGS[4], create);
   }

   /**
    * Delegates straight to getSetDirectory, as do getDataDirectory, getStorageFile, acquire and
    * openFS; all five return the same directory for the same arguments.
    */
   public static File getStorageDirectory(Host host, Set set, StorageDisk disk, boolean create) throws FileLayerException {
      return getSetDirectory(host, set, disk, create);
   }

   public static File getDataDirectory(Host host, Set set, StorageDisk disk, boolean create) throws FileLayerException {
      return getSetDirectory(host, set, disk, create);
   }

   public static File getStorageFile(Host host, Set set, StorageDisk disk, boolean create) throws FileLayerException {
      return getSetDirectory(host, set, disk, create);
   }

   public static File acquire(Host host, Set set, StorageDisk disk, boolean create) throws FileLayerException {
      return getSetDirectory(host, set, disk, create);
   }

   public static File openFS(Host host, Set set, StorageDisk disk, boolean create) throws FileLayerException {
      return getSetDirectory(host, set, disk, create);
   }

   /**
    * Uses the set's disk, assigning and saving one when the set has none.
    */
   private StorageDisk resolveStorageDisk() throws FileLayerException {
      StorageDisk disk = null;
      disk = this.set.getStorageDisk();
      if (disk == null) {
         disk = this.assignSetStorageDisk();
      }

      return disk;
   }

   public File getDirectory() throws FileLayerException {
      return this.getDirectory(true);
   }

   /**
    * Even with create false, a set lacking a disk gets one assigned and persisted before the path
    * is computed.
    */
   public File getDirectory(boolean create) throws FileLayerException {
      StorageDisk disk = null;
      disk = this.resolveStorageDisk();
      return getSetDirectory(this.host, this.set, disk, create);
   }

   /**
    * Reads the header of an incremental from the set directory, in the file named by its storage
    * device name plus FILE_SUFFIX. The file must exist and be a regular file. It is rejected when
    * more than HEADER_SIZE bytes are available. The bytes come from a single read into a zeroed
    * 56-byte buffer, so a shorter file leaves the rest of the buffer at zero.
    */
   public static byte[] readHeader(Incremental incremental) throws FileLayerException {
      File set = getSetDirectory(incremental.getHost(), incremental.getSet(), incremental.getSet().getStorageDisk(), true);
      FileInputStream fis = null;
      byte[] header = new byte[HEADER_SIZE];

      File inc;
      try {
         inc = new File(set, incremental.getStorageDevName() + FILE_SUFFIX);
      } catch (NullPointerException e) {
         throw new FileLayerException(STRINGS[64]);
      }

      try {
         if (!inc.exists()) {
            throw new FileLayerException(STRINGS[68] + inc.getAbsolutePath() + STRINGS[61]);
         }

         if (!inc.isFile()) {
            throw new FileLayerException(STRINGS[68] + inc.getAbsolutePath() + STRINGS[65]);
         }
      } catch (SecurityException e) {
         throw new FileLayerException(STRINGS[59] + inc.getAbsolutePath() + STRINGS[0]);
      }

      try {
         try {
            fis = new FileInputStream(inc);
         } catch (FileNotFoundException e) {
            throw new FileLayerException(STRINGS[60] + inc.getAbsolutePath() + STRINGS[0], e);
         } catch (SecurityException e) {
            throw new FileLayerException(STRINGS[60] + inc.getAbsolutePath() + STRINGS[0], e);
         }

         try {
            // available() is checked before reading, so a 57-byte file is refused while a 56-byte
            // or shorter one is accepted.
            if (fis.available() > HEADER_SIZE) {
               throw new FileLayerException(STRINGS[66] + fis.available() + STRINGS[67] + inc.getAbsolutePath() + STRINGS[63] + HEADER_SIZE + STRINGS[0]);
            }

            fis.read(header);
         } catch (IOException e) {
            throw new FileLayerException(STRINGS[62] + inc.getAbsolutePath() + STRINGS[0], e);
         }
      } finally {
         ByteUtil.closeStream(fis);
      }

      return header;
   }

   /**
    * Replaces the header file. Any existing file is deleted and a new one created and checked for
    * writability before the whole array is written. The array's length is not compared with
    * HEADER_SIZE, so writing more than 56 bytes makes a later readHeader refuse the file.
    */
   public static void writeHeader(Incremental incremental, byte[] header) throws FileLayerException {
      File set = getSetDirectory(incremental.getHost(), incremental.getSet(), incremental.getSet().getStorageDisk(), true);
      FileOutputStream fos = null;

      File inc;
      try {
         inc = new File(set, incremental.getStorageDevName() + FILE_SUFFIX);
      } catch (NullPointerException e) {
         throw new FileLayerException(STRINGS[64]);
      }

      try {
         if (inc.exists() && !inc.delete()) {
            throw new FileLayerException(STRINGS[59] + inc.getAbsolutePath() + STRINGS[0]);
         }

         if (!inc.createNewFile()) {
            throw new FileLayerException(STRINGS[59] + inc.getAbsolutePath() + STRINGS[0]);
         }

         if (!inc.canWrite()) {
            throw new FileLayerException(STRINGS[59] + inc.getAbsolutePath() + STRINGS[0]);
         }
      } catch (SecurityException e) {
         throw new FileLayerException(STRINGS[59] + inc.getAbsolutePath() + STRINGS[0]);
      } catch (IOException e) {
         throw new FileLayerException(STRINGS[70] + inc.getAbsolutePath() + STRINGS[0], e);
      }

      try {
         try {
            fos = new FileOutputStream(inc);
         } catch (FileNotFoundException e) {
            throw new FileLayerException(STRINGS[60] + inc.getAbsolutePath() + STRINGS[0], e);
         } catch (SecurityException e) {
            throw new FileLayerException(STRINGS[60] + inc.getAbsolutePath() + STRINGS[0], e);
         }

         try {
            fos.write(header);
         } catch (IOException e) {
            throw new FileLayerException(STRINGS[71] + inc.getAbsolutePath() + STRINGS[0], e);
         }
      } finally {
         ByteUtil.closeStream(fos);
      }

   }

   /**
    * Looks in the set directory without creating it. It checks for a file named by the
    * incremental's storage device name plus the journal suffix, and only existence is tested.
    */
   public boolean hasIncremental(Incremental incremental) throws ServerException {
      File d = null;
      boolean hasFile = false;
      d = this.getDirectory(false);

      File f;
      try {
         f = new File(d, incremental.getStorageDevName() + STRINGS[53]);
      } catch (NullPointerException e) {
         throw new ServerException(STRINGS[21], e);
      }

      if (f.exists()) {
         hasFile = true;
      }

      return hasFile;
   }

   /**
    * Closes the journal, logging rather than throwing any error. It then deletes the journal file
    * and a companion file whose path is the journal path plus a fixed suffix. Quota is released by
    * each file's length, measured before deletion and only after a successful delete. A missing
    * file is only logged; a failed delete throws, so the companion file is not attempted when the
    * journal file cannot be deleted.
    */
   public void deleteJournal(TaskRun tr, QuotaTracker quota) throws ServerException {
      File f = null;
      if (this.journal != null) {
         try {
            this.journal.close();
         } catch (Throwable e) {
            logger.error(STRINGS[95], e);
         }
      }

      f = this.getJournalFile();
      if (f.exists()) {
         long size = f.length();
         if (!f.delete()) {
            throw new ServerException(STRINGS[90] + f.getAbsolutePath() + STRINGS[0]);
         }

         quota.releaseUsage(size);
         logger.info((new TaskLog4JMsg(tr.getTaskRunID(), STRINGS[91] + this.partition.getDevicePath() + STRINGS[0])).toString());
      } else {
         logger.info((new TaskLog4JMsg(tr.getTaskRunID(), STRINGS[89] + f.getAbsolutePath() + STRINGS[61])).toString());
      }

      File journalHeader = new File(f.getAbsolutePath() + STRINGS[93]);
      if (!journalHeader.exists()) {
         logger.info((new TaskLog4JMsg(tr.getTaskRunID(), STRINGS[92] + journalHeader.getAbsolutePath() + STRINGS[61])).toString());
      } else {
         long size = journalHeader.length();
         if (!journalHeader.delete()) {
            throw new ServerException(STRINGS[88] + journalHeader.getAbsolutePath() + STRINGS[0]);
         } else {
            quota.releaseUsage(size);
            logger.info((new TaskLog4JMsg(tr.getTaskRunID(), STRINGS[94] + this.partition.getDevicePath() + STRINGS[0])).toString());
         }
      }
   }

   /**
    * Collects block file paths from the open list, closing each file. When the list is null or
    * empty it takes them from the data-file records instead, without creating directories. It then
    * deletes each data file and its companion file, whose path has a fixed suffix appended.
    * Missing or undeletable files only produce warnings, and quota is released by the length
    * measured before each successful delete.
    */
   public void deleteBlocks(TaskRun tr, QuotaTracker quota) throws FileLayerException {
      Vector paths = new Vector();
      if (this.blocks != null && !this.blocks.isEmpty()) {
         Iterator blockIterator = this.blocks.iterator();

         while(blockIterator.hasNext()) {
            PagedFile f = (PagedFile)blockIterator.next();
            // Each listed file's handle must be non-null here, since its path comes from the
            // handle.
            paths.add(f.getHandle().getFile());

            try {
               f.close();
            } catch (Throwable e) {
               logger.error(STRINGS[101], e);
            }
         }
      } else {
         try {
            Records fs = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient().doGetBySetHostDevice(this.set.getSetID(), this.host.getHostID(), this.partition.getDevicePath(), 0, 2147483647);
            if (logger.isDebugEnabled()) {
               logger.debug(STRINGS[51] + fs.size() + STRINGS[52]);
            }

            for(Iterator it = fs.iterator(); it.hasNext(); ) {
               OMDataFile f = (OMDataFile)it.next();
               paths.add(getDataFile(f, false));
            }
         } catch (OMNotFoundException e) {
            // No records means there is nothing on disk to delete.
            ;
         } catch (OMException e) {
            throw new FileLayerException(e);
         }
      }

      Iterator pathIterator = paths.iterator();

      while(pathIterator.hasNext()) {
         File bd = (File)pathIterator.next();
         if (!bd.exists()) {
            logger.warn((new TaskLog4JMsg(tr.getTaskRunID(), STRINGS[104] + bd.getAbsolutePath() + STRINGS[61])).toString());
         } else {
            long size = bd.length();
            if (!bd.delete()) {
               logger.warn(new TaskLog4JMsg(tr.getTaskRunID(), STRINGS[105] + bd.getAbsolutePath() + STRINGS[0]));
            } else {
               quota.releaseUsage(size);
               logger.info((new TaskLog4JMsg(tr.getTaskRunID(), STRINGS[107] + bd.getName() + STRINGS[25] + this.partition.getDevicePath() + STRINGS[0])).toString());
            }
         }

         File bh = new File(bd.getAbsolutePath() + STRINGS[100]);
         if (!bh.exists()) {
            logger.warn((new TaskLog4JMsg(tr.getTaskRunID(), STRINGS[106] + bh.getAbsolutePath() + STRINGS[61])).toString());
         } else {
            long size = bh.length();
            if (!bh.delete()) {
               logger.warn(new TaskLog4JMsg(tr.getTaskRunID(), STRINGS[103] + bh.getAbsolutePath() + STRINGS[0]));
            } else {
               quota.releaseUsage(size);
               logger.info((new TaskLog4JMsg(tr.getTaskRunID(), STRINGS[102] + bh.getName() + STRINGS[25] + this.partition.getDevicePath() + STRINGS[0])).toString());
            }
         }
      }
   }

   /**
    * Each call returns a new cursor bound to this layer.
    */
   public PartitionCursor createCursor() {
      return new PartitionCursor(this);
   }

   /**
    * The flag is checked by open and reload, which throw while it is set.
    */
   public void setBusy(boolean buzy) {
      this.inUse.set(buzy);
   }

   public boolean isBusy() {
      return this.inUse.get();
   }

   @Override
   public String toString() {
      // Built from host ID, device path, set ID and the counter's current value.
      StringBuffer sb = new StringBuffer(STRINGS[75]);
      sb.append(STRINGS[78] + this.host.getHostID());
      sb.append(STRINGS[74]);
      sb.append(STRINGS[73] + this.partition.getDevicePath());
      sb.append(STRINGS[74]);
      sb.append(STRINGS[77] + this.set.getSetID());
      sb.append(STRINGS[74]);
      sb.append(STRINGS[76] + this.counter.get());
      sb.append("");
      return sb.toString();
   }

   @Override
   public boolean equals(Object obj) {
      // isAssignableFrom accepts subclass instances, and equality rests on the identity alone,
      // matching hashCode.
      if (obj != null && PartitionFileLayer.class.isAssignableFrom(obj.getClass())) {
         PartitionFileLayer other = (PartitionFileLayer)obj;
         return this.identity.equals(other.getIdentity());
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return this.identity.hashCode();
   }

   /**
    * Reopens the blocks and the journal in recovery mode and repairs pages that need it.
    */
   public synchronized void reload() throws FileLayerException {
      // Always false here, so reload runs only on a closed layer and only visits pages that report
      // needing a rewrite.
      boolean forceRebuild = false;
      if (forceRebuild || !this.isOpen()) {
         if (this.isBusy()) {
            throw new FileLayerException(this.getIdentity() + STRINGS[81]);
         }

         try {
            // Recovery mode lets block files open despite an unclean state. A null list afterwards
            // means the object model has no records for this partition, so there is nothing to
            // repair.
            this.loadRecords(true);
            if (this.blocks == null) {
               return;
            }

            this.journal = new IndexFile(this);
            // Allowing a dirty journal is what lets open proceed during recovery without a
            // DirtyException.
            this.journal.setDirtyAllowed(true);
            File journalFile = this.getJournalFile();
            // A missing or zero-length journal has no entries to check against, so repair stops
            // here.
            if (!journalFile.exists() || journalFile.length() == 0L) {
               return;
            }

            this.journal.open(this.getJournalFile());
         } catch (DirtyException e) {
            assert false;
         }

         // Page counts are synced first, then journal pages are checked against the block files,
         // then block pages are checked against the journal. The finally block closes the journal
         // and every block file, and opened is never set, so the layer stays closed after reload.
         try {
            this.verifyBlocks();
            this.rebuildBlocks(forceRebuild);
            this.rewriteBlocks(forceRebuild);
         } finally {
            this.journal.close();
            this.rollbackBlocks();
         }
      }

   }

   /**
    * Refreshes the journal's page count and each block file's page count from the files
    * themselves. The loops in rebuildBlocks and rewriteBlocks then cover every page actually on
    * disk.
    */
   private void verifyBlocks() throws FileLayerException {
      if (!this.journal.isReady()) {
         throw new FileLayerException(STRINGS[2] + this.host.getHostName() + STRINGS[1] + this.set.getSetID() + STRINGS[3] + this.partition.getDevicePath() + STRINGS[0]);
      } else {
         this.journal.refreshPageCount();
         Iterator iterator = this.blocks.iterator();

         while(iterator.hasNext()) {
            PagedFile block = (PagedFile)iterator.next();
            block.syncPageCountFromFile();
         }

      }
   }

   /**
    * Rebuilds the journal's free-space layer from scratch, truncating it and re-adding each page's
    * used count. Pages needing a rewrite are recreated when their magic or owner is wrong, and
    * otherwise checked slot by slot. If the latest incremental for the set cannot be looked up,
    * the catches at the end skip the whole pass silently.
    */
   private void rebuildBlocks(boolean rewriteCreatedTable) throws FileLayerException {
      try {
         long lastRev = this.partition.getLastIncrementalForSet(this.set).getIncrementalID();
         if (!this.journal.isReady()) {
            throw new FileLayerException(STRINGS[2] + this.host.getHostName() + STRINGS[1] + this.set.getSetID() + STRINGS[3] + this.partition.getDevicePath() + STRINGS[0]);
         } else {
            this.journal.createBacking();
            FreeSpaceFileLayer free = this.journal.getBacking();
            free.truncate();
            int pageCount = this.journal.getPageCount();

            for(long pn = 0L; pn < (long)pageCount; ++pn) {
               BlockFileLayer bfl = new BlockFileLayer();
               bfl.setWritable(true);

               try {
                  FileLayerVersion fly = this.journal.createPage(this.identity, pn);
                  bfl.resize(this.journal.getPageSize());
                  bfl.attach(this.journal, fly);
                  // rewriteCreatedTable is the forced flag from reload; otherwise only pages that
                  // report needing a rewrite are touched.
                  if (rewriteCreatedTable || bfl.needsRewrite()) {
                     if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[10] + bfl.getHeader().getNumber());
                     }

                     if (!bfl.hasValidMagic() || !bfl.isOwnerMatching()) {
                        if (logger.isDebugEnabled()) {
                           logger.debug(STRINGS[6] + bfl.getHeader().getNumber());
                        }

                        // A page with bad magic or a different owner is recreated empty at its
                        // computed offset, dropping all its slots.
                        bfl.create(fly, this.journal, this.journal.getPageOffset(fly.getValue()));
                     } else {
                        bfl.reset();
                        int count = this.journal.getPageSize();
                        if (logger.isDebugEnabled()) {
                           logger.debug(STRINGS[12] + count + STRINGS[11]);
                        }

                        for(int i = 0; i < count; ++i) {
                           BlockPointer pointer = new BlockPointer(pn, i);
                           boolean isReferenced = false;
                           boolean isSafe = false;

                           try {
                              BlockEntry entry = new BlockEntry();
                              RecordAddress address = new RecordAddress();

                              try {
                                 // A corrupt block does not stop the scan; the revision and
                                 // back-pointer checks that follow decide whether the slot is
                                 // kept.
                                 bfl.readBlock(pointer, entry, address);
                              } catch (CorruptBlockException e) {
                              }

                              // Revision must lie between 0 and the set's latest incremental ID.
                              // Example: with a latest ID of 10, revision 12 and revision -1 are
                              // freed. Revision 5 is kept only if not removed and its free-list
                              // entry points back to this slot.
                              if (entry.getRevision() <= lastRev && entry.getRevision() >= 0L) {
                                 if (entry.isRemoved()) {
                                    if (logger.isDebugEnabled()) {
                                       logger.debug(STRINGS[14] + i + STRINGS[8]);
                                    }

                                    isReferenced = false;
                                 } else {
                                    isSafe = true;
                                 }
                              } else if (logger.isDebugEnabled()) {
                                 logger.debug(STRINGS[14] + i + STRINGS[15]);
                              }

                              if (isSafe) {
                                 // the journal entry is kept only if its data block points back at it
                                 PagedFile blockFile = (PagedFile)this.blocks.get(address.fileNumber);
                                 FreeListFile freeList = new FreeListFile();
                                 freeList.configure(blockFile.getPageStride(), blockFile.getEntriesPerPage());
                                 freeList.setWritable(true);
                                 FileLayerVersion blockLayerVersion = blockFile.newPage(this.identity, address.pageNumber);
                                 freeList.attach(blockFile, blockLayerVersion);
                                 FreeListEntry freeEntry = new FreeListEntry();
                                 freeList.readEntry(address, freeEntry);
                                 isReferenced = freeEntry.pointer.isSameAs(pointer);
                              }
                           } catch (IndexOutOfBoundsException e) {
                              isReferenced = false;
                           } catch (FileLayerException e) {
                              isReferenced = false;
                           }

                           if (isReferenced) {
                              if (logger.isDebugEnabled()) {
                                 logger.debug(STRINGS[9] + i + STRINGS[13]);
                              }
                           } else {
                              if (logger.isDebugEnabled()) {
                                 logger.debug(STRINGS[9] + i + STRINGS[16]);
                              }

                              // Every slot not confirmed as referenced is released, including
                              // removed, out-of-range and unreadable ones.
                              bfl.freeBlock(pointer);
                           }
                        }
                     }

                     bfl.save();
                  }

                  // Runs for every page, rewritten or not, so the truncated free-space layer ends
                  // with one range per journal page.
                  free.addFreeRange(pn, bfl.getUsedCount());
               } catch (DirtyException e) {
                  assert false;

                  logger.fatal(STRINGS[7]);
               }
            }

            // Forced once after all pages are processed, so the rebuilt pages and free space reach
            // the file together.
            this.journal.forceWrite();
         }
      } catch (OMNotFoundException e) {
         ;
      } catch (OMException e) {
         ;
      }
   }

   /**
    * For each block file it clears the page table and walks every page. Pages that are invalid or
    * not current are re-initialized from the computed layout. Other pages needing a rewrite have
    * each entry checked against the journal: an entry is kept only when the journal block it
    * points at records the same address. Each page is re-added to the table, and each file is then
    * asked for a forced sync.
    */
   private void rewriteBlocks(boolean forceRewrite) throws FileLayerException {
      try {
         Iterator iterator = this.blocks.iterator();

         while(iterator.hasNext()) {
            PagedFile bff = (PagedFile)iterator.next();
            bff.ensurePageTable();
            FreeListIndex table = bff.getPageTable();
            // The table is rebuilt from nothing, so only pages re-added below appear in it.
            table.clear();
            int sz = bff.getPageCount();

            for(int vi = 0; vi < sz; ++vi) {
               FreeListFile page = new FreeListFile();
               page.configure(bff.getPageStride(), bff.getEntriesPerPage());
               page.setWritable(true);
               FileLayerVersion v = bff.newPage(this.identity, vi);
               page.attach(bff, v);
               if (forceRewrite || page.needsRewrite()) {
                  if (logger.isDebugEnabled()) {
                     logger.debug(STRINGS[54] + page.getHeader().getNumber());
                  }

                  if (!page.isValid() || !page.isCurrent()) {
                     if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[58] + page.getHeader().getNumber());
                     }

                     // The first layout value gives the entries per block, and the layout list
                     // element at that index gives the entries per page, both passed to
                     // initialize.
                     int[] layouts = BlockLayout.computeLayout(bff.getRecordSize(), bff.getPageSize());
                     int entriesPerBlock = layouts[0];
                     List layoutList = BlockLayout.layoutList(bff.getRecordSize(), bff.getPageSize(), layouts);
                     Integer entriesPerPage = (Integer)layoutList.get(entriesPerBlock);
                     page.initialize(v, bff, bff.getPageOffset(v.getValue()), entriesPerBlock, entriesPerPage.intValue());
                  } else {
                     // Counters restart at zero so that marking entries in use and freeing the
                     // others recounts them from the entries themselves.
                     page.resetCounters();
                     int blockCount = page.getBlockCount();
                     if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[12] + blockCount + STRINGS[56]);
                     }

                     for(int i = 0; i < blockCount; ++i) {
                        RecordAddress address = new RecordAddress(bff.getDataFileId(), vi, i);
                        FreeListEntry freeEntry = new FreeListEntry();
                        page.readEntry(address, freeEntry);
                        boolean isUsed = false;

                        try {
                           // the entry is in use only if the journal block it points at refers back to it
                           BlockFileLayer journalPage = new BlockFileLayer();
                           journalPage.resize(this.journal.getPageSize());
                           journalPage.setWritable(true);
                           // The journal page to read is taken from the offset stored in the
                           // free-list entry's pointer.
                           FileLayerVersion blVer = this.journal.createPage(this.identity, freeEntry.pointer.offset);
                           journalPage.attach(this.journal, blVer);
                           BlockEntry entry = new BlockEntry();
                           RecordAddress address2 = new RecordAddress();

                           try {
                              journalPage.readBlock(freeEntry.pointer, entry, address2);
                           } catch (CorruptBlockException e) {
                           }

                           // The block is in use only when the address recorded in the journal
                           // block equals this entry's own file, page and index.
                           if (address.matches(address2)) {
                              isUsed = true;
                           }
                        } catch (FileLayerException e) {
                           isUsed = false;
                        }

                        if (isUsed) {
                           if (logger.isDebugEnabled()) {
                              logger.debug(STRINGS[55] + i + STRINGS[13]);
                           }

                           // A used entry not yet marked set is marked and written back; one
                           // already set is left as is.
                           if (!freeEntry.isSet()) {
                              if (logger.isDebugEnabled()) {
                                 logger.debug(STRINGS[55] + i + STRINGS[57]);
                              }

                              freeEntry.markSet();
                              page.writeEntry(address, freeEntry);
                           }
                        } else {
                           if (logger.isDebugEnabled()) {
                              logger.debug(STRINGS[55] + i + STRINGS[16]);
                           }

                           // Unconfirmed entries are freed for the whole block size.
                           page.freeBlock(address, null, page.getBlockSize());
                        }
                     }
                  }

                  page.save();
               }

               // Every page, rewritten or not, goes back into the page table, so the table again
               // covers the whole file.
               table.addBlock(page);
            }

            bff.requestForcedSync();
         }
      } catch (InvalidArgumentException e) {
         // A layout error ends the pass for all remaining block files without reporting it.
         ;
      } catch (DirtyException e) {
         assert false;

         logger.fatal(STRINGS[7]);
      }

   }

   /**
    * Reverses the XOR encoding of the string table entries.
    */
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         // The key repeats every five characters and is selected by the character's position
         // modulo 5.
         switch (i % 5) {
            case 0:
               key = 40;
               break;
            case 1:
               key = 40;
               break;
            case 2:
               key = 18;
               break;
            case 3:
               key = 71;
               break;
            default:
               key = 34;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      // Interned, so equal decoded strings share one instance.
      return new String(chars).intern();
   }

   static {
      // FILE_SUFFIX is decoded first, separately from the indexed table, because readHeader and
      // writeHeader use it directly.
      FILE_SUFFIX = decode("");
      String[] encoded = new String[] {
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", ""
      };
      // Each entry is decoded once at class load; STRINGS holds only the decoded strings, at the
      // same indexes.
      String[] strings = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
         strings[i] = decode(encoded[i]);
      }
      STRINGS = strings;
      // The logger is assigned last in the initializer; none of the code above it writes a log
      // message.
      logger = Logger.getLogger(PartitionFileLayer.class.getName());
   }
}
