/*
 * Adapts disk safe verification to the task web flow for a host. validateTask reads the required
 * set from the request and loads it. getTask builds the task from the loaded set's id.
 * putTaskOptionsForTask writes a task's set id back into the request parameters for the option
 * template named by getTaskOptionTemplateName.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.VerifyDiskSafeTask;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public class VerifyDiskSafeTaskUtil extends TaskUtil {

	private VerifyDiskSafeTask task;

	private static final String[] STRINGS;

	// Texts are stored XOR-masked and unmasked once when the class loads
	static {
		String[] encoded = { "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Uses the same position-modulo-5 XOR scheme as TaskUtil with a different key; position 3
	 * gives 3 % 5 = 3, so mask 40.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 41;
				break;
			case 1:
				mask = 104;
				break;
			case 2:
				mask = 15;
				break;
			case 3:
				mask = 40;
				break;
			default:
				mask = 3;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public VerifyDiskSafeTaskUtil(String taskName, User user, Host host, BackupContext webOM, WebContext data) {
		super(taskName, user, host, webOM, data);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return VerifyDiskSafeTask.REQUIRED_PERMISSIONS;
	}

	@Override
	public void validateTask(boolean scheduled) throws WebException, WebDisplayErrorException {
		// The set is required (nullable false). A display error from loadSet is caught and
		// dropped, so validateTask returns normally and the set field stays unassigned on failure.
		validateSet(false);
		try {
			loadSet();
		} catch (WebDisplayErrorException e) {
			// nop
		}
		
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if (task == null) {
			// Created once from the loaded set's id, so validateTask must have loaded the set
			// before this is called.
			task = new VerifyDiskSafeTask(set.getSetID());
		}
		return task;
	}
	
	@Override
	public void setTask(Task task) {
		this.task = (VerifyDiskSafeTask) task;
	}
	
	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		VerifyDiskSafeTask vtask = (VerifyDiskSafeTask) task;
		// The set id is written as decimal text, so 42 becomes "42".
		params.setString(STRINGS[0], "" + vtask.getSetID());
		
	}

	@Override
	public void initTemplateForTask() throws WebException {
		
	}

	@Override
	public String getTaskOptionTemplateName() {
		return STRINGS[1];
	}
	
	@Override
	public void validateTaskIsPossible() throws WebException {

	}


	
}
