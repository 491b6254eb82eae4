/*
 * Takes a snapshot of JVM heap or non-heap memory usage from the platform MemoryMXBean. The four
 * values are copied at construction, so later changes in the JVM do not show. The string getters
 * format them with Quota.getFriendlyDiskString.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.filelayer.quota.Quota;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import org.apache.commons.lang.builder.ToStringBuilder;

public class MemoryUsageInfo implements Serializable{
	
	public static MemoryUsageInfo getHeapMemoryUsageInfo() {
		MemoryUsage usage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		return new MemoryUsageInfo(usage);
	}
	
	public static MemoryUsageInfo getNonHeapMemoryUsageInfo() {
		MemoryUsage usage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
		return new MemoryUsageInfo(usage);
	}
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * MemoryUsage reports -1 for init and max when they are undefined, and these fields keep that
	 * value.
	 */
	private long init;
	private long max;
	private long committed;
	private long used;
	
	public MemoryUsageInfo(MemoryUsage usage) {
		this.init = usage.getInit();
		this.max = usage.getMax();
		this.committed = usage.getCommitted();
		this.used = usage.getUsed();
	}
	public long getInit() {
		return init;
	}
	public long getMax() {
		return max;
	}
	public long getCommitted() {
		return committed;
	}
	public long getUsed() {
		return used;
	}
	public String getInitAsString() {
		return Quota.getFriendlyDiskString(init);
	}
	public String getMaxAsString() {
		return Quota.getFriendlyDiskString(max);
	}
	public String getCommitedAsString() {
		return Quota.getFriendlyDiskString(committed);
	}
	public String getUsedAsString() {
		return Quota.getFriendlyDiskString(used);
	}	
	@Override
	public String toString() {
		// Lists every field by reflection, including serialVersionUID's enclosing values as
		// reflection allows.
		return ToStringBuilder.reflectionToString(this);
	}

}
