/*
 * Runs as a thread that takes data blocks from a shared producer/consumer queue in batches, sends
 * each batch to an agent socket and then gives the blocks back to an object pool. Each pass of run
 * calls write, which fills tmpQueue by polling the queue, sends a message with a type marker and
 * the block count, and then calls writeBlockStream. writeBlockStream sends a start marker, a
 * 29-byte header and the payload for each block, an end marker, and a 16-byte checksum computed
 * over all headers and payloads. Any failure is stored through setError, which also tells the
 * queue to stop; other threads read it back with throwExceptionIfError. When skipNetworkIO is set,
 * blocks are taken from the queue and returned to the pool without any socket writes.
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
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class NetConsumer extends Thread {

    private static Logger logger = Logger.getLogger(NetConsumer.class.getName());
    private final AgentSocket sock;
    private final AgentProtocol encMsg;
    private final TaskRun run;
    private final TaskSignal signal;
    /**
     * Upper bound on the attempts loop in write; a value of zero or less makes write throw.
     */
    private final int maxTries;
    
    /**
     * Checksum computed over the whole block stream.
     */
    private ChecksumDigest hash;
   
    /**
     * Checksum sent at the end of each block stream
     */
    private ByteBuffer md5SumBuf;
    /**
     * Backing array of md5SumBuf, so the digest written into it by hash.digest is what the buffer
     * sends.
     */
    private byte[] md5Sum;

    /**
     * Header data for each block
     */
    private ByteBuffer blockHeaderBuf;
    /**
     * 29 bytes, built from an 8-byte block id, a 1-byte type, a 16-byte digest and a 4-byte
     * length.
     */
    private byte[] blockHeaderArray;
    private int headerBufPos;
    /**
     * Current block, held in a field and reused by both fillTmpQueue and writeBlockStream.
     */
    private DataBlock block;
    
    /**
     * Total bytes written by this consumer.
     */
    private long totalBytesWritten;
    private final ProducerConsumerQueue queue;
    private final GenericObjectPool blockPool;
    private final int numBlocksPerWrite;
    private Throwable error;
    /**
     * The batch now in hand; its blocks are borrowed from blockPool and must go back through
     * clearTmpQueue.
     */
    private LinkedList tmpQueue = new LinkedList();
    private boolean skipNetworkIO = false;

    public NetConsumer(ProducerConsumerQueue queue,GenericObjectPool blockPool, TaskSignal signal, TaskRun run, AgentSocket sock, AgentProtocol encMsg, int numBlocksPerWrite, int maxTries, boolean skipNetworkIO) {
        this.queue = queue;
        this.blockPool = blockPool;
        this.signal = signal;
        this.run = run;
        this.sock = sock;
        this.encMsg = encMsg;
        this.numBlocksPerWrite = numBlocksPerWrite;
        this.maxTries = maxTries;
        this.skipNetworkIO = skipNetworkIO;
        init();
    }

    /**
     * Delegates with skipNetworkIO set to false, so blocks are really sent.
     */
    public NetConsumer(ProducerConsumerQueue queue, GenericObjectPool blockPool, TaskSignal signal, TaskRun run, AgentSocket sock, AgentProtocol encMsg, int numBlocksPerWrite, int maxTries) {
        this(queue, blockPool, signal, run, sock, encMsg, numBlocksPerWrite, maxTries,false);
        init();
    }

    private void init() {
        hash = new ChecksumDigest();
        md5Sum = new byte[16];
        md5SumBuf = ByteBuffer.wrap(md5Sum);
        blockHeaderArray = new byte[29];
        blockHeaderBuf = ByteBuffer.wrap(blockHeaderArray);
        totalBytesWritten = 0;
    }
    public synchronized Throwable getError() {
        return this.error;
    }
    /**
     * Called only after throwExceptionIfError has ruled out a null error; any other Throwable is
     * wrapped and kept as the cause.
     */
    private synchronized ServerException getErrorAsServerException() {
        ServerException ret = null;
        if (ServerException.class.isAssignableFrom(this.error.getClass())) {
            ret = (ServerException) this.error;
        } else {
            ret = new ServerException(this.error.getMessage(), this.error);
        }
        return ret;
    }
    /**
     * if this thread has encountered an exception, throw it.
     *
     * @throws InterruptedException
     * @throws UncheckedInterruptedException
     * @throws ServerException
     */
    public synchronized void throwExceptionIfError() throws InterruptedException, UncheckedInterruptedException, ServerException {
            if (this.error == null) {
                return;
            }
            // Interrupts are rethrown with their own type so callers can tell cancellation apart
            // from failure; everything else becomes a ServerException.
            if (InterruptedException.class.isAssignableFrom(this.error.getClass())) {
                throw (InterruptedException) this.error;
            }
            if (UncheckedInterruptedException.class.isAssignableFrom(this.error.getClass())) {
                throw (UncheckedInterruptedException) this.error;
            }
            throw getErrorAsServerException();
    }

    /**
     * Set the exception that this thread has encountered, and signal the
     * multithreaded queue to stop.
     *
     * @param error
     */
    private synchronized void setError(Throwable error) {
        this.error = error;
        // writeBlockStream checks mustStop, so a recorded error also cuts short a stream that is
        // being written.
        queue.setMustStop(true);
    }


    @Override
    public void run() {
        int rc = -1;
        if (logger.isDebugEnabled()) logger.debug(NetConsumer.strings[7]);
        try {
            for(;;) {
                // Checked before each batch, so stopping takes effect between batches.
                if (queue.consumerShouldStop())
                    break;
                signal.checkInterrupt();
                if (skipNetworkIO) {
                    fillTmpQueue();
                    clearTmpQueue();
                } else {
                    rc = write();
                    if (logger.isDebugEnabled()) logger.debug(totalBytesWritten + NetConsumer.strings[9]);
                    // The loop ends early only when write returns -1; otherwise it runs until
                    // consumerShouldStop.
                    if (rc == -1) break;
                    // Returns the batch just sent to the pool before the next fillTmpQueue reuses
                    // tmpQueue.
                    clearTmpQueue();
                    signal.checkInterrupt();
                }
            }
        } catch (InterruptedException e) {
            if (logger.isDebugEnabled()) logger.debug(NetConsumer.strings[6]);
            // Interrupts are stored too, so throwExceptionIfError later rethrows them as
            // InterruptedException.
            setError(e);
        } catch (ServerException e) {
            setError(e);
        } catch (Throwable e) {
            setError(e);
        } finally{
            if (queue != null) {
                // Runs on every exit path, so the blocks of a failed batch still return to the
                // pool.
                queue.setMayStop(true);
            }
            if (tmpQueue != null) {
                clearTmpQueue();
            }
            if (logger.isDebugEnabled()) logger.debug(NetConsumer.strings[8]);
        }
    }
    private void returnBlockObject(DataBlock block ) {
        try {
            // Failures are logged and swallowed so the cleanup loop and the finally block keep
            // going.
            blockPool.returnObject(block);
        } catch (Throwable e) {
            logger.error(strings[1], e);
        }
    }

    private void clearTmpQueue() {
        DataBlock block = null;
        for (;;) {
            // poll on an empty LinkedList returns null, which ends the loop.
            block = (DataBlock) tmpQueue.poll();
            if (block == null) break;
            returnBlockObject(block);
        }
    }

    /**
     * Keeps polling with a 500 ms timeout until the batch reaches numBlocksPerWrite or the
     * consumer should stop; an interrupt during poll is ignored, but signal.checkInterrupt on the
     * next pass can still throw.
     */
    private void fillTmpQueue() throws InterruptedException {
        while (tmpQueue.size() < numBlocksPerWrite) {
            if (queue.consumerShouldStop()) {
                break;
            }
            this.block = null;
            signal.checkInterrupt();
            try {
                this.block = (DataBlock) queue.poll((long) 500);
            } catch (InterruptedException ex) {
                // do nothing.
            }
            if (this.block == null) continue;
            tmpQueue.offer(this.block);
        }
    }

    private void writeBlockStream() throws ServerException, InterruptedException {
        // block stream start marker
        sock.writeUInt32(3790072558L);
        totalBytesWritten += 4;

        // Reset so the checksum covers only this stream.
        hash.reset();

        Iterator<DataBlock> it = tmpQueue.iterator();

        int i = 0;
        // If mustStop turns true partway, the end marker and a checksum over the blocks sent so
        // far are still written.
        while ( it.hasNext() && !queue.mustStop() ) {
            // clear resets position to 0 and limit to 29 for each new header.
            blockHeaderBuf.clear();
            headerBufPos = 0;

            block = it.next();
            signal.checkInterrupt();
            if (logger.isTraceEnabled()) logger.trace(strings[0] + block.toString());
            // build the block header.
            try {
                // Layout: id in bytes 0-7, type in 8, digest in 9-24, length in 25-28, leaving
                // headerBufPos at 29.
                ByteUtil.writeUInt64(blockHeaderArray, headerBufPos, block.blockId);
                headerBufPos += 8;

                ByteUtil.writeUInt8(blockHeaderArray, headerBufPos, block.type);
                headerBufPos += 1;

                System.arraycopy(block.digest, 0, blockHeaderArray, headerBufPos, 16);
                headerBufPos += 16;

                ByteUtil.writeUInt32(blockHeaderArray, headerBufPos, (long) block.length);
                headerBufPos += 4;
            } catch (UtilException ex) {
                throw new ServerException(ex);
            }


            // Header bytes and then the payload are hashed in the same order they are sent.
            hash.update(blockHeaderArray,0, headerBufPos );

            // Limits the write to the header bytes alone.
            blockHeaderBuf.limit(headerBufPos);
            sock.writeBuffer(blockHeaderBuf);
            totalBytesWritten += headerBufPos;
            
            hash.update(block.data, block.offset, block.length );

            // Narrows the buffer to this block's slice; for offset 100 and length 4096 the
            // position is 100 and the limit is 4196.
            block.buffer.position(block.offset);
            block.buffer.limit( block.offset + block.length );

            sock.writeBuffer(block.buffer);
            totalBytesWritten += block.length;
            i++;
        }
        // Resets position 0 and limit 16 before the checksum is sent.
        md5SumBuf.clear();

        try {
            hash.digest(md5Sum, 0, 16);
        } catch (DigestException de) {
            throw new ServerException(de);
        }
        
        // block stream end marker
        sock.writeUInt32(3790072559L);
        totalBytesWritten += 4;

        sock.writeBuffer(md5SumBuf);
        totalBytesWritten += 16;
    }

    /**
     * Returns the bytes written during this call only, counting the count message and the stream.
     */
    public int write() throws ServerException, InterruptedException {
        int i = 0;
        boolean success = false;
        long saveBytesWritten = totalBytesWritten;
        // collect the blocks to be sent.
        fillTmpQueue();
        // Define the data type
        encMsg.clear();
        encMsg.putUInt32(3790072814L);
        // Send over the number of data blocks that will be sent.
        encMsg.putInt( tmpQueue.size() );
        // Counted before send, from the encoded message size.
        totalBytesWritten += encMsg.size();
        encMsg.send();
        if (logger.isDebugEnabled()) logger.debug(strings[4] + numBlocksPerWrite + strings[3]);
        // A throwing writeBlockStream propagates out, and the first normal return sets success, so
        // the body runs at most once.
        for (; i < maxTries && !success; i++) {
            writeBlockStream();
            success = true;
        }
        // Reached only when maxTries is zero or less, with i still 0.
        if (!success) {
            throw new ServerException(strings[2] + i + strings[5]);
        }

        // For two 4096-byte blocks the stream adds 4 + 2*(29+4096) + 4 + 16 = 8274 bytes, plus
        // encMsg.size().
        return (int) (totalBytesWritten - saveBytesWritten);
    }

    /**
     * Grows across all batches and is never reset after init.
     */
    public long getTotalBytesWritten() {
        return this.totalBytesWritten;
    }
    /**
     * Log and error message texts, looked up by index.
     */
    private static final String[] strings;

    // Message texts are stored XOR-encoded and decoded once when the class loads.
    static {
        String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "" };
        String[] buffer = new String[10];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                // The key cycles through five values by character position; character index 7 uses
                // key 51 because 7 % 5 is 2.
                switch (k % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 6;
                        break;
                    case 2:
                        key = 51;
                        break;
                    case 3:
                        key = 61;
                        break;
                    default:
                        key = 108;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            // Decoded texts are interned, so equal texts share one instance.
            buffer[index] = new String(chars).intern();
        }
        strings = buffer;
    }
}
