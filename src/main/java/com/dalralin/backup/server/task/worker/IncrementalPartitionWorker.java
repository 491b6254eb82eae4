/*
 * Backs up a host's partitions block by block into the host's active set, either as a seed or as
 * an incremental built on the partition's last finished incremental for that set. doWork looks up
 * the set and, for each enabled, backupable partition, saves a new Incremental, runs
 * backupPartition and then settles that partition's MySQL incrementals. backupPartition opens the
 * partition file layer, connects to the agent and runs runIncrementalProtocol, which negotiates
 * options, may call writeMysqlConfigs, and may call transferBlocks so that sendBlockBatch can send
 * the previous records' hashes. It then takes verified index bytes from receiveVerifiedBytes and
 * drains changed blocks that a NetProducer thread queues. Last, a received bitmap drives
 * markUnchangedBlock to link unchanged blocks. The socket, protocol, digest buffers, block
 * geometry and mysqlIncrementals are instance state that these steps share in that order.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.StorageLogUtil;
import com.dalralin.backup.server.filelayer.cache3.FileLayerCache;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.freelist.FreeListWriter;
import com.dalralin.backup.server.filelayer.header.HeaderBuffer;
import com.dalralin.backup.server.filelayer.header.HeaderFileLayer;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.index.IndexCursor;
import com.dalralin.backup.server.filelayer.cache2.IndexedRecordFile;
import com.dalralin.backup.server.filelayer.index.TwinBlockFilter;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.filelayer.blockfile.BlockEntry;
import com.dalralin.backup.server.filelayer.blockfile.BlockReader;
import com.dalralin.backup.server.filelayer.record.BlockWriter;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.NetProducer;
import com.dalralin.backup.server.task.util.ProducerConsumerBlockFactory;
import com.dalralin.backup.server.task.util.ProducerConsumerQueue;
import com.dalralin.backup.server.task.worker.mysql.BlockSender;
import com.dalralin.backup.server.xml.XmlDocumentHelper;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ChecksumDigest;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Holds per-partition state in instance fields such as incremental, agentSocket, blockSize,
 * blockCount and mysqlIncrementals, and each call to backupPartition overwrites them. One worker
 * therefore backs up its partitions strictly one after another, and the private methods rely on
 * those fields having been set by earlier steps of the same pass.
 */
public class IncrementalPartitionWorker extends BaseTaskWorker {
   /**
    * Assigned only at the end of the static initializer, after the message table has been filled,
    * so it is null for anything that runs earlier in class initialization.
    */
   private static Logger log;
   /**
    * Capacity of blockInfos and the batch size sent to the agent by transferBlocks. transferBlocks
    * flushes when serverIndex + 1 reaches this value, so one batch carries at most 10239 entries.
    * At 20 bytes per entry that fits in the 204800-byte sendBytes (10240 × 20).
    */
   public static final int BATCH_BLOCKS = 10240;
   /**
    * Number of times sendBlockBatch sends the same batch and digest before giving up. Only the
    * agent's resend reply leads to another attempt; any other unexpected reply fails at once.
    */
   public static final int RETRY_COUNT = 3;
   /**
    * Progress is split per partition. After negotiation the worker reports base + weight × 0.05,
    * before streaming base + weight × 0.1, and during streaming it spreads weight × (1 − 0.05 −
    * 0.1) over the block offsets. With weight 50 and base 0 that gives 2.5 (reported as 2), 5, and
    * at most 5 + 42.5 = 47.5. The streaming formula uses the literals 0.05 and 0.1 rather than
    * these constants, so changing a constant alone leaves that formula as it is.
    */
   public static final double SETUP_PROGRESS_RATIO = 0.05;
   public static final double BLOCK_PROGRESS_RATIO = 0.1;
   public static final double FINISH_PROGRESS_RATIO = 0.05;
   /**
    * Number of blocks written between progress checks in backupPartition. A report is also skipped
    * when the block's offset is not past the last reported offset.
    */
   public static final int PROGRESS_UPDATE_INTERVAL = 20;
   /**
    * Raw Vector of partition name Strings. Its size fixes partitionWeight, so an empty vector
    * makes the integer division in doWork throw ArithmeticException before any partition is
    * touched.
    */
   protected Vector partitionNames;
   /**
    * Created once per doWork from the set and shared by every writer and layer that charges
    * storage. It is disposed in doWork's finally block.
    */
   protected QuotaTracker quotaManager;
   /**
    * Non-null only while backupPartition is connected to the agent. backupPartition disconnects it
    * and sets it to null both on the normal path and in its finally block, and doWork tests it for
    * null before writing or disconnecting.
    */
   protected AgentSocket agentSocket;
   /**
    * Wraps agentSocket for the structured message exchange and is replaced along with the socket
    * for each partition.
    */
   protected AgentProtocol agentProtocol;
   protected Host host;
   protected Set set;
   /**
    * The Incremental being written for the current partition. doWork saves it before
    * backupPartition so that its ID exists for the logs, the index and every block entry.
    */
   protected Incremental incremental;
   /**
    * Set only for non-seed incrementals. Its index is opened as oIdx, and its records are what
    * transferBlocks reports to the agent.
    */
   protected Incremental previousIncremental;
   /**
    * Read from the agent in runIncrementalProtocol before any block is streamed. streamCount sizes
    * the queue and the producer, blockSize the seed layer, and blockCount the index, the progress
    * scale and the unchanged-block scan.
    */
   protected int streamCount;
   protected int blockSize;
   protected long blockCount;
   /**
    * Assigned only when the socket reports attribute 65542 as true, and then copied onto the
    * partition before the partition is saved.
    */
   protected String deviceMountPoint = null;
   /**
    * Backing array for one encoded batch in sendBlockBatch. sendBuffer wraps the same bytes, so
    * the method fills the array directly and then sets the buffer's limit to the filled length.
    */
   protected byte[] sendBytes;
   protected ByteBuffer sendBuffer;
   /**
    * Filled by initBlockBuffers so that transferBlocks can copy each previous entry into an
    * existing slot. Slots are reused across batches and across partitions.
    */
   protected BlockEntry[] blockInfos;
   /**
    * A single digester is shared by sendBlockBatch and receiveVerifiedBytes. Each method resets it
    * before use, so the two must not interleave.
    */
   protected ChecksumDigest digester;
   /**
    * digestBuffer wraps digestBytes. digest writes the 16-byte result into the array, and the
    * buffer is rewound before each send so all 16 bytes go out on every attempt.
    */
   protected ByteBuffer digestBuffer;
   protected byte[] digestBytes;
   /**
    * partitionWeight is 100 divided by the number of names, and progressBase is that weight times
    * the count of partitions already stepped past. With three names the weight is 33 and the third
    * partition starts at 66.
    */
   protected int partitionWeight;
   protected int progressBase;
   /**
    * Both are reset at the start of each streaming phase. lastProgressBlock holds the highest
    * offset reported so far, and progressCounter counts blocks since the last report.
    */
   protected long lastProgressBlock;
   protected int progressCounter;
   /**
    * Passed into each Incremental created during this run.
    */
   protected IncrementalGroup incrementalGroup;
   /**
    * Rebuilt by loadMysqlIncrementals for every partition, in the order sendMysqlInstances sends
    * them. writeMysqlConfigs and the status read after streaming index it by the agent's position,
    * so the counts the agent sends must not exceed its size.
    */
   protected transient List mysqlIncrementals;
   /**
    * Static and reset by every constructor. Throttling in markUnchangedBlock is therefore shared
    * by all workers and restarts whenever a new worker is built.
    */
   protected static long warnCount;
   protected static boolean warnedLimit;
   /**
    * Message table of 112 entries filled by the static initializer and read only by index.
    */
   private static final String[] strings;

   /**
    * Allocates the per-worker buffers once, so batches and digests reuse the same memory for every
    * partition this worker handles.
    */
   public IncrementalPartitionWorker(TaskSignal taskSignal, TaskRun taskRun, Vector partitionNames, IncrementalGroup incrementalGroup) {
      super(taskSignal, taskRun);
      warnCount = 0L;
      warnedLimit = false;
      this.incrementalGroup = incrementalGroup;
      this.partitionNames = partitionNames;
      this.digester = new ChecksumDigest();
      // 16 bytes is the size of every hash exchanged: the record hashes packed by sendBlockBatch
      // and the hash compared in receiveVerifiedBytes.
      this.digestBytes = new byte[16];
      this.digestBuffer = ByteBuffer.wrap(this.digestBytes);
      this.blockInfos = new BlockEntry[BATCH_BLOCKS];

      // 10240 entries × 20 bytes (a 4-byte file number plus a 16-byte hash) is 204800, so a full
      // blockInfos batch always fits.
      this.sendBytes = new byte[204800];
      this.sendBuffer = ByteBuffer.wrap(this.sendBytes);
      this.initBlockBuffers();
   }

   @Override
   public void doWork() throws DirtyException, ServerException, InterruptedException {
      // loopFlag is copied once from the inherited loopGuard. The partition loop and the MySQL
      // loop here stop after one pass when it is non-zero, and the labeled breaks that skip a
      // partition are taken only when it is zero.
      int loopFlag = loopGuard;
      int progress = 0;

      try {
         this.host = this.taskRun.getHost();
         this.taskSignal.checkInterrupt();

         try {
            // The set is fetched from the peer client by the host's active set ID. OMException and
            // OMNotFoundException are both logged and rethrown as ServerException with different
            // messages; only the second includes the ID.
            this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.host.getActiveSetID(), this.host);
         } catch (OMException e) {
            ServerException error = new ServerException(strings[14], e);
            log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), error.getMessage()));
            throw error;
         } catch (OMNotFoundException e) {
            ServerException error = new ServerException(strings[7] + this.host.getActiveSetID() + strings[18], e);
            log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), error.getMessage()));
            throw error;
         }

         // Created after the set is known because it tracks quota against that set. doWork's
         // finally block disposes it even when a later lookup fails.
         this.quotaManager = new QuotaTracker(this.taskSignal, this.set);
         this.taskSignal.checkInterrupt();
         // Integer division: two names give 50 each and three give 33 each, so three partitions
         // reach at most 99 through their base values. An empty name list throws
         // ArithmeticException here.
         this.partitionWeight = 100 / this.partitionNames.size();
         Iterator iterator = this.partitionNames.iterator();

         while(iterator.hasNext()) {
            String partitionName = (String)iterator.next();
            this.taskSignal.checkInterrupt();

            Partition partition;
            try {
               partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionName, this.host);
            } catch (OMException e) {
               throw new ServerException(strings[11] + partitionName + strings[1], e);
            } catch (OMNotFoundException e) {
               log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[10] + partitionName + strings[6]));
               continue;
            }

            // Breaking out of this block skips the rest of the partition's handling but still
            // advances progress below.
            handled: {
               // An unknown or unsupported type is warned about and skipped only when loopFlag is
               // zero; otherwise control falls through to the enabled and backupable check.
               if (partition.isUnknownUnsupportedType()) {
                  log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[20] + partition.getDevicePath() + strings[1]));
                  if (loopFlag == 0) {
                     break handled;
                  }
               }

               if (partition.isEnabled() && partition.isBackupable()) {
                  // isSeed on the new Incremental chooses the path. For a non-seed, the previous
                  // incremental of this partition in this set must be finished, or the whole run
                  // stops with a ServerException.
                  this.incremental = new Incremental(this.set, partition, this.incrementalGroup);
                  this.incremental.setScheduledTask(this.taskRun.getScheduledTask());
                  if (!this.incremental.isSeed()) {
                     this.previousIncremental = partition.getLastIncrementalForSet(this.set);
                     if (!this.previousIncremental.isIncrementalFinished()) {
                        throw new ServerException(strings[13] + partitionName + strings[25]);
                     }
                  }

                  this.taskSignal.checkInterrupt();
                  // Saved before backupPartition so the incremental has the ID used in the log
                  // line, the new index and every block entry written during streaming.
                  this.incremental.save();
                  // For example, with weight 25 and two partitions already stepped past,
                  // progressBase is 50.
                  this.progressBase = this.partitionWeight * progress;
                  log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[9] + partition.getDevicePath() + strings[16] + this.set.getSetID() + strings[17] + this.incremental.getIncrementalID() + strings[1]));

                  try {
                     // backupPartition can throw InvalidArgumentException, which is wrapped so
                     // that doWork throws only its declared exceptions.
                     this.backupPartition(partition);
                  } catch (InvalidArgumentException e) {
                     throw new ServerException(e);
                  }

                  log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[12] + partition.getDevicePath() + strings[16] + this.set.getSetID() + strings[17] + this.incremental.getIncrementalID() + strings[1]));

                  try {
                     // Saved again as finished once all blocks are written. An OMException from
                     // this save or from the MySQL saves below becomes a ServerException.
                     this.incremental.setIncrementalFinished(true);
                     this.incremental.save();

                     // With loopFlag zero, each MySQL incremental whose status is zero gets flags
                     // 1 and is saved. Any other status sets bit 16 in the task run state, logs an
                     // error naming the instance, and calls BlockSender.cleanup with the set's
                     // storage directory. The agent sends the status values after streaming, and
                     // only when the socket reports attribute 65546 on a Linux host.
                     for(int i = 0; i < this.mysqlIncrementals.size(); ++i) {
                        if (((MYSQLIncremental)this.mysqlIncrementals.get(i)).getStatus() == 0L) {
                           ((MYSQLIncremental)this.mysqlIncrementals.get(i)).setFlags(1);
                           ((MYSQLIncremental)this.mysqlIncrementals.get(i)).save();
                           if (loopFlag == 0) {
                              continue;
                           }
                        }

                        // A run state of -1 is left untouched. Any other value gets bit 16 added
                        // with OR, so repeating it is harmless; for example, 1 becomes 17.
                        if (this.taskRun.getRunState() != -1) {
                           this.taskRun.setRunState(this.taskRun.getRunState() | 16);
                        }

                        log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[24] + ((MYSQLIncremental)this.mysqlIncrementals.get(i)).getMysqlInstance().getDescription() + ""));

                        try {
                           File dir = PartitionFileLayer.getStorageDirectory(this.host, this.set, this.set.getStorageDisk(), true);
                           BlockSender.cleanup(this.taskSignal, this.taskRun, this.set, dir, (MYSQLIncremental)this.mysqlIncrementals.get(i), this.quotaManager);
                        } catch (Throwable e) {
                           log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[21]));
                        }

                        if (loopFlag != 0) {
                           break;
                        }
                     }
                  } catch (OMException e) {
                     throw new ServerException(strings[8], e);
                  }
               } else {
                  // A partition that is enabled but not backupable is warned about and, with
                  // loopFlag zero, skipped. A disabled partition gets its own warning.
                  if (!partition.isBackupable() && partition.isEnabled()) {
                     log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[19] + partition.getDevicePath() + strings[1]));
                     if (loopFlag == 0) {
                        break handled;
                     }
                  }

                  if (!partition.isEnabled()) {
                     log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[22] + partition.getDevicePath() + strings[1]));
                  }
               }
            }

            // Counts every partition that reached this point, skipped ones included, so the
            // progress base keeps moving past them.
            ++progress;
            if (loopFlag != 0) {
               break;
            }
         }

      } catch (DirtyException e) {
         if (log.isDebugEnabled()) {
            log.debug(strings[23]);
         }

         throw e;
      } catch (ServerException e) {
         if (log.isDebugEnabled()) {
            log.debug(strings[15]);
         }

         if (this.agentSocket != null) {
            try {
               this.agentSocket.writeUInt32(3790071283L);
            } catch (ServerException ignored) {
            }
         }

         throw e;
      } finally {
         if (this.quotaManager != null) {
            this.quotaManager.dispose();
         }

         if (this.agentSocket != null) {
            this.agentSocket.disconnect();
         }

      }
   }

   /**
    * Records an offset whose block is unchanged since the previous incremental. When
    * previousIDX.isSameAs reports false for this offset and address, a fresh BlockEntry carrying
    * the offset and the current incremental ID is validated and written through oW at address,
    * with throttled warnings. In every case newIDX.markSame then maps the offset to address.
    * backupPartition calls this once for each offset set in the received bitmap.
    */
   private void markUnchangedBlock(Partition partition, DataBlock dataBlock, BlockPointer address, BlockWriter oW, IndexedRecordFile newIDX, IndexedRecordFile previousIDX) throws ServerException {
      int loopFlag = loopGuard;
      if (!previousIDX.isSameAs(dataBlock.getOffset(), address)) {
         warned: {
            // Warnings are suppressed for file system type 4. Otherwise, with loopFlag zero, the
            // first 100 mismatches each log a line. From 100 up to 4200000, only counts divisible
            // by 5000 log a summary (5000 logs, 5001 does not). After that a single final warning
            // is logged once and warnCount stops growing.
            if (partition.getFSType() != 4) {
               if (warnCount < 100L) {
                  log.warn((new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[28] + dataBlock.getOffset() + strings[29])).toString());
                  ++warnCount;
                  if (loopFlag == 0) {
                     break warned;
                  }
               }

               if (warnCount >= 100L && warnCount < 4200000L) {
                  if (warnCount % 5000L == 0L) {
                     log.warn((new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[26])).toString());
                  }

                  ++warnCount;
                  if (loopFlag == 0) {
                     break warned;
                  }
               }

               if (warnCount >= 4200000L && !warnedLimit) {
                  log.warn((new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[27])).toString());
                  warnedLimit = true;
               }
            }
         }

         // A new entry is built for each mismatch and validated before it is written, so oW
         // receives a complete record for this offset and incremental.
         BlockEntry blockInfo = new BlockEntry();
         blockInfo.setFileNumber(dataBlock.getOffset());
         blockInfo.setIncrementalId(this.incremental.getIncrementalID());
         blockInfo.validate();
         oW.writeEntry(address, blockInfo);
      }

      // Runs for matching and mismatching offsets alike, so the new index covers every offset the
      // bitmap marks.
      newIDX.markSame(dataBlock.getOffset(), address);
   }

   /**
    * Builds mysqlIncrementals for the partition. Instances are fetched only when the host has the
    * MySQL module enabled and the key check client reports feature 3974883050 enabled. A
    * KeyException fails the backup, not-found leaves the list empty, and other OM errors are
    * logged and also leave it empty. Each enabled instance gets a MYSQLIncremental tied to the
    * current incremental, saved at once.
    */
   private void loadMysqlIncrementals(Partition partition) throws OMException, ServerException {
      int loopFlag = loopGuard;
      Records records = null;
      // A new list for every partition, so entries from the previous partition never reach the
      // agent or the status updates.
      this.mysqlIncrementals = new Vector();

      try {
         if (this.host.isMySQLBackupModuleEnabled() && KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L)) {
            // Fetches all of this host's instances for the partition, from index 0 up to
            // Integer.MAX_VALUE entries.
            records = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHostPartitionPath(this.host, partition, 0, Integer.MAX_VALUE);
         }

         // Drops any fetched instances and logs a warning naming the feature when the host's
         // module flag reads false at this point.
         if (records != null && !records.isEmpty() && !this.host.isMySQLBackupModuleEnabled()) {
            log.warn(Feature.featureToString(3974883050L) + strings[31]);
            records = null;
         }
      } catch (KeyException e) {
         throw new ServerException(strings[30]);
      } catch (OMNotFoundException e) {
      } catch (OMException e) {
         log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[33]));
      }

      if (records != null) {
         for (MYSQLInstance mysqlInstance : (Iterable<MYSQLInstance>)records) {
            // Disabled instances are logged and, with loopFlag zero, left out of the list, so they
            // are never sent to the agent.
            if (mysqlInstance.isDisabled()) {
               log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[32] + mysqlInstance.getDescription() + ""));
               if (loopFlag == 0) {
                  continue;
               }
            }

            MYSQLIncremental mysqlIncremental = new MYSQLIncremental(mysqlInstance, this.incremental);
            this.mysqlIncrementals.add(mysqlIncremental);
            // Saved right after it is added, so its record exists before the protocol starts.
            mysqlIncremental.save();
            if (loopFlag != 0) {
               break;
            }
         }
      }

   }

   /**
    * Runs one partition's transfer, and the order matters. MySQL incrementals are loaded first
    * because runIncrementalProtocol sends them. For a non-seed, the layer, writers and previous
    * index are opened before the protocol because transferBlocks reads them; for a seed they wait
    * until the agent has reported the block size. Streaming, the header and the unchanged-block
    * bitmap follow, and the finally block releases everything. Statistics are logged only after a
    * successful run.
    */
   private void backupPartition(Partition partition) throws DirtyException, ServerException, InterruptedException, InvalidArgumentException {
      int loopFlag = loopGuard;
      ProducerConsumerQueue queue = null;
      GenericObjectPool pool = null;
      // totalBlocksRead counts blocks received and written in the streaming phase.
      // totalBlocksWritten counts offsets handed to markUnchangedBlock afterwards.
      int totalBlocksRead = 0;
      int totalBlocksWritten = 0;
      // Holds a copy of newAddress so the streaming loop can check that markSame and the free list
      // write left the address unchanged.
      BlockPointer address = new BlockPointer();
      long partitionStartTime = System.currentTimeMillis();
      this.taskSignal.checkInterrupt();
      this.loadMysqlIncrementals(partition);
      this.taskSignal.checkInterrupt();
      PartitionFileLayer newLayer = null;
      BlockWriter oW = null;
      FreeListWriter newFreeW = null;
      IndexedRecordFile newIdx = null;
      IndexedRecordFile oIdx = null;
      long totalDequeueMS = 0L;
      NetProducer producer;
      long processStartMS;
      long processStartServerBytesReceived;
      long processStopMS;
      long processStopServerBytesReceived;

      try {
         // For a non-seed, the layer is acquired with its existing settings, and oIdx is the
         // previous incremental's index, which transferBlocks walks.
         if (!this.incremental.isSeed()) {
            newLayer = FileLayerCache.getInstance().acquire(this.host, this.set, partition, true);
            oW = new BlockWriter(newLayer, this.quotaManager);
            newFreeW = new FreeListWriter(newLayer, this.quotaManager);
            oIdx = newLayer.getWriter().openIndex(this.previousIncremental);
         }

         try {
            // One socket per partition. A CryptoException while connecting becomes a
            // ServerException.
            this.agentSocket = new AgentSocket(this.taskRun.getTask(), this.host);
         } catch (CryptoException e) {
            throw new ServerException(e);
         }

         this.agentProtocol = new AgentProtocol(this.agentSocket);
         this.taskSignal.checkInterrupt();
         // Fills streamCount, blockSize and blockCount, which every step below relies on.
         this.runIncrementalProtocol(partition, oW, oIdx);
         if (log.isDebugEnabled()) {
            log.debug(strings[73]);
         }

         // The first verified payload from the agent. Its bytes are handed to openWriter to start
         // the new index.
         byte[] bytes = this.receiveVerifiedBytes();
         this.taskSignal.checkInterrupt();
         if (this.incremental.isSeed()) {
            // A seed's layer is created only now, using the set's encryption and compression types
            // and the block size the agent has just reported.
            newLayer = FileLayerCache.getInstance().acquire(this.host, this.set, partition, this.set.getEncryptionType(), this.set.getCompressionType(), null, this.blockSize, true, this.quotaManager);
         }

         // Checked only when assertions are enabled; without them a null layer fails at the next
         // call instead.
         assert newLayer != null : strings[80];

         try {
            // blockCount and the received bytes size the new index. A UtilException becomes a
            // ServerException.
            newIdx = newLayer.getWriter().openWriter(this.incremental, this.blockCount, bytes, bytes.length, this.quotaManager);
         } catch (UtilException e) {
            throw new ServerException(e);
         }

         if (log.isDebugEnabled()) {
            log.debug(strings[68] + newIdx.getSize() + strings[1]);
         }

         this.taskSignal.checkInterrupt();
         if (this.incremental.isSeed()) {
            oW = new BlockWriter(newLayer, this.quotaManager);
            newFreeW = new FreeListWriter(newLayer, this.quotaManager);
         }

         if (log.isDebugEnabled()) {
            newFreeW.flush();
         }

         // queueSize is streamCount times an integer system property whose name is in the message
         // table, defaulting to 5. With 4 streams and the default, that is 20: the pool keeps at
         // least 2 idle objects, at most 20 idle and at most 22 active.
         int queueSize = this.streamCount * Integer.getInteger(strings[78], 5);
         queue = new ProducerConsumerQueue(queueSize);
         log.info((new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[51] + queueSize + strings[77])).toString());
         pool = new GenericObjectPool(new ProducerConsumerBlockFactory(newFreeW.getReader().getBlockSize(), this.set.getEncryptionType()));
         // In commons-pool 1.x the value 1 is WHEN_EXHAUSTED_BLOCK. The producer therefore waits
         // for a returned block, rather than failing or growing the pool, when all blocks are in
         // use.
         pool.setWhenExhaustedAction((byte)1);
         pool.setMinIdle(2);
         pool.setMaxIdle(queueSize);
         pool.setMaxActive(queueSize + 2);
         // The producer thread reads blocks from the agent over agentSocket and agentProtocol,
         // borrows DataBlocks from the pool and puts them on the queue. This thread is the
         // consumer and returns each block to the pool.
         producer = new NetProducer(queue, pool, this.taskSignal, this.taskRun, this.agentSocket, this.agentProtocol, newFreeW.getReader().getBlockSize(), this.streamCount, this.set.getEncryptionType());
         producer.setName(strings[54] + newLayer.getIdentity() + strings[60] + this.incremental.getIncrementalID() + "");
         // Time and received byte count are sampled just before the producer starts, so the logged
         // server rate covers streaming only.
         processStartMS = System.currentTimeMillis();
         processStartServerBytesReceived = this.agentSocket.getBytesReceived();
         producer.start();
         BlockEntry newEntry = new BlockEntry();
         BlockPointer newAddress = new BlockPointer();
         RecordAddress freeAddress = new RecordAddress();
         // Example: with base 0 and weight 100, the first report is 10.
         double progressBeforeEncryption = (double)this.progressBase + (double)this.partitionWeight * BLOCK_PROGRESS_RATIO;
         this.reportProgress((int)progressBeforeEncryption);
         this.progressCounter = 0;
         this.lastProgressBlock = 0L;

         // Runs until the queue tells the consumer to stop. Each poll waits at most 500 ms so
         // interrupts are checked between polls, and a null poll just loops. An interrupted poll
         // is retried when loopFlag is zero and ends the inner loop otherwise.
         while(!queue.consumerShouldStop()) {
            DataBlock db = null;
            long dequeueStartMS = System.currentTimeMillis();

            while(db == null && !queue.consumerShouldStop()) {
               this.taskSignal.checkInterrupt();

               try {
                  db = (DataBlock)queue.poll(500L);
                  continue;
               } catch (InterruptedException e) {
                  if (loopFlag == 0) {
                     continue;
                  }
               }

               break;
            }

            // Accumulates time spent waiting for blocks, which is logged at the end as dequeue
            // time.
            totalDequeueMS += System.currentTimeMillis() - dequeueStartMS;
            if (db != null) {
               try {
                  newAddress.reset();
                  freeAddress.reset();
                  // A block the producer flagged as an error aborts the partition.
                  if (db.isError()) {
                     throw new FileLayerException(strings[53]);
                  }

                  // Each block goes through four steps in order: write the entry to get
                  // newAddress, map the offset to it in the new index, store the data through the
                  // free list writer to get freeAddress, then link the entry to that data with
                  // writeAddress. After each of the two middle steps, newAddress is compared with
                  // its saved copy, and any change aborts the run.
                  db.copyTo(newEntry);
                  newEntry.setIncrementalId(this.incremental.getIncrementalID());
                  oW.writeEntry(newAddress, newEntry);
                  if (log.isTraceEnabled()) {
                     log.trace(strings[63] + db.getOffset() + strings[81] + newAddress.offset + strings[58] + newAddress.length + "");
                  }

                  newAddress.copyTo(address);
                  newIdx.markSame(db.getOffset(), newAddress);
                  if (!newAddress.isSameAs(address)) {
                     throw new FileLayerException(strings[52]);
                  }

                  newAddress.copyTo(address);
                  // The free list writer must return status 1. Any other value aborts, with the
                  // status in the message.
                  int writeStatus = newFreeW.write(freeAddress, newAddress, db.getEncryptedSize(), db.getFlags(), db.getData());
                  if (writeStatus != 1) {
                     throw new ServerException(strings[74] + writeStatus);
                  }

                  if (!newAddress.isSameAs(address)) {
                     throw new FileLayerException(strings[62]);
                  }

                  oW.writeAddress(newAddress, freeAddress);
                  if (log.isTraceEnabled()) {
                     log.trace(strings[65] + db.getOffset() + strings[1]);
                  }

                  ++totalBlocksRead;
                  ++this.progressCounter;
                  // Example: base 0, weight 100, blockCount 1000000, and the 20th block sits at
                  // offset 500000. The report is 10 + 0.5 × 85 = 52.5, sent as 52.
                  if (this.progressCounter == PROGRESS_UPDATE_INTERVAL && db.getOffset() > this.lastProgressBlock) {
                     this.lastProgressBlock = db.getOffset();
                     double progress = progressBeforeEncryption + (double)this.lastProgressBlock / this.blockCount * ((double)this.partitionWeight - (double)this.partitionWeight * (0.05D + 0.1D));
                     this.reportProgress((int)progress);
                     this.progressCounter = 0;
                  }
               } finally {
                  // The block goes back to the pool even when writing it failed, so the producer
                  // is not left waiting on an exhausted pool. A failure to return it is only
                  // logged.
                  try {
                     pool.returnObject(db);
                  } catch (Throwable e) {
                     log.error(strings[79], e);
                  }
               }
            }

            if (loopFlag != 0) {
               break;
            }
         }

         // Waits for the producer thread to end, 500 ms at a time with interrupt checks, before
         // using its results or reading more from the socket.
         while(producer.isAlive()) {
            this.taskSignal.checkInterrupt();

            try {
               producer.join(500L);
               continue;
            } catch (InterruptedException e) {
               if (loopFlag == 0) {
                  continue;
               }
            }

            break;
         }

         // Rethrows any error the producer recorded, so failures on the network thread fail the
         // partition here.
         producer.throwExceptionIfError();
         processStopServerBytesReceived = this.agentSocket.getBytesReceived();
         processStopMS = System.currentTimeMillis();
         this.taskSignal.checkInterrupt();
         if (log.isDebugEnabled()) {
            log.debug(strings[61]);
         }

         // The agent sends a fixed 56-byte header, the same size that runIncrementalProtocol sends
         // at the start. It is written with PartitionFileLayer.writeHeader for this incremental.
         byte[] serverBytePastFreeListBytes = new byte[56];
         this.agentProtocol.readBytes(serverBytePastFreeListBytes);
         PartitionFileLayer.writeHeader(this.incremental, serverBytePastFreeListBytes);
         // The second verified payload is the bitmap that is loaded into TwinBlockFilter below.
         byte[] bytePastFreeListBytes = this.receiveVerifiedBytes();
         // MySQL statuses arrive in the order the instances were sent, and entry i updates element
         // i of mysqlIncrementals. A count larger than the list therefore throws
         // IndexOutOfBoundsException.
         if (this.agentSocket.hasTrueAttribute(65546L) && this.agentSocket.getHost().isLinuxHost()) {
            try {
               this.agentProtocol.readMessageCode();
            } catch (CryptoException e) {
               throw new ServerException(e);
            }

            long mysqlIncrementalCount = this.agentProtocol.readUInt32();

            for(int i = 0; (long)i < mysqlIncrementalCount; ++i) {
               ((MYSQLIncremental)this.mysqlIncrementals.get(i)).setStatus(this.agentProtocol.readUInt32());
               if (loopFlag != 0) {
                  break;
               }
            }
         }

         // A closing message goes only to agents whose socket reports attribute 65539.
         if (this.agentSocket.hasTrueAttribute(65539L)) {
            this.agentSocket.sendMessage(3790072053L);
         }

         // Setting the field to null keeps the finally block from disconnecting a second time.
         this.agentSocket.disconnect();
         this.agentSocket = null;
         TwinBlockFilter freeList;
         try {
            // Sized to blockCount cast to int, then filled with the bitmap bytes.
            freeList = new TwinBlockFilter((int)this.blockCount);
         } catch (UtilException e) {
            throw new ServerException(e);
         }

         freeList.writeBytes(bytePastFreeListBytes, bytePastFreeListBytes.length);
         // One empty DataBlock is reused for every offset; only its offset changes between calls.
         DataBlock db = new DataBlock();
         db.flag = true;
         db.size = 0;
         db.error = false;
         db.data = null;

         // Each offset from 0 to blockCount − 1 that the bitmap marks valid is handed to
         // markUnchangedBlock, together with the newAddress left by the streaming loop.
         for(int i = 0; (long)i < this.blockCount; ++i) {
            if (freeList.isValidOffset((long)i)) {
               db.offset = i;
               this.markUnchangedBlock(partition, db, newAddress, oW, newIdx, oIdx);
               ++totalBlocksWritten;
            }

            if (loopFlag != 0) {
               break;
            }
         }

         // Dumps the free list writer's journal only when debug logging is on.
         if (log.isDebugEnabled()) {
            StorageLogUtil.log(newFreeW.getJournal(), log, 50);
         }

         // The new index is saved only when every step above succeeded. On failure it is released
         // without being saved.
         newIdx.save();
      } finally {
         if (queue != null) {
            queue.setMustStop(true);
         }

         if (this.agentSocket != null) {
            try {
               this.agentSocket.disconnect();
            } catch (Throwable e) {
               log.error(strings[59], e);
            }

            this.agentSocket = null;
         }

         if (pool != null) {
            try {
               pool.close();
            } catch (Throwable e) {
               log.error(strings[67], e);
            }
         }

         if (oW != null) {
            try {
               oW.close();
            } catch (Throwable e) {
               log.error(strings[49], e);
            }
         }

         if (newFreeW != null) {
            try {
               newFreeW.close();
            } catch (Throwable e) {
               log.error(strings[57], e);
            }
         }

         if (newIdx != null && newLayer != null) {
            try {
               newLayer.getWriter().release(newIdx);
            } catch (Throwable e) {
               log.error(strings[66], e);
            }
         }

         if (!this.incremental.isSeed() && oIdx != null && newLayer != null) {
            try {
               newLayer.getWriter().release(oIdx);
            } catch (Throwable e) {
               log.error(strings[69], e);
            }
         }

         if (newLayer != null) {
            try {
               FileLayerCache.getInstance().release(newLayer);
            } catch (Throwable e) {
               log.error(strings[56], e);
            }
         }

      }

      // Reached only when the try block finished, so producer and the timing values are set.
      this.incremental.setDirtyBytes(producer.getTotalBytesOfBlockDataRead());
      this.incremental.setIncrementalFinished(true);
      long processTimeMS = System.currentTimeMillis() - partitionStartTime;
      // A zero duration is raised to 1 ms so the rate divisions below never divide by zero.
      if (processTimeMS == 0L) {
         ++processTimeMS;
      }

      long processTimeServerMS = processStopMS - processStartMS;
      if (processTimeServerMS == 0L) {
         ++processTimeServerMS;
      }

      long actualServerBytes = processStopServerBytesReceived - processStartServerBytesReceived;
      // Example: 10485760 bytes over 2000 ms is 10485760 / 2.0 = 5242880 bytes per second.
      double actualBytesPerSecond = (double)actualServerBytes / ((double)processTimeServerMS / 1000.0D);
      double actualBlocksPerSecond = producer.getBlocksPerSecond();
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[64] + totalBlocksRead + strings[71] + totalBlocksWritten + strings[1]));
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[55] + Quota.getFriendlyString(producer.getTotalBytesOfBlockDataRead()) + strings[50]));
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[72] + totalDequeueMS + strings[76]));
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[82] + producer.getQueueWaitTime() + strings[76]));
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[75] + Quota.getFriendlyBPSString(actualBytesPerSecond) + ""));
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[70] + Quota.getFriendlyBlockPerSecondString(actualBlocksPerSecond) + ""));
   }

   /**
    * Fills every blockInfos slot once, so later copies reuse these objects.
    */
   private void initBlockBuffers() {
      int loopFlag = loopGuard;

      for(int i = 0; i < BATCH_BLOCKS; ++i) {
         this.blockInfos[i] = new BlockEntry();
         if (loopFlag != 0) {
            break;
         }
      }

   }

   /**
    * Packs the first maxServerResendRequests entries of blockInfos into sendBytes, hashes the
    * packed bytes and sends the batch with its count. The batch and digest are sent up to
    * RETRY_COUNT times until the agent acknowledges; the resend reply leads to another try, and
    * any other reply fails. Returns the entry count, or 0 without sending anything when the count
    * is not positive. Example: three entries fill 60 bytes.
    */
   private int sendBlockBatch(int maxServerResendRequests) throws ServerException, InterruptedException {
      int loopFlag = loopGuard;
      int serverCnt = 0;
      int resendCnt = 0;
      boolean successfulBatch = false;
      this.taskSignal.checkInterrupt();
      this.sendBuffer.clear();
      this.digester.reset();
      // A count of zero or less sends nothing. That happens when the final flush in transferBlocks
      // has no entries left.
      if (maxServerResendRequests > 0) {
         int i = 0;

         // each entry is a 4-byte file number followed by its 16-byte record hash
         while(i < maxServerResendRequests) {
            try {
               ByteUtil.writeUInt32(this.sendBytes, serverCnt, this.blockInfos[i].getFileNumber());
            } catch (UtilException e) {
               throw new ServerException(e);
            }

            serverCnt += 4;
            System.arraycopy(this.blockInfos[i].getRecordHash(), 0, this.sendBytes, serverCnt, 16);
            serverCnt += 16;
            if (log.isTraceEnabled()) {
               log.trace(strings[102] + this.blockInfos[i].getFileNumber() + strings[99] + ByteUtil.toHex(this.blockInfos[i].getRecordHash()) + strings[1]);
            }

            ++i;
            if (loopFlag != 0) {
               break;
            }
         }

         // The buffer is limited to the packed length, so only the filled bytes are hashed and
         // sent; 10239 entries give 204780 bytes.
         this.sendBuffer.position(0);
         this.sendBuffer.limit(serverCnt);
         this.digester.update(this.sendBytes, 0, serverCnt);
         this.digestBuffer.clear();

         try {
            // The result goes into digestBytes, which digestBuffer wraps.
            this.digester.digest(this.digestBytes, 0, 16);
         } catch (DigestException e) {
            throw new ServerException(e);
         }

         // The header code and entry count go out once; a retry repeats only the payload, marker
         // and digest.
         this.agentSocket.writeUInt32(3790072128L);
         this.agentSocket.writeUInt32(i);

         while(resendCnt < RETRY_COUNT) {
            ++resendCnt;
            // Both buffers are reset to position zero before each attempt, so every retry sends
            // the complete batch and all 16 digest bytes.
            this.sendBuffer.position(0);
            this.digestBuffer.rewind();
            this.agentSocket.writeBuffer(this.sendBuffer);
            this.agentSocket.writeUInt32(3790072129L);
            this.agentSocket.writeBuffer(this.digestBuffer);
            // A reply other than the acknowledgement or the resend request ends the batch with an
            // error. The resend request logs a warning and loops.
            long reply = this.agentSocket.readMessageCode();
            if (reply == 3790072130L) {
               successfulBatch = true;
               if (loopFlag == 0) {
                  break;
               }
            }

            if (reply != 3790072561L) {
               throw new ServerException(strings[3] + reply + strings[1]);
            }

            log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[100]));
            if (loopFlag != 0) {
               break;
            }
         }

         // After three attempts without an acknowledgement the task fails, and the message names
         // the attempt count.
         if (!successfulBatch) {
            throw new ServerException(strings[103] + resendCnt + strings[101]);
         }

         return i;
      } else {
         return 0;
      }
   }

   /**
    * Sends the agent the previous incremental's records. After the start code and init, it sends
    * the index's data length and BATCH_BLOCKS. It then walks every slot of oIdx with a cursor,
    * reads each present block's entry through oW's reader and queues it in blockInfos for
    * sendBlockBatch. Corrupt entries are counted and skipped. It ends by checking the total sent
    * and sending an end code, and the reader is closed in any case.
    */
   private void transferBlocks(BlockWriter oW, IndexedRecordFile oIdx, Partition partition) throws ServerException, InterruptedException {
      int loopFlag = loopGuard;
      long totalTransmittedBlocks = 0L;
      long totalBadBlocks = 0L;
      int serverIndex = 0;
      BlockPointer address = new BlockPointer();
      BlockEntry newEntry = new BlockEntry();
      RecordAddress freeAddress = new RecordAddress();
      BlockReader reader = oW.getReader();

      try {
         this.agentSocket.writeUInt32(3790071281L);
         log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[105]));
         this.agentProtocol.writeInit();
         // The slot count of the previous index bounds the cursor walk. Slots for which readBlock
         // returns false are skipped.
         long oIdxSize = oIdx.getDataLength();
         this.agentProtocol.sendMessage(3790072132L);
         this.agentProtocol.writeUInt32(oIdxSize);
         this.agentProtocol.sendMessage(BATCH_BLOCKS);
         this.agentProtocol.flush();
         IndexCursor oCur = oIdx.createCursor();
         log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[108]));

         for(long i = 0L; i < oIdxSize; ++i) {
            if (oIdx.readBlock(oCur, address)) {
               // The batch is sent before a slot at index BATCH_BLOCKS − 1 would be filled, so
               // each full batch carries 10239 entries. For example, 25000 entries go out as
               // 10239, 10239 and 4522.
               if (serverIndex + 1 == BATCH_BLOCKS) {
                  totalTransmittedBlocks += (long)this.sendBlockBatch(serverIndex);
                  serverIndex = 0;
               }

               try {
                  reader.read(address, newEntry, freeAddress);
                  newEntry.copyTo(this.blockInfos[serverIndex]);
                  ++serverIndex;
               } catch (CorruptBlockException e) {
                  if (partition.getFSType() != 4) {
                     log.warn(strings[104] + newEntry.getFileNumber() + strings[1]);
                  }

                  ++totalBadBlocks;
               }
            }

            if (loopFlag != 0) {
               break;
            }
         }

         // Sends whatever is left; an empty remainder sends nothing.
         totalTransmittedBlocks += (long)this.sendBlockBatch(serverIndex);
         // Every record must have been sent or counted as corrupt. Example: 50000 records with 2
         // corrupt must send 49998, otherwise the transfer fails.
         if (totalTransmittedBlocks != oIdx.getRecordCount() - totalBadBlocks) {
            throw new ServerException(strings[111] + totalTransmittedBlocks + strings[110] + oIdx.getRecordCount() + strings[109]);
         }

         this.agentSocket.writeUInt32(3790072127L);
         log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[107]));
      } finally {
         // Closes the reader obtained from oW; oW itself is closed later by backupPartition.
         if (reader != null) {
            try {
               reader.close();
            } catch (Throwable e) {
               log.error(strings[106], e);
            }
         }
      }
   }

   /**
    * Asks the agent for a payload, reads its length and bytes, hashes them and reads the reply.
    * The code that doWork writes after a ServerException fails at once, as does any reply other
    * than the expected one. On the expected reply, the agent's 16-byte hash follows, and the data
    * is returned if it matches. A mismatch logs a warning and, while loopFlag is zero, requests
    * the payload again with a fresh digest.
    */
   private byte[] receiveVerifiedBytes() throws ServerException {
      int loopFlag = loopGuard;
      byte[] receivedHash = new byte[16];
      byte[] data;

      do {
         // Reset first because the digester is shared with sendBlockBatch and may hold leftover
         // state.
         this.digester.reset();
         this.agentSocket.sendMessage(3790072049L);
         // The length arrives as an unsigned 32-bit value and must fit an int before the array is
         // allocated.
         int length = this.checkedLength(this.agentSocket.readUInt32());
         if (log.isDebugEnabled()) {
            log.debug(strings[2] + length + strings[1]);
         }

         data = new byte[length];
         ByteBuffer bb = ByteBuffer.wrap(data);
         this.agentSocket.readBuffer(bb);
         if (log.isDebugEnabled()) {
            log.debug(strings[0] + data[0]);
         }

         this.digester.update(data, 0, length);
         byte[] computedHash = this.digester.digest();

         try {
            this.agentProtocol.readMessageCode();
         } catch (CryptoException e) {
            throw new ServerException(e);
         }

         long reply = this.agentProtocol.readUInt32();
         if (reply == 3790071283L) {
            throw new ServerException(strings[5]);
         }

         if (reply != 3790072050L) {
            throw new ServerException(strings[3] + reply + strings[1]);
         }

         this.agentProtocol.readBytes(receivedHash);
         if (Arrays.equals(receivedHash, computedHash)) {
            return data;
         }

         log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[4]));
      } while(loopFlag == 0);

      return data;
   }

   /**
    * Rejects lengths outside 0 to Integer.MAX_VALUE before they become array sizes. Example:
    * 2147483647 passes, while 2147483648, which a 32-bit unsigned read can return, throws instead
    * of wrapping to a negative int.
    */
   private int checkedLength(long length) throws ServerException {
      if (length < 0L || length > (long)Integer.MAX_VALUE) {
         throw new ServerException("Invalid data length " + length);
      }

      return (int)length;
   }

   /**
    * Reads one XML document per MySQL instance from the agent. It overwrites three elements under
    * the root with the instance's MySQL data directory, InnoDB data directory and InnoDB log
    * directory. The result is stored in a file in the set's storage directory, behind a header
    * holding the set ID, incremental ID and device type. Parse and serialization errors end the
    * backup, while a failure writing the file only flags that instance with 1 and logs it.
    */
   private void writeMysqlConfigs() throws ServerException {
      int loopFlag = loopGuard;
      HeaderFileLayer layer = null;
      BackingFile file = null;

      try {
         this.agentProtocol.readMessageCode();
         // Entry i of the count is matched to element i of mysqlIncrementals, so the agent must
         // send documents in the order sendMysqlInstances used.
         long mysqlIncrementalCount = this.agentProtocol.readUInt32();

         for(int i = 0; (long)i < mysqlIncrementalCount; ++i) {
            InputStream bais = null;
            MYSQLIncremental mysqlIncremental = (MYSQLIncremental)this.mysqlIncrementals.get(i);
            this.agentProtocol.readMessageCode();
            // Each document is length-prefixed, and checkedLength guards the size before
            // allocation.
            byte[] msg = new byte[this.checkedLength(this.agentProtocol.readUInt32())];
            this.agentProtocol.readBytes(msg);

            HeaderBuffer buffer;
            try {
               bais = new ByteArrayInputStream(msg);
               DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
               // External general entities, external parameter entities and external DTD loading
               // are turned off, so parsing reads only the bytes of the received document.
               factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
               Document doc = factory.newDocumentBuilder().parse(bais);
               // normalize merges adjacent text nodes before any element is changed.
               doc.getDocumentElement().normalize();
               XmlDocumentHelper xmldoc = new XmlDocumentHelper(doc);
               xmldoc.setElementValue(XmlDocumentHelper.rootTag, strings[93], mysqlIncremental.getMysqlInstance().getMysqlDataDir());
               xmldoc.setElementValue(XmlDocumentHelper.rootTag, strings[83], mysqlIncremental.getMysqlInstance().getInnoDataDir());
               xmldoc.setElementValue(XmlDocumentHelper.rootTag, strings[86], mysqlIncremental.getMysqlInstance().getInnoLogDir());
               // The serialized document is copied into a HeaderBuffer of exactly its length for
               // writeBlock.
               buffer = new HeaderBuffer(xmldoc.toBytes().length);
               System.arraycopy(xmldoc.toBytes(), 0, buffer.getBytes(), 0, xmldoc.toBytes().length);
            } catch (ParserConfigurationException e) {
               throw new ServerException(strings[87], e);
            } catch (SAXException e) {
               throw new ServerException(strings[89], e);
            } catch (IOException e) {
               throw new ServerException(strings[90], e);
            } catch (TransformerException e) {
               throw new ServerException(strings[84], e);
            } finally {
               if (bais != null) {
                  try {
                     bais.close();
                  } catch (IOException ignored) {
                  }
               }

            }

            // Everything from finding the directory to writing the block sits inside a catch of
            // Throwable, so these failures flag only this instance and the loop goes on.
            try {
               File dir;
               try {
                  // A failed storage directory lookup is logged with the set ID and rethrown to
                  // the flagging catch below.
                  dir = PartitionFileLayer.getStorageDirectory(this.host, this.set, this.set.getStorageDisk(), true);
               } catch (FileLayerException e) {
                  log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[88] + this.host.getActiveSetID() + strings[1]));
                  log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), e.getMessage()));
                  throw e;
               }

               File configFile;
               try {
                  configFile = new File(dir, mysqlIncremental.getFileName() + strings[97]);
               } catch (NullPointerException e) {
                  throw new ServerException(strings[95], e);
               }

               try {
                  // The header is written first, then the document as one block. The layer and
                  // backing file are released in the finally block whether or not the write
                  // succeeds.
                  file = new BackingFile(configFile, strings[96], false);
                  layer = new HeaderFileLayer(file);
                  layer.writeHeader(this.incremental.getSet().getSetID(), this.incremental.getIncrementalID(), this.incremental.getDevice().getDeviceType(), this.quotaManager);
                  if (log.isDebugEnabled()) {
                     log.debug(strings[92] + layer.getBytes() + strings[98] + layer.getDataOffset() + "");
                  }

                  layer.writeBlock(buffer, this.quotaManager);
               } catch (FileLayerException e) {
                  // A null message becomes an empty string, so the wrapper's message never
                  // contains the text null.
                  String message = e.getMessage();
                  if (message == null) {
                     message = "";
                  }

                  throw new ServerException(strings[94] + message, e);
               } finally {
                  if (layer != null) {
                     layer.release();
                  }

                  if (file != null) {
                     file.close();
                  }

               }
            } catch (Throwable e) {
               mysqlIncremental.setFlags(1);
               log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[91] + mysqlIncremental.getMysqlInstance().getDescription() + strings[85] + e.getMessage()), e);
            }

            if (loopFlag != 0) {
               break;
            }
         }
      } catch (CryptoException e) {
         throw new ServerException(e);
      }
   }

   /**
    * Sends the instance count, then for each instance its user, password, socket type, port and
    * socket path. Strings go as length() followed by getBytes() in the platform default charset.
    * The port is sent as its decimal string, so 3306 goes as 4 followed by those four characters.
    * The order must match what writeMysqlConfigs and the status read expect back.
    */
   private void sendMysqlInstances() throws ServerException {
      int loopFlag = loopGuard;
      if (this.mysqlIncrementals.size() > 0) {
         log.info(strings[34] + this.mysqlIncrementals.size() + strings[35]);
      }

      this.agentProtocol.sendMessage(this.mysqlIncrementals.size());

      for(int i = 0; i < this.mysqlIncrementals.size(); ++i) {
         log.info(strings[36]);
         MYSQLInstance mysqlInstance = ((MYSQLIncremental)this.mysqlIncrementals.get(i)).getMysqlInstance();
         this.agentProtocol.sendMessage(mysqlInstance.getMysqlUser().length());
         this.agentProtocol.sendMessage(mysqlInstance.getMysqlUser().getBytes());
         this.agentProtocol.sendMessage(mysqlInstance.getMysqlPass().length());
         this.agentProtocol.sendMessage(mysqlInstance.getMysqlPass().getBytes());
         this.agentProtocol.sendMessage(mysqlInstance.getSocketType());
         this.agentProtocol.sendMessage(Integer.toString(mysqlInstance.getMysqlPort()).length());
         this.agentProtocol.sendMessage(Integer.toString(mysqlInstance.getMysqlPort()).getBytes());
         this.agentProtocol.sendMessage(mysqlInstance.getMysqlSocket().length());
         this.agentProtocol.sendMessage(mysqlInstance.getMysqlSocket().getBytes());
         if (loopFlag != 0) {
            break;
         }
      }

   }

   /**
    * Opens the conversation for one partition. It sends the start code, incremental count, device
    * path, the set's compression and encryption settings and a 56-byte header, then extras that
    * depend on socket attributes. It requires protocol ID 4 and an accepted reply, may write MySQL
    * configs, and serves at most one block transfer request, never for a seed. Finally it reads
    * the stream count, block size, block count and possibly the mount point, and saves them on the
    * partition.
    */
   private void runIncrementalProtocol(Partition partition, BlockWriter oW, IndexedRecordFile oIdx) throws ServerException, InterruptedException, InvalidArgumentException {
      int loopFlag = loopGuard;
      boolean transferredBlocks = false;
      byte[] partitionHeaderBytes = null;
      boolean sentPartitionHeader = true;
      this.taskSignal.checkInterrupt();
      this.agentProtocol.writeInit();
      this.agentProtocol.sendMessage(3790072046L);
      this.agentProtocol.sendMessage(this.incremental.getIncrementalCount());
      // The device path is sent as its length followed by its bytes.
      this.agentProtocol.sendMessage(this.incremental.getDevice().getDevicePath().length());
      this.agentProtocol.sendMessage(this.incremental.getDevice().getDevicePath().getBytes());
      this.agentProtocol.sendMessage(this.incremental.getSet().getCompressionType());
      this.agentProtocol.sendMessage(this.incremental.getSet().getCompressionLevel());
      this.agentProtocol.sendMessage(this.incremental.getSet().getEncryptionType());
      this.agentProtocol.sendMessage(0L);
      this.agentProtocol.sendMessage(0L);
      // A non-seed sends the header that PartitionFileLayer.readHeader returns for this
      // incremental. If that read fails, the cause is logged and a 56-byte zero array is sent
      // instead. A seed always sends the zero array.
      if (!this.incremental.isSeed()) {
         try {
            partitionHeaderBytes = PartitionFileLayer.readHeader(this.incremental);
         } catch (FileLayerException e) {
            sentPartitionHeader = false;
            log.info(strings[41] + e.getMessage());
         }
      } else {
         sentPartitionHeader = false;
      }

      if (sentPartitionHeader) {
         this.agentProtocol.sendMessage(partitionHeaderBytes);
         if (loopFlag != 0) {
            this.agentProtocol.sendMessage(new byte[56]);
         }
      } else {
         this.agentProtocol.sendMessage(new byte[56]);
      }

      // The file system type and the MySQL instance list are each sent only when the socket
      // reports the matching attribute (65548 and 65546) on a Linux host.
      if (this.agentSocket.hasTrueAttribute(65548L) && this.agentSocket.getHost().isLinuxHost()) {
         this.agentProtocol.sendMessage(partition.getFSType());
      }

      if (this.agentSocket.hasTrueAttribute(65546L) && this.agentSocket.getHost().isLinuxHost()) {
         this.sendMysqlInstances();
      }

      // Flushed before waiting, so the whole opening reaches the agent before the reply is read.
      this.agentProtocol.flush();
      this.taskSignal.checkInterrupt();

      try {
         this.agentProtocol.readMessageCode();
      } catch (CryptoException e) {
         throw new ServerException(e);
      }

      this.taskSignal.checkInterrupt();
      // Any protocol ID other than 4 is refused before the reply code is read.
      if (this.agentProtocol.getProtocolId() != 4) {
         throw new ServerException(strings[40]);
      } else {
         long reply = this.agentProtocol.readUInt32();
         // Two specific reply codes each fail with their own message, and any reply other than the
         // accepted code fails as unexpected.
         if (reply == 3790071286L) {
            throw new ServerException(strings[43]);
         } else if (reply == 3790071280L) {
            throw new ServerException(strings[48]);
         } else if (reply != 3790071281L) {
            throw new ServerException(strings[3] + reply + strings[1]);
         } else {
            // Config documents are read before the transfer loop, and only when attribute 65547 is
            // set on a Linux host.
            if (this.agentSocket.hasTrueAttribute(65547L) && this.agentSocket.getHost().isLinuxHost()) {
               this.writeMysqlConfigs();
            }

            long transferOperationOpcode;
            // Reads opcodes until one is not a transfer request. The code doWork writes after a
            // ServerException fails immediately. A transfer request fails for a seed, which has no
            // previous index, or when blocks were already transferred; otherwise it runs
            // transferBlocks once.
            do {
               try {
                  this.agentProtocol.readMessageCode();
               } catch (CryptoException e) {
                  throw new ServerException(e);
               }

               transferOperationOpcode = this.agentProtocol.readUInt32();
               if (transferOperationOpcode == 3790071283L) {
                  throw new ServerException(strings[47]);
               }

               if (transferOperationOpcode != 3790072126L) {
                  break;
               }

               if (this.incremental.isSeed()) {
                  throw new ServerException(strings[46]);
               }

               if (transferredBlocks) {
                  throw new ServerException(strings[45]);
               }

               this.transferBlocks(oW, oIdx, partition);
               transferredBlocks = true;
            } while(loopFlag == 0);

            // The opcode that ended the loop must be the message carrying stream count and
            // geometry; any other opcode fails as unexpected.
            if (transferOperationOpcode == 3790072047L && loopFlag == 0) {
               this.taskSignal.checkInterrupt();
               this.streamCount = (int)this.agentProtocol.readUInt32();
               log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[37] + this.streamCount + strings[44]));
               this.blockSize = (int)this.agentProtocol.readUInt32();
               log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[39] + this.blockSize + strings[1]));
               this.blockCount = this.agentProtocol.readLong();
               log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[38] + this.blockCount + strings[44]));
               // Partition size is blockCount × blockSize in long arithmetic; 262144 blocks of
               // 4096 bytes give 1073741824.
               partition.setSize(this.blockCount * this.blockSize);
               if (this.agentSocket.hasTrueAttribute(65542L)) {
                  this.deviceMountPoint = this.agentProtocol.readString();
                  log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[42] + this.deviceMountPoint + strings[1]));
                  partition.setDeviceMountPoint(this.deviceMountPoint);
               }

               // Saved before progress is reported, so the new size and mount point persist even
               // if streaming later fails.
               partition.save();
               this.taskSignal.checkInterrupt();
               // Example: base 50 and weight 50 give 52.5, reported as 52.
               this.reportProgress((int)((double)this.progressBase + (double)this.partitionWeight * SETUP_PROGRESS_RATIO));
            } else {
               throw new ServerException(strings[3] + transferOperationOpcode + strings[1]);
            }
         }
      }
   }

   // Decodes the message table and sets up the logger.
   static {
      // Builds the 112-entry message table with a small state machine. Each pass takes the current
      // encoded text, XORs every character with one of five keys chosen by its position, interns
      // the result and stores it at the current index. The starting state -1 stores index 0, and
      // state n stores index n + 1. State 110 therefore stores the last entry, 111, then publishes
      // the array as strings and creates the logger.
      String[] all = new String[112];
      String[] target = all;
      int index = 0;
      String encoded = "";
      int state = -1;

      // Each pass restarts the character loop with pos at 0 for the text currently in encoded.
      nextString:
      while(true) {
         int current = state;
         char[] chars = encoded.toCharArray();
         int length = chars.length;
         int pos = 0;
         // For a one-character text, the first character is transformed before any length check.
         // Otherwise the length check comes first, and one character is transformed per turn until
         // pos reaches length.
         boolean checkLength = length != 1;

         while(true) {
            if (!checkLength) {
               char[] buffer = chars;
               int at = pos;

               while(true) {
                  char c = buffer[at];
                  int key;
                  // The key cycles with pos modulo 5, so characters five positions apart share a
                  // key.
                  switch(pos % 5) {
                  case 0:
                     key = 8;
                     break;
                  case 1:
                     key = 65;
                     break;
                  case 2:
                     key = 17;
                     break;
                  case 3:
                     key = 14;
                     break;
                  default:
                     key = 82;
                  }

                  buffer[at] = (char)(c ^ key);
                  ++pos;
                  if (length != 0) {
                     break;
                  }

                  buffer = chars;
                  at = length;
               }

               checkLength = true;
               continue;
            }

            // Once every character has been transformed, the interned string is stored and the
            // switch picks the next index and state.
            if (length <= pos) {
               String decoded = (new String(chars)).intern();
               switch(current) {
               // Each numbered case has the same shape: store at the current index, then set index
               // to the current state + 2 and state to the current state + 1 for the next pass.
               case 0:
                  target[index] = decoded;
                  target = all;
                  index = 2;
                  encoded = "";
                  state = 1;
                  continue nextString;
               case 1:
                  target[index] = decoded;
                  target = all;
                  index = 3;
                  encoded = "";
                  state = 2;
                  continue nextString;
               case 2:
                  target[index] = decoded;
                  target = all;
                  index = 4;
                  encoded = "";
                  state = 3;
                  continue nextString;
               case 3:
                  target[index] = decoded;
                  target = all;
                  index = 5;
                  encoded = "";
                  state = 4;
                  continue nextString;
               case 4:
                  target[index] = decoded;
                  target = all;
                  index = 6;
                  encoded = "";
                  state = 5;
                  continue nextString;
               case 5:
                  target[index] = decoded;
                  target = all;
                  index = 7;
                  encoded = "";
                  state = 6;
                  continue nextString;
               case 6:
                  target[index] = decoded;
                  target = all;
                  index = 8;
                  encoded = "";
                  state = 7;
                  continue nextString;
               case 7:
                  target[index] = decoded;
                  target = all;
                  index = 9;
                  encoded = "";
                  state = 8;
                  continue nextString;
               case 8:
                  target[index] = decoded;
                  target = all;
                  index = 10;
                  encoded = "";
                  state = 9;
                  continue nextString;
               case 9:
                  target[index] = decoded;
                  target = all;
                  index = 11;
                  encoded = "";
                  state = 10;
                  continue nextString;
               case 10:
                  target[index] = decoded;
                  target = all;
                  index = 12;
                  encoded = "";
                  state = 11;
                  continue nextString;
               case 11:
                  target[index] = decoded;
                  target = all;
                  index = 13;
                  encoded = "";
                  state = 12;
                  continue nextString;
               case 12:
                  target[index] = decoded;
                  target = all;
                  index = 14;
                  encoded = "";
                  state = 13;
                  continue nextString;
               case 13:
                  target[index] = decoded;
                  target = all;
                  index = 15;
                  encoded = "";
                  state = 14;
                  continue nextString;
               case 14:
                  target[index] = decoded;
                  target = all;
                  index = 16;
                  encoded = "";
                  state = 15;
                  continue nextString;
               case 15:
                  target[index] = decoded;
                  target = all;
                  index = 17;
                  encoded = "";
                  state = 16;
                  continue nextString;
               case 16:
                  target[index] = decoded;
                  target = all;
                  index = 18;
                  encoded = "";
                  state = 17;
                  continue nextString;
               case 17:
                  target[index] = decoded;
                  target = all;
                  index = 19;
                  encoded = "";
                  state = 18;
                  continue nextString;
               case 18:
                  target[index] = decoded;
                  target = all;
                  index = 20;
                  encoded = "";
                  state = 19;
                  continue nextString;
               case 19:
                  target[index] = decoded;
                  target = all;
                  index = 21;
                  encoded = "";
                  state = 20;
                  continue nextString;
               case 20:
                  target[index] = decoded;
                  target = all;
                  index = 22;
                  encoded = "";
                  state = 21;
                  continue nextString;
               case 21:
                  target[index] = decoded;
                  target = all;
                  index = 23;
                  encoded = "";
                  state = 22;
                  continue nextString;
               case 22:
                  target[index] = decoded;
                  target = all;
                  index = 24;
                  encoded = "";
                  state = 23;
                  continue nextString;
               case 23:
                  target[index] = decoded;
                  target = all;
                  index = 25;
                  encoded = "";
                  state = 24;
                  continue nextString;
               case 24:
                  target[index] = decoded;
                  target = all;
                  index = 26;
                  encoded = "";
                  state = 25;
                  continue nextString;
               case 25:
                  target[index] = decoded;
                  target = all;
                  index = 27;
                  encoded = "";
                  state = 26;
                  continue nextString;
               case 26:
                  target[index] = decoded;
                  target = all;
                  index = 28;
                  encoded = "";
                  state = 27;
                  continue nextString;
               case 27:
                  target[index] = decoded;
                  target = all;
                  index = 29;
                  encoded = "";
                  state = 28;
                  continue nextString;
               case 28:
                  target[index] = decoded;
                  target = all;
                  index = 30;
                  encoded = "";
                  state = 29;
                  continue nextString;
               case 29:
                  target[index] = decoded;
                  target = all;
                  index = 31;
                  encoded = "";
                  state = 30;
                  continue nextString;
               case 30:
                  target[index] = decoded;
                  target = all;
                  index = 32;
                  encoded = "";
                  state = 31;
                  continue nextString;
               case 31:
                  target[index] = decoded;
                  target = all;
                  index = 33;
                  encoded = "";
                  state = 32;
                  continue nextString;
               case 32:
                  target[index] = decoded;
                  target = all;
                  index = 34;
                  encoded = "";
                  state = 33;
                  continue nextString;
               case 33:
                  target[index] = decoded;
                  target = all;
                  index = 35;
                  encoded = "";
                  state = 34;
                  continue nextString;
               case 34:
                  target[index] = decoded;
                  target = all;
                  index = 36;
                  encoded = "";
                  state = 35;
                  continue nextString;
               case 35:
                  target[index] = decoded;
                  target = all;
                  index = 37;
                  encoded = "";
                  state = 36;
                  continue nextString;
               case 36:
                  target[index] = decoded;
                  target = all;
                  index = 38;
                  encoded = "";
                  state = 37;
                  continue nextString;
               case 37:
                  target[index] = decoded;
                  target = all;
                  index = 39;
                  encoded = "";
                  state = 38;
                  continue nextString;
               case 38:
                  target[index] = decoded;
                  target = all;
                  index = 40;
                  encoded = "";
                  state = 39;
                  continue nextString;
               case 39:
                  target[index] = decoded;
                  target = all;
                  index = 41;
                  encoded = "";
                  state = 40;
                  continue nextString;
               case 40:
                  target[index] = decoded;
                  target = all;
                  index = 42;
                  encoded = "";
                  state = 41;
                  continue nextString;
               case 41:
                  target[index] = decoded;
                  target = all;
                  index = 43;
                  encoded = "";
                  state = 42;
                  continue nextString;
               case 42:
                  target[index] = decoded;
                  target = all;
                  index = 44;
                  encoded = "";
                  state = 43;
                  continue nextString;
               case 43:
                  target[index] = decoded;
                  target = all;
                  index = 45;
                  encoded = "";
                  state = 44;
                  continue nextString;
               case 44:
                  target[index] = decoded;
                  target = all;
                  index = 46;
                  encoded = "";
                  state = 45;
                  continue nextString;
               case 45:
                  target[index] = decoded;
                  target = all;
                  index = 47;
                  encoded = "";
                  state = 46;
                  continue nextString;
               case 46:
                  target[index] = decoded;
                  target = all;
                  index = 48;
                  encoded = "";
                  state = 47;
                  continue nextString;
               case 47:
                  target[index] = decoded;
                  target = all;
                  index = 49;
                  encoded = "";
                  state = 48;
                  continue nextString;
               case 48:
                  target[index] = decoded;
                  target = all;
                  index = 50;
                  encoded = "";
                  state = 49;
                  continue nextString;
               case 49:
                  target[index] = decoded;
                  target = all;
                  index = 51;
                  encoded = "";
                  state = 50;
                  continue nextString;
               case 50:
                  target[index] = decoded;
                  target = all;
                  index = 52;
                  encoded = "";
                  state = 51;
                  continue nextString;
               case 51:
                  target[index] = decoded;
                  target = all;
                  index = 53;
                  encoded = "";
                  state = 52;
                  continue nextString;
               case 52:
                  target[index] = decoded;
                  target = all;
                  index = 54;
                  encoded = "";
                  state = 53;
                  continue nextString;
               case 53:
                  target[index] = decoded;
                  target = all;
                  index = 55;
                  encoded = "";
                  state = 54;
                  continue nextString;
               case 54:
                  target[index] = decoded;
                  target = all;
                  index = 56;
                  encoded = "";
                  state = 55;
                  continue nextString;
               case 55:
                  target[index] = decoded;
                  target = all;
                  index = 57;
                  encoded = "";
                  state = 56;
                  continue nextString;
               case 56:
                  target[index] = decoded;
                  target = all;
                  index = 58;
                  encoded = "";
                  state = 57;
                  continue nextString;
               case 57:
                  target[index] = decoded;
                  target = all;
                  index = 59;
                  encoded = "";
                  state = 58;
                  continue nextString;
               case 58:
                  target[index] = decoded;
                  target = all;
                  index = 60;
                  encoded = "";
                  state = 59;
                  continue nextString;
               case 59:
                  target[index] = decoded;
                  target = all;
                  index = 61;
                  encoded = "";
                  state = 60;
                  continue nextString;
               case 60:
                  target[index] = decoded;
                  target = all;
                  index = 62;
                  encoded = "";
                  state = 61;
                  continue nextString;
               case 61:
                  target[index] = decoded;
                  target = all;
                  index = 63;
                  encoded = "";
                  state = 62;
                  continue nextString;
               case 62:
                  target[index] = decoded;
                  target = all;
                  index = 64;
                  encoded = "";
                  state = 63;
                  continue nextString;
               case 63:
                  target[index] = decoded;
                  target = all;
                  index = 65;
                  encoded = "";
                  state = 64;
                  continue nextString;
               case 64:
                  target[index] = decoded;
                  target = all;
                  index = 66;
                  encoded = "";
                  state = 65;
                  continue nextString;
               case 65:
                  target[index] = decoded;
                  target = all;
                  index = 67;
                  encoded = "";
                  state = 66;
                  continue nextString;
               case 66:
                  target[index] = decoded;
                  target = all;
                  index = 68;
                  encoded = "";
                  state = 67;
                  continue nextString;
               case 67:
                  target[index] = decoded;
                  target = all;
                  index = 69;
                  encoded = "";
                  state = 68;
                  continue nextString;
               case 68:
                  target[index] = decoded;
                  target = all;
                  index = 70;
                  encoded = "";
                  state = 69;
                  continue nextString;
               case 69:
                  target[index] = decoded;
                  target = all;
                  index = 71;
                  encoded = "";
                  state = 70;
                  continue nextString;
               case 70:
                  target[index] = decoded;
                  target = all;
                  index = 72;
                  encoded = "";
                  state = 71;
                  continue nextString;
               case 71:
                  target[index] = decoded;
                  target = all;
                  index = 73;
                  encoded = "";
                  state = 72;
                  continue nextString;
               case 72:
                  target[index] = decoded;
                  target = all;
                  index = 74;
                  encoded = "";
                  state = 73;
                  continue nextString;
               case 73:
                  target[index] = decoded;
                  target = all;
                  index = 75;
                  encoded = "";
                  state = 74;
                  continue nextString;
               case 74:
                  target[index] = decoded;
                  target = all;
                  index = 76;
                  encoded = "";
                  state = 75;
                  continue nextString;
               case 75:
                  target[index] = decoded;
                  target = all;
                  index = 77;
                  encoded = "";
                  state = 76;
                  continue nextString;
               case 76:
                  target[index] = decoded;
                  target = all;
                  index = 78;
                  encoded = "";
                  state = 77;
                  continue nextString;
               case 77:
                  target[index] = decoded;
                  target = all;
                  index = 79;
                  encoded = "";
                  state = 78;
                  continue nextString;
               case 78:
                  target[index] = decoded;
                  target = all;
                  index = 80;
                  encoded = "";
                  state = 79;
                  continue nextString;
               case 79:
                  target[index] = decoded;
                  target = all;
                  index = 81;
                  encoded = "";
                  state = 80;
                  continue nextString;
               case 80:
                  target[index] = decoded;
                  target = all;
                  index = 82;
                  encoded = "";
                  state = 81;
                  continue nextString;
               case 81:
                  target[index] = decoded;
                  target = all;
                  index = 83;
                  encoded = "";
                  state = 82;
                  continue nextString;
               case 82:
                  target[index] = decoded;
                  target = all;
                  index = 84;
                  encoded = "";
                  state = 83;
                  continue nextString;
               case 83:
                  target[index] = decoded;
                  target = all;
                  index = 85;
                  encoded = "";
                  state = 84;
                  continue nextString;
               case 84:
                  target[index] = decoded;
                  target = all;
                  index = 86;
                  encoded = "";
                  state = 85;
                  continue nextString;
               case 85:
                  target[index] = decoded;
                  target = all;
                  index = 87;
                  encoded = "";
                  state = 86;
                  continue nextString;
               case 86:
                  target[index] = decoded;
                  target = all;
                  index = 88;
                  encoded = "";
                  state = 87;
                  continue nextString;
               case 87:
                  target[index] = decoded;
                  target = all;
                  index = 89;
                  encoded = "";
                  state = 88;
                  continue nextString;
               case 88:
                  target[index] = decoded;
                  target = all;
                  index = 90;
                  encoded = "";
                  state = 89;
                  continue nextString;
               case 89:
                  target[index] = decoded;
                  target = all;
                  index = 91;
                  encoded = "";
                  state = 90;
                  continue nextString;
               case 90:
                  target[index] = decoded;
                  target = all;
                  index = 92;
                  encoded = "";
                  state = 91;
                  continue nextString;
               case 91:
                  target[index] = decoded;
                  target = all;
                  index = 93;
                  encoded = "";
                  state = 92;
                  continue nextString;
               case 92:
                  target[index] = decoded;
                  target = all;
                  index = 94;
                  encoded = "";
                  state = 93;
                  continue nextString;
               case 93:
                  target[index] = decoded;
                  target = all;
                  index = 95;
                  encoded = "";
                  state = 94;
                  continue nextString;
               case 94:
                  target[index] = decoded;
                  target = all;
                  index = 96;
                  encoded = "";
                  state = 95;
                  continue nextString;
               case 95:
                  target[index] = decoded;
                  target = all;
                  index = 97;
                  encoded = "";
                  state = 96;
                  continue nextString;
               case 96:
                  target[index] = decoded;
                  target = all;
                  index = 98;
                  encoded = "";
                  state = 97;
                  continue nextString;
               case 97:
                  target[index] = decoded;
                  target = all;
                  index = 99;
                  encoded = "";
                  state = 98;
                  continue nextString;
               case 98:
                  target[index] = decoded;
                  target = all;
                  index = 100;
                  encoded = "";
                  state = 99;
                  continue nextString;
               case 99:
                  target[index] = decoded;
                  target = all;
                  index = 101;
                  encoded = "";
                  state = 100;
                  continue nextString;
               case 100:
                  target[index] = decoded;
                  target = all;
                  index = 102;
                  encoded = "";
                  state = 101;
                  continue nextString;
               case 101:
                  target[index] = decoded;
                  target = all;
                  index = 103;
                  encoded = "";
                  state = 102;
                  continue nextString;
               case 102:
                  target[index] = decoded;
                  target = all;
                  index = 104;
                  encoded = "";
                  state = 103;
                  continue nextString;
               case 103:
                  target[index] = decoded;
                  target = all;
                  index = 105;
                  encoded = "";
                  state = 104;
                  continue nextString;
               case 104:
                  target[index] = decoded;
                  target = all;
                  index = 106;
                  encoded = "";
                  state = 105;
                  continue nextString;
               case 105:
                  target[index] = decoded;
                  target = all;
                  index = 107;
                  encoded = "";
                  state = 106;
                  continue nextString;
               case 106:
                  target[index] = decoded;
                  target = all;
                  index = 108;
                  encoded = "";
                  state = 107;
                  continue nextString;
               case 107:
                  target[index] = decoded;
                  target = all;
                  index = 109;
                  encoded = "";
                  state = 108;
                  continue nextString;
               case 108:
                  target[index] = decoded;
                  target = all;
                  index = 110;
                  encoded = "";
                  state = 109;
                  continue nextString;
               case 109:
                  target[index] = decoded;
                  target = all;
                  index = 111;
                  encoded = "";
                  state = 110;
                  continue nextString;
               // The last state stores index 111 and leaves the loop instead of starting another
               // pass.
               case 110:
                  target[index] = decoded;
                  strings = all;
                  // The logger is created only here, so log stays null until the whole table has
                  // been built.
                  log = Logger.getLogger(IncrementalPartitionWorker.class.getName());
                  break nextString;
               // Reached only on the first pass, when state is -1. It stores index 0 and moves to
               // state 0 with index 1.
               default:
                  target[index] = decoded;
                  target = all;
                  index = 1;
                  encoded = "";
                  state = 0;
                  continue nextString;
               }
            }

            checkLength = false;
         }
      }
   }
}
