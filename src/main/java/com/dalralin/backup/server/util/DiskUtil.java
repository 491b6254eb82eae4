package com.dalralin.backup.server.util;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class DiskUtil {
	static Logger logger = Logger.getLogger(DiskUtil.class.getName());
	/**
	 * This method gets all native disk volumes.
	 * @return Collection of NativeDisk objects
	 * @throws NativeException
	 */
	public static Collection getAllDiskVolumes() throws NativeException {
		Collection diskInfoCollection = new Vector();
		String[] volumes = NativeDisk.listRoots();	
		if(logger.isDebugEnabled()) {
			logger.debug(lookupStrings[4] + volumes.length + lookupStrings[3]);
		}
		for(int i=0;i<volumes.length;i++) {
			try {
				NativeDisk nd = NativeDisk.getVolume(volumes[i]);
				if(!nd.isValid()) {
					continue;
				}
				diskInfoCollection.add(nd);
			} catch (VolumeNotFoundException e) {
				// When calling getVolume, if a volume is not found by the native library
				// that is ok I just won't add that volume to the collection.
				logger.error(e);
			}
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug(lookupStrings[7] + diskInfoCollection.size() + lookupStrings[2]);
		}		

		return diskInfoCollection;
	}
	/**
	 * This method gets all disk volume information.
	 * @return Collection of NativeDiskInfo objects
	 * @throws NativeException
	 */
	public static Collection getNativeDiskInfoForAllDiskVolumes() throws NativeException {
		Collection diskInfoCollection = new Vector();
		String[] volumes = NativeDisk.listRoots();	
		if(logger.isDebugEnabled()) {
			logger.debug(lookupStrings[4] + volumes.length + lookupStrings[3]);
		}
		for(int i=0;i<volumes.length;i++) {
			try {
				NativeDisk nd = NativeDisk.getVolume(volumes[i]);
				if(!nd.isValid()) {
					continue;
				}
				diskInfoCollection.add(new NativeDiskInfo(nd));
			} catch (VolumeNotFoundException e) {
				// When calling getVolume, if a volume is not found by the native library
				// that is ok I just won't add that volume to the collection.
				logger.error(e);
			}
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug(lookupStrings[1] + diskInfoCollection.size() + lookupStrings[2]);
		}		

		return diskInfoCollection;
	}
	
	
	/**
	 * This method gets all native disk information at a mount point
	 * @param directory Directory to get native disk info for
	 * @return NativeDiskInfo object
	 * @throws NativeException
	 */
	public static NativeDiskInfo getNativeDiskInfo(String directory) throws NativeException, VolumeNotFoundException {
		NativeDiskInfo nativeDiskInfo= null;
			NativeDisk nd = NativeDisk.getVolume(directory);
			nativeDiskInfo = new NativeDiskInfo(nd);
		return nativeDiskInfo;
	}
	
	/**
	 * This method gets a % between 0.0 and 1.0 that represents the useage for the volume that the nd object represents
	 * @param nd NativeDisk object that has valid data
	 * @return a double between 0.0 and 1.0, or -1 if nd is null
	 */
	public double getUtilization(NativeDisk nd) {
		if(nd == null) {
			return -1;
		}
		return getUtilization(nd.getCapacityBytes(),nd.getUsageBytes());
	}
	
	/**
	 * This method gets a % between 0.0 and 1.0 that represents the useage for a volume
	 * @param capacityInBytes Size of the disk volume
	 * @param usedInBytes Used space on the disk volume
	 * @return a double between 0.0 and 1.0, if the volume has a 0 capacity then it returns -1
	 */
	public double getUtilization(long capacityInBytes, long usedInBytes) {
		if(capacityInBytes == 0) {
			return -1;
		}
		return ((double)usedInBytes)/ ((double)capacityInBytes);
	}
	
	/**
	 * This method gets the % utilization of the NativeDisk object as a formatted String
	 * @param nd NativeDisk to get % utilization from
	 * @return the formatted utilization, or null if nd is null
	 */
	public String getUtilizationString(NativeDisk nd) {
		if(nd == null) {
			return null;
		}
		DecimalFormat format = new DecimalFormat(lookupStrings[6]);
		double useage = getUtilization(nd);
		return format.format(useage);
	}
	/**
	 * This method gets the % utilization of a disk volume as a formatted String
	 * @param capacityInBytes Size of the disk volume
	 * @param usedInBytes Used space on the disk volume
	 * @return the formatted utilization
	 */
	public String getUtilizationString(long capacityInBytes, long usedInBytes) {
		DecimalFormat format = new DecimalFormat(lookupStrings[6]);
		double useage = getUtilization(capacityInBytes,usedInBytes);
		if(useage == -1) {
			return lookupStrings[5];
		}
		return format.format(useage);
	}	
	
	/**
	 * This method gets the capacity of the NativeDisk
	 * @param nd NativeDisk to get the capacity of
	 * @return a friendly display String of the Capacity
	 */
	public String getCapacityString(NativeDisk nd) {
		if(nd == null) {
			return lookupStrings[0];
		}
		return Quota.getFriendlyString(nd.getCapacityBytes());
	}
	
	/**
	 * This method gets the FreeSpace of the NativeDisk
	 * @param nd NativeDisk to get the capacity of
	 * @return a friendly display String of the free space
	 */	
	public String getFreeSpaceString(NativeDisk nd) {
		if(nd == null) {
			return lookupStrings[0];
		}
		return Quota.getFriendlyString(nd.getFreeBytes());		
	}
	/**
	 * This method gets the Size of the used space on the NativeDisk
	 * @param nd NativeDisk to get the size of
	 * @return a friendly display String of the used space
	 */	
	public String getUsageString(NativeDisk nd) {
		if(nd == null) {
			return lookupStrings[0];
		}
		return Quota.getFriendlyString(nd.getUsageBytes());
	}
	
	/**
	 * Helper method to return a js escaped path for the NativeDisk
	 * @param nd NativeDisk to get the Path from
	 * @return a js escaped path
	 */
	public String getEscapedPath(NativeDisk nd) {
		if(nd != null) {
			return StringEscapeUtils.escapeJavaScript(nd.getPath());
		}
		return lookupStrings[5];
	}
	
	/**
	 * Helper method to return a js escaped Device name for the NativeDisk
	 * @param nd NativeDisk to get the device name from
	 * @return a js escaped Device name
	 */	
	public String getEscapedDevice(NativeDisk nd) {
		if(nd != null) {
			return StringEscapeUtils.escapeJavaScript(nd.getDevice());
		}
		return lookupStrings[5];
	}

 	// XOR-decodes an embedded string with a repeating five-value key
 	private static String decode(String encoded) {
 		char[] chars = encoded.toCharArray();
 		for (int pos = 0; pos < chars.length; pos++) {
 			int p = (pos % 5);
 			chars[pos] = (char) (chars[pos] ^ (p == 0 ? 35 : (p == 1 ? 24 : (p == 2 ? 39 : (p == 3 ? 22 : 61)))));
 		}
 		return new String(chars).intern();
 	}

 	private final static String[] lookupStrings = {
 		decode(""),
 		decode(""),
 		decode(""),
 		decode(""),
 		decode(""),
 		decode(""),
 		decode(""),
 		decode("")
 	};
}
