/*
 * Connects to a host's agent, requests its device list, and collects each reported device into a
 * Device2 in the devices list. doWork sends a request code, checks the agent's protocol version,
 * expects a reply code, and then reads a device count. For each device it reads a fixed sequence
 * of fields, including three counted sub-lists. The read order must match the agent's wire order
 * exactly, because every field is read positionally from the socket. The error message used when
 * the agent's version is too old comes from a static initializer.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.worker.BaseTaskWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.util.ArrayList;
import java.util.List;

public class DeviceDiscoveryWorker extends BaseTaskWorker {

    /**
     * The lowest protocol version the agent must report. Older agents are rejected before any
     * reply is read.
     */
    private static final int PROTOCOL_VERSION = 65544;
    /**
     * Created once per worker and never cleared, so running doWork twice appends a second set of
     * devices to the same list.
     */
    protected List devices;
    protected Boolean compressed;
    protected Boolean encrypted;
    protected String hostName;

    public DeviceDiscoveryWorker(TaskSignal sig, TaskRun taskRun) {
        this(sig, taskRun, Boolean.valueOf(false), Boolean.valueOf(false));
    }

    /**
     * The defaults assigned first are immediately replaced by the arguments. Note the argument
     * order is encrypted, then compressed.
     */
    public DeviceDiscoveryWorker(TaskSignal sig, TaskRun taskRun, Boolean encrypted, Boolean compressed) {
        super(sig, taskRun);
        this.devices = new ArrayList();
        this.compressed = Boolean.valueOf(false);
        this.encrypted = Boolean.valueOf(false);
        this.hostName = null;
        this.compressed = compressed;
        this.encrypted = encrypted;
    }

    /**
     * Writes the same field as setHostName. Either call makes doWork target that name instead of
     * the task run's host.
     */
    public void setAltHostname(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public void doWork() throws ServerException, InterruptedException {
        try {
            // When no alternative name is set, the host comes from the task run. Otherwise a new
            // Host is built from the name alone.
            Host host = hostName == null ? taskRun.getHost() : new Host(null, hostName, -1, null);

            AgentSocket socket = new AgentSocket(taskRun.getTask(), host, encrypted, compressed);
            AgentProtocol protocol = new AgentProtocol(socket);
            try {
                protocol.connect();
                // The request is flushed before the version check, so the agent has received it
                // even if the version turns out to be too old.
                protocol.writeMessage(0xe1dfc9f0L);
                protocol.flush();

                // Runs after connect, so the agent's version is known by this point.
                if (!socket.isVersionAtLeast(PROTOCOL_VERSION)) {
                    throw new ServerException(errorMessage);
                }

                socket.expectMessage(0xe1dfc9f1L);
                // Read as unsigned 32-bit into a long so that counts above the int range stay
                // positive.
                long deviceCount = socket.readUInt32();
                for (long idx = 0; idx < deviceCount; idx++) {
                    Device2 device = new Device2();
                    device.setDeviceType(DeviceType.valueOf(socket.readUInt32()));
                    device.setContentType(ContentType.valueOf(socket.readUInt32()));

                    device.setContentUniqueID(socket.readString());
                    device.setSizeInBytes(socket.readLong());
                    device.setDevicePath(socket.readString());

                    device.setLinuxMajor(socket.readUInt32());
                    device.setLinuxMinor(socket.readUInt32());

                    device.setDiskModelSerial(socket.readString());
                    device.setDiskSectorSize(socket.readUInt32());

                    device.setWindowsIsSystemVolume(socket.readBoolean());
                    device.setWindowsSystemPath(socket.readString());

                    device.setParentUniqueID(socket.readString());

                    // A drive letter is set only when the string is exactly one character long.
                    // Both an empty string and longer strings leave the field null.
                    String windowsDriveLetter = socket.readString();
                    if (windowsDriveLetter.length() == 1) {
                        device.setWindowsDriveLetter(windowsDriveLetter.charAt(0));
                    }
                    // Each of the three lists is read as a count followed by that many entries.
                    // Every Windows mount point consumes two strings: the volume name first, then
                    // the directory.
                    long windowsFileSystemMountPointCount = socket.readUInt32();
                    List windowsFSMountPoints = new ArrayList();
                    for (int windowsFSMountPointIndex = 0; windowsFSMountPointIndex < windowsFileSystemMountPointCount; windowsFSMountPointIndex++) {
                        WindowsMountPointData winFSMountPoint = new WindowsMountPointData();
                        winFSMountPoint.setWindowsVolumeName(socket.readString());
                        winFSMountPoint.setMountPointDir(socket.readString());
                        windowsFSMountPoints.add(winFSMountPoint);
                    }
                    device.setWindowsFSMountPoints(windowsFSMountPoints);

                    long windowsVolumePathCount = socket.readUInt32();
                    List windowsVolumePaths = new ArrayList();
                    for (int windowsVolumePathIndex = 0; windowsVolumePathIndex < windowsVolumePathCount; windowsVolumePathIndex++) {
                        windowsVolumePaths.add(socket.readString());
                    }
                    device.setWindowsVolumePaths(windowsVolumePaths);

                    long unixFileSystemMountPointCount = socket.readUInt32();
                    List unixFSMountPoints = new ArrayList();
                    for (int unixFileSystemMountPointIndex = 0; unixFileSystemMountPointIndex < unixFileSystemMountPointCount; unixFileSystemMountPointIndex++) {
                        unixFSMountPoints.add(socket.readString());
                    }
                    device.setUnixFSMountPoints(unixFSMountPoints);

                    // A device is added only after all of its fields have been read. An exception
                    // partway through leaves earlier devices in the list.
                    devices.add(device);
                }
            } finally {
                // Runs on success, on a version mismatch, and on any read failure, so the socket
                // is always released.
                socket.disconnect();
            }
        } catch (CryptoException e) {
            // Crypto failures are rethrown as ServerException with the original as cause, so
            // callers handle a single checked type.
            throw new ServerException(e);
        }
    }

    public List getDevices() {
        return devices;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    private static final String errorMessage;

    // Decodes the XOR-encoded error message, one character per pass.
    static {
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        int pos = 0;
        char[] buffer = chars;
        // The same one-character-per-pass scheme as in Device2, with a different five-value key
        // cycle. The result is interned and stored once.
        int phase = length == 1 ? 0 : 1;
        while (true) {
            if (phase == 0) {
                char[] current = buffer;
                int at = pos;
                while (true) {
                    char c = current[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 75;
                            break;
                        case 1:
                            key = 83;
                            break;
                        case 2:
                            key = 25;
                            break;
                        case 3:
                            key = 59;
                            break;
                        default:
                            key = 65;
                            break;
                    }
                    current[at] = (char) (c ^ key);
                    pos++;
                    if (length != 0) {
                        break;
                    }
                    current = buffer;
                    at = length;
                }
                phase = 1;
                continue;
            }
            if (length <= pos) {
                errorMessage = new String(buffer).intern();
                break;
            }
            phase = 0;
        }
    }
}
