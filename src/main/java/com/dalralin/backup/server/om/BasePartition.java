/*
 * Partition device record built on BaseDevice, adding the filesystem type, parent device path and
 * mount point, with a PartitionPeer for storage. Setters mark the object modified, and toString
 * extends the inherited text with colon-separated fields.
 */
package com.dalralin.backup.server.om;

public abstract class BasePartition extends BaseDevice {
	protected BasePartition(String partitionUUID) {
		// Both constructors pass the same fixed argument 1 to BaseDevice. The peer can only be
		// created after super() returns.
		super(partitionUUID, 1);

		init();
	}

	public BasePartition(String groupUUID, Host host, String parentDevicePath,
			int fsType, String deviceMountPoint) {
		super(groupUUID, host, 1);

		init();

		this.fsType = fsType;
		this.parentDevicePath = parentDevicePath;
		this.deviceMountPoint = deviceMountPoint;
	}

	protected Peer getPeer() {
		return peer;
	} // END getPeer()

	/** Internal initialization method */
	private void init() {
		this.peer = new PartitionPeer();
	}

	public String toString() {
		// Appends the host ID, enabled state, filesystem type, size, parent path and mount point
		// after the inherited text, each preceded by a colon. host must be non-null, while a null
		// path or mount point is appended by StringBuffer as the text null.
		StringBuffer s = new StringBuffer(super.toString());

		s.append(":");
		s.append(this.host.getHostID().toString());
		s.append(":");
		s.append(Boolean.toString(isEnabled()));
		s.append(":");
		s.append(Integer.toString(fsType));
		s.append(":");
		s.append(Long.toString(size));
		s.append(":");
		s.append(parentDevicePath);
		s.append(":");
		s.append(this.getDeviceMountPoint());

		return s.toString();
	}

	public int getFSType() {
		return fsType;
	}

	public void setFSType(int fsType) {
		this.fsType = fsType;
		setModified(true);
	}

	public String getParentDevicePath() {
		return parentDevicePath;
	}

	public void setParentDevicePath(String parentDevicePath) {
		this.parentDevicePath = parentDevicePath;
		setModified(true);
	}

	public String getDeviceMountPoint() {
		return deviceMountPoint;
	}

	public boolean hasDeviceMountPoint() {
		// True only for a non-null, non-empty mount point, so both null and an empty string count
		// as having none.
		if (deviceMountPoint != null && deviceMountPoint.length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setDeviceMountPoint(String deviceMountPoint) {
		this.deviceMountPoint = deviceMountPoint;
		setModified(true);
	}

	protected int fsType;
	protected String parentDevicePath;
	protected String deviceMountPoint;

	public PartitionPeer peer;

	private static final long serialVersionUID = 1L;
} // END CLASS
