/*
 * Serializable value object for one device or partition reported by a host agent. It holds the
 * device and parent disk paths, the mount point, whole-disk, mounted and enabled flags, the size,
 * type codes, major and minor numbers and the host type. GetPartitionsListWorker builds one per
 * device through the constructor. It later sets parentType for partitions, because the constructor
 * does not take it.
 */
package com.dalralin.backup.server.task.worker;

import java.io.Serializable;

public class GetPartitionsListData implements Serializable {
	public long getMajor() {
		return major;
	}

	public void setMajor(long major) {
		this.major = major;
	}

	public long getMinor() {
		return minor;
	}

	public void setMinor(long minor) {
		this.minor = minor;
	}

	public String getParentDiskPath() {
		return parentDiskPath;
	}

	public void setParentDiskPath(String parentDiskPath) {
		this.parentDiskPath = parentDiskPath;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public boolean isEntireDisk() {
		return isEntireDisk;
	}

	public void setEntireDisk(boolean isEntireDisk) {
		this.isEntireDisk = isEntireDisk;
	}

	public boolean isMounted() {
		return isMounted;
	}

	public void setMounted(boolean isMounted) {
		this.isMounted = isMounted;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public long getSizeInBlocks() {
		return sizeInBlocks;
	}

	public void setSizeInBlocks(long sizeInBlocks) {
		this.sizeInBlocks = sizeInBlocks;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public int getHostType() {
		return hostType;
	}

	public void setHostType(int hostType) {
		this.hostType = hostType;
	}

	public int getParentType() {
		return parentType;
	}

	public void setParentType(int parentType) {
		this.parentType = parentType;
	}

	/**
	 * Takes every field except parentType, which stays 0 until setParentType is called.
	 */
	public GetPartitionsListData(String devicePath, String parentDiskPath,
			String mountPoint, boolean isEntireDisk, boolean isMounted,
			boolean isEnabled, long sizeInBlocks, int type, long major,
			long minor, int hostType) {
		super();
		this.devicePath = devicePath;
		this.parentDiskPath = parentDiskPath;
		this.mountPoint = mountPoint;
		this.isEntireDisk = isEntireDisk;
		this.isMounted = isMounted;
		this.isEnabled = isEnabled;
		this.sizeInBlocks = sizeInBlocks;
		this.type = type;
		this.major = major;
		this.minor = minor;
		this.hostType = hostType;
	}

	static final long serialVersionUID = 1;

	protected String devicePath;

	protected String parentDiskPath = null;

	protected String mountPoint = null;

	protected boolean isEntireDisk;

	protected boolean isMounted;

	protected boolean isEnabled;

	/**
	 * Holds the agent's reported size multiplied by 1024 by the worker.
	 */
	protected long sizeInBlocks;

	protected int type;

	protected long major;

	protected long minor;

	protected int hostType;

	/**
	 * Set by the worker only for entries whose type is 1, from the matching whole disk; otherwise
	 * it stays 0.
	 */
	protected int parentType;
}
