/*
 * Cleans up unfinished incrementals on the named partitions of a task run's host, working against
 * the host's active set. doWork fetches the set and creates a QuotaTracker. For each enabled
 * partition it then acquires a file layer from the shared cache, runs a BlockSender, and
 * repeatedly removes the set's last incremental while that incremental is unfinished. The private
 * helpers take no arguments and read the partition, set, incremental, fileLayer and quota fields,
 * so doWork must assign those fields before calling them. The file layer is released after each
 * partition and the quota tracker is disposed when the run ends.
 */
package com.dalralin.backup.server.task.worker.cleanup;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockfile.BlockEntry;
import com.dalralin.backup.server.filelayer.BlockScanner;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.task.worker.mysql.BlockSender;
import com.dalralin.backup.server.filelayer.cache3.FileLayerCache;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.record.BlockWriter;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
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
import com.dalralin.backup.server.task.worker.BaseTaskWorker;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartitionCleanupWorker extends BaseTaskWorker {
    private static Logger log = Logger.getLogger(PartitionCleanupWorker.class.getName());

    /**
     * Per-partition working state shared with the helpers; partition, incremental and fileLayer
     * are overwritten on each pass of the partition loop.
     */
    private Partition partition;
    private Host host;
    private Set set;
    private Incremental incremental;
    /**
     * Raw Vector that doWork iterates as Strings, so any non-String element raises
     * ClassCastException during the loop.
     */
    private Vector partitionNames;
    private PartitionFileLayer fileLayer;
    /**
     * Created once per doWork call and disposed in its finally block; every file and block
     * deletion reports released bytes through it.
     */
    private QuotaTracker quota;

    /**
     * Log and exception texts referenced by index throughout the class, so inserting or reordering
     * entries changes which text every call site uses.
     */
    private static final String[] MESSAGES = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    //
    //   XOR-decodes an obfuscated string literal
    //
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its index modulo 5, e.g. index 7
        // gives 7 % 5 = 2 and key 118, while index 10 wraps back to key 30; XOR with the same key
        // is its own inverse.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    public PartitionCleanupWorker(TaskSignal taskSignal, TaskRun taskRun,Vector partitionNames) {
        super(taskSignal,taskRun);
        // The Vector is stored by reference, not copied, so later changes by the caller are
        // visible to doWork.
        this.partitionNames = partitionNames;

    }

    @Override
    public void doWork() throws ServerException, InterruptedException {
        try {

            host = taskRun.getHost();

            //
            //  get set so we can get quota refs
            //
            try {
                // The set supplies the quota references and is also the key for the file layer,
                // the block transfer and the incremental lookups below.
                set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(host.getActiveSetID(),host);
            }catch(OMException e) {
                // Both lookup failures are logged against the task run and rethrown, so the run
                // stops before any partition is touched.
                ServerException ex = new ServerException(MESSAGES[16], e);
                log.error(new TaskLog4JMsg(taskRun.getTaskRunID(),ex.getMessage()));
                throw ex;
            }catch(OMNotFoundException e) {

                ServerException ex = new ServerException(MESSAGES[29] + host.getActiveSetID() + MESSAGES[24], e);
                log.error(new TaskLog4JMsg(taskRun.getTaskRunID(),ex.getMessage()));
                throw ex;
            }

            // Disposes a tracker left by an earlier doWork call on this same worker before it is
            // replaced.
            if(quota != null) {
                quota.dispose();
            }

            quota = new QuotaTracker(taskSignal, set, true);


            //
            //   loop through partitions to cleanup
            //
            taskSignal.checkInterrupt();

            // Counts partitions where at least one incremental was removed; e.g. a partition that
            // loses two incrementals adds one, not two.
            int successCount = 0;

            for(String partitionName : (Vector<String>)partitionNames) {

                taskSignal.checkInterrupt();
                try {
                    //
                    //   get partition
                    //
                    try {
                        // A general lookup failure aborts the whole run, whereas a missing
                        // partition only logs a warning and moves on to the next name.
                        this.partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionName,host);
                    }catch(OMException e) {

                        throw new ServerException(MESSAGES[30] + partitionName + MESSAGES[7],e);
                    }catch(OMNotFoundException e) {

                        log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), MESSAGES[12] + partitionName + MESSAGES[31] + MESSAGES[7]));
                        continue;
                    }

                    // Disabled partitions and partitions of unknown type are skipped before any
                    // file layer is acquired.
                    if(!partition.isEnabled() || partition.isUnknownUnsupportedType() ) {
                        if(log.isDebugEnabled()) {
                            log.debug(MESSAGES[22] + partition.getDevicePath() + MESSAGES[7]);
                        }
                        continue;
                    }

                    //
                    //   must open filelayer to get storage dev info
                    //
                    boolean moreIncrements = true;

                    try {
                        // The acquired layer must be handed back through FileLayerCache.release;
                        // the finally block below does this for every path out of this iteration.
                        this.fileLayer = FileLayerCache.getInstance().acquire(host, set, partition,false);
                    }catch(FileLayerException e) {

                        log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), MESSAGES[28] + host.getActiveSetID() + "" + MESSAGES[13] + partitionName + MESSAGES[7]));
                        log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), e.getMessage()));
                        // Rethrowing ends the whole run rather than just this partition.
                        throw e;
                    }

                    int successCount2 = 0;                                       // assume we fail

                    try {

                        //
                        //   transfer any blocks from other sets
                        //
                        BlockSender blockSender = new BlockSender(taskSignal, taskRun,set, partition);
                        // Runs before any incremental is removed, so blocks from other sets are
                        // moved while the current incremental data still exists.
                        blockSender.doWork();


                    }catch(Throwable t) {

                        //
                        //   transfer failures are ignored
                        //
                    }



                    //
                    //   deal with all the incrementals
                    //
                    while(moreIncrements) {

                        try {
                            //
                            //   get largest incremental
                            //
                            incremental = partition.getLastIncrementalForSet(set);

                            //
                            //   check for unfinished duty
                            //
                            if(incremental.isIncrementalFinished()) {
                                // The loop stops at the first finished incremental, so older
                                // incrementals are never examined.
                                moreIncrements = false;
                                continue;
                            }

                            //
                            //    still here....deleting blocks on in-complete incremental
                            //

                            taskSignal.checkInterrupt();
                            log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), MESSAGES[26] + partition.getDevicePath() + MESSAGES[23] + incremental.getIncrementalID() + MESSAGES[7]));
                           //   check if seededd

                            if(incremental.isSeed()) {


                                //
                                //   do incremental deletion of change file, stor dev file and blkmaps
                                //
                                deleteIncrementalData();

                                //
                                //   do delete of all files backing
                                //
                                int count = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient().doDeleteAllSetDevice(set, partition);
                                log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), MESSAGES[17] + count + MESSAGES[25] + partition.getDevicePath() + MESSAGES[23] + incremental.getIncrementalID() + MESSAGES[7]).toString());

                            }else {


                                //
                                //   now...rectify blks in filelayer
                                //
                                try {
                                    // Must precede applyIncrementalBlocks, which scans and writes
                                    // through this layer.
                                    this.fileLayer.open();
                                }catch(FileLayerException e) {

                                    log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), MESSAGES[19] + host.getActiveSetID() + "" + MESSAGES[13] + partitionName + MESSAGES[7]));
                                    throw e;
                                }

                                //
                                //   apply incremental blocks to dev file
                                //

                                try {
                                    applyIncrementalBlocks();
                                }catch(InvalidArgumentException e) {
                                    // Wrapped because doWork declares only ServerException and
                                    // InterruptedException.
                                    throw new ServerException(e);
                                }

                                //
                                //   delete incremental file
                                //
                                if(log.isDebugEnabled()) {
                                    log.debug(MESSAGES[21]);
                                }
                                deleteIncrementalFile();

                                if(log.isDebugEnabled()) {
                                    log.debug(MESSAGES[15]);
                                }
                                //
                                //   delete persisted stor dev amps
                                //
                                deleteStorageDevFile();

                                if(log.isDebugEnabled()) {
                                    log.debug(MESSAGES[27]);
                                }
                            }

                            //
                            //   delete blockmaps(leave open fs)
                            //
                            BlockSender.deleteBlockMaps(taskSignal, taskRun, set, fileLayer.getDirectory(), incremental, quota);

                            //
                            //   delete checkpoint recpord
                            //
                            PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(incremental);
                            // Clears the field so no later helper call can act on a deleted
                            // record.
                            incremental = null;


                            ++successCount2;
                        }catch(OMNotFoundException e) {

                            moreIncrements=false;
                        }
                    }




                    if(successCount2 > 0) {
                        ++successCount;
                    }


                }finally {
                    // Reset to null after release so that a later partition that is skipped, or
                    // whose acquire fails, does not release this same layer again.
                    if(fileLayer != null) {
                        FileLayerCache.getInstance().release(fileLayer);
                        fileLayer = null;
                    }
                }

            }

            log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), MESSAGES[14] + successCount + MESSAGES[20]));

        }catch(DirtyException e) {


            if(log.isDebugEnabled()) {
                log.debug(MESSAGES[18]);
            }

            throw e;

        }catch(ServerException e) {


            if(log.isDebugEnabled()) {
                log.debug(MESSAGES[18]);
            }

            throw e;
       }finally {
           // Runs on success and on every exception, so the tracker is disposed even when the run
           // is interrupted.
           if (quota != null) {
               quota.dispose();
           }
       }





    }

    private boolean hasPendingBlocks() throws ServerException {
        // True when the opened layer still holds data for the incremental currently in the field.
        return fileLayer.hasIncremental(incremental);
    }

    private void releaseFileLayer() throws ServerException {
        // The journal is deleted before the blocks, and both deletions report freed space through
        // the shared quota tracker.
        fileLayer.deleteJournal(taskRun, quota);

        fileLayer.deleteBlocks(taskRun, quota);

    }

    private void deleteStorageDevFile() throws ServerException {
        // The file name is the incremental's storage device name plus a fixed suffix taken from
        // MESSAGES.
        File changeLogFile = null;

        try {
            changeLogFile = new File(fileLayer.getDirectory(), incremental.getStorageDevName() + MESSAGES[36]);
        }catch(NullPointerException e) {

            throw new ServerException(MESSAGES[32],e);
        }

        if(changeLogFile.exists()) {

        }else {

            // A missing file counts as already removed: it is logged and the method returns
            // normally, so a repeated cleanup does not fail at this point.
            log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),MESSAGES[34] + changeLogFile.getAbsolutePath() + MESSAGES[24]).toString());
            return;
        }


        if(changeLogFile.delete()) {


            log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), MESSAGES[35] + partition.getDevicePath() + MESSAGES[7]).toString());
        }else {

            // A failed delete throws, which leaves the incremental record in place for a later
            // run.
            throw new ServerException(MESSAGES[33] + changeLogFile.getAbsolutePath() + MESSAGES[7]);
        }
    }

    private void deleteIncrementalFile() throws ServerException {
        File changeLogFile = null;
        // The length must be read before delete, because File.length returns 0 for a file that no
        // longer exists.
        long changeLogFileLen = 0L;

        try {
            changeLogFile = new File(fileLayer.getDirectory(), incremental.getFileName() + MESSAGES[40]);
        }catch(NullPointerException e) {

            throw new ServerException(MESSAGES[32],e);
        }

        if(changeLogFile.exists()) {

        }else {

            log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),MESSAGES[39] + changeLogFile.getAbsolutePath() + MESSAGES[24]).toString());
            return;
        }


        changeLogFileLen = changeLogFile.length();

        if(changeLogFile.delete()) {
            // Quota is credited only after a successful delete; e.g. a 4096-byte file releases
            // exactly 4096 bytes.
            quota.releaseUsage(changeLogFileLen);
            log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), MESSAGES[37] + partition.getDevicePath() + MESSAGES[41] + incremental.getIncrementalID() + MESSAGES[7]).toString());
        }else {

            throw new ServerException(MESSAGES[38] + changeLogFile.getAbsolutePath() + MESSAGES[7]);
        }
    }


    /**
     * Used only for seed incrementals: both files go first, then the layer's journal and blocks.
     */
    private void deleteIncrementalData() throws ServerException {
        deleteIncrementalFile();
        deleteStorageDevFile();
        releaseFileLayer();
    }




    private void applyIncrementalBlocks() throws ServerException, InterruptedException, InvalidArgumentException {



        //
        //   any blocks
        //
        if(!hasPendingBlocks()) {
            // With nothing to apply, the layer's journal and blocks are deleted straight away and
            // no scanner or writer is created.
            releaseFileLayer();
            return;
        }
        //
        //   transmit blocks
        //

        BlockScanner blockScanner = null;
        BlockWriter blockWriter = null;
        long pos = 0L;
        // The incremental's ID is what the scanner uses to select blocks.
        long blockId = incremental.getIncrementalID();
        Map bufferOut = null;
        int bytesRead;

        try {


            //
            //   build block source
            //
            if(log.isDebugEnabled()) {
                log.debug(MESSAGES[9]);
            }

            // Scanner and writer both work on the same already-opened file layer.
            blockScanner = new BlockScanner(fileLayer);

            //
            //   destination
            //
            if(log.isDebugEnabled()) {
                log.debug(MESSAGES[3]);
            }
            blockWriter = new BlockWriter(fileLayer);

            if(log.isDebugEnabled()) {
                log.debug(MESSAGES[8]);
            }
            // target file
            long fileSize = blockScanner.getRecordFile().getSize();


            if(log.isDebugEnabled()) {
                log.debug(MESSAGES[2]);
            }
            //
            //   allocate buffer
            //
            bufferOut = new HashMap( 2 * blockScanner.getCapacity() );

            pos = 0;

            // pos advances by one per pass whatever scan returns, so scan is called fileSize
            // times, with pos running from 0 to fileSize - 1.
            while(pos < fileSize) {

                taskSignal.checkInterrupt();
                bytesRead = blockScanner.scan(pos,blockId,bufferOut);

                if(log.isDebugEnabled()) {
                    log.debug(MESSAGES[4]+pos + MESSAGES[10]+bytesRead+MESSAGES[7]);
                }

                // Entries are written only when the scan reports bytes read; a zero or negative
                // result skips writing for this position.
                if(bytesRead > 0) {

                    //
                    //   write entries
                    //
                    Iterator i = bufferOut.keySet().iterator();
                    while(i.hasNext()) {

                        BlockEntry blockEntry = (BlockEntry) i.next();
                        RecordAddress recordAddress = (RecordAddress) bufferOut.get(blockEntry);

                            if(log.isDebugEnabled()) {
                                log.debug(MESSAGES[4]+pos + MESSAGES[0] +recordAddress+MESSAGES[7]);
                            }


                        // Writes the record address for the entry's block number.
                        blockWriter.writeEntry(recordAddress, blockEntry.getBlockNumber());

                    }

                }



                pos++;

            }


        }finally {

            // Each close is guarded separately and only logged, so a scanner close failure still
            // lets the writer close and does not replace an exception thrown by the loop.
            if(blockScanner != null) {
                try {
                    blockScanner.close();
                    if(log.isDebugEnabled()) {
                        log.debug(MESSAGES[1]);
                    }
                }catch(Throwable t2) {
                    log.error(MESSAGES[5],t2);
                }
            }
            if(blockWriter != null) {
                try {
                    blockWriter.close();
                    if(log.isDebugEnabled()) {
                        log.debug(MESSAGES[11]);
                    }
                }catch(Throwable t2) {
                    log.error(MESSAGES[6],t2);
                }
            }

        }
    }
}
