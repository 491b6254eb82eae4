/*
 * Verifies one disk safe, identified by setID, by configuring a DiskSafeVerifyWorker and running
 * it. Callers set the optional partition paths, last-incremental flag and incremental ID before
 * execution. executeTask copies those settings into the worker, checks the signal for an abort
 * request, runs the work and marks the run finished unless it ended in the error state.
 * cleanupTask instead always marks the run as an error. The task asks for the task lock and
 * reports fixed name, type and permission values.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.worker.DiskSafeVerifyWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class VerifyDiskSafeTask extends Task implements Serializable, TaskForSet {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(VerifyDiskSafeTask.class.getName());

	public static final String DESCRIPTION = decode("");
	public static final String NAME = decode("");
	public static final int TYPE = 3;
	public static final int[] REQUIRED_PERMISSIONS = new int[] { 
		4, 
		8, 
		2
	};

	protected long setID;

	protected boolean verifyLastIncremental = false;
	/**
	 * Stays null unless set, and a null value is never passed to the worker.
	 */
	protected Vector partitionDevicePaths = null;
	//a place holder for any incremental verification
	protected long verifyIncrementalID = -1;
	// no-op: this task holds no passphrase
	@Override
	public void setPassphrase(String s) {
	};

	@Override
	public String getPassphrase() {
		return null;
	};

	@Override
	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	public VerifyDiskSafeTask(long setID) {
		super();
		this.setID = setID;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(NAME);
		return buf.toString();
	}

	public Vector getPartitionDevicePaths() {
		return partitionDevicePaths;
	}

	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		this.partitionDevicePaths = partitionDevicePaths;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public int getTaskType() {
		return TYPE;
	}

	public boolean isVerifyLastIncremental() {
		return this.verifyLastIncremental;
	}

	public void setVerifyLastIncremental(boolean verifyLastIncremental) {
		this.verifyLastIncremental = verifyLastIncremental;
	}
	
	public long getVerifyIncrementalID() {
		return verifyIncrementalID;
	}

	public void setVerifyIncrementalID(long verifyIncrementalID) {
		this.verifyIncrementalID = verifyIncrementalID;
	}
	
	@Override
	public boolean needsTaskLock() {
		return true;
	}

	@Override
	public String getClassName() {
		return VerifyDiskSafeTask.class.getName();
	}

	@Override
	public long getSetID() {
		return setID;
	}

	public void setSetID(long setID) {
		this.setID = setID;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		// Cleanup always records the error state, whatever happened before it, and returns the
		// same run object.
		setStateError();
		return run;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		DiskSafeVerifyWorker dsvw = new DiskSafeVerifyWorker(getSignal(),run, setID);
		TaskRun d = null;
		// Only a non-null path list is pushed to the worker, so otherwise the worker's own setting
		// stays untouched.
		if (partitionDevicePaths != null) {
			dsvw.setPartitionDevicePaths(partitionDevicePaths);
		}
		dsvw.setVerifyLastIncremental(verifyLastIncremental);
		dsvw.setVerifyIncrementalID(verifyIncrementalID);

		updateProgress(-99);
		// This check comes after the progress update and before doWork, so a signal that is
		// already raised ends the task with InterruptedException before any verification starts.
		signal.checkInterrupt();

		// A ServerException from the worker goes to fatalError. An InterruptedException is not
		// caught here and leaves the method.
		try {
			dsvw.doWork();
		} catch (ServerException e) {
			fatalError(e);
		}

		// -1 is the error run state
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int[] getRequiredPermissions() {
		// Returns the shared static array itself, so a caller who changes it changes the
		// permissions that every instance reports.
		return REQUIRED_PERMISSIONS;
	}

	// decodes an obfuscated string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 41;
				break;
			case 1:
				key = 90;
				break;
			case 2:
				key = 11;
				break;
			case 3:
				key = 57;
				break;
			default:
				key = 36;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
