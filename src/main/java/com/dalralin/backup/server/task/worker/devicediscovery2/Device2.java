/*
 * Holds the description of one storage device or volume as reported by a host, and turns it into
 * an XML element tree. Callers fill it through its setters; the worker in this package does so
 * while reading a device list from the agent. toXML then writes one child per scalar field and
 * three container children for the mount-point and volume-path lists. Element names come from a
 * 21-entry static string table, which the static initializer at the end of the class builds before
 * any instance can call toXML.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.util.XMLElement;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Device2 implements Serializable {

    /**
     * The UID is fixed at 1L, so serialized instances stay loadable after field changes. Removing
     * a field or changing its type can still break them. The static strings table is not part of
     * the serialized state.
     */
    static final long serialVersionUID = 1L;

    private DeviceType deviceType;
    private ContentType contentType;
    private String contentUniqueID;
    private long sizeInBytes;
    private String devicePath;
    /**
     * Kept as long because the worker reads it as an unsigned 32-bit value, which can exceed the
     * int range.
     */
    private long linuxMajor;
    private long linuxMinor;
    private String diskModelSerial;
    private long diskSectorSize;

    private boolean windowsIsSystemVolume;
    private String windowsSystemPath;
    private String parentUniqueID;
    /**
     * Null means no drive letter was reported. The setter takes a primitive char, so once set,
     * this field cannot be set back to null through the setter.
     */
    private Character windowsDriveLetter = null;
    /**
     * Raw list that toXML iterates as WindowsMountPointData. Any other element type causes a
     * ClassCastException during serialization.
     */
    private List windowsFSMountPoints;
    /**
     * Raw list of String. toXML casts each element to String.
     */
    private List windowsVolumePaths;

    /**
     * Raw list of String, also cast to String by toXML.
     */
    private List unixFSMountPoints;

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public String getContentUniqueID() {
        return contentUniqueID;
    }

    public void setContentUniqueID(String contentUniqueID) {
        this.contentUniqueID = contentUniqueID;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    public long getLinuxMajor() {
        return linuxMajor;
    }

    public void setLinuxMajor(long linuxMajor) {
        this.linuxMajor = linuxMajor;
    }

    public long getLinuxMinor() {
        return linuxMinor;
    }

    public void setLinuxMinor(long linuxMinor) {
        this.linuxMinor = linuxMinor;
    }

    public String getDiskModelSerial() {
        return diskModelSerial;
    }

    public void setDiskModelSerial(String diskModelSerial) {
        this.diskModelSerial = diskModelSerial;
    }

    public long getDiskSectorSize() {
        return diskSectorSize;
    }

    public void setDiskSectorSize(long diskSectorSize) {
        this.diskSectorSize = diskSectorSize;
    }

    public boolean isWindowsIsSystemVolume() {
        return windowsIsSystemVolume;
    }

    public void setWindowsIsSystemVolume(boolean windowsIsSystemVolume) {
        this.windowsIsSystemVolume = windowsIsSystemVolume;
    }

    public String getWindowsSystemPath() {
        return windowsSystemPath;
    }

    public void setWindowsSystemPath(String windowsSystemPath) {
        this.windowsSystemPath = windowsSystemPath;
    }

    public String getParentUniqueID() {
        return parentUniqueID;
    }

    public void setParentUniqueID(String parentUniqueID) {
        this.parentUniqueID = parentUniqueID;
    }

    public Character getWindowsDriveLetter() {
        return windowsDriveLetter;
    }

    public void setWindowsDriveLetter(char windowsDriveLetter) {
        this.windowsDriveLetter = windowsDriveLetter;
    }

    public List getWindowsFSMountPoints() {
        return windowsFSMountPoints;
    }

    public void setWindowsFSMountPoints(List windowsFSMountPoints) {
        this.windowsFSMountPoints = windowsFSMountPoints;
    }

    public List getUnixFSMountPoints() {
        return unixFSMountPoints;
    }

    public void setUnixFSMountPoints(List unixFSMountPoints) {
        this.unixFSMountPoints = unixFSMountPoints;
    }

    public List getWindowsVolumePaths() {
        return windowsVolumePaths;
    }

    public void setWindowsVolumePaths(List windowsVolumePaths) {
        this.windowsVolumePaths = windowsVolumePaths;
    }

    /**
     * Returns true when either mount-point list is non-null and non-empty. The Windows volume
     * paths list is not considered, and the boxed result is never null. For example, unix mount
     * points ["/data"] with null Windows mount points gives true.
     */
    public Boolean isMounted() {
        return ((unixFSMountPoints != null && !unixFSMountPoints.isEmpty()) || (windowsFSMountPoints != null && !windowsFSMountPoints.isEmpty()));
    }

    /**
     * Builds a fresh tree on each call and does not cache it. Enum fields are written as ordinals,
     * so reordering the DeviceType or ContentType constants changes the numbers emitted. The
     * Windows system path is not written.
     */
    public XMLElement toXML() {
        XMLElement deviceElement = new XMLElement(strings[2]);
        // A null type still produces the child, just without text, so the element set stays the
        // same whether or not the type is known.
        if (getDeviceType() != null) {
            deviceElement.newChild(strings[4], Integer.toString(getDeviceType().ordinal()));
        } else {
            deviceElement.newChild(strings[4]);
        }
        if (getContentType() != null) {
            deviceElement.newChild(strings[13], Integer.toString(getContentType().ordinal()));
        } else {
            deviceElement.newChild(strings[13]);
        }
        // String fields are passed through as-is, including null. How a null value is rendered
        // depends on XMLElement.
        deviceElement.newChild(strings[18], getContentUniqueID());
        deviceElement.newChild(strings[14], Long.toString(getSizeInBytes()));
        deviceElement.newChild(strings[5], getDevicePath());
        deviceElement.newChild(strings[17], Long.toString(getLinuxMajor()));
        deviceElement.newChild(strings[8], Long.toString(getLinuxMinor()));
        deviceElement.newChild(strings[1], getDiskModelSerial());
        deviceElement.newChild(strings[6], Long.toString(getDiskSectorSize()));
        // Written as "true" or "false" by Boolean.toString.
        deviceElement.newChild(strings[20], Boolean.toString(isWindowsIsSystemVolume()));
        deviceElement.newChild(strings[15], getParentUniqueID());
        // The same empty-child rule as the enum fields applies: a missing drive letter still
        // yields its element.
        if (getWindowsDriveLetter() != null) {
            deviceElement.newChild(strings[9], Character.toString(getWindowsDriveLetter()));
        } else {
            deviceElement.newChild(strings[9]);
        }
        // The container element is always created, even when the list is null or empty. In that
        // case it simply has no children.
        XMLElement windowsVolumePaths = deviceElement.newChild(strings[12]);
        if (getWindowsVolumePaths() != null && !getWindowsVolumePaths().isEmpty()) {
            for (Iterator<String> it = getWindowsVolumePaths().iterator(); it.hasNext();) {
                String mount = it.next();
                windowsVolumePaths.newChild(strings[16], mount);
            }
        }
        // Each unix mount point becomes one child of this container, in list order.
        XMLElement unixFileSystemMountPoints = deviceElement.newChild(strings[10]);
        if (getUnixFSMountPoints() != null && !getUnixFSMountPoints().isEmpty()) {
            for (Iterator<String> it = getUnixFSMountPoints().iterator(); it.hasNext();) {
                String mount = it.next();
                unixFileSystemMountPoints.newChild(strings[3], mount);
            }
        }
        XMLElement windowsFileSystemMountPoints = deviceElement.newChild(strings[0]);
        if (getWindowsFSMountPoints() != null && !getWindowsFSMountPoints().isEmpty()) {
            for (Iterator<WindowsMountPointData> it = getWindowsFSMountPoints().iterator(); it.hasNext();) {
                WindowsMountPointData windowsMoutPointData = it.next();
                // Each Windows mount point is built as a standalone element with its volume name
                // and directory children. It is then attached with addChild rather than created
                // through newChild.
                XMLElement windowsFileSystemMountPoint = new XMLElement(strings[7]);
                windowsFileSystemMountPoint.newChild(strings[11], windowsMoutPointData.getWindowsVolumeName());
                windowsFileSystemMountPoint.newChild(strings[19], windowsMoutPointData.getMountPointDir());
                windowsFileSystemMountPoints.addChild(windowsFileSystemMountPoint);
            }
        }
        return deviceElement;
    }

    /**
     * Assigned exactly once, at the end of the static initializer below. Indices 0 to 20 are each
     * filled.
     */
    private static final String[] strings;

    // Decodes the XOR-encoded string table, one character per pass.
    static {
        // Filled one slot per outer pass. The index sequence is 0, 1, …, 20, driven by the step
        // switch further down.
        String[] decoded = new String[21];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        // The starting value of -1 routes the first decoded string to the default branch, which
        // stores it at index 0. After that, steps 0 to 19 store indices 1 to 20.
        int nextStep = -1;
        outer:
        while (true) {
            int step = nextStep;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            char[] buffer = chars;
            // Phase 0 transforms one character, and phase 1 checks whether the whole buffer is
            // done. A one-character buffer starts directly in phase 0.
            int phase = length == 1 ? 0 : 1;
            while (true) {
                if (phase == 0) {
                    char[] current = buffer;
                    int at = pos;
                    while (true) {
                        char c = current[at];
                        int key;
                        // The key cycles through five values by character position. For example,
                        // position 7 gives 7 % 5 = 2, so the key is 113, and position 10 wraps to
                        // key 14.
                        switch (pos % 5) {
                            case 0:
                                key = 14;
                                break;
                            case 1:
                                key = 13;
                                break;
                            case 2:
                                key = 113;
                                break;
                            case 3:
                                key = 6;
                                break;
                            default:
                                key = 82;
                                break;
                        }
                        // XOR with the same key is its own inverse, so each character is restored
                        // in place in the buffer.
                        current[at] = (char) (c ^ key);
                        pos++;
                        // With a non-empty buffer, the inner loop exits after a single character,
                        // so the outer phase loop alternates transform and completion check.
                        if (length != 0) {
                            break;
                        }
                        current = buffer;
                        at = length;
                    }
                    phase = 1;
                    continue;
                }
                // Once every position has been transformed, the buffer is complete and its string
                // value is stored.
                if (length <= pos) {
                    // Interning makes identical decoded names share one String instance.
                    String value = new String(buffer).intern();
                    // Each case stores the finished value at the current index, then moves to the
                    // next slot and the next step. For example, step 5 stores index 6 and then
                    // sets index 7 and step 6.
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            nextStep = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            nextStep = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            nextStep = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            nextStep = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            nextStep = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            nextStep = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            nextStep = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            nextStep = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            nextStep = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            nextStep = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            nextStep = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            nextStep = 12;
                            continue outer;
                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            nextStep = 13;
                            continue outer;
                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            nextStep = 14;
                            continue outer;
                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            nextStep = 15;
                            continue outer;
                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            nextStep = 16;
                            continue outer;
                        case 16:
                            target[index] = value;
                            target = decoded;
                            index = 18;
                            encoded = "";
                            nextStep = 17;
                            continue outer;
                        case 17:
                            target[index] = value;
                            target = decoded;
                            index = 19;
                            encoded = "";
                            nextStep = 18;
                            continue outer;
                        case 18:
                            target[index] = value;
                            target = decoded;
                            index = 20;
                            encoded = "";
                            nextStep = 19;
                            continue outer;
                        // The last step fills index 20 and publishes the array. Only this branch
                        // leaves the outer loop.
                        case 19:
                            target[index] = value;
                            strings = decoded;
                            break outer;
                        // Reached only on the first pass, because nextStep starts at -1.
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            nextStep = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }
}
