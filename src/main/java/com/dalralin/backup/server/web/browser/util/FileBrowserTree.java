package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.browser.BrowseKey;
import com.dalralin.backup.server.web.screens.ScreenRegistry;
import com.dalralin.util.ErrorMessages;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.StringSanitizer;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;
import com.dalralin.util.web.util.xml.TreeItemContainer;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class FileBrowserTree extends AbstractBrowser {
    /**
     * A per-instance log4j logger; the directory and device grouping code only builds its debug
     * text when debug logging is enabled.
     */
    private Logger logger = Logger.getLogger(FileBrowserTree.class.getName());
    /**
     * Holds DESCEND_TO_DEVICE and DESCEND_TO_DISK together, so that a single containsAny check can
     * tell whether either is set; while either is set, incrementals are not listed inline under
     * device items.
     */
    private final static EnumSet descendOptions;
    /**
     * Orders BaseDevice objects by their device path. It is a raw Comparator that casts both
     * arguments, so sorting a list that holds anything other than a BaseDevice throws
     * ClassCastException.
     */
    private final static Comparator devicePathComparator;
    /**
     * Filled once in the static block and read only by index; the indices serve as key
     * placeholders, user-data names, labels and error message prefixes, so an entry must not be
     * moved or renumbered.
     */
    private static final String strings[];

    static {
        // Decodes the XOR-encoded string table.
        String as[] = new String[37];
        // Produces exactly 37 entries, so every index used in this class must stay below 37.
        for (int i = 0; i < as.length; i++) {
            char ac[] = "".toCharArray();
            for (int l = 0; l < ac.length; l++) {
                char c1;
                switch (l % 5) {
                    case 0:
                        c1 = '&';
                        break;

                    case 1:
                        c1 = '>';
                        break;

                    case 2:
                        c1 = '(';
                        break;

                    case 3:
                        c1 = '\004';
                        break;

                    default:
                        c1 = '0';
                        break;
                }
                ac[l] = (char) (ac[l] ^ c1);
            }
            as[i] = (new String(ac)).intern();
        }
        // The string table is assigned before the comparator and option set are built, but nothing
        // else in the block depends on it.
        strings = as;
        descendOptions = EnumSet.of(FileBrowserTreeOption.DESCEND_TO_DEVICE, FileBrowserTreeOption.DESCEND_TO_DISK);
        // Sorting uses this comparator, so disks under a date item and partitions under a disk
        // both appear in device-path order.
        devicePathComparator = new Comparator() {
            public int compareDevicePaths(BaseDevice baseDevice, BaseDevice baseDevice1) {
                // This is plain String ordering, so "/dev/sda10" sorts before "/dev/sda2" because
                // '1' comes before '2'.
                return baseDevice.getDevicePath().compareTo(baseDevice1.getDevicePath());
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareDevicePaths((BaseDevice) o, (BaseDevice) o1);
            }
        };
    }

    /**
     * All three arguments go to AbstractBrowser unchanged; the methods below read the user and
     * host through its fields.
     */
    public FileBrowserTree(User user, Host host, String s) {
        super(user, host, s);
    }

    /**
     * Builds the key of the host root item: the set ID and the three trailing numeric fields are
     * -1, and strings[0] fills the second field, the same placeholder that
     * buildDeviceTreeWithOptions compares a key's date against.
     */
    public static String rootKey() {
        BrowseKey browsekey = new BrowseKey();
        browsekey.setValues(-1L, strings[0], -1L, -1L, -1L);
        return browsekey.toKeyString();
    }

    /**
     * Builds the same key that addSetItem gives each set item, so a key built here matches that
     * set's node in the tree.
     */
    public static String setKey(Set set) {
        BrowseKey browsekey = new BrowseKey();
        browsekey.setValues(set.getSetID(), strings[0], -1L, -1L, -1L);
        return browsekey.toKeyString();
    }

    /**
     * Passing true adds DESCEND_TO_FOLDER, which lets incremental entries on finished partitions
     * become expandable into folders; false builds the tree with no options at all.
     */
    public Tree buildTree(boolean flag) throws WebException {
        OptionSet optionset = new OptionSet();
        if (flag) {
            optionset.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
        }
        return buildTreeWithOptions(optionset);
    }

    /**
     * Returns a tree with one root item for the host. Its children are one item per set, except
     * that sets using encryption are left out when the user is a CPUser.
     */
    public Tree buildTreeWithOptions(OptionSet optionset) throws WebException {
        boolean flag = OptionSet.shortCircuit;
        Records records = null;
        try {
            // When ACTIVE_DISK_SAFE_ONLY is set, the host's active set is used instead of a server
            // query, so only that set appears under the root.
            if (!optionset.contains(FileBrowserTreeOption.ACTIVE_DISK_SAFE_ONLY)) {
                records = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host, 0, 0x7fffffff);
            } else {
                records = new Records();
                records.add(host.getActiveSet());
            }
        } catch (OMException omexception) {
            // OMException becomes a WebException. An OMNotFoundException is swallowed and leaves
            // records null, which makes the root a leaf with no children.
            throw new WebException(strings[2], omexception);
        } catch (OMNotFoundException omnotfoundexception) {
        }
        Tree tree = new Tree("");
        String s = rootKey();
        // The host name is sanitized for HTML and then XML-escaped, because the label is written
        // into XML tree output.
        TreeItem treeitem = new TreeItem(s, StringEscapeUtils.escapeXml(StringSanitizer.sanitizeForHtmlOutput(host.getHostName())));
        treeitem.setImageAttribute(rootImage);
        // The root is disabled, so it can never be checked; only the items below it can carry
        // selection state.
        treeitem.addAttribute(disabledAttribute);
        // The root is marked expandable whenever at least one set was found, even if every set is
        // then skipped for a CPUser, so it can end up expandable with no children.
        if (records != null && !records.isEmpty()) {
            treeitem.addAttribute(expandableAttribute);
            treeitem.addUserData(strings[3], "");
            for (Iterator iterator = records.iterator(); iterator.hasNext(); ) {
                Set set = (Set) iterator.next();
                // A CPUser never sees encrypted sets; all other users see every set that was
                // returned.
                if (!user.isCPUser() || !set.isUsingEncryption()) {
                    addSetItem(treeitem, set, optionset);
                }
                if (flag) {
                    break;
                }
            }

            if (flag) {
                treeitem.addAttribute(leafAttribute);
                treeitem.addUserData(strings[3], "");
            }
        } else {
            treeitem.addAttribute(leafAttribute);
            treeitem.addUserData(strings[3], "");
        }
        tree.addChild(treeitem);
        return tree;
    }

    /**
     * Adapts a boolean to an OptionSet: true adds DESCEND_TO_FOLDER, and false passes an empty
     * OptionSet on to addSetItem.
     */
    protected void addSetItemFlagged(TreeItemContainer treeitemcontainer, Set set, boolean flag) throws WebException {
        OptionSet optionset = new OptionSet();
        if (flag) {
            optionset.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
        }
        addSetItem(treeitemcontainer, set, optionset);
    }

    /**
     * Matches are gathered into a second list and removed with removeAll after the loop, because
     * removing from records while iterating over it would throw ConcurrentModificationException.
     * For example, devices of types 1, 4 and 4 with i = 4 leave only the type 1 device.
     */
    protected void removeDevicesOfType(Records records, int i) {
        boolean flag = OptionSet.shortCircuit;
        Records records1 = new Records();
        BaseDevice basedevice;
        for (Iterator iterator = records.iterator(); iterator.hasNext(); ) {
            basedevice = (BaseDevice) iterator.next();
            if (basedevice.getDeviceType() == i) {
                records1.add(basedevice);
            }
            if (flag) {
                break;
            }
        }

        records.removeAll(records1);
    }

    /**
     * Adds one item for a set and fills it with that set's devices. A CPUser only gets the
     * partitions that doGetByCPUser returns for the host, while other users get every disk of the
     * host from the disk client.
     */
    protected void addSetItem(TreeItemContainer treeitemcontainer, Set set, OptionSet optionset) throws WebException {
        boolean flag = OptionSet.shortCircuit;
        Records records = null;
        BrowseKey browsekey = new BrowseKey();
        String s = null;
        try {
            if (user.isCPUser()) {
                records = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByCPUser((CPUser) user, host, 0, 0x7fffffff);
            } else {
                records = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host, 0, 0x7fffffff);
            }
        } catch (OMException omexception) {
            s = omexception.getMessage();
            if (s == null) {
                s = "";
            }
            throw new WebException(strings[9] + s, omexception);
        } catch (OMNotFoundException omnotfoundexception) {
            // When no devices are found the list is simply empty, so the set item ends up a leaf
            // instead of the call failing.
            records = new Records();
        }
        // Each hide option removes one device type from the list before any items are built:
        // HIDE_LVM removes type 4, HIDE_RAID type 3 and HIDE_LDM type 6. Only this list is
        // filtered; incrementals reached through a disk's partitions later are checked separately
        // in addDeviceItems.
        if (optionset.contains(FileBrowserTreeOption.HIDE_LVM)) {
            removeDevicesOfType(records, 4);
        }
        if (optionset.contains(FileBrowserTreeOption.HIDE_RAID)) {
            removeDevicesOfType(records, 3);
        }
        if (optionset.contains(FileBrowserTreeOption.HIDE_LDM)) {
            removeDevicesOfType(records, 6);
        }
        // This matches the key that setKey builds, and the label is strings[12] followed by the
        // set ID.
        browsekey.setValues(set.getSetID(), strings[0], -1L, -1L, -1L);
        TreeItem treeitem = new TreeItem(browsekey.toKeyString(), strings[12] + set.getSetID());
        // Without INCREMENTALS_BY_DATE, each device gets its own item with its incrementals
        // beneath it; with it, the set's children are date items built by addDeviceItems.
        if (!optionset.contains(FileBrowserTreeOption.INCREMENTALS_BY_DATE)) {
            BaseDevice basedevice;
            for (Iterator iterator = records.iterator(); iterator.hasNext(); ) {
                basedevice = (BaseDevice) iterator.next();
                addDeviceItem(treeitem, set, basedevice, optionset);
                if (flag) {
                    break;
                }
            }

            if (flag) {
                addDeviceItems(treeitem, set, records, optionset);
            }
        } else {
            addDeviceItems(treeitem, set, records, optionset);
        }
        // A set item is expandable only when it received at least one child, so a set whose
        // devices all yield nothing is shown as a leaf.
        if (treeitem.hasChildren()) {
            treeitem.addAttribute(expandableAttribute);
            treeitem.addUserData(strings[3], "");
            if (flag) {
                treeitem.addAttribute(leafAttribute);
                treeitem.addUserData(strings[3], "");
            }
        } else {
            treeitem.addAttribute(leafAttribute);
            treeitem.addUserData(strings[3], "");
        }
        treeitem.setImageAttribute(setImage);
        // Set items are disabled in every case, so a set cannot be checked as a whole.
        treeitem.addAttribute(disabledAttribute);
        // The set ID is stored as strings[11] user data so that the client side can read it
        // without parsing the key.
        treeitem.addUserData(strings[11], set.getSetID());
        treeitem.addUserData(strings[10], set.isUsingEncryption() ? "" : "");
        treeitemcontainer.addChild(treeitem);
    }

    /**
     * Builds one date item per group of incrementals, newest first, with each group's devices
     * beneath it. It works in three stages: it collects groups keyed by incremental ID, keys each
     * group by its earliest creation time, and then, for each date, places partitions under their
     * parent disks.
     */
    protected void addDeviceItems(TreeItemContainer treeitemcontainer, Set set, List list, OptionSet optionset) throws WebException {
        boolean flag = OptionSet.shortCircuit;
        HashMap hashmap = new HashMap();
        HashMap hashmap1 = new HashMap();
        Iterator iterator = list.iterator();
        BaseDevice basedevice;
        do {
            if (!iterator.hasNext()) {
                break;
            }
            basedevice = (BaseDevice) iterator.next();
            // hashmap1 maps a device path to a Disk and keeps the first disk seen for each path;
            // it is used later to find a partition's parent by path.
            if (basedevice.isDisk() && !hashmap1.containsKey(basedevice.getDevicePath())) {
                hashmap1.put(basedevice.getDevicePath(), (Disk) basedevice);
            }
            // Partitions are skipped here under DESCEND_TO_DISK; a disk still brings in its
            // partitions' incrementals through the recursion in collectIncrementals.
            if (!basedevice.isPartition() || !optionset.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
                collectIncrementals(set, basedevice, hashmap);
            }
            if (flag) {
                break;
            }
        } while (true);
        HashMap hashmap2 = new HashMap();
        Long long1;
        Iterator iterator1;
        ArrayList arraylist;
        // For each group, the creation times are sorted ascending and the earliest becomes the
        // group's date key in hashmap2. For example, times of 10:05 and 10:00 give the key 10:00.
        for (iterator = hashmap.keySet().iterator(); iterator.hasNext(); ) {
            long1 = (Long) iterator.next();
            arraylist = new ArrayList();
            for (iterator1 = ((java.util.Set) hashmap.get(long1)).iterator(); iterator1.hasNext(); ) {
                Incremental incremental = (Incremental) iterator1.next();
                arraylist.add(incremental.getTimeIncrementalCreated());
                if (flag) {
                    break;
                }
            }

            Collections.sort(arraylist);
            hashmap2.put(arraylist.get(0), hashmap.get(long1));
            if (flag) {
                break;
            }
        }

        // The date keys are sorted ascending and then reversed, so the newest date item comes
        // first.
        arraylist = new ArrayList(hashmap2.keySet());
        Collections.sort(arraylist);
        Collections.reverse(arraylist);
        Date date;
        for (iterator = arraylist.iterator(); iterator.hasNext(); ) {
            date = (Date) iterator.next();
            BrowseKey browsekey = null;
            browsekey = new BrowseKey();
            // The date item's key holds the set ID and the formatted date, with strings[0] in the
            // device position because a date item stands for no single device.
            browsekey.setValues(set.getSetID(), dateFormat.format(date), strings[0], -1L, -1L, -1L);
            StringBuffer stringbuffer = new StringBuffer();
            // The label shows the ID of whichever incremental the group's HashSet returns first,
            // and HashSet iteration order is not specified, so the ID shown for a multi-member
            // group is not fixed.
            long l = ((Incremental) ((java.util.Set) hashmap2.get(date)).iterator().next()).getIncrementalID();
            stringbuffer.append("").append(l).append(strings[8]).append(dateFormat.format(date));
            TreeItem treeitem = new TreeItem(browsekey.toKeyString(), stringbuffer.toString());
            treeitem.setImageAttribute(dateImage);
            // A date item is disabled unless CHECKABLE_DATE is set. CHECKED_PARAM only marks
            // checkable date items as checked.
            if (!optionset.contains(FileBrowserTreeOption.CHECKABLE_DATE)) {
                treeitem.addAttribute(disabledAttribute);
                if (flag) {
                    if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
                        treeitem.addAttribute(checkedAttribute);
                    }
                }
            } else if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
                treeitem.addAttribute(checkedAttribute);
            }
            // For this date, hashmap3 maps each disk to its own incremental, and hashmap4 maps
            // each disk to a map from its partitions to their incrementals.
            HashMap hashmap3 = new HashMap();
            HashMap hashmap4 = new HashMap();
            Incremental incremental1;
            BaseDevice basedevice1;
            for (Iterator iterator2 = ((java.util.Set) hashmap2.get(date)).iterator(); iterator2.hasNext(); ) {
                incremental1 = (Incremental) iterator2.next();
                basedevice1 = incremental1.getDevice();
                if (logger.isDebugEnabled()) {
                    logger.debug((new StringBuilder()).append(basedevice1.getDevicePath()).append(" ").append(basedevice1.getDeviceType()).toString());
                }
                // The hide options are applied again per incremental, since devices reached
                // through disk recursion never passed through removeDevicesOfType; only LVM and
                // RAID types are checked here.
                if (optionset.contains(FileBrowserTreeOption.HIDE_LVM) && basedevice1.getDeviceType() == 4
                        || optionset.contains(FileBrowserTreeOption.HIDE_RAID) && basedevice1.getDeviceType() == 3 && !flag) {
                    continue;
                }
                grouping: {
                    // A disk is recorded with its incremental and given a partition map if it has
                    // none yet, and is then added later in sorted order rather than straight away.
                    if (basedevice1.isDisk()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug((new StringBuilder()).append(strings[21]).append(basedevice1.getDevicePath()).toString());
                        }
                        hashmap3.put((Disk) basedevice1, incremental1);
                        if (hashmap4.containsKey(basedevice1)) {
                            break grouping;
                        }
                        hashmap4.put((Disk) basedevice1, new HashMap());
                        if (!flag) {
                            break grouping;
                        }
                    }
                    // Without DESCEND_TO_DISK, a partition is filed under its parent disk, which
                    // is looked up by path in hashmap1. A partition whose parent disk is not in
                    // the device list is dropped from this date.
                    if (basedevice1.isPartition() && !optionset.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug((new StringBuilder()).append(strings[20]).append(basedevice1.getDevicePath()).toString());
                        }
                        Partition partition = (Partition) basedevice1;
                        if (!hashmap1.containsKey(partition.getParentDevicePath()) && !flag) {
                            continue;
                        }
                        Disk disk = (Disk) hashmap1.get(partition.getParentDevicePath());
                        // A parent disk with no incremental of its own in this group still gets a
                        // partition map, so it appears later with a null incremental and only its
                        // partitions beneath it.
                        if (!hashmap4.containsKey(disk)) {
                            hashmap4.put(disk, new HashMap());
                        }
                        ((Map) hashmap4.get(disk)).put(partition, incremental1);
                        if (!flag) {
                            break grouping;
                        }
                    }
                    // This is reached only by devices that are neither disks nor partitions, or by
                    // partitions under DESCEND_TO_DISK. The former are added directly, while the
                    // latter fail this test and are not listed under the date.
                    if (!basedevice1.isPartition() || !optionset.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug((new StringBuilder()).append(strings[19]).append(basedevice1.getDevicePath()).toString());
                        }
                        addIncrementalItem(treeitem, set, date, basedevice1, incremental1, null, optionset);
                        if (!flag) {
                            break grouping;
                        }
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug((new StringBuilder()).append(strings[22]).append(basedevice1.getDevicePath()).toString());
                    }
                }
                if (flag) {
                    break;
                }
            }

            // Disks are added in device-path order, each with its own incremental (null if it had
            // none in this group) and its partition map.
            ArrayList arraylist1 = new ArrayList(hashmap4.keySet());
            Collections.sort(arraylist1, devicePathComparator);
            Iterator iterator3 = arraylist1.iterator();
            do {
                if (!iterator3.hasNext()) {
                    break;
                }
                Disk disk1 = (Disk) iterator3.next();
                addIncrementalItem(treeitem, set, date, disk1, (Incremental) hashmap3.get(disk1), (Map) hashmap4.get(disk1), optionset);
                if (flag) {
                    break;
                }
            } while (true);
            // A date whose devices were all filtered out adds no item, so empty dates never
            // appear.
            if (treeitem.hasChildren()) {
                treeitemcontainer.addChild(treeitem);
            }
            if (flag) {
                break;
            }
        }

    }

    /**
     * Adds to map, keyed by incremental ID, the group of incrementals that each of this device's
     * incrementals belongs to in the set, and then does the same for a disk's partitions. Callers
     * share one map across devices, so groups already keyed are not fetched again.
     */
    protected void collectIncrementals(Set set, BaseDevice basedevice, Map map) throws WebException {
        boolean flag = OptionSet.shortCircuit;
        Records records = null;
        try {
            records = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(set, basedevice, 0, 0x7fffffff);
        } catch (OMException omexception) {
            throw new WebException(strings[16], omexception);
        } catch (OMNotFoundException omnotfoundexception) {
            // With no incrementals found for the device, the method returns before the partition
            // step, so the partitions of such a disk add nothing through this call.
            return;
        }
        if (records != null && !records.isEmpty()) {
            Incremental incremental;
            for (Iterator iterator = records.iterator(); iterator.hasNext(); ) {
                incremental = (Incremental) iterator.next();
                // An ID already present was handled through another device, so the group is not
                // fetched again.
                if (map.containsKey(incremental.getIncrementalID()) && !flag) {
                    continue;
                }
                Records records1 = null;
                try {
                    records1 = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetGroupSetByID(set, incremental.getIncrementalID(), 0x7fffffff);
                } catch (OMException omexception1) {
                    throw new WebException(strings[16], omexception1);
                } catch (OMNotFoundException omnotfoundexception1) {
                }
                HashSet hashset = new HashSet();
                // The group found on the server is used as it is; when there is no group (none
                // found or empty), the incremental forms a group of one.
                if (records1 != null && !records1.isEmpty()) {
                    hashset.addAll(records1);
                    if (flag) {
                        hashset.add(incremental);
                    }
                } else {
                    hashset.add(incremental);
                }
                if (!map.containsKey(incremental.getIncrementalID())) {
                    map.put(incremental.getIncrementalID(), hashset);
                    if (flag) {
                        ((java.util.Set) map.get(incremental.getIncrementalID())).addAll(hashset);
                    }
                } else {
                    ((java.util.Set) map.get(incremental.getIncrementalID())).addAll(hashset);
                }
                if (flag) {
                    break;
                }
            }
        }

        Collection collection2 = new ArrayList();
        boolean flag3;
        // Only a disk with a non-empty partition list recurses; partitions and other devices stop
        // here.
        if (basedevice.isDisk()) {
            Disk disk = (Disk) basedevice;
            try {
                if (disk.getPartitions() != null && !disk.getPartitions().isEmpty()) {
                    collection2.addAll(disk.getPartitions());
                    flag3 = true;
                    if (flag) {
                        flag3 = false;
                    }
                } else {
                    flag3 = false;
                }
            } catch (OMException omexception2) {
                // A failure to load partitions becomes a WebException tagged with strings[13], the
                // same prefix used wherever this class loads a disk's partitions.
                throw new WebException(strings[13], omexception2);
            }
            if (flag) {
                flag3 = false;
            }
        } else {
            flag3 = false;
        }
        if (flag3 && collection2 != null) {
            Partition partition;
            for (Iterator iterator1 = collection2.iterator(); iterator1.hasNext(); ) {
                partition = (Partition) iterator1.next();
                collectIncrementals(set, partition, map);
                if (flag) {
                    break;
                }
            }

        }
    }

    /**
     * Adds one device item under a date item, with the device's own incremental entry and, for a
     * disk, its partitions from map. Partitions are added with a null map, so this nesting never
     * goes deeper than disk and partition.
     */
    protected void addIncrementalItem(TreeItemContainer treeitemcontainer, Set set, Date date, BaseDevice basedevice, Incremental incremental, Map map, OptionSet optionset) throws WebException {
        boolean flag = OptionSet.shortCircuit;
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(basedevice.getDevicePath());
        description: {
            // The label is the device path followed by strings[18] and the description; a
            // partition inserts strings[23] and its mount point after the path when it has one. A
            // device that is not a disk is cast to Partition here, so it must be one.
            if (basedevice.isDisk()) {
                stringbuffer.append(strings[18]).append(basedevice.getDescription()).append("");
                if (!flag) {
                    break description;
                }
            }
            if (((Partition) basedevice).hasDeviceMountPoint()) {
                stringbuffer.append(strings[23]).append(((Partition) basedevice).getDeviceMountPoint());
            }
            stringbuffer.append(strings[18]).append(((Partition) basedevice).getDescription()).append("");
        }
        BrowseKey browsekey = new BrowseKey();
        Date date1 = null;
        // The key's date is the group date when given and the incremental's creation time
        // otherwise, so a call with both date and incremental null fails.
        if (date != null) {
            date1 = date;
        } else {
            date1 = incremental.getTimeIncrementalCreated();
        }
        browsekey.setValues(set.getSetID(), dateFormat.format(date1), basedevice.getDevicePath(), -1L, -1L, -1L);
        TreeItem treeitem = new TreeItem(browsekey.toKeyString(), stringbuffer.toString());
        boolean flag1 = false;
        if (incremental != null) {
            // The incremental is listed inline only when neither descend option nor
            // HIDE_PARTITION_TABLE_BACKUPS is set, and flag1 remembers this so the item becomes
            // expandable.
            if (!optionset.containsAny(descendOptions) && !optionset.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS)) {
                addIncrementalEntryWithDate(treeitem, set, basedevice, incremental, optionset, date);
                flag1 = true;
            }
            treeitem.addUserData(strings[3], "");
            if (flag) {
                treeitem.addUserData(strings[3], "");
            }
        } else {
            treeitem.addUserData(strings[3], "");
        }
        // An item is expandable when it has an inline entry or at least one partition beneath it;
        // otherwise it is a leaf.
        if (flag1 || (map != null) && (!map.isEmpty())) {
            treeitem.addAttribute(expandableAttribute);
            if (flag) {
                treeitem.addAttribute(leafAttribute);
            }
        } else {
            treeitem.addAttribute(leafAttribute);
        }
        treeitem.setImageAttribute(deviceImage);
        checkable: {
            // Disks need CHECKABLE_DISK and partitions need CHECKABLE_PARTITION to be selectable.
            // CHECKED_PARAM only checks items that stay enabled.
            if (basedevice.isDisk() && !optionset.contains(FileBrowserTreeOption.CHECKABLE_DISK)
                    || basedevice.isPartition() && !optionset.contains(FileBrowserTreeOption.CHECKABLE_PARTITION)) {
                treeitem.addAttribute(disabledAttribute);
                if (!flag) {
                    break checkable;
                }
            }
            if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
                treeitem.addAttribute(checkedAttribute);
            }
        }
        // Partitions are sorted by path before recursing, so their order does not depend on
        // HashMap iteration.
        if (map != null && !map.isEmpty()) {
            ArrayList arraylist = new ArrayList(map.keySet());
            Collections.sort(arraylist, devicePathComparator);
            Iterator iterator = arraylist.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                Partition partition = (Partition) iterator.next();
                addIncrementalItem(treeitem, set, date, partition, (Incremental) map.get(partition), null, optionset);
            } while (!flag);
        }
        treeitemcontainer.addChild(treeitem);
    }

    /**
     * Builds the item without a date, so its key carries no date field.
     */
    protected void addDeviceItem(TreeItemContainer treeitemcontainer, Set set, BaseDevice basedevice, OptionSet optionset) throws WebException {
        addDeviceItemWithDate(treeitemcontainer, set, basedevice, optionset, null);
    }

    /**
     * Adds one device item under a set (or under its disk, when recursing) and, for a disk, its
     * incrementals and partitions. The optional date is copied into the keys of this item and of
     * its partitions, so that later expansions keep the date context.
     */
    protected void addDeviceItemWithDate(TreeItemContainer treeitemcontainer, Set set, BaseDevice basedevice, OptionSet optionset, Date date) throws WebException {
        boolean flag = OptionSet.shortCircuit;
        boolean flag3;
        Records records = null;
        Collection collection2 = new Vector();
        try {
            // A disk's incrementals are fetched in full, because they may be listed inline; a
            // partition only has them counted, so records stays null for partitions.
            if (basedevice.isDisk()) {
                records = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(set, basedevice, 0, 0x7fffffff);
                flag3 = records.isEmpty() ? false : true;
            } else {
                flag3 = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doCountAllSetBaseDevice(set, basedevice) > 0L;
            }
        } catch (OMException omexception) {
            throw new WebException(strings[16], omexception);
        } catch (OMNotFoundException omnotfoundexception) {
            // Finding no incrementals is not an error; flag3 is then false and the item can only
            // expand through its partitions.
            flag3 = false;
        }
        // collection2 starts as an empty Vector, so the isEmpty checks below still work when
        // partitions are not loaded, as happens for partitions and under DESCEND_TO_DISK.
        if (basedevice.isDisk() && !optionset.contains(FileBrowserTreeOption.DESCEND_TO_DISK)) {
            Disk disk = (Disk) basedevice;
            try {
                collection2 = disk.getPartitions();
            } catch (OMException omexception2) {
                throw new WebException(strings[13], omexception2);
            }
        }
        StringBuffer stringbuffer = new StringBuffer();
        description: {
            // Disk labels are path, strings[18] and description. Partition labels put the mount
            // point and strings[17] before the path, in the reverse order of addIncrementalItem's
            // labels.
            if (basedevice.isDisk()) {
                stringbuffer.append(basedevice.getDevicePath());
                stringbuffer.append(strings[18]).append(basedevice.getDescription()).append("");
                if (!flag) {
                    break description;
                }
            }
            if (((Partition) basedevice).hasDeviceMountPoint()) {
                stringbuffer.append(((Partition) basedevice).getDeviceMountPoint());
                stringbuffer.append(strings[17]);
            }
            stringbuffer.append(basedevice.getDevicePath());
            stringbuffer.append(strings[18]).append(((Partition) basedevice).getDescription()).append("");
        }
        BrowseKey browsekey = new BrowseKey();
        browsekey.setValues(set.getSetID(), basedevice.getDevicePath(), -1L, -1L, -1L);
        if (date != null) {
            browsekey.setDate(dateFormat.format(date));
        }
        TreeItem treeitem = new TreeItem(browsekey.toKeyString(), stringbuffer.toString());
        // Only disks can get inline entries here, because records is null for partitions; a
        // partition with incrementals is marked expandable instead and gets its entries when it is
        // expanded.
        if (flag3 && records != null && !optionset.containsAny(descendOptions) && (!basedevice.isDisk() || !optionset.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))) {
            for (Iterator iterator = records.iterator(); iterator.hasNext(); ) {
                Incremental incremental = (Incremental) iterator.next();
                addIncrementalEntry(treeitem, set, basedevice, incremental, optionset);
                if (flag) {
                    break;
                }
            }

        }
        // An item is expandable when it has incrementals that may be shown here, or when it has
        // partitions loaded beneath it.
        if (flag3 && !optionset.containsAny(descendOptions) && (!basedevice.isDisk() || !optionset.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS)) || !collection2.isEmpty()) {
            treeitem.addAttribute(expandableAttribute);
            if (flag) {
                treeitem.addAttribute(leafAttribute);
            }
        } else {
            treeitem.addAttribute(leafAttribute);
        }
        treeitem.setImageAttribute(deviceImage);
        checkable: {
            if (basedevice.isDisk() && !optionset.contains(FileBrowserTreeOption.CHECKABLE_DISK)
                    || basedevice.isPartition() && !optionset.contains(FileBrowserTreeOption.CHECKABLE_PARTITION)) {
                treeitem.addAttribute(disabledAttribute);
                if (!flag) {
                    break checkable;
                }
            }
            if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
                treeitem.addAttribute(checkedAttribute);
            }
        }
        if (flag3 && !optionset.containsAny(descendOptions)) {
            treeitem.addUserData(strings[3], "");
            if (flag) {
                treeitem.addUserData(strings[3], "");
            }
        } else {
            treeitem.addUserData(strings[3], "");
        }
        // Partitions recurse with the same set, options and date, and since partitions load no
        // partitions of their own, the recursion ends after one level.
        if (!collection2.isEmpty()) {
            Iterator iterator1 = collection2.iterator();
            do {
                if (!iterator1.hasNext()) {
                    break;
                }
                Partition partition = (Partition) iterator1.next();
                addDeviceItemWithDate(treeitem, set, partition, optionset, date);
                if (flag) {
                    break;
                }
            } while (true);
        }
        treeitemcontainer.addChild(treeitem);
    }

    /**
     * Builds the entry without a date, so its key's date becomes the incremental's creation time.
     */
    protected void addIncrementalEntry(TreeItemContainer treeitemcontainer, Set set, BaseDevice basedevice, Incremental incremental, OptionSet optionset) throws WebException {
        addIncrementalEntryWithDate(treeitemcontainer, set, basedevice, incremental, optionset, null);
    }

    /**
     * Adds one item for a single incremental of a device; the key holds the set ID, device path
     * and incremental ID. The label is the incremental ID, strings[8] and the formatted creation
     * time, while the key's date is the given date when there is one.
     */
    protected void addIncrementalEntryWithDate(TreeItemContainer treeitemcontainer, Set set, BaseDevice basedevice, Incremental incremental, OptionSet optionset, Date date) throws WebException {
        boolean flag = OptionSet.shortCircuit;
        boolean flag3 = true;
        BrowseKey browsekey = new BrowseKey();
        browsekey.setValues(set.getSetID(), basedevice.getDevicePath(), incremental.getIncrementalID(), -1L, -1L);
        if (date != null) {
            browsekey.setDate(dateFormat.format(date));
            if (flag) {
                int counter = ScreenRegistry.ScreenState.counter;
                counter++;
                ScreenRegistry.ScreenState.counter = counter;
                browsekey.setDate(dateFormat.format(incremental.getTimeIncrementalCreated()));
            }
        } else {
            browsekey.setDate(dateFormat.format(incremental.getTimeIncrementalCreated()));
        }
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("");
        stringbuffer.append(incremental.getIncrementalID());
        stringbuffer.append(strings[8]);
        stringbuffer.append(dateFormat.format(incremental.getTimeIncrementalCreated()));
        TreeItem treeitem = new TreeItem(browsekey.toKeyString(), stringbuffer.toString());
        expand: {
            // An entry can be expanded into folders only when it is on a partition, finished, not
            // partially deleted and DESCEND_TO_FOLDER is set; flag3 records whether this happened.
            if (!incremental.isPartiallyDeleted() && basedevice.isPartition() && incremental.isIncrementalFinished() && optionset.contains(FileBrowserTreeOption.DESCEND_TO_FOLDER)) {
                if (user.isCPUser()) {
                    treeitem.addAttribute(expandableAttribute);
                    if (!flag) {
                        break expand;
                    }
                }
                treeitem.addAttribute(expandableAttribute);
                if (flag) {
                    flag3 = false;
                    treeitem.addAttribute(leafAttribute);
                }
            } else {
                flag3 = false;
                treeitem.addAttribute(leafAttribute);
            }
        }
        treeitem.setImageAttribute(incrementalImage);
        checkable: {
            // Under DESCEND_TO_FOLDER, entries that cannot be expanded are disabled; unfinished
            // incrementals are disabled under any options.
            if (optionset.contains(FileBrowserTreeOption.DESCEND_TO_FOLDER) && !flag3 || !incremental.isIncrementalFinished()) {
                treeitem.addAttribute(disabledAttribute);
                if (!flag) {
                    break checkable;
                }
            }
            if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
                treeitem.addAttribute(checkedAttribute);
            }
        }
        // The incremental ID is stored as strings[5] user data so that it can be read without
        // parsing the key.
        treeitem.addUserData(strings[5], incremental.getIncrementalID());
        treeitem.addUserData(strings[6], "");
        if (flag3) {
            treeitem.addUserData(strings[3], "");
            if (flag) {
                treeitem.addUserData(strings[3], "");
            }
        } else {
            treeitem.addUserData(strings[3], "");
        }
        // For partitions, the parent device path comes from the incremental's own device, which is
        // cast to Partition, so that device must be a partition whenever basedevice is one.
        if (basedevice.isPartition()) {
            treeitem.addUserData(strings[7], "");
            treeitem.addUserData(strings[4], ((Partition) incremental.getDevice()).getParentDevicePath());
            if (flag) {
                treeitem.addUserData(strings[7], "");
            }
        } else {
            treeitem.addUserData(strings[7], "");
        }
        treeitem.addUserData(strings[1], "");
        treeitemcontainer.addChild(treeitem);
    }

    /**
     * i == 1 adds CHECKED_PARAM and any other value adds nothing; flag adds DESCEND_TO_FOLDER.
     */
    public Tree buildDeviceTree(Set set, BaseDevice basedevice, String s, int i, boolean flag) throws WebException {
        OptionSet optionset = new OptionSet();
        if (i == 1) {
            optionset.add(FileBrowserTreeOption.CHECKED_PARAM);
        }
        if (flag) {
            optionset.add(FileBrowserTreeOption.DESCEND_TO_FOLDER);
        }
        return buildDeviceTreeWithOptions(set, basedevice, s, optionset);
    }

    /**
     * Builds the children of one device node directly under a Tree named by the key s: first the
     * device's incrementals, then a disk's partitions as device items. Unlike
     * addDeviceItemWithDate, it does not look at the descend options.
     */
    public Tree buildDeviceTreeWithOptions(Set set, BaseDevice basedevice, String s, OptionSet optionset) throws WebException {
        boolean flag = OptionSet.shortCircuit;
        Tree tree = new Tree(s);
        BrowseKey browsekey = parseKey(s);
        Date date = null;
        // The key's date field is parsed only when it differs from the strings[0] placeholder,
        // using the strings[15] pattern in the default locale. A date that cannot be parsed throws
        // a WebException with no cause attached.
        if (!browsekey.getDate().equals(strings[0])) {
            DateFormat simpledateformat = new SimpleDateFormat(strings[15], Locale.getDefault());
            try {
                date = simpledateformat.parse(browsekey.getDate());
            } catch (ParseException parseexception) {
                throw new WebException(strings[14]);
            }
        }
        Collection collection = null;
        boolean flag3;
        Collection collection1 = null;
        boolean flag2;
        try {
            collection = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(set, basedevice, 0, 0x7fffffff);
            flag2 = true;
        } catch (OMException omexception) {
            throw new WebException(strings[16], omexception);
        } catch (OMNotFoundException omnotfoundexception) {
            // No incrementals for the device is not an error; flag2 stays false and only
            // partitions can be added.
            flag2 = false;
        }
        if (basedevice.isDisk()) {
            Disk disk = (Disk) basedevice;
            try {
                collection1 = disk.getPartitions();
                if (collection1 != null && !collection1.isEmpty()) {
                    flag3 = true;
                    if (flag) {
                        flag3 = false;
                    }
                } else {
                    flag3 = false;
                }
            } catch (OMException omexception2) {
                throw new WebException(strings[13], omexception2);
            }
        } else {
            flag3 = false;
        }
        // HIDE_PARTITION_TABLE_BACKUPS hides the incrementals only for device type 2; for other
        // types it has no effect here.
        if (flag2 && (basedevice.getDeviceType() != 2 || !optionset.contains(FileBrowserTreeOption.HIDE_PARTITION_TABLE_BACKUPS))) {
            Incremental incremental;
            for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
                incremental = (Incremental) iterator.next();
                addIncrementalEntryWithDate(tree, set, basedevice, incremental, optionset, date);
                if (flag) {
                    break;
                }
            }

        }
        // Partitions are added through addDeviceItemWithDate with the parsed date, so their keys
        // carry the same date context as this node.
        if (flag3) {
            Partition partition;
            for (Iterator iterator2 = collection1.iterator(); iterator2.hasNext(); ) {
                partition = (Partition) iterator2.next();
                addDeviceItemWithDate(tree, set, partition, optionset, date);
                if (flag) {
                    break;
                }
            }

        }
        return tree;
    }

    public Tree buildPartitionTree(Set set, Partition partition, Incremental incremental, String s, int i) throws WebException {
        OptionSet optionset = new OptionSet();
        if (i == 1) {
            optionset.add(FileBrowserTreeOption.CHECKED_PARAM);
        }
        return buildPartitionTreeWithOptions(set, partition, incremental, s, optionset);
    }

    /**
     * Lists the subdirectories of one directory inside an incremental's file system for a
     * partition. The key's inode ID selects the root directory (-1) or a deeper path; open must
     * run before any fileSystemView call, and refresh in the finally block runs on every exit,
     * including the early return and any exception.
     */
    public Tree buildPartitionTreeWithOptions(Set set, Partition partition, Incremental incremental, String s, OptionSet optionset) throws WebException {
        boolean flag = OptionSet.shortCircuit;
        BrowseKey browsekey = parseKey(s);
        Tree tree = new Tree(s);
        BrowseKey browsekey1 = parseKey(s);
        Date date = null;
        if (!browsekey1.getDate().equals(strings[0])) {
            DateFormat simpledateformat = new SimpleDateFormat(strings[15], Locale.getDefault());
            try {
                date = simpledateformat.parse(browsekey1.getDate());
            } catch (ParseException parseexception) {
                throw new WebException(strings[14]);
            }
        }
        try {
            open(set, incremental);

            if (logger.isDebugEnabled()) {
                logger.debug((new StringBuilder()).append(strings[30]).append(s).append(strings[25]).append(browsekey.getInodeId()).append(strings[24]).toString());
            }
            // At the partition root, a CPUser sees only their configured user directories that are
            // on this partition, each shown under its configured name; a directory whose inode
            // cannot be read is logged and skipped.
            if (user.isCPUser() && browsekey.getInodeId() == -1L) {
                CPUserDir acpuserdir[] = ((CPUser) user).getUserDirs();
                for (int i = 0; i < acpuserdir.length; i++) {
                    ListDirectory listdirectory;
                    if (partition.getDevicePath().equals(acpuserdir[i].getDevice())) {
                        Inode inode = null;
                        FsInodeId fsinodeid = fileSystemView.lookupPath(acpuserdir[i].getPathInDevice());
                        try {
                            inode = fileSystemView.getInode(fsinodeid);
                        } catch (FsException fsexception) {
                            logger.warn((new StringBuilder()).append(strings[26]).append(acpuserdir[i].getName()).append(strings[27]).append(fsinodeid.getId()).append(strings[33]).append(fsexception.getMessage()).toString());
                        }
                        if (inode != null) {
                            listdirectory = new ListDirectory();
                            List list = fileSystemView.splitPath(acpuserdir[i].getPathInDevice());
                            // The directory record takes the last element of the split path as its
                            // name and is placed at offset 0; the label shown is still the user
                            // directory's configured name.
                            listdirectory.copyFromInode(16384, (String) list.get(list.size() - 1), inode, fsinodeid);
                            listdirectory.setFileLocatedAtOffet(0L);
                            addDirectoryItemFull(set, partition, incremental, tree, listdirectory, true, acpuserdir[i].getName(), optionset, date);
                        }
                    }
                    if (flag) {
                        break;
                    }
                }

                // This return skips the normal listing, so a CPUser never sees the partition's
                // full root directory.
                if (!flag) {
                    return tree;
                }
            }
            DirectoryNode directorynode = null;
            FsInodeId fsinodeid1;
            Inode inode;
            // The root is read from the file system's root inode and its entries are cached in
            // fileSystemView. Deeper levels resolve the inode path stored in the key instead, and
            // their entries are not cached here.
            if (browsekey.getInodeId() == -1L) {
                try {
                    fsinodeid1 = fileSystemView.getRootInodeId();
                    inode = fileSystemView.getInode(fsinodeid1);
                    directorynode = (DirectoryNode) fileSystemView.readDirectory(inode);
                } catch (FsException fsexception1) {
                    // The message names the incremental ID, set ID and device path, so a failure
                    // to read the root can be traced to one backup.
                    throw new WebException((new StringBuilder()).append(strings[28]).append(incremental.getIncrementalID()).append(strings[29]).append(set.getSetID()).append(strings[31]).append(partition.getDevicePath()).append(strings[24]).toString(), fsexception1);
                }
                Map map = directorynode.getEntries();
                fileSystemView.cacheEntries(map);
            } else {
                fsinodeid1 = fileSystemView.resolveInode(browsekey.getInodePath());
                inode = fileSystemView.getInode(fsinodeid1);
                directorynode = (DirectoryNode) fileSystemView.readDirectory(inode);
            }
            if (directorynode != null) {
                addFileTreeWithOptions(set, partition, incremental, tree, directorynode, fsinodeid1, inode, optionset, date);
            }
        } catch (FsException fsexception2) {
            throw new WebException((new StringBuilder()).append(strings[32]).append(ErrorMessages.describe(fsexception2)).toString(), fsexception2);
        } catch (IOException ioexception) {
            throw new WebException((new StringBuilder()).append(strings[32]).append(ErrorMessages.describe(ioexception)).toString(), ioexception);
        }
        finally {
            refresh();
        }
        return tree;
    }

    /**
     * Adapts an int flag to an OptionSet: i == 1 adds CHECKED_PARAM. No date is passed, so
     * directory keys use the incremental's creation time.
     */
    protected void addFileTree(Set set, Partition partition, Incremental incremental, TreeItemContainer treeitemcontainer, DirectoryNode directorynode, FsInodeId fsinodeid, Inode inode, int i) throws WebException {
        OptionSet optionset = new OptionSet();
        if (i == 1) {
            optionset.add(FileBrowserTreeOption.CHECKED_PARAM);
        }
        addFileTreeWithOptions(set, partition, incremental, treeitemcontainer, directorynode, fsinodeid, inode, optionset, null);
    }

    /**
     * Adds one item per subdirectory of directorynode, sorted by name. Entries that are not
     * directories are left out, and every directory is added as expandable without checking
     * whether it has children.
     */
    protected void addFileTreeWithOptions(Set set, Partition partition, Incremental incremental, TreeItemContainer treeitemcontainer, DirectoryNode directorynode, FsInodeId fsinodeid, Inode inode, OptionSet optionset, Date date) throws WebException {
        boolean flag = OptionSet.shortCircuit;
        try {
            Map map = directorynode.getEntries();
            List list = new Vector();
            list.addAll(directorynode.getEntries().keySet());
            // The names use String natural order, which is case-sensitive, so "Zeta" sorts before
            // "alpha".
            Collections.sort(list);
            Iterator iterator = list.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                String s = (String) iterator.next();
                // Two reserved entry names are excluded from the listing.
                if (!s.equals("") && !s.equals(strings[35])) {
                    FsInodeId fsinodeid1 = (FsInodeId) map.get(s);
                    try {
                        Inode inode1 = fileSystemView.getInode(fsinodeid1);
                        // 16384 is the directory file type
                        if (Extent.getFileType(inode1) == 16384) {
                            ListDirectory listdirectory = new ListDirectory();
                            listdirectory.copyFromInode(16384, s, inode1, fsinodeid1);
                            listdirectory.setFileLocatedAtOffet(0L);
                            addDirectoryItem(set, partition, incremental, treeitemcontainer, listdirectory, true, optionset);
                        }
                    } catch (FsException fsexception) {
                        // An entry whose inode cannot be read is logged with its own inode ID and
                        // its parent's, and is skipped; the remaining entries are still listed.
                        logger.warn((new StringBuilder()).append(strings[34]).append(s).append(strings[27]).append(fsinodeid1.getId()).append(strings[8]).append(strings[36]).append(fsinodeid.getId()).append(strings[33]).append(fsexception.getMessage()).toString());
                    }
                    if (flag) {
                        break;
                    }
                }
            } while (true);
        } catch (FileLayerException filelayerexception) {
            throw new WebException((new StringBuilder()).append(strings[32]).append(ErrorMessages.describe(filelayerexception)).toString(), filelayerexception);
        } catch (IOException ioexception) {
            throw new WebException((new StringBuilder()).append(strings[32]).append(ErrorMessages.describe(ioexception)).toString(), ioexception);
        }
    }

    /**
     * The directory's own name becomes the label, and no date is passed, so the key uses the
     * incremental's creation time.
     */
    protected void addDirectoryItem(Set set, Partition partition, Incremental incremental, TreeItemContainer treeitemcontainer, ListDirectory listdirectory, boolean flag, OptionSet optionset) throws FileLayerException {
        addDirectoryItemFull(set, partition, incremental, treeitemcontainer, listdirectory, flag, listdirectory.getName().toString(), optionset, null);
    }

    protected void addDirectoryItemFlagged(Set set, Partition partition, Incremental incremental, TreeItemContainer treeitemcontainer, ListDirectory listdirectory, boolean flag, int i) throws FileLayerException {
        addDirectoryItemAt(set, partition, incremental, treeitemcontainer, listdirectory, flag, i, null);
    }

    /**
     * i == 1 adds CHECKED_PARAM; the optional date is forwarded to the key.
     */
    protected void addDirectoryItemAt(Set set, Partition partition, Incremental incremental, TreeItemContainer treeitemcontainer, ListDirectory listdirectory, boolean flag, int i, Date date) throws FileLayerException {
        OptionSet optionset = new OptionSet();
        if (i == 1) {
            optionset.add(FileBrowserTreeOption.CHECKED_PARAM);
        }
        addDirectoryItemFull(set, partition, incremental, treeitemcontainer, listdirectory, flag, listdirectory.getName().toString(), optionset, date);
    }

    /**
     * Shows the caller's name s in place of the directory's own name; a null s falls back to that
     * name in addDirectoryItemFull.
     */
    protected void addNamedDirectoryItem(Set set, Partition partition, Incremental incremental, TreeItemContainer treeitemcontainer, ListDirectory listdirectory, boolean flag, String s, int i) {
        OptionSet optionset = new OptionSet();
        if (i == 1) {
            optionset.add(FileBrowserTreeOption.CHECKED_PARAM);
        }
        addDirectoryItemFull(set, partition, incremental, treeitemcontainer, listdirectory, flag, s, optionset, null);
    }

    /**
     * Adds one directory item whose key comes from the inherited buildKey. A null listdirectory
     * adds nothing, and when date is null the incremental must be non-null, since its creation
     * time supplies the key's date.
     */
    protected void addDirectoryItemFull(Set set, Partition partition, Incremental incremental, TreeItemContainer treeitemcontainer, ListDirectory listdirectory, boolean flag, String s, OptionSet optionset, Date date) {
        if (listdirectory == null) {
            return;
        }
        if (s == null) {
            s = listdirectory.getName();
        }
        // The name is HTML-escaped and then XML-escaped, so an ampersand turns into "&amp;" and
        // then into "&amp;amp;" in the XML text.
        String s1 = StringEscapeUtils.escapeXml(StringEscapeUtils.escapeHtml(s));
        boolean flag2 = flag;
        String s2;
        if (date != null) {
            s2 = dateFormat.format(date);
        } else {
            s2 = dateFormat.format(incremental.getTimeIncrementalCreated());
        }
        TreeItem treeitem = new TreeItem(buildKey(listdirectory, set, partition, incremental, s2), s1);
        treeitem.setImageAttribute(directoryImage);
        // flag decides alone whether the item is expandable; the directory's contents are not
        // checked.
        if (flag2) {
            treeitem.addAttribute(expandableAttribute);
            if (OptionSet.shortCircuit) {
                treeitem.addAttribute(leafAttribute);
            }
        } else {
            treeitem.addAttribute(leafAttribute);
        }
        // Directory items are never disabled, and CHECKED_PARAM marks them as checked.
        if (optionset.contains(FileBrowserTreeOption.CHECKED_PARAM)) {
            treeitem.addAttribute(checkedAttribute);
        }
        treeitem.addUserData(strings[1], strings[0]);
        treeitemcontainer.addChild(treeitem);
    }
}
