/*
 * Holds a serializable snapshot of one disk's path, device, capacity, usage, free space and type,
 * filled either field by field or copied from a NativeDisk. Every numeric field starts at
 * UNKNOWN_VALUE (-1), and each string getter returns the shared placeholder text instead of
 * formatting while its field still holds that marker. Byte counts are formatted through
 * Quota.getFriendlyString and utilization text through DiskUtil, and device and path are escaped
 * for JavaScript before they are returned.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.nat.NativeDisk;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class NativeDiskInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Computed once when the class loads and shared by all instances as the default path and
	 * device and as the result of every string getter whose input is unknown or null.
	 */
	private static final String placeholderText = decode("");
	/**
	 * Sentinel stored in each numeric field until a real value arrives; the int -1 widens to -1L
	 * when compared with the long fields.
	 */
	public static int UNKNOWN_VALUE = -1;
	private String path = placeholderText;
	private String device = placeholderText;

	private long capacityBytes = UNKNOWN_VALUE;
	private long usageBytes = UNKNOWN_VALUE;
	private long freeBytes = UNKNOWN_VALUE;
	private int type = UNKNOWN_VALUE;

	public NativeDiskInfo() {
		super();
	}

	public NativeDiskInfo(String path, String device, long capacityBytes, long usageBytes, long freeBytes, int type) {
		super();
		this.path = path;
		this.device = device;
		this.capacityBytes = capacityBytes;
		this.usageBytes = usageBytes;
		this.freeBytes = freeBytes;
		this.type = type;
	}

	/**
	 * A null NativeDisk leaves every field at its default, so all values then read as unknown.
	 */
	public NativeDiskInfo(NativeDisk nativeDisk) {
		super();
		if (nativeDisk != null) {
			this.path = nativeDisk.getPath();
			this.device = nativeDisk.getDevice();
			this.capacityBytes = nativeDisk.getCapacityBytes();
			this.usageBytes = nativeDisk.getUsageBytes();
			this.freeBytes = nativeDisk.getFreeBytes();
			this.type = nativeDisk.getType();
		}
	}

	// Decodes an XOR-obfuscated string constant.
	private static String decode(String encoded) {
		// XORs each character with a key picked by its index modulo 5, so the key sequence repeats
		// every five characters, and interns the result; an empty input returns an empty string.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 9;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 20;
					break;
				default:
					key = 85;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public long getCapacityBytes() {
		return capacityBytes;
	}

	public void setCapacityBytes(long capacityBytes) {
		this.capacityBytes = capacityBytes;
	}

	public long getUsageBytes() {
		return usageBytes;
	}

	public void setUsageBytes(long usageBytes) {
		this.usageBytes = usageBytes;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public long getFreeBytes() {
		return freeBytes;
	}

	public void setFreeBytes(long freeBytes) {
		this.freeBytes = freeBytes;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Only the -1 marker yields the placeholder; zero and other negative values still go to
	 * Quota.getFriendlyString.
	 */
	public String getCapacityString() {
		if (capacityBytes == UNKNOWN_VALUE) {
			return placeholderText;
		} else {

			return Quota.getFriendlyString(capacityBytes);
		}
	}

	public String getUsageString() {
		if (getUsageBytes() == UNKNOWN_VALUE) {
			return placeholderText;
		} else {
			return Quota.getFriendlyString(getUsageBytes());
		}
	}

	/**
	 * Usage divided by capacity, e.g. 250 used of 1000 gives 0.25; a zero or unknown capacity
	 * returns -1 instead of dividing.
	 */
	public double getUtilization() {
		if (capacityBytes == 0 || capacityBytes == UNKNOWN_VALUE) {
			return -1;
		} else {
			return (double) getUsageBytes()/ (double) (capacityBytes);
		}
	}

	/**
	 * Needs both values known, unlike getUtilization; a new DiskUtil is made on each call to
	 * format the pair.
	 */
	public String getUtilizationString() {
		if (capacityBytes == UNKNOWN_VALUE || getUsageBytes() == UNKNOWN_VALUE) {
			return placeholderText;
		}

		DiskUtil du = new DiskUtil();
		return du.getUtilizationString(capacityBytes, getUsageBytes());
	}

	public String getFreeSpaceString() {
		if (freeBytes == UNKNOWN_VALUE) {
			return placeholderText;
		} else {
			return Quota.getFriendlyString(freeBytes);
		}
	}

	/**
	 * JavaScript string escaping lets the device name sit inside a script literal; a null device
	 * gives the placeholder.
	 */
	public String getEscapedDevice() {
		if (device != null) {
			return StringEscapeUtils.escapeJavaScript(device);
		}
		return placeholderText;
	}

	public String getEscapedPath() {
		if (path != null) {
			return StringEscapeUtils.escapeJavaScript(path);
		}
		return placeholderText;
	}
}
