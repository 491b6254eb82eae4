/*
 * Reads memory, swap and process CPU-time figures from the platform OperatingSystemMXBean once,
 * when the object is constructed, and exposes them through read-only getters. The values are never
 * refreshed, so current figures need a new instance.
 */
package com.dalralin.backup.server.util;

import com.sun.management.OperatingSystemMXBean;

import java.io.Serializable;
import java.lang.management.ManagementFactory;

public class PhysicalMemoryInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private long comittedVirtualMemorySize;
	private long freePhysicalMemorySize;
	private long freeSwapSpaceSize;
	private long processCPUTimeNanos;
	private long totalPhysicalMemorySize;
	private long totalSwapSpaceSize;

	public PhysicalMemoryInfo() {
		super();
		init();
	}

	private void init() {
		// The cast to the com.sun.management interface reaches memory and CPU-time methods that
		// java.lang.management's version lacks; it throws ClassCastException if the JVM's bean
		// does not implement that type.
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		comittedVirtualMemorySize = os.getCommittedVirtualMemorySize();
		freePhysicalMemorySize = os.getFreePhysicalMemorySize();
		freeSwapSpaceSize = os.getFreeSwapSpaceSize();
		// Nanoseconds of CPU time used by this JVM process, or -1 where the platform cannot
		// measure it.
		processCPUTimeNanos = os.getProcessCpuTime();
		totalPhysicalMemorySize = os.getTotalPhysicalMemorySize();
		totalSwapSpaceSize = os.getTotalSwapSpaceSize();
	}

	public long getComittedVirtualMemorySize() {
		return comittedVirtualMemorySize;
	}

	public long getFreePhysicalMemorySize() {
		return freePhysicalMemorySize;
	}

	public long getFreeSwapSpaceSize() {
		return freeSwapSpaceSize;
	}

	public long getProcessCPUTimeNanos() {
		return processCPUTimeNanos;
	}

	public long getTotalPhysicalMemorySize() {
		return totalPhysicalMemorySize;
	}

	public long getTotalSwapSpaceSize() {
		return totalSwapSpaceSize;
	}
}
