/*
 * Runs a single PartitionBackupWorker for a backup set ID and an optional device ID. A
 * ServerException from the worker is reported through fatalError, and the run is marked finished
 * unless its state is -1. Name and description come from the static block, the task type is 0, and
 * the task requires the task lock.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.BaseTaskWorker;
import com.dalralin.backup.server.task.worker.PartitionBackupWorker;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

public class RepairDiskSafeTask extends Task {
    private static final long serialVersionUID = 1L;

    private static Logger logger;
    public static final String NAME;
    public static final String DESCRIPTION;
    public static final int REQUIRED_PERMISSIONS[];
    private long setID;
    private String deviceID;


    /**
     * Leaves deviceID null, and it is passed to the worker as null.
     */
    public RepairDiskSafeTask(long setID) {
        this.setID = setID;
    }

    public RepairDiskSafeTask(long setID, String deviceID) {
        this.setID = setID;
        this.deviceID = deviceID;
    }

    public long getSetID() {
        return setID;
    }

    protected TaskRun cleanupTask()
            throws ServerException, InterruptedException {
        // Does no cleanup work and returns null, not the run object.
        return null;
    }

    protected TaskRun executeTask()
            throws ServerException, InterruptedException {
        BaseTaskWorker worker = null;
        // Created before the interrupt check, so its constructor runs even if the task is
        // interrupted right after.
        worker = new PartitionBackupWorker(getSignal(), run, setID, deviceID);
        updateProgress(-99);
        signal.checkInterrupt();
        try {
            worker.doWork();
        } catch (ServerException e) {
            // The failure is reported but not rethrown; the state check below decides whether the
            // run is marked finished.
            fatalError(e);
        }
        // A run whose state is -1 keeps that state instead of being marked finished.
        if (run.getRunState() != -1)
            setStateFinishedOK();
        return run;
    }


    @Override
    public String getClassName() {
        // Uses the runtime class, so a subclass reports its own name.
        return getClass().getName();
    }

    @Override
    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    public String getTaskDescription() {
        return DESCRIPTION;
    }

    public String getTaskName() {
        // Returns DESCRIPTION, the same value that getTaskDescription and toString give.
        return DESCRIPTION;
    }

    public int getTaskType() {
        // No TYPE constant is declared here; the type value is given directly.
        return 0;
    }

    public boolean needsTaskLock() {
        return true;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(DESCRIPTION);
        return buffer.toString();
    }

    // XOR-decodes an obfuscated string literal with a rolling five-value key
    private static String decode(String encoded) {
        char chars[] = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;

                case 1:
                    key = 19;
                    break;

                case 2:
                    key = 107;
                    break;

                case 3:
                    key = 58;
                    break;

                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // The result is interned, so equal decoded strings share one instance.
        return (new String(chars)).intern();
    }

    static {
        DESCRIPTION = decode("");
        NAME = decode("");
        logger = Logger.getLogger(RepairDiskSafeTask.class.getName());
        // The same permission codes that the partition backup task requires.
        REQUIRED_PERMISSIONS = (new int[]{4, 8});
    }
}
