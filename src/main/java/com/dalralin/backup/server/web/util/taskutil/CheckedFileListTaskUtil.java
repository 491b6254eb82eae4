package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.browser.BrowseKey;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import org.apache.commons.lang.StringUtils;

/** Base of the task forms that work on the files checked in the file
 *	browser: the request names the fully and the partly checked directories
 *	by their browse keys, and the checked file list of the user's session
 *	collects them for the recovery point (set, incremental, partition).
 */
public abstract class CheckedFileListTaskUtil extends TaskUtil {

	/** Request parameter of the fully checked directories' keys, comma separated. */
	public static final String FULL_DIRS = "fullDirs";
	/** Request parameter of the partly checked directories' keys, comma separated. */
	public static final String PARTIAL_DIRS = "partialDirs";
	/** Session value holding the checked file list. */
	public static final String CHECKED_FILE_LIST = "checkedFileList";

	/** Flow flag; it stays false. */
	public static boolean ENABLED;

	protected CheckedFileList checkedFileList;
	protected String fullDirIDs;
	protected String partialDirIDs;
	protected Long[] fullDirs;
	protected Long[] partialDirs;

	protected CheckedFileListTaskUtil(String taskName, User user, Host host, BackupContext webOM, WebContext data) {
		super(taskName, user, host, webOM, data);
	}

	/** Reads the recovery point the checked files belong to. */
	protected void validateCheckedFileList() {
		validateSet(false);
		validatePartitionDevicePath(false);
		validateIncremental(false);
	}

	/** Checks that the request names checked directories. */
	protected void validateStateLists() {
		if (StringUtils.isBlank(params.getString(FULL_DIRS, null))
				&& StringUtils.isBlank(params.getString(PARTIAL_DIRS, null))) {
			errors.addError(FULL_DIRS, "No files are checked");
		}
	}

	/** Reads the keys of the checked directories. */
	protected void loadStateIDs() {
		fullDirIDs = params.getString(FULL_DIRS, "");
		partialDirIDs = params.getString(PARTIAL_DIRS, "");
	}

	/** Parses the keys of the checked directories into their directory ids. */
	protected void loadStateDirs() throws WebException {
		fullDirs = parseKeys(fullDirIDs);
		partialDirs = parseKeys(partialDirIDs);
	}

	private static Long[] parseKeys(String keys) throws WebException {
		String[] parts = StringUtils.split(keys == null ? "" : keys, ',');
		Long[] ids = new Long[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				ids[i] = Long.valueOf(BrowseKey.parseKey(parts[i].trim()));
			}
		} catch (IllegalArgumentException e) {
			throw new WebException("Invalid checked directory key", e);
		}
		return ids;
	}

	/** Takes the session's checked file list of the recovery point and adds the checked directories. */
	protected void loadCheckedFileList() throws WebException, WebDisplayErrorException {
		Parameters session = user.getSessionParams();
		checkedFileList = (CheckedFileList) session.getObject(CHECKED_FILE_LIST);
		if (checkedFileList == null) {
			checkedFileList = new CheckedFileList(setID, incrementalID, partitionDevicePath);
			session.setObject(CHECKED_FILE_LIST, checkedFileList);
		} else if (!checkedFileList.isSameList(setID, incrementalID, partitionDevicePath)) {
			checkedFileList.reset(setID, incrementalID, partitionDevicePath);
		}
		if (fullDirs != null || partialDirs != null) {
			checkedFileList.addDirStates(fullDirs == null ? new Long[0] : fullDirs,
					partialDirs == null ? new Long[0] : partialDirs);
		}
	}
}
