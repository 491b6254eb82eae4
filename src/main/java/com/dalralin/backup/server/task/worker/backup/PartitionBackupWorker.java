/*
 * Runs a server-side partition backup task: for each named partition of the host it creates an
 * incremental record, connects to the host's agent, agrees on settings, and streams the
 * partition's blocks into a block store. doWork drives the per-partition loop and calls
 * backupPartition, which first calls negotiateBackup (and, through it, sendBlocks,
 * sendMySQLInstances and receiveMySQLDumps) and then starts a NetProducer thread whose queued
 * blocks the calling thread writes into a BlockSequenceWriter. For a non-seed incremental, the
 * previous incremental's allocated blocks are sent to the agent in checksummed chunks during
 * negotiation. Connection, block geometry, quota and progress live in instance fields that
 * negotiateBackup fills and backupPartition reads, so negotiation must finish before a seed store
 * or the writer is opened. MySQL incrementals built for each partition get statuses from the agent
 * and afterwards are either flagged or handed to BlockSender.
 */
package com.dalralin.backup.server.task.worker.backup;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.blockstore.BlockDescriptor;
import com.dalralin.backup.server.filelayer.blockstore.BlockSequence;
import com.dalralin.backup.server.filelayer.blockstore.BlockSequenceWriter;
import com.dalralin.backup.server.filelayer.blockstore.BlockStore;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreRegistry;
import com.dalralin.backup.server.filelayer.blockstore.CompressionType;
import com.dalralin.backup.server.filelayer.blockstore.EncryptionType;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.blockstore.SqliteJDBCBlockStore;
import com.dalralin.backup.server.filelayer.header.HeaderBuffer;
import com.dalralin.backup.server.filelayer.header.HeaderFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BlockNavigator;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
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
import com.dalralin.backup.server.task.worker.BaseTaskWorker;
import com.dalralin.backup.server.task.worker.mysql.BlockSender;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ChecksumDigest;
import com.dalralin.util.ServerException;
import com.dalralin.util.Stopwatch;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Backs up each partition in partitionNames for the task's host into the host's active set, one
 * incremental per backed-up partition, and reports overall progress as 0 to 100 split evenly
 * across the partitions.
 */
public class PartitionBackupWorker extends BaseTaskWorker {

   /**
    * Message texts for log calls and exceptions, looked up by index and filled once by the static
    * block through decode.
    */
   private static final String[] STRINGS;

   static {
      // Each entry is XOR-encoded with a five character key and decoded once at class load.
      String[] encoded = {
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", ""
      };
      // Same length as the encoded table, so every index used by the code maps one to one onto an
      // entry.
      STRINGS = new String[encoded.length];
      for (int n = 0; n < encoded.length; n++) {
         STRINGS[n] = decode(encoded[n]);
      }
   }

   /**
    * XORs each character with one of five key values, picked by the character's index modulo 5, so
    * characters 0, 5 and 10 share one key value; running it twice on the same text gives the input
    * back. Interning makes equal results share a single String instance.
    */
   private static String decode(String value) {
      char[] chars = value.toCharArray();
      for (int n = 0; n < chars.length; n++) {
         int k;
         switch (n % 5) {
            case 0:
               k = 111;
               break;
            case 1:
               k = 15;
               break;
            case 2:
               k = 66;
               break;
            case 3:
               k = 125;
               break;
            default:
               k = 38;
               break;
         }
         chars[n] = (char) (chars[n] ^ k);
      }
      return new String(chars).intern();
   }

   /**
    * Plain log lines are written here, while task-scoped lines are wrapped in TaskLog4JMsg with
    * the task run ID.
    */
   private static Logger log = Logger.getLogger(PartitionBackupWorker.class.getName());
   /**
    * Upper bound used by sendBlocks to cut the previous incremental's blocks into chunks; it is
    * also sent to the agent so both sides agree on it.
    */
   public static final int MAX_BLOCKS_PER_CHUNK = 10240;
   /**
    * Attempts per chunk in sendBlockChunk before the transfer is given up.
    */
   public static final int MAX_RETRIES = 3;
   /**
    * The share of a partition's progress weight reached once negotiateBackup completes.
    */
   public static final double PROGRESS_BASE_FRACTION = 0.05;
   /**
    * Extra share of the partition weight added before block writing starts; the rest of the weight
    * after both fractions is spread over the block indexes.
    */
   public static final double PROGRESS_WRITE_FRACTION = 0.10;
   public static final double PROGRESS_READ_FRACTION = 0.05;
   
   /** How many blocks between progress reports. */
   public static final int PROGRESS_REPORT_INTERVAL = 20;
   /**
    * Partition primary keys, looked up one by one against the host in doWork; the list must not be
    * empty, because its size is used as a divisor.
    */
   protected Vector partitionNames;
   /**
    * Quota tracker for the active set, created in doWork and shared with receiveMySQLDumps and
    * BlockSender; disposed in doWork's finally block.
    */
   protected QuotaTracker quota;
   /**
    * Live agent connection for the current partition; backupPartition creates it and sets it back
    * to null once it has been disconnected, so cleanup code checks for null before using it.
    */
   protected AgentSocket agentSocket;
   protected AgentProtocol agentProtocol;
   protected Host host;
   protected Set set;
   protected Incremental incremental;
   protected Incremental lastIncremental;
   /**
    * Thread count, block size and block count announced by the agent at the end of
    * negotiateBackup; backupPartition uses them to size the queue, open a seed store and open the
    * writer.
    */
   protected int threadCount;
   protected int blockSize;
   protected long blockCount;
   /**
    * Mount point reported by agents at version 65542 or later; otherwise it stays null.
    */
   protected String deviceMountPoint = null;
   /**
    * Wraps the same array as digest, so a digest written into the array by sendBlockChunk can be
    * sent through this buffer without copying.
    */
   protected ByteBuffer digestBuffer;
   protected byte[] digest;
   /**
    * progressWeight is each partition's share of 100 and progressBase is where the current
    * partition's share starts; doWork sets both before backupPartition reports progress.
    */
   protected int progressWeight;
   protected int progressBase;
   
   /**
    * Highest block index reported so far, so progress never moves backwards when blocks arrive out
    * of order.
    */
   protected long maxBlockProgress;
   /**
    * Blocks written since the last progress report; a report is considered every
    * PROGRESS_REPORT_INTERVAL blocks.
    */
   protected int reportCounter;
   protected IncrementalGroup incrementalGroup;
   /**
    * MySQL incrementals for the current partition, rebuilt by createMySQLIncrementals for each
    * partition; their order matches the instance order sent to the agent and the order of the dump
    * results and statuses it returns.
    */
   protected transient List mysqlIncrementals;

   /**
    * The 16-byte digest array is created here once and reused for every chunk sent by
    * sendBlockChunk.
    */
   public PartitionBackupWorker(TaskSignal taskSignal, final TaskRun taskRun, Vector partitionNames, IncrementalGroup incrementalGroup) {
      super(taskSignal, taskRun);
      this.incrementalGroup = incrementalGroup;
      this.partitionNames = partitionNames;
      this.digest = new byte[16];
      this.digestBuffer = ByteBuffer.wrap(digest);
   }

   /**
    * Loads the host and its active set, then backs up each partition in turn, and after each one
    * marks the incremental finished and handles its MySQL incrementals. Any ServerException or
    * BlockStoreException has one fixed code written to the agent first if a connection is still
    * open, then it is rethrown as a ServerException. The quota is disposed and the agent
    * disconnected in every case.
    */
   @Override
   public void doWork() throws DirtyException, ServerException, InterruptedException {
      boolean codePatch0 = WorkerFlags.codePatch;
      // Counts partitions already handled, including skipped unsupported ones but not partitions
      // that were not found, and gives the partition's progress start.
      int x=0;
      try {
	      host = taskRun.getHost();
	      taskSignal.checkInterrupt();
	      try {
	         set = PeerClientFactory.getPeerClientFactory().
	            getSetPeerClient().doGetByPK(host.getActiveSetID(), host);
	      } catch (OMException e) {
	         ServerException se = new ServerException(STRINGS[58], e);
	         log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), se.getMessage()));
	         throw se;
	      } catch (OMNotFoundException e) {
	         ServerException se = new ServerException(
	            STRINGS[59]+host.getActiveSetID()+STRINGS[55], e);
	         log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), se.getMessage()));
	         throw se;
	      }
	
	      // The quota is created only once the set is known and covers all partitions of this run.
	      quota = new QuotaTracker(taskSignal, set);
	      taskSignal.checkInterrupt();
	
	      // Integer division, so weights round down: 3 partitions give 33 each, and progress tops
	      // out near 99 instead of 100.
	      progressWeight = 100 / partitionNames.size();
	      for (final Iterator it = partitionNames.iterator(); it.hasNext(); ) {
	         final String partitionName = (String)it.next();
	         taskSignal.checkInterrupt();
	         Partition partition;
	         try {
	            partition = PeerClientFactory.getPeerClientFactory().
	               getPartitionPeerClient().doGetByPK(partitionName, host);
	         } catch (OMException e) {
	            throw new ServerException(STRINGS[68]+
	               partitionName+STRINGS[3], e);
	         } catch (OMNotFoundException e) {
	            // A partition missing from the store is logged and skipped, and x is left
	            // unchanged, so the next partition takes over its progress slot.
	            log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(),
	               STRINGS[64]+partitionName+STRINGS[60]));
	            continue;
	         }
	
	         // Unsupported partition types are skipped, but x still advances, so their share of
	         // progress is simply passed over.
	         if (partition.isUnknownUnsupportedType()) {
	            log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(),
	               STRINGS[63]+partition.getDevicePath()+STRINGS[3]));
	            if (!codePatch0) {
	               x++;
	               continue;
	            }
	         }
	
	         // Only partitions that are both enabled and backupable are transferred; the else
	         // branch only logs why a partition was passed over.
	         if (partition.isEnabled() && partition.isBackupable()) {
	            incremental = new Incremental(set, partition, incrementalGroup);
	            incremental.setScheduledTask(taskRun.getScheduledTask());
	            // An incremental backup builds on the previous one for this set, so it refuses to
	            // start while that one is still unfinished.
	            if (!incremental.isSeed()) {
	               lastIncremental = partition.getLastIncrementalForSet(set);
	               if (!lastIncremental.isIncrementalFinished()) {
	                  throw new ServerException(STRINGS[61]+
	                     partitionName+STRINGS[70]);
	               }
	            }
	            taskSignal.checkInterrupt();
	            // Saved before any data moves, so the incremental record exists even if the
	            // transfer fails partway through.
	            incremental.save();
	            // Example: with 4 partitions the weight is 25, so the third handled partition (x =
	            // 2) starts its progress at 50.
	            progressBase = progressWeight * x;
				log.info( new TaskLog4JMsg(taskRun.getTaskRunID(),
					STRINGS[73] + partition.getDevicePath()
					+ STRINGS[56] + set.getSetID() + STRINGS[72]
					+ incremental.getIncrementalID()+STRINGS[3]) );
					
				// Fills mysqlIncrementals and the dirty byte count, and marks the incremental
				// finished in memory; the save below persists that.
				backupPartition(partition);

				log.info( new TaskLog4JMsg(taskRun.getTaskRunID(),
					STRINGS[69] + partition.getDevicePath()
					+ STRINGS[56] + set.getSetID() + STRINGS[72]
					+ incremental.getIncrementalID()+STRINGS[3]) );

				try {
	               incremental.setIncrementalFinished(true);
	               incremental.save();
	               // The status of each MySQL incremental was set from the agent's report in
	               // backupPartition; a status of 0 is flagged and saved, and it is not passed to
	               // BlockSender.
	               for(int i = 0; i < mysqlIncrementals.size(); i++){
                           long status = ((MYSQLIncremental) mysqlIncrementals.get(i)).getStatus();
                           if(status == 0L) {
                               ((MYSQLIncremental) mysqlIncrementals.get(i)).setFlags(1);
                               ((MYSQLIncremental) mysqlIncrementals.get(i)).save();
                               if (!codePatch0) {
                                   continue;
                               }
                           }
                           
                           // A failure while sending one MySQL incremental is logged and does not
                           // fail the partition or stop the remaining instances.
                           try {
                               File dataDir = PartitionFileLayer.
                                  getDataDirectory(host, set, set.getStorageDisk(), true);
                               
                               BlockSender.send(taskSignal, taskRun, set, dataDir, (MYSQLIncremental) mysqlIncrementals.get(i), quota);
                           }
                           catch(Throwable t){
                               log.error(new TaskLog4JMsg(taskRun.getTaskRunID(),
                                       STRINGS[62]), t);
                           }
                           if(codePatch0) {
                               break;
                           }
	               }
	            } catch (OMException e) {
	               throw new ServerException(STRINGS[74], e);
	            }
	         } else {
	            if ((!partition.isBackupable()) && partition.isEnabled()) {
	               log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(),
	                  STRINGS[65]+partition.getDevicePath()+STRINGS[3]));
	            }
	
	            if (!partition.isEnabled()) {
	               log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(),
	                  STRINGS[57]+partition.getDevicePath()+STRINGS[3]));
	            }
	         }
	         x++;
	         if (codePatch0) {
	            return;
	         }
         }
      } catch (DirtyException e) {
         if (log.isDebugEnabled()) {
            log.debug(STRINGS[66]);
         }
         throw e;
      } catch (BlockStoreException e) {
         if (log.isDebugEnabled()) {
            log.debug(STRINGS[67]);
         }

         // Tells the agent the run has failed before the exception leaves; a failed write is
         // ignored so the original error is the one thrown.
         if (agentSocket != null) {
            try {
               agentSocket.writeUInt32(3790071283L);
            } catch (ServerException e1) {
            }
         }
         throw new ServerException(STRINGS[71], e);
      } catch (ServerException e) {
         if (log.isDebugEnabled()) {
            log.debug(STRINGS[67]);
         }

         if (agentSocket != null) {
            try {
               agentSocket.writeUInt32(3790071283L);
            } catch (ServerException e1) {
            }
         }
         throw e;
      } finally {
         // Runs whether the loop ends normally or by exception, releasing the quota and any
         // connection still open.
         if (quota != null) {
            quota.dispose();
         }

         if (agentSocket != null) {
            agentSocket.disconnect();
         }
      }
   }
   
   /**
    * Builds one saved MYSQLIncremental per MySQL instance that the host has on this partition.
    * Instances are looked up only when both the host setting and the licensed module are enabled.
    */
   private void createMySQLIncrementals(Partition partition) throws OMException, ServerException
   {
       boolean codePatch0 = WorkerFlags.codePatch;
       Records rMYSQLInstances = null;
       
       // Reset even when no instances are found, so later size() and get() calls see an empty list
       // rather than the previous partition's entries.
       mysqlIncrementals = new Vector();
       
       try {
           if((host.isMySQLBackupModuleEnabled()) &&
           (KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883050L)))
           {
               rMYSQLInstances = PeerClientFactory.getPeerClientFactory().
                   getMYSQLInstancePeerClient().doGetAllHostPartitionPath(host, partition,
                   0, Integer.MAX_VALUE);

           }
           if( (rMYSQLInstances != null) &&
               (!rMYSQLInstances.isEmpty()) &&
               (!host.isMySQLBackupModuleEnabled()) ) {
                   
                   log.warn(Feature.featureToString(3974883050L) + STRINGS[23]);
                   rMYSQLInstances = null;
           }
       }
       catch (KeyException ke) {
           // A key-check failure fails the partition, while OM errors below only leave the list
           // empty.
           throw new ServerException(STRINGS[22]);
       }
       catch (OMNotFoundException t) {
           // No MySQL instances; the partition is backed up without them.
       } 
       catch (OMException e) {
           log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[24]));
       }
       
       Object mysqlInstance;
       MYSQLIncremental mysqlInc;
       // Each instance becomes a saved MYSQLIncremental tied to the current incremental; list
       // order is the order the agent later sees.
       if(rMYSQLInstances != null) {
           for (final Iterator it = rMYSQLInstances.iterator(); it.hasNext(); ) {
               mysqlInstance = it.next();
               mysqlInc = new MYSQLIncremental((MYSQLInstance) mysqlInstance, incremental);
               mysqlIncrementals.add(mysqlInc);
               mysqlInc.save();
               if(codePatch0) {
                   break;
               }
            }
        }
   }

   /**
    * Performs the full transfer for one partition and stores the result in the block store. After
    * the agent connection is set up, negotiateBackup runs and a verified data message is received;
    * a seed then opens a new store sized to the agent's block size. Next a NetProducer thread
    * reads blocks from the socket into a bounded queue, while this thread drains the queue into a
    * BlockSequenceWriter. The run ends by saving the agent's 56-byte header and reading the
    * agent's closing replies. Whatever happens, the queue is stopped, the connection and pool
    * closed and the store released.
    */
   private void backupPartition(Partition partition) throws DirtyException, ServerException, InterruptedException, BlockStoreException {
      boolean codePatch0 = WorkerFlags.codePatch;
      ProducerConsumerQueue blocksQueue = null;
      GenericObjectPool blocksPool = null;
      NetProducer netProducer;

      int blocksWritten = 0;
      int blockErrors = 0;
      long partitionBackupStartTime = System.currentTimeMillis();
      long transferStartTime = 0;
      long bytesReceivedBeforeTransfer = 0;
      long bytesReceivedAfterTransfer = 0;
      long transferEndTime = 0;
      taskSignal.checkInterrupt();

      // Must run before negotiateBackup, which sends these instances to the agent.
      createMySQLIncrementals(partition);
      taskSignal.checkInterrupt();
      
      BlockStore blockStore = null;
      PartitionKey partitionKey = new PartitionKey(this.host, this.set, partition);
      long totalQueueWaitTime = 0;
      try {
         // A non-seed needs the existing store during negotiation, because sendBlocks reads the
         // previous incremental's sequence from it.
         if (!incremental.isSeed()) {
            blockStore = BlockStoreRegistry.getInstance().acquireStore(this.host, this.set,
               this.set.getStorageDisk(), partitionKey);
         }

         // Connect to the agent
         try {
            agentSocket = new AgentSocket(taskRun.getTask(), host);
         } catch (CryptoException e) {
            throw new ServerException(e);
         }
         agentProtocol = new AgentProtocol(agentSocket);
         taskSignal.checkInterrupt();
         // Sets threadCount, blockSize and blockCount, which everything below depends on.
         negotiateBackup(partition, blockStore);

         if (log.isDebugEnabled()) {
            log.debug(STRINGS[39]);
         }            

         // Receive the checksum-verified data from the agent
         receiveVerifiedData();

         // Open a new BlockStore if we are a seed
         taskSignal.checkInterrupt();
         // A seed's store can be opened only now, because blockSize is known only after
         // negotiation.
         if (incremental.isSeed()) {
            // Determine if the blockstore needs to be encrypted
            EncryptionType encryption = EncryptionType.NONE;
            if (set.getEncryptionType() == 1) {
               encryption = EncryptionType.BLOWFISH;
            }
            // A seed store is opened with a 32 KiB value, incremental vacuum and, when the set's
            // encryption type is 1, Blowfish encryption.
            blockStore = BlockStoreRegistry.getInstance().openStore(this.host, this.set,
               this.set.getStorageDisk(), partitionKey,  32 * 1024,
               SqliteJDBCBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL, encryption, blockSize);
         }

         assert (blockStore != null) : STRINGS[43];
         taskSignal.checkInterrupt();

         // Determine the compression type
         CompressionType compressionType = CompressionType.NONE;
         if (set.getCompressionType() == 1) {
            compressionType = CompressionType.ZLIB;
         }

         // Stays true unless every step up to the final disconnect succeeds, and it decides what
         // finish is told in the inner finally block.
         boolean abortedWriting = true;
         // The writer is sized to the agent's block count and uses zlib when the set's compression
         // type is 1.
         BlockSequenceWriter mapWriter = blockStore.openWriter(blockCount, compressionType);
         try
         {
            // Fork off a receiving thread
            final int blocksPoolSize = threadCount * Integer.getInteger(STRINGS[51], 5);
            blocksQueue = new ProducerConsumerQueue(blocksPoolSize);
            log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
               STRINGS[33] + blocksPoolSize + STRINGS[50]).toString() );
            
            // Blocks come from a pool that blocks when exhausted, so the producer waits instead of
            // allocating without limit when this consumer falls behind.
            blocksPool = new GenericObjectPool(new ProducerConsumerBlockFactory(blockStore.getBlockSize(), set.getEncryptionType()));
            blocksPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
            blocksPool.setMinIdle(2);
            blocksPool.setMaxIdle(blocksPoolSize);
            blocksPool.setMaxActive(blocksPoolSize + 2);
            netProducer = new NetProducer(blocksQueue, blocksPool, taskSignal, taskRun, agentSocket,
               agentProtocol, blockStore.getBlockSize(), threadCount, set.getEncryptionType());
            netProducer.setName(STRINGS[44]+partitionKey+STRINGS[42]+incremental.getIncrementalID()+"");
            // Start time and received byte count are captured just before the producer starts, so
            // throughput covers only the block stream.
            transferStartTime = System.currentTimeMillis();
            bytesReceivedBeforeTransfer = agentSocket.getBytesReceived();
            netProducer.start();
           
            // Example: with a weight of 50 and a base of 0, writing starts at 5 percent.
            double currentBlockProgress = progressBase + progressWeight * PROGRESS_WRITE_FRACTION;
            reportProgress((int) currentBlockProgress);
            reportCounter = 0;
            maxBlockProgress = 0;
            // Polls in 500 ms steps, so interrupts are checked often even while the queue is
            // empty.
            while (!blocksQueue.consumerShouldStop()) {
               DataBlock dataBlock = null;
               final long queueStart = System.currentTimeMillis();
               
               while ((dataBlock == null) && (!blocksQueue.consumerShouldStop())) {
                  taskSignal.checkInterrupt();

                  try {
                     dataBlock = (DataBlock)blocksQueue.poll(500);
                  } catch (InterruptedException e) {
                     if (codePatch0) break;
                     continue;
                  }
               }

               // Collects the time this thread spent waiting on the queue, which is logged after
               // the transfer.
               totalQueueWaitTime += (System.currentTimeMillis() - queueStart);
               
               if (dataBlock != null) {
                  try
                  {
                     // The pooled block is returned and reused right after this step, so its bytes
                     // are copied into a new array the descriptor can keep.
                     byte[] fastBytes = new byte[dataBlock.length];
                     System.arraycopy(dataBlock.data, 0, fastBytes, 0, dataBlock.length);
                     BlockDescriptor dataBlockDescriptor = new BlockDescriptor(dataBlock.blockId,
                        dataBlock.encrypted, false, fastBytes, dataBlock.iv);
                        
                     mapWriter.putBlock(dataBlockDescriptor);
                     
                     blocksWritten++;
                     reportCounter++;
                     
                     // Example: with a weight of 50, a start of 5 and 1000 blocks, index 500
                     // reports 5 + 0.5 × (50 − 7.5) = 26.25, which is cast down to 26.
                     if( (reportCounter == PROGRESS_REPORT_INTERVAL)
                           && (dataBlock.getIndex() > maxBlockProgress) )
                     {
                        maxBlockProgress = dataBlock.getIndex();
                        reportProgress((int) (currentBlockProgress +
                           ((((double) maxBlockProgress / blockCount) * (progressWeight - (progressWeight * (PROGRESS_BASE_FRACTION + PROGRESS_WRITE_FRACTION)))))));
                        reportCounter=0;
                     }
                  }
                  finally {
                     try {
                        // Always returns the block to the pool, even when putBlock fails, so the
                        // producer is not left waiting on an exhausted pool.
                        blocksPool.returnObject(dataBlock);
                     } catch (Throwable tt) {
                        log.error(STRINGS[49], tt);
                     } finally {
                        dataBlock = null;
                     }
                  }

               }
               if (codePatch0) break;
            }

            // Waits for the producer in 500 ms steps, checking for interrupts in between, then
            // rethrows any error the producer recorded.
            while (netProducer.isAlive()) {
               taskSignal.checkInterrupt();
               try {
                  netProducer.join(500);
               } catch (InterruptedException e) {
                  if (codePatch0) break;
                  continue;
               }
            }
            netProducer.throwExceptionIfError();
            bytesReceivedAfterTransfer = agentSocket.getBytesReceived();
            transferEndTime = System.currentTimeMillis();
            taskSignal.checkInterrupt();
           
            if (log.isDebugEnabled()) {
               log.debug(STRINGS[35]);
            }
            
            // Read the header from the agent and store it
            byte[] header = new byte[56];
            // After the blocks, the agent sends a fixed 56-byte header, which is saved for this
            // incremental; negotiateBackup reads it back on the next run.
            agentProtocol.readInto(header);
            PartitionFileLayer.writeHeader(incremental, header);
            
            // Receive the checksum-verified data from the agent
            receiveVerifiedData();
            
            // Acknowledges the second verified data message before the version-dependent closing
            // replies.
            agentSocket.writeUInt32(3790071281L);
            // Agents at version 65546 or later on Linux report one status per MySQL dump; doWork
            // later reads these statuses.
            if(agentSocket.isVersionAtLeast(65546L)
            && agentSocket.getHost().isLinuxHost())
            {
                try {
                    agentProtocol.receive();
                } catch (CryptoException e1) {
                    throw new ServerException(e1);
                } 
                // A count larger than the instance list is refused before any get(i) could run
                // past the end.
                long nMYSQLDumps = agentProtocol.readLong();
                if (nMYSQLDumps > mysqlIncrementals.size()) {
                    throw new ServerException("Agent reported " + nMYSQLDumps
                        + " MySQL dump results for " + mysqlIncrementals.size() + " instances");
                }
                for(int i=0; i< nMYSQLDumps; i++) {
                    ((MYSQLIncremental) mysqlIncrementals.get(i)).setStatus(agentProtocol.readLong());
                    if (codePatch0) break;
                }
            }
            
            // Agents at version 65539 or later send one more fixed message before the connection
            // is closed.
            if (agentSocket.isVersionAtLeast(65539L)) {
               agentSocket.expectMessage(3790072053L);
            }
            // Cleared after disconnecting, so the finally block below does not disconnect a second
            // time.
            agentSocket.disconnect();
            agentSocket = null;
            // Only reached when every step succeeded, so finish is told to keep the sequence only
            // on success.
            abortedWriting = false;
         } finally {
            // Runs even on failure, passing false when aborted.
            mapWriter.finish(!abortedWriting);
         }
      } finally {
         // Stopping the queue ends the producer thread if this method exits early.
         if (blocksQueue != null) {
            blocksQueue.setMustStop(true);
         }

         // Disconnect the connection to the agent
         if (agentSocket != null) {
            // Errors while disconnecting are logged, not thrown, so they cannot hide the exception
            // that is already leaving the method.
            try {
               agentSocket.disconnect();
            } catch (Throwable t) {
               log.error(STRINGS[40], t);
            }
            
            agentSocket = null;
         }

         // The pool and store are released in separate try blocks, so a failure in one still lets
         // the next run.
         if (blocksPool != null) {
            try {
               blocksPool.close();
            } catch (Throwable t) {
               log.error(STRINGS[34], t);
            } finally {
               blocksPool = null;
            }
         }

         // Stores obtained with acquireStore or openStore are handed back to the registry under
         // the same partition key.
         if (blockStore != null) {
            try {
               BlockStoreRegistry.getInstance().releaseStore(partitionKey, blockStore);
            } catch (Throwable t) {
               log.error(STRINGS[45], t);
            } finally {
               blockStore = null;
            }
         }
      }

      // Reached only after a successful transfer, so these values describe a completed backup.
      incremental.setDirtyBytes(netProducer.getTotalBytesOfBlockDataRead());
      incremental.setIncrementalFinished(true);

      long partitionBackupEndTime = System.currentTimeMillis();
      long totalTimeTaken = (partitionBackupEndTime - partitionBackupStartTime);
      // The elapsed times are raised to at least 1 ms, so the seconds value used in the rate
      // division is never zero.
      if (totalTimeTaken == 0) {
         totalTimeTaken = 1;
      }
      long totalTransferTimeTaken = (transferEndTime - transferStartTime);
      if (totalTransferTimeTaken == 0) {
         totalTransferTimeTaken = 1;
      }
      // Example: 50,000,000 bytes received over 10,000 ms gives 5,000,000 bytes per second.
      long totalBytesReceived = (bytesReceivedAfterTransfer - bytesReceivedBeforeTransfer);
      double totalTransferSeconds = (double)totalTransferTimeTaken / 1000.0;
      double avgThroughput = ((double)totalBytesReceived / totalTransferSeconds);

      log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
         STRINGS[36]+blocksWritten+STRINGS[37]+blockErrors+STRINGS[3]));
         
      log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
         STRINGS[41] +
         Quota.getFriendlyString(netProducer.getTotalBytesOfBlockDataRead()) + STRINGS[46]));            
   
      log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
         STRINGS[38] +
         totalQueueWaitTime + STRINGS[48]));      
   
      log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
         STRINGS[47] +
         netProducer.getQueueWaitTime() + STRINGS[48]));      
   
      log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),
         STRINGS[32]+Quota.getFriendlyBPSString(avgThroughput)+STRINGS[3]));
   }

   /**
    * Sends one chunk of concatenated block records to the agent and waits for it to confirm the
    * digest. The block count is sent once, and then the data and digest are resent on each
    * attempt, up to MAX_RETRIES times. One reply code means success, a second means retry, and any
    * other code fails at once.
    */
   private void sendBlockChunk(final ByteArrayOutputStream dataCache, int blockCount) throws ServerException, InterruptedException {
      boolean codePatch0 = WorkerFlags.codePatch;
      long status = 0;
      boolean success = false;
      taskSignal.checkInterrupt();
      ChecksumDigest md5 = new ChecksumDigest();
      
      // An empty chunk sends nothing, so the caller can flush its final chunk without checking for
      // one.
      if (blockCount <= 0) {
         return;
      }
      
      // The digest is computed once over the whole chunk and reused for every retry.
      final byte[] data = dataCache.toByteArray();

      md5.update(data);
      // Resets the buffer over the shared digest array before the new digest is written into it.
      digestBuffer.clear();
      try {
         md5.digestInto(digest, 0, 16);
      } catch (DigestException e) {
         throw new ServerException(e);
      } 
      
      agentSocket.writeUInt32(3790072128L);
      agentSocket.writeUInt32(blockCount);
      
      int x = 0;
      // Each retry resends the whole chunk, so three failed checks send the data three times
      // before the exception below.
      while (x < MAX_RETRIES) {
         x++;
         // The previous write left the buffer's position at its end, so it is rewound to send all
         // 16 bytes again.
         digestBuffer.rewind();
         agentSocket.writeBuffer(ByteBuffer.wrap(data));
         agentSocket.writeUInt32(3790072129L);
         agentSocket.writeBuffer(digestBuffer);
         status = agentSocket.readMessageCode();
         if (status == 3790072130L) {
            success = true;
            if (!codePatch0) break;
         }
         // Only the retry code allows another attempt; any other code is treated as a protocol
         // error.
         if (status != 3790072561L) {
            throw new ServerException(STRINGS[0]+status+STRINGS[3]);
         } 
         log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[25]));
         if (codePatch0) break;
      }
 
      if (!success) {
         throw new ServerException(STRINGS[26]+x+STRINGS[27]);
      }
   }
   
   /**
    * Sends every allocated block of the previous incremental to the agent in chunks, each record
    * being a 4-byte block ID followed by the block's bytes. Allocation is read through a file
    * system navigator built over the stored sequence. After an end message the agent must answer
    * with a fixed code; I/O errors come out as BlockStoreException.
    */
   private void sendBlocks(BlockStore blockStore) throws ServerException, InterruptedException, BlockStoreException {
      boolean codePatch0 = WorkerFlags.codePatch;
      long blocksSent = 0;
      
      try {
         // Acknowledges the agent's request before the block stream begins.
         agentSocket.writeUInt32(3790071281L);
         log.info( new TaskLog4JMsg(taskRun.getTaskRunID(),
            STRINGS[16]));
          
         agentProtocol.startMessage();
         // The sequence is opened by the previous incremental's ID and discarded in the finally
         // block, even when sending fails.
         BlockSequence blockSequence = blockStore.openSequence(lastIncremental.getIncrementalID());
         try {
            BlockNavigator navigator;
            long totalBytesOfData;
            long blockID;
            Stopwatch totalTimer;
            Stopwatch allocatedCheckTimer;
            Stopwatch getBlockTimer;
            
            // The value sent below is the sequence's block count, followed by the chunk limit.
            totalBytesOfData = blockSequence.getBlockCount();
            agentProtocol.writeLong(3790072132L);
            agentProtocol.writeLong(totalBytesOfData);
            agentProtocol.writeLong(MAX_BLOCKS_PER_CHUNK);
            agentProtocol.send();
           
            log.info( new TaskLog4JMsg(taskRun.getTaskRunID(),
                  STRINGS[18]));   
             
            navigator = AbstractFileSystem.createFileSystem(blockSequence).openReader();
            
            totalTimer = new Stopwatch();
            allocatedCheckTimer = new Stopwatch();
            getBlockTimer = new Stopwatch();
            
            totalTimer.start();
            int blocksSentInChunk = 0;
            // findAllocated returns the next allocated block after the one it is given, so -1
            // starts the scan at the beginning and a result of -1 ends it.
            blockID = -1;
            long blockReadCount = 0;
            ByteArrayOutputStream chunkOutputCache = new ByteArrayOutputStream();
            allocatedCheckTimer.start();
            while ( (blockID = navigator.findAllocated(blockID)) != -1 ) {
               // allocatedCheckTimer is stopped here and restarted at the end of the body, so it
               // measures only the time spent in findAllocated.
               allocatedCheckTimer.stop();
               taskSignal.checkInterrupt();
               // Flushes before adding the block that would reach the limit, so each chunk holds
               // at most 10,239 records.
               if ((blocksSentInChunk + 1) == MAX_BLOCKS_PER_CHUNK) {
                  sendBlockChunk(chunkOutputCache, blocksSentInChunk);
                  blocksSentInChunk = 0;
                  chunkOutputCache.reset();
               }
               getBlockTimer.start();
               final byte[] blockData = blockSequence.getBlockBytes(blockID);
               getBlockTimer.stop();
               blockReadCount++;
               // A block with no stored bytes is counted as read but never sent.
               if (blockData != null) {
                  byte[] blockIDBytes = new byte[4];
                  try
                  {
                      ByteUtil.writeUInt32(blockIDBytes, 0, blockID);
                  }
                  catch(UtilException e) {
                      // ignored
                  }
                  // Each record is the 4-byte block ID followed by the block bytes, in the byte
                  // order ByteUtil.writeUInt32 uses.
                  chunkOutputCache.write(blockIDBytes);
                  chunkOutputCache.write(blockData);
                  blocksSentInChunk++;
               }
               allocatedCheckTimer.start();
               if (codePatch0) break;
            }
            allocatedCheckTimer.stop();
            // Sends whatever remains; sendBlockChunk does nothing when the count is zero.
            sendBlockChunk(chunkOutputCache, blocksSentInChunk);
            totalTimer.stop();
            // Timings go to standard output, not the log; the last line is blocks read per second
            // of total time.
            System.out.println(STRINGS[14] + totalTimer.getElapsed());
            System.out.println(STRINGS[17] + allocatedCheckTimer.getElapsed());
            System.out.println(STRINGS[19] + getBlockTimer.getElapsed());
            System.out.println(STRINGS[21] + (1000.0 * blockReadCount) / (double)totalTimer.getElapsed());
         } finally {
            blockSequence.discard();
            blockSequence = null;
         }

         // Ends the block stream, after which the agent must reply with the fixed code checked
         // next.
         agentSocket.writeUInt32(3790072127L);
         
         agentSocket.expectMessage(3790071281L);
         
         log.info( new TaskLog4JMsg(taskRun.getTaskRunID(),
            STRINGS[20]));
      } catch (IOException e) {
         throw new BlockStoreException(STRINGS[15], e);
      }
   }

   /**
    * Receives one length-prefixed data message from the agent and checks it against a 16-byte
    * digest the agent sends afterwards. On a mismatch it asks for the data again and repeats the
    * whole exchange until a copy matches. Backup callers use it only for the exchange itself and
    * ignore the returned bytes.
    */
   private byte[] receiveVerifiedData() throws ServerException {
      boolean codePatch0 = WorkerFlags.codePatch;
      int x = 0;
      byte[] recvBytes = null;
      ChecksumDigest checksumBuffer = null;
      long recvMessage;
      int recvLength = 0;
      ByteBuffer buf = null;
      byte[] clientDigest = new byte[16];
      do {
         checksumBuffer = new ChecksumDigest();
   
	      // Expect Data
	      agentSocket.expectMessage(3790072049L);
	      // The length arrives as an unsigned 32-bit value, so it must fit in an int before the
	      // array can be created.
	      long announcedLength = agentSocket.readUInt32();
	      if (announcedLength < 0 || announcedLength > Integer.MAX_VALUE) {
	         throw new ServerException("Invalid data length received from agent: " + announcedLength);
	      }
	      recvLength = (int) announcedLength;
	      
	      if (log.isDebugEnabled()) {
	         log.debug(STRINGS[31]+recvLength+STRINGS[3]);
	      }
	        	        
	      // Receive the data with a validation checksum
	      recvBytes = new byte[recvLength];
	      // readBuffer fills the wrapped array, so recvBytes holds the received data directly.
	      buf = ByteBuffer.wrap(recvBytes);
	      agentSocket.readBuffer(buf);
	      if (log.isDebugEnabled()) {
	         log.debug(STRINGS[30] + recvBytes[0]);
	      }
	      // Acknowledges receipt before the agent sends its digest.
	      agentSocket.writeUInt32(3790071281L);
	      // The local digest is taken over exactly recvLength bytes, to be compared with the
	      // agent's digest.
	      checksumBuffer.update(recvBytes, 0, recvLength);
	      byte[] byteSum = checksumBuffer.digest();
	      try {
	         agentProtocol.receive();
	      } catch (CryptoException e) {
	         throw new ServerException(e);
	      }
	      recvMessage = agentProtocol.readLong();
	      // One specific code ends the exchange at once with an error; any other code except the
	      // expected digest code is a protocol error.
	      if (recvMessage == 3790071283L) {
	         throw new ServerException(STRINGS[28]);
	      }
	      if (recvMessage != 3790072050L) {
	         throw new ServerException(STRINGS[0]+recvMessage+STRINGS[3]);
	      } 
	      // Reads exactly 16 bytes, matching the local digest length compared below.
	      agentProtocol.readInto(clientDigest);

	      // On a mismatch, the agent is told to resend and the loop repeats; there is no retry
	      // limit here.
	      if (!Arrays.equals(clientDigest, byteSum)) {
	         log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[29]));
	         agentSocket.writeUInt32(3790072052L);
	         if (!codePatch0) {
	            continue;
	         }
	      }

	      // Confirms the match to the agent before returning the data.
	      agentSocket.writeUInt32(3790072051L);
	      if (!codePatch0) {
	         return recvBytes;
	      }
	          
	   } while(!codePatch0); 

      return recvBytes;
   }
   
   /**
    * Reads the dump results the agent returns for the MySQL instances, in list order. Each dump is
    * written into its own file in the set's data directory, in the HeaderFileLayer format. A
    * failure while storing one dump flags that incremental and is logged, and the loop goes on,
    * but errors while reading from the agent end the method.
    */
   private void receiveMySQLDumps() throws ServerException
   {
       boolean codePatch0 = WorkerFlags.codePatch;
       HeaderFileLayer fileLayer = null;
       BackingFile backingFile = null;
       File dataPath;
       
       try {
           agentProtocol.receive();
           long nMYSQLDumps = agentProtocol.readLong();
           // The count must not exceed the instances sent, or get(i) below would read past the
           // list.
           if (nMYSQLDumps > mysqlIncrementals.size()) {
               throw new ServerException("Agent reported " + nMYSQLDumps
                   + " MySQL dumps for " + mysqlIncrementals.size() + " instances");
           }
           for(int i=0; i< nMYSQLDumps; i++) {
               MYSQLIncremental mysqlIncremental = (MYSQLIncremental) mysqlIncrementals.get(i);
               agentProtocol.receive();
               // The size is bounded to an int before the buffer is allocated; a negative or
               // oversized value fails the whole exchange.
               long dumpSize = agentProtocol.readLong();
               if (dumpSize < 0 || dumpSize > Integer.MAX_VALUE) {
                   throw new ServerException("Invalid MySQL dump size received from agent: " + dumpSize);
               }
               // The dump is read in full into memory before anything is written to disk.
               HeaderBuffer header = new HeaderBuffer((int) dumpSize);  
               agentProtocol.readInto(header.getBytes());
               // Save the header information to disk
               try {
                   try {
                       // Uses the same data directory that doWork later passes to BlockSender.
                       dataPath = PartitionFileLayer.getDataDirectory(host, set, set.getStorageDisk(), true);
                   } catch (FileLayerException e) {
                       log.error(new TaskLog4JMsg(taskRun.getTaskRunID(),
                           STRINGS[80] + host.getActiveSetID() + STRINGS[3]));
                       log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), e.getMessage()));
                       throw e;
                   }
                   
                   File MYSQLDumpFile = null;
                   try {
                       // The file name comes from the incremental plus a fixed suffix from
                       // STRINGS.
                       MYSQLDumpFile = new File(dataPath, mysqlIncremental.getFileName() + STRINGS[83]);
                   } catch (NullPointerException e) {
                       throw new ServerException(STRINGS[81], e);
                   }
                   
                   try {
                       backingFile = new BackingFile(MYSQLDumpFile, STRINGS[76], false);
                       
                       // The layer is initialized with the incremental's set, ID and device type,
                       // then the dump is written as one block charged against the quota.
                       fileLayer = new HeaderFileLayer(backingFile);
                       fileLayer.initialize(incremental.getSet().getSetID(), incremental.getIncrementalID(),
                               incremental.getDevice().getDeviceType(), quota);
                       if( log.isDebugEnabled() ) {
                           log.debug(STRINGS[78] + fileLayer.getFileId()
                                   + STRINGS[82] + fileLayer.getDataOffset() + "");
                       }

                       fileLayer.writeBlock(header, quota);
                   }
                   catch(FileLayerException e){
                       String message = e.getMessage();
                       if( message == null ) {
                           message = "";
                       }
                       throw new ServerException(STRINGS[75] + message, e);
                   } finally {
                       // Layer and backing file are released in this order whether or not the
                       // write succeeded.
                       if(fileLayer != null) {
                           fileLayer.release();
                       }
                       if(backingFile != null) {
                           backingFile.close();
                       }
                   }
               }catch(Throwable t) {
                   // Flags this incremental and lets the loop go on to the next dump, so one bad
                   // dump does not stop the rest.
                   mysqlIncremental.setFlags(1);
                   log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[77] +
                           mysqlIncremental.getMysqlInstance().getDescription() + STRINGS[79] + t.getMessage()), t);
               }
               if(codePatch0){
                   break;
               }
           }
          
       } catch (CryptoException e1) {
           throw new ServerException(e1);
       } 
   }
   
   /**
    * Appends the MySQL instance list to the negotiation message that negotiateBackup is building:
    * first a count, then for each instance its user, password, socket type, port and socket path.
    */
   private void sendMySQLInstances() throws ServerException
   {
       boolean codePatch0 = WorkerFlags.codePatch;
       MYSQLInstance i;
       
       if(mysqlIncrementals.size() > 0){
           log.info(STRINGS[52] + mysqlIncrementals.size() + STRINGS[54]);
       }
       
       // The count is written even when it is zero, so the agent always finds the field.
       agentProtocol.writeInt(mysqlIncrementals.size());
       
       for(int j=0; j < mysqlIncrementals.size(); j++) {
           log.info(STRINGS[53]);
           i = ((MYSQLIncremental) mysqlIncrementals.get(j)).getMysqlInstance();
           // Each string field is sent as an int length from String.length() followed by
           // getBytes() in the platform's default charset.
           agentProtocol.writeInt(i.getMysqlUser().length());
           agentProtocol.writeBytes(i.getMysqlUser().getBytes());
           agentProtocol.writeInt(i.getMysqlPass().length());
           agentProtocol.writeBytes(i.getMysqlPass().getBytes());
           agentProtocol.writeInt(i.getSocketType());
           // The port is sent as its decimal text, for example 3306 as the length 4 and the four
           // digit characters.
           agentProtocol.writeInt(Integer.toString(i.getMysqlPort()).length());
           agentProtocol.writeBytes(Integer.toString(i.getMysqlPort()).getBytes());
           agentProtocol.writeInt(i.getMysqlSocket().length());
           agentProtocol.writeBytes(i.getMysqlSocket().getBytes());
           
           if(codePatch0) {
               break;
           }
       }
   }

   /**
    * Builds and sends the start message, checks the agent's reply, optionally receives MySQL
    * dumps, then handles agent requests until the agent signals it is done. The only supported
    * request is for the previous incremental's blocks, sent once and only for a non-seed. It
    * finishes by reading thread count, block size and block count, saving them on the partition
    * and acknowledging.
    */
   private void negotiateBackup(Partition partition, BlockStore blockStore) throws ServerException,
         InterruptedException, BlockStoreException {
      boolean codePatch0 = WorkerFlags.codePatch;
         
      boolean sentBlockStore = false;
      long negotiationMessage = 0;
      byte[] header = null;
      boolean hasHeader = true;
      taskSignal.checkInterrupt();

      // Negotiate the backup start
      agentProtocol.startMessage();
      // Fields are written in a fixed order the agent parses: start code, incremental count,
      // device path, compression type and level, encryption type, two zero longs, then the 56-byte
      // header.
      agentProtocol.writeLong(3790072046L);
      
      agentProtocol.writeLong(incremental.getIncrementalCount());
      
      // length of Device path
      agentProtocol.writeInt(incremental.getDevice().getDevicePath().length());
      // Device path
      agentProtocol.writeBytes(incremental.getDevice().getDevicePath().getBytes());
      
      // Backup settings
      // compression_type, compression_level, encryption_type
      agentProtocol.writeInt(incremental.getSet().getCompressionType());
      agentProtocol.writeInt(incremental.getSet().getCompressionLevel());
      agentProtocol.writeInt(incremental.getSet().getEncryptionType());

      agentProtocol.writeLong(0);
      agentProtocol.writeLong(0);
        
      // Only a non-seed has a previous header; if it cannot be read, the agent gets a zero-filled
      // header instead of a failed run.
      if (!incremental.isSeed()) {
         try {
            header = PartitionFileLayer.readHeader(incremental);
         } catch (FileLayerException e) {
            hasHeader = false;
            log.info(STRINGS[12] + e.getMessage());
         }
      } else {
         // A seed has no header
         hasHeader = false;
      }

      // The header field is always 56 bytes in the normal case, whether real or zero-filled.
      if (hasHeader) {
         agentProtocol.writeBytes(header);
         if(codePatch0) {
            agentProtocol.writeBytes(new byte[56]);
         }
      } else {
         // No header, send a zero-filled header
         byte[] emptyHeader = new byte[56];
         agentProtocol.writeBytes(emptyHeader);
      }
      
      // Extra fields depend on the agent's version and a Linux host: the file system type from
      // 65548, the MySQL instance list from 65546.
      if(agentSocket.isVersionAtLeast(65548L) &&
         agentSocket.getHost().isLinuxHost()) {
         agentProtocol.writeLong(partition.getFSType());
      }
      
      if(agentSocket.isVersionAtLeast(65546L) &&
      agentSocket.getHost().isLinuxHost()){
         sendMySQLInstances();
      }

      // Everything from startMessage to here goes out as one message.
      agentProtocol.send();

      taskSignal.checkInterrupt();
      try {
         agentProtocol.receive();
      } catch (CryptoException e1) {
         throw new ServerException(e1);
      }       

      taskSignal.checkInterrupt();
      
      // A status other than 4 fails the negotiation before any code is read.
      if (agentProtocol.readStatus() != 4) {
         throw new ServerException(STRINGS[10]);
      }
      
      // Analyze the received message to see what the agent wants
      negotiationMessage = agentProtocol.readLong();
      // Two codes have their own error messages, and any other code except the accept code fails
      // as unexpected.
      if (negotiationMessage == 3790071286L) {
         throw new ServerException(STRINGS[5]);
      } 
      
      if (negotiationMessage == 3790071280L) {
         throw new ServerException(STRINGS[4]);
      } 
      
      if (negotiationMessage != 3790071281L) {
         throw new ServerException(STRINGS[0]+negotiationMessage+STRINGS[3]);
      } 
      
      // Dump results come before the instruction loop, and only from agents at version 65547 or
      // later on Linux.
      if(agentSocket.isVersionAtLeast(65547L) &&
      agentSocket.getHost().isLinuxHost()){
          receiveMySQLDumps();
      }
      
      // Parse the instructions
      while (true) {
	      // Each request is its own message; one code fails the run, one triggers sendBlocks and
	      // one ends the loop.
	      try {
	         agentProtocol.receive();
	      } catch (CryptoException e1) {
	         throw new ServerException(e1);
	      }
	      negotiationMessage = agentProtocol.readLong();
	
	      if (negotiationMessage == 3790071283L) {
	         throw new ServerException(STRINGS[1]);
	      } else if (negotiationMessage == 3790072126L) {
	         // A seed has no previous store, and a second request would resend blocks, so both
	         // cases fail.
	         if (incremental.isSeed()) {
	            throw new ServerException(STRINGS[7]);
	         }
        
	         if (sentBlockStore == true) {
	            throw new ServerException(STRINGS[6]);
	         }
	         sendBlocks(blockStore);
	         sentBlockStore = true;
	      } else if (negotiationMessage == 3790072047L) {
	         break;
	      } else {
	         throw new ServerException(STRINGS[0]+negotiationMessage+STRINGS[3]);
	      }
	      if (codePatch0) break;
      }

      if (codePatch0) {
         throw new ServerException(STRINGS[0]+negotiationMessage+STRINGS[3]);
      }
   
      taskSignal.checkInterrupt();
      // Receive the block settings
      threadCount = (int)agentProtocol.readLong();
      log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[13] + threadCount + STRINGS[11]));
      blockSize = (int)agentProtocol.readLong();
      log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[9]+blockSize+STRINGS[3]));
      blockCount = agentProtocol.readLong();
      log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[8] + blockCount + STRINGS[11]));
      // Example: 262,144 blocks of 4,096 bytes gives a size of 1,073,741,824 bytes.
      partition.setSize(blockCount * blockSize);
      
      // Device mount point on newer agents
      if(agentSocket.isVersionAtLeast(65542L)){
         deviceMountPoint = agentProtocol.readString();
         log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), STRINGS[2] + deviceMountPoint + STRINGS[3]));
         partition.setDeviceMountPoint(deviceMountPoint);
      }
      // Saved only after the agent's values are applied, so the size and mount point are stored
      // together.
      partition.save();
      
      // Confirms the settings; backupPartition then receives verified data and the block stream.
      agentSocket.writeUInt32(3790071281L);
      taskSignal.checkInterrupt();
      // Example: with a base of 25 and a weight of 25, progress is reported as 26 (26.25 cast
      // down).
      reportProgress((int) (progressBase + progressWeight * PROGRESS_BASE_FRACTION));
   }
   

}
