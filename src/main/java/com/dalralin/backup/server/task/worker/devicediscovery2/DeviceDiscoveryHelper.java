/*
 * Builds Device2 descriptions of disks and partitions from two sources: an object-model
 * BaseDevice, or a GetPartitionsListData record. Numeric type codes and description strings are
 * mapped to DeviceType and ContentType values. For a BaseDevice partition, the device type depends
 * on its parent disk. That disk is found by loading every disk of the host through the disk peer
 * client, keying them by device path, and passing the parent's type to volumeTypeFromParentType.
 * Peer-client failures reach callers as ServerException.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceDiscoveryHelper {
	
	/**
	 * The device path also serves as the content unique ID. For partitions, deviceTypeOf may query
	 * the peer client and throws ServerException when the parent disk is absent. The content type
	 * comes from the description text.
	 */
	public static Device2 fromBaseDevice(BaseDevice baseDevice) throws ServerException {
		Device2 device = new Device2();
		device.setDevicePath(baseDevice.getDevicePath());
		device.setContentUniqueID(baseDevice.getDevicePath());
		device.setSizeInBytes(baseDevice.getSize());
		device.setDeviceType(deviceTypeOf(baseDevice));
		
		if (baseDevice.isPartition()) {
			Partition partition=(Partition)baseDevice;
			device.setParentUniqueID(partition.getParentDevicePath());
		}
		
		device.setContentType(contentTypeFromName(baseDevice.getDescription()));
		return device;
	} // fromBaseDevice(BaseDevice)
	
	/**
	 * Unlike fromBaseDevice, this needs no peer lookup, because the record already carries the
	 * parent's type. Each mount-point list holds exactly one entry. Host types other than 0 and 1
	 * get no mount points at all.
	 */
	public static Device2 fromPartitionsListData(GetPartitionsListData partitionsData) {
		Device2 device = new Device2();
		device.setDevicePath(partitionsData.getDevicePath());
		device.setContentUniqueID(partitionsData.getDevicePath());
		device.setParentUniqueID(partitionsData.getParentDiskPath());
		device.setLinuxMajor(partitionsData.getMajor());
		device.setLinuxMinor(partitionsData.getMinor());
		device.setSizeInBytes(partitionsData.getSizeInBlocks());

		// host type 0 is a Unix host, 1 a Windows host
		if (partitionsData.getHostType() == 0){
			List<String> lst = new ArrayList<String>();
			lst.add(partitionsData.getMountPoint());
			device.setUnixFSMountPoints(lst);
		} else if (partitionsData.getHostType() == 1) {
			List<WindowsMountPointData> lst = new ArrayList<WindowsMountPointData>();
			// Only the mount directory is known here, so the volume name stays null.
			lst.add(new WindowsMountPointData(null, partitionsData.getMountPoint()));
			device.setWindowsFSMountPoints(lst);

			// take the drive letter from the mount point when it matches
			Matcher matcher = windowsDrivePattern.matcher(partitionsData.getMountPoint());
			// matches() requires the whole mount point to fit the pattern, not just a prefix. The
			// first character of group 1 becomes the letter, and a non-matching mount point leaves
			// the letter unset.
			if (matcher.matches()) {
				device.setWindowsDriveLetter(matcher.group(1).charAt(0));
			}
			
		}
		
		
		// A whole disk gets its device type from the type code and is always given MBR content. A
		// partition takes its device type from the parent's type and its content from its own type
		// code.
		if (partitionsData.isEntireDisk()) {
			device.setDeviceType(deviceTypeFromCode(partitionsData.getType()));
			device.setContentType(ContentType.CONTENT_TYPE_MBR);

		} else {
			device.setDeviceType(volumeTypeFromParentType(Integer.valueOf(partitionsData.getParentType())));
			device.setContentType(contentTypeFromCode(partitionsData.getType()));
		}

		return device;
	}
	
	/**
	 * The name is compared with three lookup strings in a fixed order, and any other name yields
	 * UNKNOWN. A null name throws NullPointerException, since equals is called on it.
	 */
	public static ContentType contentTypeFromName(String name) {
		ContentType retval = ContentType.CONTENT_TYPE_UNKNOWN;
		
		if (name.equals(lookupStrings[3])) {
			retval = ContentType.CONTENT_TYPE_MBR;
		} else if (name.equals(lookupStrings[5])) {
			retval = ContentType.CONTENT_TYPE_EXT2;
		} else if (name.equals(lookupStrings[4])) {
			retval = ContentType.CONTENT_TYPE_NTFS;
		}
		
		return retval;
	}
	
	/**
	 * Only codes 2, 3, 4 and 6 map to a disk kind. For example, 4 gives DISK_LVM and 5 gives
	 * UNKNOWN.
	 */
	public static DeviceType deviceTypeFromCode(int code) {
		DeviceType retval = DeviceType.DEVICE_TYPE_UNKNOWN;
		switch (code){
			case 2:
				retval = DeviceType.DEVICE_TYPE_DISK;
				break;
			case 6:
				retval = DeviceType.DEVICE_TYPE_DISK_LDM;
				break;
			case 4:
				retval = DeviceType.DEVICE_TYPE_DISK_LVM;
				break;
			case 3:
				retval = DeviceType.DEVICE_TYPE_DISK_MD;
				break;
		}
		return retval;
	}
	
	/**
	 * Codes 0, 1, 2, 4, 5 and 6 are mapped. For example, 6 gives REISER, while 3 and any negative
	 * code give UNKNOWN.
	 */
	public static ContentType contentTypeFromCode(int code) {
		ContentType retval = ContentType.CONTENT_TYPE_UNKNOWN;
		switch (code){
			case 0:
				retval = ContentType.CONTENT_TYPE_RAW;
				break;
			case 2:
				retval = ContentType.CONTENT_TYPE_BOOT;
				break;
			case 1:
				retval = ContentType.CONTENT_TYPE_EXT2;
				break;
			case 4:
				retval = ContentType.CONTENT_TYPE_NTFS;
				break;
			case 6:
				retval = ContentType.CONTENT_TYPE_REISER;
				break;
			case 5:
				retval = ContentType.CONTENT_TYPE_SWAP;
				break;
		}
		return retval;
	}

	/**
	 * Disks map straight to DISK, and devices whose type is neither disk nor 1 stay UNKNOWN. Each
	 * partition call reloads every disk of the host.
	 */
	public static DeviceType deviceTypeOf(BaseDevice baseDevice) throws ServerException {
		DeviceType retval = DeviceType.DEVICE_TYPE_UNKNOWN;
		if (baseDevice.isDisk()) {
			retval = DeviceType.DEVICE_TYPE_DISK;
		} else if (baseDevice.getDeviceType() == 1) {
			// type 1 devices are partitions; their type follows the parent disk
			final Disk disk = (Disk) disksByPath(baseDevice.getHost()).get(((Partition)baseDevice).getParentDevicePath());
			if (disk != null) {
				retval = volumeTypeFromParentType(disk.getDeviceType());
			} else {
				// A partition whose parent path is not among the host's disks cannot be typed, so
				// it fails instead of returning UNKNOWN.
				throw new ServerException(lookupStrings[2]);
			}
		}
		return retval;
	}// deviceTypeOf

	/**
	 * Only parent type 2 yields SIMPLE_PARTITION, and every other value yields DYNAMIC_VOLUME. A
	 * null argument throws NullPointerException at intValue().
	 */
	public static DeviceType volumeTypeFromParentType(Integer type) {
		DeviceType retval = DeviceType.DEVICE_TYPE_DYNAMIC_VOLUME;
		if (type.intValue() == 2) {
			retval = DeviceType.DEVICE_TYPE_SIMPLE_PARTITION;
		}
		return retval;
	}
	
 	/**
 	 * Asks the disk peer client for the host's disks, passing 0 and Integer.MAX_VALUE. The records
 	 * are then keyed by device path, so a later disk with a duplicate path replaces an earlier
 	 * one. OMException is wrapped as the cause, while OMNotFoundException is rethrown without it.
 	 */
 	protected static Map disksByPath(Host host) throws ServerException {
 		
 		Map retval = new HashMap();
 		Records records; 
 		try {
 			records = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
 		} catch (OMException e) {
 			throw new ServerException(lookupStrings[1], e);
 		} catch (OMNotFoundException e) {
 			throw new ServerException(lookupStrings[0]);
 		}

 		for (Iterator iter = records.iterator(); iter.hasNext();) {
 			Disk disk = (Disk) iter.next();
 			retval.put(disk.getDevicePath(), disk);
 		}
		return retval;
	}// disksByPath
	
 	// Decodes an embedded string: a lone character is masked first, then every
 	// character is XORed with a repeating five-value key
 	private static String decode(String encoded) {
 		char[] chars = encoded.toCharArray();
 		if (chars.length == 1) {
 			chars[0] ^= 0x67;
 		}
 		for (int pos = 0; pos < chars.length; pos++) {
 			int p = (pos % 5);
 			chars[pos] = (char) (chars[pos] ^ (p == 0 ? 103 : (p == 1 ? 60 : (p == 2 ? 75 : (p == 3 ? 19 : 103)))));
 		}
 		return new String(chars).intern();
 	}

 	/**
 	 * Built once at class initialization. Entries 0 and 1 are the disksByPath error messages, 2 is
 	 * the missing-parent message, and 3 to 5 are the description names.
 	 */
 	private final static String[] lookupStrings = {
 		decode(""),
 		decode(""),
 		decode(""),
 		decode(""),
 		decode(""),
 		decode("")
 	};
 	/**
 	 * Compiled once and shared by every call. fromPartitionsListData reads group 1, so the pattern
 	 * must define at least one group.
 	 */
 	protected static Pattern windowsDrivePattern = Pattern.compile(decode(""));

}
