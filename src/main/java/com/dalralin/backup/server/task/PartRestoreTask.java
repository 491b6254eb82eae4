/*
 * Restores backed-up devices from set setID, using a list of RestoreDevices entries, either to the
 * original host or to another host. executeTask first looks up each source device and sorts it
 * into plain disks, MD devices or LVM devices, rejecting duplicates. It then restores all plain
 * disks, then all MD devices, then all LVM devices, numbering the workers with one running
 * counter. Any ServerException from the grouping or from a worker goes to fatalError. The
 * alternate host UUID is kept as two longs plus a flag, and after executeTask has run, restoreMD
 * tells whether any MD device was restored.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.backup.server.task.worker.DiskRestoreWorker;
import com.dalralin.backup.server.task.worker.VolumeRestoreWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartRestoreTask extends Task
        implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set in the static block from desiredAssertionStatus; while it is false, restoreMD checks
     * that executeTask has run.
     */
    private static final boolean assertionsDisabled;
    private static Logger logger;
    public static final String NAME;
    public static final String DESCRIPTION;
    public static final int TYPE = 2;
    public static final int REQUIRED_PERMISSIONS[];
    protected long setID;
    /**
     * Holds RestoreDevices objects, not ID strings; executeTask casts each element.
     */
    protected Vector devices;
    private boolean toSameHost;
    /**
     * When true, no alternate host UUID is in effect and getAltHostID returns null.
     */
    private boolean toIPHostName = false;
    /**
     * The alternate host UUID is kept as its two 64-bit halves and rebuilt into a new UUID on each
     * getAltHostID call.
     */
    private long altHostIDMost;
    private long altHostIDLeast;
    private String altHostName;
    /**
     * Both flags are transient and are set only inside executeTask, so they are false in a
     * deserialized copy.
     */
    private transient boolean ranExecuteTask = false;
    private transient boolean restoredMD;

    private static final String[] MESSAGES;

    public PartRestoreTask(long setID, Vector devices) {
        this.setID = setID;
        this.devices = devices;
        // Restoring to the original host is the default until setToSameHost changes it.
        toSameHost = true;
    }

    protected TaskRun cleanupTask()
            throws ServerException, InterruptedException {
        return run;
    }

    protected TaskRun executeTask()
            throws ServerException, InterruptedException {
        // Grouping by Disk lets a source device that is listed twice be detected, and the three
        // maps fix the restore order as disks, then MD, then LVM; within a group the order follows
        // HashMap iteration, not the list order.
        Map hmMDD = new HashMap();
        Map hmLVMD = new HashMap();
        Map hmDisks = new HashMap();
        updateProgress(0);
        try {
            for (Iterator it = devices.iterator(); it.hasNext(); ) {
                RestoreDevices restoreDevices = (RestoreDevices) it.next();
                signal.checkInterrupt();
                try {
                    Disk disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(restoreDevices.getFromDev(), run.getHost());
                    Map hmTargetDevices = null;
                    // MD is tested before LVM and plain disk, so a device matching several types
                    // goes into the first group that matches.
                    if (disk.isMD())
                        hmTargetDevices = hmMDD;
                    else
                    if (disk.isLVM())
                        hmTargetDevices = hmLVMD;
                    else
                    if (disk.isDisk())
                        hmTargetDevices = hmDisks;
                    else {
                        // A device of any other type is logged with its type and skipped; it does
                        // not fail the task.
                        logger.warn(new TaskLog4JMsg(run.getTaskRunID(), (new StringBuilder()).append(MESSAGES[6]).append(disk.getDeviceType()).append(MESSAGES[0]).toString()));
                        continue;
                    }
                    // A second entry for the same source Disk throws a ServerException, which the
                    // inner catches do not handle, so it reaches the outer handler and fatalError.
                    // Duplicate detection relies on the equals and hashCode of Disk.
                    if (!hmTargetDevices.containsKey(disk))
                        hmTargetDevices.put(disk, restoreDevices);
                    else
                        throw new ServerException((new StringBuilder()).append(MESSAGES[2]).append(restoreDevices.getFromDev()).append(MESSAGES[5]).toString());
                } catch (OMException e) {
                    // Unlike an unsupported type, both a failed lookup and an unknown device are
                    // fatal and become a ServerException handled by the outer catch.
                    throw new ServerException((new StringBuilder()).append(MESSAGES[1]).append(restoreDevices.getFromDev()).append(MESSAGES[0]).toString(), e);
                } catch (OMNotFoundException e) {
                    throw new ServerException((new StringBuilder()).append(MESSAGES[3]).append(restoreDevices.getFromDev()).append(MESSAGES[4]).toString(), e);
                }
            }

            // The sequence number runs on across all three groups: with two disks and one MD
            // device, the disks get 1 and 2 and the MD device gets 3.
            int t = 1;
            for (Iterator it = hmDisks.keySet().iterator(); it.hasNext(); ) {
                Disk d = (Disk) it.next();
                DiskRestoreWorker worker = new DiskRestoreWorker(getSignal(), run, setID, d, t++, (RestoreDevices) hmDisks.get(d));
                // Every worker gets the same target; getAltHostID is null once setAltHostID has
                // been given null.
                worker.setRestoreTarget(toSameHost, getAltHostID(), altHostName);
                worker.doWork();
            }

            for (Iterator it = hmMDD.keySet().iterator(); it.hasNext(); ) {
                Disk d = (Disk) it.next();
                // Set before the worker runs, so it is true even if this MD worker then fails.
                restoredMD = true;
                VolumeRestoreWorker worker = new VolumeRestoreWorker(getSignal(), run, setID, d, t++, (RestoreDevices) hmMDD.get(d));
                worker.setRestoreTarget(toSameHost, getAltHostID(), altHostName);
                worker.doWork();
            }

            for (Iterator it = hmLVMD.keySet().iterator(); it.hasNext(); ) {
                Disk d = (Disk) it.next();
                VolumeRestoreWorker worker = new VolumeRestoreWorker(getSignal(), run, setID, d, t++, (RestoreDevices) hmLVMD.get(d));
                worker.setRestoreTarget(toSameHost, getAltHostID(), altHostName);
                worker.doWork();
            }

            // A run whose state is -1 keeps that state instead of being marked finished.
            if (run.getRunState() != -1)
                setStateFinishedOK();
        } catch (ServerException e) {
            // The first ServerException stops all remaining restores in every group.
            fatalError(e);
        }
        // Reached after fatalError returns, so a failed run still counts as executed; an
        // InterruptedException or an unchecked exception skips this line.
        ranExecuteTask = true;
        return run;
    }

    public boolean restoreMD() {
        // With assertions enabled, calling this before executeTask has completed throws
        // AssertionError; with assertions disabled it returns false in that case.
        if (!assertionsDisabled && !ranExecuteTask)
            throw new AssertionError();
        else
            return restoredMD;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(NAME);
        return buffer.toString();
    }

    public String getTaskName() {
        return NAME;
    }

    public String getTaskDescription() {
        return DESCRIPTION;
    }

    public int getTaskType() {
        return 2;
    }

    public boolean needsTaskLock() {
        return true;
    }

    public String getClassName() {
        return PartRestoreTask.class.getName();
    }

    public UUID getAltHostID() {
        // Builds a new UUID from the stored halves each time, or returns null once setAltHostID
        // has been given null.
        if (toIPHostName)
            return null;
        else
            return new UUID(altHostIDMost, altHostIDLeast);
    }

    public void setAltHostID(UUID altHostID) {
        // A null argument only sets the flag; the old halves stay stored but are no longer
        // returned.
        if (altHostID != null) {
            altHostIDMost = altHostID.getMostSignificantBits();
            altHostIDLeast = altHostID.getLeastSignificantBits();
            toIPHostName = false;
        } else {
            toIPHostName = true;
        }
    }

    public String getAltHostName() {
        return altHostName;
    }

    public void setAltHostName(String altHostname) {
        altHostName = altHostname;
    }

    public boolean isToSameHost() {
        return toSameHost;
    }

    public void setToSameHost(boolean toSameHost) {
        this.toSameHost = toSameHost;
    }

    /**
     * Sets all three target fields in one call; passing a null altHostID makes getAltHostID return
     * null.
     */
    public void setToSameHost(boolean toSameHost, UUID altHostID, String altHostname) {
        setToSameHost(toSameHost);
        setAltHostID(altHostID);
        setAltHostName(altHostname);
    }

    public Object clone()
            throws CloneNotSupportedException {
        return super.clone();
    }

    public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    // XOR-decodes an obfuscated string literal with a rolling five-value key
    private static String decode(String encoded) {
        char chars[] = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;

                case 1:
                    key = 117;
                    break;

                case 2:
                    key = 38;
                    break;

                case 3:
                    key = 102;
                    break;

                default:
                    key = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // The key cycles over the character index modulo 5; the result is interned, so equal
        // results share one instance.
        return (new String(chars)).intern();
    }

    static {
        NAME = decode("");
        DESCRIPTION = decode("");
        String messages[] = new String[7];
        for (int i = 0; i < messages.length; i++)
            messages[i] = decode("");
        MESSAGES = messages;
        // True when assertions are disabled for this class at the time it is initialized.
        assertionsDisabled = !PartRestoreTask.class.desiredAssertionStatus();
        logger = Logger.getLogger(PartRestoreTask.class.getName());
        // getRequiredPermissions returns this same array instance to every caller rather than a
        // copy.
        REQUIRED_PERMISSIONS = (new int[]{4, 2});
    }
}
