/*
 * Serializable record that pairs a source device with a target device and an incremental ID.
 */
package com.dalralin.backup.server.task.util;

import java.io.Serializable;

public class RestoreDevices implements Serializable {

	private static final long serialVersionUID = 1L;

	public RestoreDevices(String fromDev, String toDev, long incrementalID) {
		this.fromDev = fromDev;
		this.toDev = toDev;
		this.incrementalID = incrementalID;
	}

	public String getFromDev() {
		return fromDev;
	}

	public String getToDev() {
		return toDev;
	}

	public long getIncrementalID() {
		return incrementalID;
	}

	public void setIncrementalID(long incrementalID) {
		this.incrementalID = incrementalID;
	}

	/**
	 * Shows only the source device and the ID. For example, fromDev /dev/sda1 with ID 42 gives
	 * "/dev/sda1 (42)". toDev is left out.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(fromDev);
		buffer.append(" ");
		buffer.append("(");
		buffer.append(incrementalID);
		buffer.append(")");
		return buffer.toString();
	}

	private String fromDev;

	private String toDev;

	private long incrementalID;
}
