/*
 * Exposes remote calls that create, edit, list and immediately run scheduled backup tasks for a
 * host. Each call first loads a host or an existing scheduled task into inherited state (host,
 * scheduledTask, user), and requireBackupPermissions then checks that state, so the loading call
 * must come first. Create and edit calls then check the frequency, build a BackupTask and a
 * Recurrence, store the ScheduledTask and return its ID as a string. Message and task-type strings
 * are built once, when the class loads, by XORing characters with a repeating cycle of five keys.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import edu.columbia.cpl.Recurrence;

import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

public class BackupTaskApi extends BaseScheduledTaskApi {

	/**
	 * Nine strings built once at class load. Index 4 is the task type used for the frequency
	 * checks, for the listing filter and for SUPPORTED_TASK_TYPES; the other indexes are
	 * error-message texts.
	 */
	private static final String[] decodedStrings;
	public static String HANDLER_NAME;

	static {
		String[] strings = new String[9];
		for (int i = 0; i < strings.length; i++) {
			// Each entry is decoded independently, so every entry's key cycle restarts at position
			// 0.
			strings[i] = decodeChars(prepareChars(""));
		}
		decodedStrings = strings;
		HANDLER_NAME = decodeChars(prepareChars(""));
		// This must be set during class initialization, because the constructor passes it to the
		// superclass.
		SUPPORTED_TASK_TYPES = new String[] { decodedStrings[4] };
	}

	/**
	 * This declaration has no initializer, so the value assigned in the static block above is not
	 * reset when class initialization reaches this line.
	 */
	private static String[] SUPPORTED_TASK_TYPES;

	public BackupTaskApi() {
		super(SUPPORTED_TASK_TYPES);
	}
	
	public String scheduleMinutelyBackupTask(boolean enabled, String taskName, String machine,
			int maxIncrementals, boolean verify, boolean defrag, boolean active, Object[] inclusions,
			Object[] exclusions, int everyMinute) throws ServerException{
		// The host must be loaded before requireBackupPermissions, which rejects a null host, and
		// before isTaskPossible, which reads the host.
		loadHost(machine);
		requireBackupPermissions();
		isTaskPossible();
		// Minutely schedules are checked with a fixed frequency of 1 rather than a value from the
		// caller.
		checkFrequency(decodedStrings[4], 1);
		BackupTask task = createBackupTask(maxIncrementals, verify, defrag, active, inclusions, exclusions);
		Recurrence recurrence = ApiRecurrenceUtil.createMinutelyRecurrence(everyMinute); 
		this.scheduledTask = new ScheduledTask(taskName, host, task, recurrence, enabled);
		storeScheduledTask(this.scheduledTask);
		return this.scheduledTask.getScheduledTaskID().toString();
	}

	public String scheduleBackupTask(boolean enabled, String taskName, String machine,
			int maxIncrementals, boolean verify, boolean defrag, boolean active, Object[] inclusions,
			Object[] exclusions, int frequency, int interval, Object[] recurrenceDays,
			Object[] recurrenceExtra) throws ServerException {

		loadHost(machine);
		requireBackupPermissions();
		isTaskPossible();
		checkFrequency(decodedStrings[4], frequency);

		BackupTask task = createBackupTask(maxIncrementals, verify, defrag, active, inclusions, exclusions);
		Recurrence recurrence = createRecurrence(frequency, interval, recurrenceDays, recurrenceExtra);
		this.scheduledTask = new ScheduledTask(taskName, host, task, recurrence, enabled);
		storeScheduledTask(this.scheduledTask);
		return this.scheduledTask.getScheduledTaskID().toString();
	}

	public String editBackupTask(String taskID, boolean enabled, String taskName,
			int maxIncrementals, boolean verify, boolean defrag, boolean active, Object[] inclusions,
			Object[] exclusions, int frequency, int interval, Object[] recurrenceDays,
			Object[] recurrenceExtra) throws ServerException {
		// Edit reuses the loaded task object and replaces only its name, task, recurrence and
		// enabled flag; its ID is kept, so the returned ID equals taskID's stored task.
		loadScheduledTask(taskID);
		requireBackupPermissions();
		checkFrequency(decodedStrings[4], frequency);
		BackupTask task = createBackupTask(maxIncrementals, verify, defrag, active, inclusions, exclusions);
		Recurrence recurrence = createRecurrence(frequency, interval, recurrenceDays, recurrenceExtra);
		this.scheduledTask.setScheduledTaskName(taskName);
		this.scheduledTask.setTask(task);
		this.scheduledTask.setRecurrence(recurrence);
		this.scheduledTask.setEnabled(enabled);
		storeScheduledTask(this.scheduledTask);
		return this.scheduledTask.getScheduledTaskID().toString();
	}

	public Object[] getScheduledTaskIdsByHost(String machine) throws ServerException {
		Object[] taskIds = null;
		loadHost(machine);
		requireBackupPermissions();
		try {
			// Fetches every task of the backup type for the host, starting at offset 0 with an
			// Integer.MAX_VALUE limit so that the result is not cut into pages.
			Records scheduledTasks = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient()
					.doGetAllHostTaskType(host, decodedStrings[4], 0, Integer.MAX_VALUE);
			taskIds = new String[scheduledTasks.size()];
			for (int i = 0; i < scheduledTasks.size(); i++) {
				ScheduledTask scheduledTask = (ScheduledTask) scheduledTasks.get(i);
				taskIds[i] = scheduledTask.getScheduledTaskID().toString();
			}
		} catch (OMException e) {
			throw new OMException(decodedStrings[5], e);
		} catch (OMNotFoundException e) {
			// A not-found result is returned as an empty array instead of an error, so a host with
			// no tasks yields length 0.
			taskIds = new String[0];
		}
		return taskIds;
	}

	/**
	 * Start backup job for the task ID given.
	 * 
	 * @param taskId
	 * @throws ServerException
	 */

	public double runNow(String taskId) throws ServerException {
		// Delegates with a null passphrase to the inherited two-argument runNow.
		String passphrase = null;
		return runNow(taskId, passphrase);
	}

	/**
	 * Start backup job for the task ID given.
	 * 
	 * @param taskId
	 * @param passphrase
	 * @throws ServerException
	 */

	public double runNowWithPassphrase(String taskId, String passphrase) throws ServerException {
		return runNow(taskId, passphrase);
	}

	/* UTIL METHODS */
	protected BackupTask createBackupTask(int maxIncrementals, boolean verify, boolean defrag,
			boolean active, Object[] inclusions, Object[] exclusions) throws ServerException {

		// The task must be active or have at least one inclusion or exclusion. For example,
		// active=false with both arrays empty throws, while active=true with both arrays empty is
		// accepted.
		if (!active && ArrayUtils.isEmpty(inclusions) && ArrayUtils.isEmpty(exclusions)) {
			throw new ServerException(decodedStrings[6]);
		}

		Vector includes = new Vector();
		// Copies the array elements, in order, into the Vector that the BackupTask constructor
		// takes.
		CollectionUtils.addAll(includes, inclusions);
		Vector excludes = new Vector();
		CollectionUtils.addAll(excludes, exclusions);
		BackupTask task = new BackupTask(includes, excludes);
		task.setBackupAllActiveDevices(active);
		task.setMaxIncrementals(maxIncrementals);
		task.setRunVerify(verify);
		task.setRunDefrag(defrag);
		return task;
	}

	protected void requireBackupPermissions() throws ServerException {
		if (host == null) {
			throw new ServerException(decodedStrings[8]);
		}
		if (!user.canBackupHost(host)) {
			// The message is built from the username, then a fixed text, then the host name.
			throw new ServerException("" + user.getUsername() + decodedStrings[7]
					+ host.getHostName() + "");
		}

	}

	@Override
	protected String getHandlerName() {
		return HANDLER_NAME;
	}

	protected void isTaskPossible() throws ServerException {

		/*
		 * Requirements:
		 * 1.) Host init must be done.
		 * 2.) If the Active Set uses encryption, its encryption init must be finished.
		 */

		if (!host.isHostInitDone()) {
			throw new ServerException(decodedStrings[1]);
		}
		try {
			// An encryption check is made only when the active set uses encryption. A missing
			// active set surfaces as OMNotFoundException and is reported with a separate message.
			if (host.getActiveSet().isUsingEncryption()) {
				if (!host.getActiveSet().isEncryptInitDoneFinished()) {
					throw new ServerException(decodedStrings[2]);
				}
			}

		} catch (OMException e) {
			throw new ServerException(decodedStrings[3], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(
					decodedStrings[0]);
		}

	}

	// A single-character value has its only character masked with 0x55.
	private static char[] prepareChars(String encoded) {
		char[] chars = encoded.toCharArray();
		// Only one-character inputs get this extra mask. Such a character is XORed with 0x55 here
		// and then with 29 in decodeChars, because its index is 0.
		if (chars.length == 1) {
			chars[0] ^= 0x55;
		}
		return chars;
	}

	// XORs each character with a key chosen by its position modulo 5.
	private static String decodeChars(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends on the position: for example, index 7 gives 7 % 5 = 2, so key 41 is
			// used, and index 5 wraps back to key 29.
			switch (i % 5) {
			case 0:
				key = 29;
				break;
			case 1:
				key = 87;
				break;
			case 2:
				key = 41;
				break;
			case 3:
				key = 26;
				break;
			default:
				key = 85;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}

}
