/*
 * Runs as a thread that reads batches of data blocks from an agent socket, checks each batch and
 * hands its blocks to a shared producer-consumer queue. Each pass of run() calls read(). read()
 * checks the message code and block count, fills pooled DataBlock objects from 29-byte headers and
 * their data, and compares one running checksum over all of it with a 16-byte trailer. Blocks wait
 * in a private staging queue until that check passes, and only then are they offered one by one to
 * the shared queue. Failures are stored under a lock and stop the queue; another thread picks them
 * up through throwExceptionIfError.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ChecksumDigest;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class NetProducer extends Thread {

    private static Logger logger = Logger.getLogger(NetProducer.class.getName());
    /**
     * Staging area for the blocks of the current batch; run() moves them to the shared queue only
     * after read() has matched the batch checksum.
     */
    @SuppressWarnings("all")
    private Queue tmpQueue = new LinkedList();
    private ProducerConsumerQueue queue = null;
    private TaskSignal signal = null;
    /**
     * Milliseconds spent inside read() across all passes; time spent waiting on the shared queue
     * is counted separately in queueWaitTime.
     */
    private AtomicLong transferTimeElapsed = new AtomicLong(
            0);
    private AtomicLong queueWaitTime = new AtomicLong(0);
    private TaskRun run;
    private AgentSocket sock;
    private int blockSize;
    private int numBlocksPerRead;
    private int encType;
    private AgentProtocol encMsg;
    private Throwable error;
    /**
     * Counts every byte taken off the wire: the protocol message length, each header and each
     * block's data. totalBytesOfBlockDataRead counts only the data part.
     */
    private AtomicLong totalBytesRead = new AtomicLong(0);
    private AtomicLong totalBytesOfBlockDataRead = new AtomicLong(
            0);
    private AtomicLong totalNumberOfBlocksRead = new AtomicLong(
            0);
    /**
     * Running checksum over one batch; read() resets it before the first header and finalises it
     * after the last block.
     */
    private ChecksumDigest hash = new ChecksumDigest();
    /**
     * Wraps md5Sum, so reading the trailer into this buffer fills md5Sum directly.
     */
    private ByteBuffer md5SumBuf;
    private byte[] md5Sum;
    private byte[] md5SumComputed;
    private ByteBuffer blockHeaderBuf;
    private byte[] blockHeaderArray;
    /**
     * Source of DataBlock objects; blocks handed to the shared queue are not returned to it by
     * this class.
     */
    private GenericObjectPool blockPool;
    private static final String[] strings;

    // Decodes the encoded message strings at class load time.
    static {
        String[] decoded = new String[24];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int nextCase = -1;
        decodeAll: while (true) {
            int caseId = nextCase;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int len = length;
            char[] buffer = chars;
            int ready;
            if (length == 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int mask;
                        switch (pos % 5) {
                            case 0:
                                mask = 82;
                                break;
                            case 1:
                                mask = 85;
                                break;
                            case 2:
                                mask = 8;
                                break;
                            case 3:
                                mask = 123;
                                break;
                            default:
                                mask = 37;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        pos++;
                        if (len != 0) {
                            break;
                        }
                        work = buffer;
                        at = len;
                    }
                    ready = 1;
                    continue;
                }
                if (len <= pos) {
                    String value = new String(buffer).intern();
                    target[index] = value;
                    if (caseId == 22) {
                        break decodeAll;
                    }
                    target = decoded;
                    index = caseId + 2;
                    encoded = "";
                    nextCase = caseId + 1;
                    continue decodeAll;
                }
                ready = 0;
            }
        }
        strings = decoded;
    }

    public NetProducer(ProducerConsumerQueue queue, GenericObjectPool blockPool,
            TaskSignal signal, TaskRun run, AgentSocket sock,
            AgentProtocol encMsg, int blockSize, int numBlocksPerRead,
            int encType) {
        super();
        this.queue = queue;
        this.blockPool = blockPool;
        this.signal = signal;
        this.run = run;
        this.sock = sock;
        this.blockSize = blockSize;
        this.numBlocksPerRead = numBlocksPerRead;
        this.encType = encType;
        this.encMsg = encMsg;

        this.hash = new ChecksumDigest();
        this.md5Sum = new byte[16];
        this.md5SumComputed = new byte[16];

        this.md5SumBuf = ByteBuffer.wrap(md5Sum);
        // 29 bytes = 8 for the offset, 1 for the flags, 16 for the checksum and 4 for the data
        // length, matching the parse order in read().
        this.blockHeaderArray = new byte[29];
        this.blockHeaderBuf = ByteBuffer.wrap(blockHeaderArray);

    }

    @Override
    public void run() {
        if (logger.isDebugEnabled()) {
            logger.debug(strings[22]);
        }
        long recvStartTs = 0;
        long queueEndTs = 0;
        try {
            // Ends when the queue is told to stop, when read() returns null for the end code, or
            // when an exception escapes to the catch blocks below.
            while (!queue.mustStop()) {
                signal.checkInterrupt();
                recvStartTs = System.currentTimeMillis();
                ReadStats stats = read();
                if (stats == null) {
                    break;
                }
                // Taken right after read() returns, so the elapsed time covers only receiving and
                // checking the batch and not the handoff below.
                queueEndTs = System.currentTimeMillis();

                this.transferTimeElapsed
                        .addAndGet(queueEndTs - recvStartTs);
                this.totalBytesOfBlockDataRead.addAndGet(stats.bytesRead);
                this.totalNumberOfBlocksRead.addAndGet(stats.blocksRead);

                // Hands over the staged, already checked blocks in arrival order; if the queue is
                // told to stop part way, the rest stay staged and are not offered.
                while ((!tmpQueue.isEmpty()) && (!queue.mustStop())) {
                    signal.checkInterrupt();
                    DataBlock block = ((DataBlock) tmpQueue.poll());
                    addToQueue(block);
                }
                signal.checkInterrupt();
            }

        } catch (InterruptedException e) {

            if (logger.isDebugEnabled()) {
                logger.debug(strings[23]);
            }
            setError(e);
        } catch (ServerException e) {
            setError(e);
        } catch (InvalidArgumentException e) {
            setError(e);
        } catch (Throwable t) {
            setError(t);
        } finally {
            // Runs on every exit, normal or failed, so that consumers learn no further blocks will
            // arrive.
            if (queue != null) {
                queue.setMayStop(true);
            }
            if (logger.isDebugEnabled())
                logger.debug(strings[21]);
        }
    }

    public long getQueueWaitTime() {
        return this.queueWaitTime.get();
    }
    public long getTotalBytesRead() {
        return this.totalBytesRead.get();
    }

    public long getTotalBytesOfBlockDataRead() {
        return this.totalBytesOfBlockDataRead.get();
    }

    public long getTotalNumberOfBlocksRead() {
        return totalNumberOfBlocksRead.get();
    }

    public long getTransferTimeElapsed() {
        long tte = this.transferTimeElapsed.get();
        // Reported as at least 1 ms so the per-second rates never divide by zero. With no transfer
        // yet, 0 becomes 1, and the rates equal the raw totals times 1000.
        if (tte == 0) {
            tte = 1;
        }

        return tte;
    }

    public synchronized Throwable getError() {
        return this.error;
    }

    private synchronized ServerException getErrorAsServerException() {
        ServerException ex;
        // Called only from throwExceptionIfError once error is non-null. Any other throwable is
        // wrapped with its message and kept as the cause.
        if (!ServerException.class.isAssignableFrom(error.getClass())) {
            ex = new ServerException(this.error.getMessage(), this.error);
        } else {
            ex = (ServerException) this.error;
        }
        return ex;
    }

    public synchronized void throwExceptionIfError()
            throws InterruptedException,
            UncheckedInterruptedException,
            ServerException {
        // Interrupt exceptions are rethrown unchanged so callers can tell cancellation apart from
        // failure; everything else surfaces as a ServerException.
        if (error != null) {
            if (InterruptedException.class.isAssignableFrom(error.getClass())) {
                throw (InterruptedException) error;
            } else if (UncheckedInterruptedException.class
                    .isAssignableFrom(error.getClass())) {
                throw (UncheckedInterruptedException) error;
            } else {
                throw getErrorAsServerException();
            }
        }
    }

    private synchronized void setError(Throwable error) {
        this.error = error;
        // Setting mustStop ends the read loop and the drain loop in run() after an error.
        this.queue.setMustStop(true);
    }

    public double getBytesPerSecond() {
        // Uses all wire bytes, headers included. Example: 5,000,000 bytes over 2000 ms gives
        // 5,000,000 / 2.0 = 2,500,000 bytes per second.
        return getTotalBytesRead() / (getTransferTimeElapsed() / 1000.0);
    }

    public double getBlocksPerSecond() {
        return getTotalNumberOfBlocksRead()
                / (getTransferTimeElapsed() / 1000.0);
    }

    private DataBlock getBlockObject() throws ServerException {
        try {
            // Any pool failure, such as exhaustion, becomes a ServerException, which aborts the
            // current batch.
            return (DataBlock) this.blockPool.borrowObject();
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    private void returnBlockObject(DataBlock block) {
        try {
            this.blockPool.returnObject(block);
        } catch (Throwable e) {
            // A failed return is only logged, so cleanup never stops the producer.
            logger.error(strings[0], e);
        }
    }

    private void clearTmpQueue() throws InterruptedException {
        DataBlock block = null;
        // Normally empty, because run() drains the staging queue. Blocks remain only when a drain
        // was stopped early, and those go back to the pool here.
        while ((block = (DataBlock) this.tmpQueue.poll()) != null) {
            this.signal.checkInterrupt();
            returnBlockObject(block);
        }
    }

    private ReadStats read() throws ServerException,
            InterruptedException,
            InvalidArgumentException {
        ReadStats stats = new ReadStats();
        int blockCount = 0;
        try {
            this.encMsg.readHeader();
        } catch (CryptoException e) {
            throw new ServerException(e);
        }
        // The message length from the protocol header is counted before the code is even checked.
        this.totalBytesRead.addAndGet(this.encMsg.getLength());

        // One code makes the transfer fail, one ends it (null tells run() to stop), and only the
        // third lets a batch of blocks follow; any other value is rejected.
        long code = this.encMsg.readCode();
        if (code == 3790071283L) {
            throw new ServerException(strings[6]);
        } else if (code == 3790072048L) {
            return null;
        } else if (code != 3790072814L) {

            throw new ServerException(strings[4] + code + strings[5]);
        }

        blockCount = this.encMsg.readBlockCount();
        if (logger.isTraceEnabled()) {
            logger.trace(strings[16]
                    + blockCount + strings[3]);
        }

        // A batch may not exceed the configured size. With numBlocksPerRead = 64, a count of 64 is
        // accepted and 65 throws. A count of 0 skips the loop, and the checksum of empty input
        // must still match the trailer.
        if (blockCount > this.numBlocksPerRead) {
            throw new ServerException(strings[2] + blockCount
                    + strings[7]
                    + this.numBlocksPerRead + strings[5]);
        }
        clearTmpQueue();

        stats.bytesRead = 0;
        stats.blocksRead = 0;

        this.hash.reset();

        // The headers must be preceded by this marker message, and the trailer by the one checked
        // after the loop.
        this.sock.expectMessage(3790072558L);

        for (int i = 0; i < blockCount; i++) {
            DataBlock block = getBlockObject();
            this.blockHeaderBuf.clear();

            int offset = 0;
            // The buffer is cleared beforehand, so it reads exactly 29 bytes, and its position
            // then gives the bytes received.
            this.sock.readBuffer(this.blockHeaderBuf);
            this.totalBytesRead.addAndGet(this.blockHeaderBuf.position());
            // The checksum covers the whole raw header, so a corrupted offset, flag or length also
            // fails the batch.
            this.hash.update(blockHeaderArray, 0, blockHeaderArray.length);
            try {
                block.blockOffset = ByteUtil.readLong(blockHeaderArray, offset);
                offset += 8;

                block.flags = ByteUtil.readByte(blockHeaderArray, offset);
                offset += 1;

                System.arraycopy(blockHeaderArray, offset, block.checksum, 0,
                        16);
                offset += 16;

                block.dataLength = (int) ByteUtil.readUInt32(blockHeaderArray,
                        offset);
                offset += 4;
            } catch (UtilException e) {
                throw new ServerException(e);
            }
            if (logger.isTraceEnabled()) {
                logger.trace(strings[20] + block.blockOffset
                        + strings[10] + block.flags + strings[1]
                        + block.sequence + strings[15]
                        + ByteUtil.toHex(block.checksum) + strings[9]
                        + block.dataLength + strings[5]);
            }

            // A block with zero length reads no data, adds nothing to the byte count and is still
            // staged and counted as a block.
            if (block.dataLength > 0) {
                ByteBuffer dataBuffer = block.getBuffer();
                dataBuffer.position(0);
                // Active only when assertions are on. Without them, limit() below itself throws
                // IllegalArgumentException for a length above capacity.
                assert (block.dataLength >= 0 && block.dataLength <= dataBuffer
                        .capacity()) : (strings[18]
                                + block.dataLength + strings[14]
                                + dataBuffer.capacity());
                dataBuffer.limit(block.dataLength);
                if (logger.isTraceEnabled()) {
                    logger.trace(strings[8]
                            + dataBuffer.position()
                            + strings[19]
                            + dataBuffer.limit() + strings[11]
                            + 0 + strings[17] + block.dataLength
                            + "");
                }

                this.sock.readBuffer(dataBuffer);
                this.totalBytesRead.addAndGet(block.dataLength);

                if (logger.isTraceEnabled()) {
                    logger.trace(strings[13]
                            + dataBuffer.position()
                            + strings[19]
                            + dataBuffer.limit() + strings[11]
                            + 0 + strings[17] + block.dataLength
                            + "");
                }
                if (logger.isTraceEnabled()) {
                    logger.trace(strings[12]
                            + block.getData().length + strings[11]
                            + 0 + strings[17] + block.dataLength
                            + "");
                }

                // Hashes only the received length, not the whole backing array, so leftover bytes
                // from an earlier use of a pooled block cannot affect the result.
                this.hash.update(block.getData(), 0, block.dataLength);

                block.bufferOffset = 0;

                stats.bytesRead += block.dataLength;
            }
            // Staged and not yet visible to consumers; a checksum failure later in the batch must
            // not let any of these blocks through.
            addToTmpQueue(block);

            block = null;

            stats.blocksRead += 1L;
        }
        try {
            // Finalises the checksum into md5SumComputed before the trailer is read, so the
            // received and the computed values never share storage.
            this.hash.digest(this.md5SumComputed, 0, 16);
        } catch (DigestException e) {
            throw new ServerException(e);
        }
        this.sock.expectMessage(3790072559L);
        md5SumBuf.clear();
        this.sock.readBuffer(md5SumBuf);
        // MessageDigest.isEqual compares all 16 bytes in time that does not depend on where they
        // differ. On a mismatch the whole batch is rejected and its blocks stay staged.
        if (!MessageDigest.isEqual(this.md5Sum, this.md5SumComputed)) {
            throw new ServerException("Block data checksum mismatch: expected "
                    + ByteUtil.toHex(this.md5Sum) + ", computed "
                    + ByteUtil.toHex(this.md5SumComputed));
        }

        return stats;
    }

    private void addToTmpQueue(DataBlock block) throws InterruptedException {
        this.tmpQueue.offer(block);
    }

    /**
     * Retries 500 ms offers until the queue takes the block. checkInterrupt() at the top of each
     * round is the only way out before success. The total wait is added to queueWaitTime.
     */
    private void addToQueue(DataBlock block) throws InterruptedException {
        if (block == null) {
            return;
        }
        boolean added = false;
        long startQueueTs = System.currentTimeMillis();
        while (!added) {
            this.signal.checkInterrupt();
            try {
                added = this.queue.offer(block, 500L);
            } catch (InterruptedException e) {
                // retry until the block is queued; checkInterrupt() handles task interruption
            }
        }
        long queueTs = System.currentTimeMillis();
        long timeWaited = queueTs - startQueueTs;
        this.queueWaitTime.addAndGet(timeWaited);
    }

    /**
     * Per-batch totals returned by read(), which run() adds to the data-byte and block counters.
     */
    private class ReadStats {

        public long bytesRead = 0L;
        public long blocksRead = 0L;

        private ReadStats() {
        }
    }
}
