package com.dalralin.backup.server.task.worker.devicediscovery2;

/**
 * The kind of a device. The ordinal is the code the agent sends and the web
 * page shows.
 */
public enum DeviceType {
	DEVICE_TYPE_UNKNOWN,
	DEVICE_TYPE_DISK,
	DEVICE_TYPE_DISK_LDM,
	DEVICE_TYPE_DISK_LVM,
	DEVICE_TYPE_DISK_MD,
	DEVICE_TYPE_SIMPLE_PARTITION,
	DEVICE_TYPE_DYNAMIC_VOLUME;

	/**
	 * @return the device type of an agent code; unknown codes give
	 *         DEVICE_TYPE_UNKNOWN
	 */
	public static DeviceType valueOf(long code) {
		DeviceType[] types = values();
		if (code < 0 || code >= types.length) {
			return DEVICE_TYPE_UNKNOWN;
		}
		return types[(int) code];
	}
}
