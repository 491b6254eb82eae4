/*
 * Serializable holder pairing a Windows volume name with the directory it is mounted on. Device2
 * keeps a list of these for Windows hosts. The no-argument constructor leaves both fields null.
 */
package com.dalralin.backup.server.task.worker.devicediscovery2;

import java.io.Serializable;

public class WindowsMountPointData implements Serializable {
	
	static final long serialVersionUID = 1L;

	protected String windowsVolumeName;
	protected String mountPointDir;
	
	public WindowsMountPointData() {
		this(null, null);
	}
	
	public WindowsMountPointData(String windowsVolumeName, String mountPointDir) {
		this.windowsVolumeName = windowsVolumeName;
		this.mountPointDir = mountPointDir;
	}

	public String getWindowsVolumeName() {
		return windowsVolumeName;
	}
	public void setWindowsVolumeName(String windowsVolumeName) {
		this.windowsVolumeName = windowsVolumeName;
	}
	public String getMountPointDir() {
		return mountPointDir;
	}
	public void setMountPointDir(String mountPointDir) {
		this.mountPointDir = mountPointDir;
	}	
}
