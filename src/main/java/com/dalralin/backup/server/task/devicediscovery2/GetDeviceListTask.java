/*
 * Runs a DeviceDiscoveryWorker and keeps the devices it finds so callers can read them with
 * getDeviceList. The constructors set whether recovery mode is acceptable or required, plus an
 * optional alternate hostname, and executeTask hands these to the worker. A ServerException from
 * the worker is logged and turns the run into an error instead of being rethrown. Only a run that
 * is not left in the error state takes the worker's device list. No task lock is requested, and
 * cleanup only returns the run.
 */
package com.dalralin.backup.server.task.devicediscovery2;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.devicediscovery2.DeviceDiscoveryWorker;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GetDeviceListTask extends Task {
	private static Logger logger = Logger.getLogger(GetDeviceListTask.class
			.getName());

	static final long serialVersionUID = 1L;
	public static final String NAME = decode("");
	public static final String DESCRIPTION = decode("");
	public static final int TYPE = 0;
	public static final int[] REQUIRED_PERMISSIONS = new int[] { 0 };
	protected List deviceList = new ArrayList();
	protected Boolean requireRecoveryMode = Boolean.valueOf(false);
	protected Boolean recoveryModeOK = Boolean.valueOf(false);
	protected String altHostname = null;

	public GetDeviceListTask() {
		// Defaults to recovery mode allowed but not required, with no alternate hostname.
		this(Boolean.valueOf(true), Boolean.valueOf(false));
	}

	public GetDeviceListTask(Boolean recoveryModeOK, Boolean requireRecovery) {
		this(recoveryModeOK, requireRecovery, null);
	}

	public GetDeviceListTask(Boolean recoveryModeOK, Boolean requireRecovery, String altHostname) {
		super();
		this.altHostname = altHostname;
		this.recoveryModeOK = recoveryModeOK;
		this.requireRecoveryMode = requireRecovery;

	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		// The two Boolean flags are passed in the order recoveryModeOK, then requireRecoveryMode,
		// which differs from the names used by the two-argument constructor.
		DeviceDiscoveryWorker worker = new DeviceDiscoveryWorker(signal,run, recoveryModeOK, requireRecoveryMode);

		// A null hostname skips the setter, leaving the worker's own choice in place.
		if (altHostname != null)
			worker.setAltHostname(altHostname);

		updateProgress(0);
		try {
			worker.doWork();
		} catch (ServerException e) {
			// Logs the message tagged with the task run ID, then the full exception under
			// LOG_LABEL, before marking the run as an error.
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
			logger.error(LOG_LABEL, e);
			setStateError();
		}

		// -1 is the error run state
		if (run.getRunState() != -1) {
			setStateFinishedOK();
			// When the run ends in error, deviceList is left untouched and keeps its earlier
			// contents, which is the empty list on a first run.
			deviceList = worker.getDevices();
		}

		return run;

	}

	@Override
	public String getClassName() {
		return GetDeviceListTask.class.getName();
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public int getTaskType() {
		return TYPE;
	}

	@Override
	public boolean needsTaskLock() {
		return false;
	}

	@Override
	public String toString() {
		return NAME;
	}

	public List getDeviceList() {
		return deviceList;
	}
	
	public String getAltHostname() {
		return altHostname;
	}

	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}
	
	private final static String LOG_LABEL = decode("");

	// decodes an obfuscated string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 43;
				break;
			case 1:
				key = 121;
				break;
			case 2:
				key = 40;
				break;
			case 3:
				key = 121;
				break;
			default:
				key = 107;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
