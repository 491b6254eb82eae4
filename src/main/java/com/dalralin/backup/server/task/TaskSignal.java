/*
 * Holds a stop, kill or quota-exceeded request and a message, which running work polls so it can
 * abort itself. Each setter clears the other two flags and raises signalSet, so at most one reason
 * is active until reset clears everything. getGlobalTaskSignal creates a single process-wide
 * instance on first use, and checkGlobalInterrupt polls it. Other instances can be handed to a
 * task and checked with checkInterrupt, and copyTo mirrors one signal into another. All state is
 * guarded by the instance's own monitor.
 */
package com.dalralin.backup.server.task;

public class TaskSignal {
	private boolean kill, stop,quotaExceeded, signalSet;
	private String message;
	
	private static TaskSignal globalTaskSignal = null;

	//make sure this object synchronized
	public static synchronized TaskSignal getGlobalTaskSignal() {
		// The static method is synchronized, so two threads calling it at the same time cannot
		// each create an instance.
		if (globalTaskSignal == null) {
			globalTaskSignal = new TaskSignal();
		}
		return globalTaskSignal;
	}
	
	public static void checkGlobalInterrupt() throws GlobalTaskSignalInterruptedException {
		TaskSignal ts = TaskSignal.getGlobalTaskSignal();
		
		// The lock is held across both reads so that the thrown message belongs to the same signal
		// that was seen as set.
		synchronized (ts) {
			if (ts.isSignalSet()) {
				throw new GlobalTaskSignalInterruptedException(ts.getMessage());
			}
		}
	}

	// constructor
	public TaskSignal() {
		// Every instance starts in the cleared state that reset produces.
		reset();
	}

	public synchronized void setSigKill(String message) {
		this.message = message;
		kill = true;
		this.quotaExceeded = false;
		stop = false;
		signalSet = true;
	}

	public synchronized void setSigStop(String message) {
		this.message = message;
		kill = false;
		this.quotaExceeded = false;
		stop = true;
		signalSet = true;
	}
	
	//sets the quota exceeded signal
	public synchronized void setSigQuotaExceeded(String message) {
		this.message = message;
		this.kill = false;
		this.quotaExceeded = true;
		this.stop = false;
		this.signalSet = true;
	}
	
	public synchronized boolean isKill() {
		return kill;
	}
	
	// gets the quotaExceeded variable
	public synchronized boolean isQuotaExceeded() {
		return this.quotaExceeded;
	}

	public synchronized boolean isSignalSet() {
		return signalSet;
	}

	public synchronized boolean isStop() {
		return stop;
	}

	public synchronized String getMessage() {
		return message;
	}

	public synchronized void reset() {
		kill = false;
		stop = false;
		this.quotaExceeded = false;
		signalSet = false;
		message = null;
	}

	public synchronized void copyTo(TaskSignal ts) {
		// Clearing first means a source with no signal leaves the target cleared. Because the
		// setters keep the flags exclusive, at most one branch below can match.
		ts.reset();
		if (isKill()) {
			ts.setSigKill(getMessage());
		} else if (isStop()) {
			ts.setSigStop(getMessage());
		}else if (isQuotaExceeded()) {
			ts.setSigQuotaExceeded(getMessage());
		}
	}
	
	/**
	 * Throws the checked InterruptedException carrying the message. The thread's own interrupt
	 * status is neither read nor changed here.
	 */
	public synchronized void checkInterrupt() throws InterruptedException {
		if (isSignalSet()) {
			throw new InterruptedException(getMessage());
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(labels[3]).append(signalSet).append("");
		buf.append("");
		buf.append(labels[0]).append(kill).append("");
		buf.append("");
		buf.append(labels[2]).append(stop).append("");
		buf.append("");
		buf.append(labels[4]).append(this.quotaExceeded).append("");
		buf.append("");
		buf.append(labels[1]).append(message).append("");
		return buf.toString();
	}

	// field labels used by toString
	private static final String[] labels = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };

	// decodes an obfuscated string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 116;
				break;
			case 1:
				key = 38;
				break;
			case 2:
				key = 8;
				break;
			case 3:
				key = 96;
				break;
			default:
				key = 73;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
