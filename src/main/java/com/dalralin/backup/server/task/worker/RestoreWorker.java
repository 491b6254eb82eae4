/*
 * Restores finished backup increments to a remote agent, one requested device at a time. doWork
 * resolves the peer host and the set, then for each RestoreDevices entry looks up the partition
 * and incremental, checks that the incremental may be restored, and calls copyIncremental.
 * copyIncremental opens the partition's file layer, sends a restore header over an AgentSocket,
 * then decodes each block into a pooled DataBlock and offers it to a bounded queue that a
 * NetConsumer thread drains. Per-device state such as device, partition, incremental, reader,
 * decoder and protocol lives in fields shared by these methods, so sendRestoreHeader must run
 * after copyIncremental has set blockSize, totalBlocks and the reader. Progress is a percentage
 * split evenly across the devices.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.blockfile.BlockEntry;
import com.dalralin.backup.server.filelayer.blockfile.BlockReader;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.cache2.IndexHolder;
import com.dalralin.backup.server.filelayer.cache2.IndexedRecordFile;
import com.dalralin.backup.server.filelayer.cache3.FileLayerCache;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.freelist.BlockDecoder;
import com.dalralin.backup.server.filelayer.keyfile.PrivateKeyFile;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.NetConsumer;
import com.dalralin.backup.server.task.util.ProducerConsumerBlockFactory;
import com.dalralin.backup.server.task.util.ProducerConsumerQueue;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.uuid.UUID;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class RestoreWorker extends BaseTaskWorker {
  static private Logger log;

  /**
   * The queue capacity is BUFFER_UNIT times an integer system property that defaults to 5, so 1280
   * blocks by default; BUFFER_UNIT and MAX_RETRIES are also handed to the NetConsumer.
   */
  public static final int
      BUFFER_UNIT = 256,
      MAX_RETRIES = 3;
  /**
   * Fractions of one device's progress share: SETUP_PROGRESS is reported once the header is
   * accepted, and COPY_PROGRESS is added to mark where the copy phase starts.
   */
  public static final double
      SETUP_PROGRESS = 0.05,
      COPY_PROGRESS = 0.10,
      FINISH_PROGRESS = 0.05;

  /**
   * Progress is reported once for every PROGRESS_INTERVAL blocks queued.
   */
  public static final int PROGRESS_INTERVAL = 100;

  private long setId;
  private long totalBlocks;
  /**
   * Reset for each device and sent to the agent in the completion message.
   */
  private int corruptBlockCount;
  /**
   * Holds RestoreDevices entries, which doWork processes in order.
   */
  private Vector restoreDevices;
  private AgentSocket agentSocket;
  private AgentProtocol protocol;

  private Host localHost;
  private Set set;
  private Partition partition;
  private Incremental incremental;
  private RestoreDevices device;
  private String password;

  /**
   * Defaults to true in the constructor; when false, doWork resolves the peer from peerHostId
   * first and then from peerHostName.
   */
  private boolean useLocalHost;
  private UUID peerHostId;
  private String peerHostName;
  private Host peerHost;
  /**
   * True only when the peer Host was built from a name alone; the flag is passed to the
   * AgentSocket.
   */
  private boolean peerHostCreated;

  private boolean compressionEnabled;
  private boolean verifyEnabled;

  /**
   * For each block pointer, fills the block entry and record address that the decoder then uses.
   */
  private BlockReader blockWriter;
  private BlockDecoder blockDecoder;
  private IndexedRecordFile incrementalReader;

  /**
   * stepPercent is each device's share of 100, baseProgress is the progress at the start of the
   * current device, and progressCounter counts blocks since the last report.
   */
  private int blockSize,
      stepPercent,
      baseProgress,
      progressCounter;

  /**
   * Log and error texts, built once in the static block and used by index throughout the class.
   */
  private static final String[] MESSAGES;

  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", ""
    };
    // Every entry goes through decode, so indexes keep their positions in the table.
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    MESSAGES = decoded;
    // The logger is assigned in the same static block, after the table is built.
    log = Logger.getLogger(RestoreWorker.class.getName());
  }

  // Reverses the XOR mask applied to the string table entries.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 68;
          break;
        case 1:
          key = 98;
          break;
        case 2:
          key = 109;
          break;
        case 3:
          key = 80;
          break;
        default:
          key = 102;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal texts share one instance.
    return new String(chars).intern();
  }

  /**
   * The password is used only to load the set's private key when the agent asks for it; the peer
   * defaults to the local host, and compression and verify stay off until their setters are
   * called.
   */
  public RestoreWorker(TaskSignal taskSignal, TaskRun taskRun, long setId, Vector<RestoreDevices> restoreDevices, String password) {
    super(taskSignal, taskRun);
    this.setId = setId;
    this.restoreDevices = restoreDevices;
    this.password = password;
    this.useLocalHost = true;
    compressionEnabled = false;
    verifyEnabled = false;
  }

  @Override
  public void doWork()
      throws ServerException, InterruptedException {
    try {
      this.localHost = this.taskRun.getHost();

      // The peer is resolved in this order: the local host, then a lookup by id, then a Host built
      // from the name alone; with none of these the task fails.
      if (this.useLocalHost) {
        this.peerHost = this.localHost;
      } else {
        if (this.peerHostId != null) {
          try {
            this.peerHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(this.peerHostId);
          } catch (OMException e) {
            throw new ServerException(MESSAGES[34] + this.peerHostId + MESSAGES[8], e);
          } catch (OMNotFoundException e) {
            throw new ServerException(MESSAGES[22] + this.peerHostId + MESSAGES[36], e);
          }
        } else if (this.peerHostName != null) {
          // host not known to this server, address it by name only
          this.peerHost = new Host(null, this.peerHostName, -1, new Quota(-1L));

          this.peerHostCreated = true;
        } else {
          throw new ServerException(MESSAGES[37]);
        }
      }

      // Logged once per run, before any device is processed.
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[19] + this.localHost.getHostName() + MESSAGES[26] + this.peerHost.getHostName() + MESSAGES[8]));

      try
      {
        // A failed set lookup is logged here before being rethrown, unlike the partition and
        // incremental lookups below.
        this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.setId, this.localHost);
      } catch (OMException e) {
        ServerException se = new ServerException(MESSAGES[29], e);
        log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), se.getMessage()));
        throw se;
      } catch (OMNotFoundException e) {
        ServerException se = new ServerException(MESSAGES[33] + this.setId + MESSAGES[25], e);
        log.error(new TaskLog4JMsg(this.taskRun.getTaskRunID(), se.getMessage()));
        throw se;
      }

      // Integer division: with 3 devices each gets 33, so the devices start at 0, 33 and 66. An
      // empty vector makes this division throw ArithmeticException.
      this.stepPercent = (100 / this.restoreDevices.size());
      int i = 0;

      for (Enumeration e = this.restoreDevices.elements(); e.hasMoreElements(); ){
        this.device = ((RestoreDevices) e.nextElement());
        try
        {
          // The partition is looked up by the device's source name on the local host.
          this.partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(this.device.getFromDev(), this.localHost);
        } catch (OMException e2) {
          throw new ServerException(MESSAGES[35] + this.device.getFromDev() + MESSAGES[8], e2);
        } catch (OMNotFoundException e2) {
          throw new ServerException(MESSAGES[20] + this.device.getFromDev() + MESSAGES[25], e2);
        }

        try
        {
          this.incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(this.device.getIncrementalID(), this.set, this.partition);
        } catch (OMException e1) {
          throw new ServerException(MESSAGES[28] + this.device.getIncrementalID() + MESSAGES[31] + this.device.getFromDev() + MESSAGES[8], e1);
        } catch (OMNotFoundException e1) {
          throw new ServerException(MESSAGES[27] + this.device.getIncrementalID() + MESSAGES[31] + this.device.getFromDev() + MESSAGES[25], e1);
        }

        // Only finished, fully present incrementals are restored; the check fails the task before
        // this device connects, but earlier devices may already have been restored.
        if (!this.incremental.isIncrementalFinished()) {
          throw new ServerException(MESSAGES[27] + this.incremental.getIncrementalID() + MESSAGES[24] + this.setId + MESSAGES[23] + this.partition
              .getDevicePath() + MESSAGES[30]);
        }
        if (this.incremental.isPartiallyDeleted()) {
          throw new ServerException(MESSAGES[27] + this.incremental.getIncrementalID() + MESSAGES[24] + this.setId + MESSAGES[23] + this.partition
              .getDevicePath() + MESSAGES[21]);
        }

        // The device's index times its share gives its starting percentage.
        this.baseProgress = (this.stepPercent * i);
        copyIncremental();
        i++;
      }
    } catch (ServerException e) {
      // Server errors are only logged at debug level here and then rethrown unchanged; other
      // exceptions pass straight through.
      if (log.isDebugEnabled()) {
        log.debug(MESSAGES[32]);
      }
      throw e;
    }
  }

  private void copyIncremental()
      throws ServerException, InterruptedException {
    // when set, blocks are read and queued without contacting the agent
    boolean debugMode = Boolean.getBoolean(MESSAGES[61]);
    if (debugMode)
      log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[40]));
    long duration = 0L;
    ProducerConsumerQueue queue = null;
    GenericObjectPool pool = null;
    long blocksQueued = 0L;
    long blocksTransferred = 0L;
    long totalDataTransferred = 0L;
    long totalTransferTime = 0L;
    long bytesSentBefore = 0L;
    long bytesSentAfter = 0L;
    // Reusable holders that each read refills, so no new holders are created per block.
    RecordAddress readingRecAddr = new RecordAddress();
    BlockEntry readingBlockEntry = new BlockEntry();
    BlockPointer readingPtr = new BlockPointer();
    this.corruptBlockCount = 0;
    long start = System.currentTimeMillis();
    // The layer acquired here is released in the finally block after everything that reads from it
    // has been closed.
    PartitionFileLayer incrementalLayer = FileLayerCache.getInstance().acquire(this.localHost, this.set, this.partition, true);
    try
    {
      this.blockWriter = new BlockReader(incrementalLayer);
      this.blockDecoder = new BlockDecoder(incrementalLayer);
      // The reader must exist before sendRestoreHeader, which sends its record count.
      this.incrementalReader = incrementalLayer.getWriter().createReader(this.incremental);
      this.blockSize = this.blockDecoder.getBlockSize();

      this.totalBlocks = this.incrementalReader.getTotalBlocks();

      if (!debugMode) {
        try {
          this.agentSocket = new AgentSocket(this.taskRun.getTask(), this.peerHost, true, this.peerHostCreated);
        } catch (CryptoException e1) {
          throw new ServerException(e1);
        }
        this.protocol = new AgentProtocol(this.agentSocket);
        // Sends the header and waits for the agent's reply; any refusal throws before the queue or
        // consumer thread is created.
        sendRestoreHeader();
        if (log.isDebugEnabled()) {
          log.debug(MESSAGES[46]);
        }

        // Agents reporting at least this version send one more message, which must be consumed
        // before blocks are streamed.
        if (this.agentSocket.isVersionAtLeast(65539L)) {
          this.agentSocket.expectMessage(3790071681L);
        }
      }

      int maxBlocksQueued = BUFFER_UNIT * Integer.getInteger(MESSAGES[51], 5).intValue();
      queue = new ProducerConsumerQueue(maxBlocksQueued);
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[43] + maxBlocksQueued + MESSAGES[49]).toString());

      // The factory creates DataBlocks sized to blockSize for the set's encryption type.
      pool = new GenericObjectPool(new ProducerConsumerBlockFactory(this.blockSize, this.set.getEncryptionType()));

      // Action 1 is the blocking mode of commons-pool, so borrowObject waits up to maxWait (500
      // ms) and then throws NoSuchElementException, which the borrow loop below retries.
      pool.setWhenExhaustedAction((byte)1);
      pool.setMaxWait(500L);
      pool.setMinIdle(2);
      pool.setMaxIdle(maxBlocksQueued);
      // Allows two more active blocks than a full queue holds, leaving room for blocks that are
      // outside the queue.
      pool.setMaxActive(2 + maxBlocksQueued);

      // The consumer thread takes blocks from the queue and sends them over the socket, or only
      // drains them in debug mode.
      NetConsumer rt = new NetConsumer(queue, pool, this.taskSignal, this.taskRun, this.agentSocket, this.protocol, BUFFER_UNIT, MAX_RETRIES, debugMode);

      rt.setName(MESSAGES[38] + incrementalLayer.getIdentity() + MESSAGES[42] + this.incremental.getIncrementalID() + "");
      // Transfer timing starts before the consumer thread starts and ends after it has been
      // joined.
      long t0 = System.currentTimeMillis();
      if (!debugMode) {
        bytesSentBefore = this.agentSocket.getBytesSent();
      }
      rt.start();

      IndexHolder indexHolder = this.incrementalReader.getIndexHolder();
      // Example: with stepPercent 50 and baseProgress 50, the copy starts at 50 + 50 * 0.10 = 55.
      double restoreBegin = this.baseProgress + this.stepPercent * COPY_PROGRESS;
      reportProgress((int)restoreBegin);

      this.progressCounter = 0;

      long totalRecords = this.incrementalReader.getRecordCount();

      // Runs once per record; a record for which nextBlock returns false is skipped without being
      // counted.
      for (int i = 0; i < totalRecords; i++) {
        this.taskSignal.checkInterrupt();
        if (this.incrementalReader.nextBlock(indexHolder, readingPtr))
        {
            try {
              // Corrupt blocks are skipped before a pool block is borrowed, so they use no buffer;
              // the warning is left out for partitions whose FS type is 4.
              this.blockWriter.readBlock(readingPtr, readingBlockEntry, readingRecAddr);
            } catch (CorruptBlockException e) {
              this.corruptBlockCount += 1;
              if (this.partition.getFSType() != 4) {
                log.warn(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[44] + readingBlockEntry.getBlockNumber() + MESSAGES[8]));
              }
              // corrupt blocks are counted and skipped
              continue;
            }

            DataBlock block = null;
            // Retries until a block is free, checking for interruption after each 500 ms timeout;
            // any other pool error ends the restore.
            do {
              try {
                block = (DataBlock)pool.borrowObject();
              } catch (NoSuchElementException e1) {
                this.taskSignal.checkInterrupt();
              } catch (Exception e1) {
                throw new ServerException(e1);
              }
            }while (block == null);
            // The block is attached to the entry and its length cleared before decodeBlock fills
            // its buffer.
            readingBlockEntry.setBlock(block);
            block.setLength(0);

            if (block.getBuffer() == null) {
              throw new NullPointerException(MESSAGES[52]);
            }
            this.blockDecoder.decodeBlock(readingRecAddr, readingPtr, true, block.getBuffer(), 0, readingBlockEntry.getEntryFlags());

            if (log.isDebugEnabled()) {
              log.debug(MESSAGES[53] + block.toString());
            }

            boolean blockOffered=false;

            // Offers with a 500 ms timeout so that interruption and the consumer's stop flag are
            // checked between attempts; an interrupted offer is simply tried again.
            while ((!blockOffered) && (!queue.mustStop())) 
            {
                taskSignal.checkInterrupt();
                try
                {
                    blockOffered=queue.offer(block,500);
                }
                catch (InterruptedException e)
                {
                    // retry the offer
                }
            }

          // Once the consumer has asked to stop, reading ends and the block just offered is not
          // counted.
          if (queue.mustStop())
            break;
          totalDataTransferred += block.getLength();
          ++blocksQueued;
          ++blocksTransferred;
          this.progressCounter += 1;
          if (this.progressCounter == PROGRESS_INTERVAL) {
            // Scales the share left after 0.05 + 0.1 of stepPercent. Example: restoreBegin 55,
            // stepPercent 50, 500 of 1000 blocks gives 55 + 0.5 * 42.5 = 76.25, reported as 76.
            reportProgress((int)(restoreBegin + (double) blocksTransferred / this.totalBlocks * (this.stepPercent - this.stepPercent * (0.05 + 0.1))));

            this.progressCounter = 0;
          }
        }
      }

      // Lets the consumer finish once the queue is drained; the join uses 500 ms steps so
      // interruption is still checked.
      queue.setMayStop(true);
      while (rt.isAlive()) {
        this.taskSignal.checkInterrupt();
        try {
          rt.join(500L);
        }
        catch (InterruptedException e) {
          if (!rt.isAlive()) {
            break;
          }
        }
      }
      // Rethrows any consumer error on this thread, before the completion message can be sent.
      rt.throwExceptionIfError();
      long t3 = System.currentTimeMillis();
      totalTransferTime += t3 - t0;
      if (!debugMode) {
        bytesSentAfter = this.agentSocket.getBytesSent();
        // Completion is sent only after the consumer has finished, so the agent receives the final
        // corrupt-block count after all blocks.
        sendCompletion();

        if (this.agentSocket.isVersionAtLeast(65539L)) {
          this.agentSocket.expectMessage(3790071695L);
        }
        this.agentSocket.disconnect();
      }
      // Cleared so that the finally block does not disconnect a second time.
      this.agentSocket = null;
    } finally {
      // Cleanup runs in this order: the queue is told to stop, then the socket, pool, readers and
      // layer are closed; each close that can fail is caught so that later releases still run.
      if (queue != null) {
        queue.setMustStop(true);
      }
      if (this.agentSocket != null) {
        this.agentSocket.disconnect();
      }
      if (pool != null) {
        try {
          pool.close();
        }
        catch (Throwable e) {
            log.error(MESSAGES[58], e);
        }
      }

      if (this.blockWriter != null) {
        this.blockWriter.close();
      }
      if (this.blockDecoder != null) {
        this.blockDecoder.close();
      }
      if ((this.incrementalReader != null) && (incrementalLayer != null)) {
        try {
          incrementalLayer.getWriter().closeReader(this.incrementalReader);
        }
        catch (Throwable e) {
            log.error(MESSAGES[48], e);
        }
      }
      if (incrementalLayer != null) {
        try {
          FileLayerCache.getInstance().release(incrementalLayer);
        }
        catch (Throwable e) {
            log.error(MESSAGES[47], e);
        }
      }
    }

    long t1 = System.currentTimeMillis();
    duration = t1 - start;
    // Clamped to 1 ms so that an instant run cannot give a zero.
    if (duration == 0L) {
      duration = 1L;
    }

    // Keeps the rate divisions below from dividing by zero.
    if (totalTransferTime == 0L) {
      totalTransferTime = 1L;
    }
    long totalAmountOfDataReceived = this.blockSize * this.incrementalReader.getRecordCount();

    log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[39] + this.partition.getDevicePath() + MESSAGES[8]));

    log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[55] + blocksTransferred + MESSAGES[8]));

    log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[45] + Quota.getFriendlyString(totalDataTransferred) + MESSAGES[56]));
    if (!debugMode) {
      // Rate is the bytes sent during the transfer divided by its seconds; for example, 10,000,000
      // bytes in 4000 ms gives 2,500,000 bytes per second.
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[59] + Quota.getFriendlyBPSString((bytesSentAfter - bytesSentBefore) / (totalTransferTime / 1000.0D)) + MESSAGES[8]));
    }
    else {
      // In debug mode no bytes are sent, so blocks per second and the decoded data rate are logged
      // instead.
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[60] + new DecimalFormat(MESSAGES[57]).format(blocksTransferred / (totalTransferTime / 1000.0D)) + MESSAGES[41] + MESSAGES[50] + Quota.getFriendlyBPSString(totalDataTransferred / (totalTransferTime / 1000.0D)) + MESSAGES[54]));
    }
  }

  /**
   * Logs the restore details, then writes the header fields in the fixed order the agent reads
   * them, sends it and checks the reply; each string is written as its length followed by its
   * bytes.
   */
  private void sendRestoreHeader()
      throws ServerException {
    log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[4] + this.set.getSetID() + MESSAGES[17] + this.incremental.getIncrementalID() + MESSAGES[0] + this.incremental.getTimeIncrementalCreated() + MESSAGES[8]));

    log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[18] + this.device.getFromDev() + MESSAGES[10] + this.device.getToDev() + MESSAGES[8]));

    log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[12] + this.incrementalReader.getRecordCount() + MESSAGES[5]));

    log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[2] + this.totalBlocks + MESSAGES[11]));

    log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[6]));
    // Encryption details are logged only when the decoder reports non-zero flags.
    if (this.blockDecoder.getFlags() != 0) {
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[1] + this.set.getEncryptionTypeString() + ""));
    }

    if (isVerifyEnabled()) {
      log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), MESSAGES[13]));
    }

    this.protocol.startMessage();
    this.protocol.writeValue(3790071678L);

    this.protocol.writeValue(this.set.getSetID());

    this.protocol.writeValue(this.incremental.getIncrementalID());

    this.protocol.writeValue(this.partition.getFSType());
    this.protocol.writeValue(this.device.getToDev().length());
    this.protocol.writeValue(this.device.getToDev().getBytes());
    this.protocol.writeValue(this.device.getFromDev().length());
    this.protocol.writeValue(this.device.getFromDev().getBytes());
    this.protocol.writeValue(this.incremental.getTimeIncrementalCreated().toString().length());
    this.protocol.writeValue(this.incremental.getTimeIncrementalCreated().toString().getBytes());
    this.protocol.writeValue(this.blockSize);
    this.protocol.writeField(this.incrementalReader.getRecordCount());
    this.protocol.writeValue(this.totalBlocks);

    this.protocol.writeValue(256L);
    this.protocol.writeValue(this.blockDecoder.getFlags());
    this.protocol.writeField(isCompressionEnabled());
    this.protocol.writeField(isVerifyEnabled());

    // the agent gets the decryption key only when it asks for it
    if ((this.agentSocket.isKeyRequested()) && (set.isUsingEncryption())) {
      CryptoKey key;
      try
      {
        key = PrivateKeyFile.loadPrivateKey(this.set, this.password.toCharArray());
      } catch (Exception e) {
        throw new ServerException(MESSAGES[7], e);
      }

      if (log.isDebugEnabled()) {
        log.debug(MESSAGES[15] + key);
      }

      this.protocol.writeField(true);
      this.protocol.writeField(key.getSessionKey());
      this.protocol.writeField(key.getCipherIv());
      this.protocol.writeValue(key.getKeyLength());
      this.protocol.writeField(key.getMacKey());
      this.protocol.writeValue(key.getFlags());
    } else {
      this.protocol.writeField(false);
    }
    this.protocol.send();

    try {
      // Blocks until the agent replies; a crypto failure on receive becomes a ServerException.
      this.protocol.receive();
    } catch (CryptoException e) {
      throw new ServerException(e);
    }

    // Any reply status other than 4 is treated as an error.
    if (this.protocol.getStatus() != 4) {
      throw new ServerException(MESSAGES[14]);
    }

    // Two response codes get their own error messages, and every code other than the success code
    // fails the restore.
    long responseCode = this.protocol.readResponseCode();
    if (responseCode == 3790071286L) {
      throw new ServerException(MESSAGES[3]);
    }
    if (responseCode == 3790071280L) {
      throw new ServerException(MESSAGES[9]);
    }
    if (responseCode != 3790071281L) {
      throw new ServerException(MESSAGES[16] + responseCode + MESSAGES[8]);
    }
    // Example: with baseProgress 50 and stepPercent 50, this reports 50 + 2.5, cast to 52.
    reportProgress((int)(this.baseProgress + this.stepPercent * SETUP_PROGRESS));
  }

  /**
   * Sends the corrupt-block count in a single message and accepts only the success code; one other
   * code has its own error message.
   */
  private void sendCompletion()
      throws ServerException {
    this.protocol.startMessage();
    this.protocol.writeValue(3790071679L);
    this.protocol.writeValue(this.corruptBlockCount);
    this.protocol.send();

    try {
      this.protocol.receive();
    } catch (CryptoException e) {
      throw new ServerException(e);
    }

    if (this.protocol.getStatus() != 4) {
      throw new ServerException(MESSAGES[14]);
    }

    long responseCode = this.protocol.readResponseCode();
    if (responseCode == 3790071283L) {
      throw new ServerException(MESSAGES[63]);
    }
    if (responseCode != 3790071281L)
      throw new ServerException(MESSAGES[16] + responseCode + MESSAGES[8]);
  }

  /**
   * Sends the set's private key as a message of its own, with the same key fields as the header
   * but without the leading flag, and accepts only the success code.
   */
  private void sendCryptoParams()
      throws ServerException {
    this.protocol.startMessage();
    this.protocol.writeValue(3790071540L);

    CryptoKey key;
    try
    {
      key = PrivateKeyFile.loadPrivateKey(this.set, this.password.toCharArray());
    } catch (Exception e) {
      throw new ServerException(MESSAGES[7], e);
    }

    if (log.isDebugEnabled()) {
      log.debug(MESSAGES[15] + key);
    }

    this.protocol.writeField(key.getSessionKey());
    this.protocol.writeField(key.getCipherIv());
    this.protocol.writeValue(key.getKeyLength());
    this.protocol.writeField(key.getMacKey());
    this.protocol.writeValue(key.getFlags());
    this.protocol.send();

    try {
      this.protocol.receive();
    } catch (CryptoException e) {
      throw new ServerException(e);
    }

    long responseCode = this.protocol.readResponseCode();
    if (responseCode != 3790071281L)
      throw new ServerException(MESSAGES[62]);
  }

  public UUID getPeerHostId() {
    return this.peerHostId;
  }

  public void setPeerHostId(UUID peerHostId) {
    this.peerHostId = peerHostId;
  }

  public String getPeerHostName() {
    return this.peerHostName;
  }

  public void setPeerHostName(String peerHostName) {
    this.peerHostName = peerHostName;
  }

  public boolean isUseLocalHost() {
    return this.useLocalHost;
  }

  public void setUseLocalHost(boolean useLocalHost) {
    this.useLocalHost = useLocalHost;
  }

  /**
   * Sets all three peer settings at once; doWork reads them in the order local host, id, then
   * name.
   */
  public void setPeerHost(boolean localHost, UUID id, String hostName) {
    setUseLocalHost(localHost);
    setPeerHostId(id);
    setPeerHostName(hostName);
  }

  public boolean isCompressionEnabled() {
    return this.compressionEnabled;
  }

  public void setCompressionEnabled(boolean compressionEnabled) {
    this.compressionEnabled = compressionEnabled;
  }

  public boolean isVerifyEnabled()
  {
    return this.verifyEnabled;
  }

  public void setVerifyEnabled(boolean verifyEnabled) {
    this.verifyEnabled = verifyEnabled;
  }
}
