/*
 * Exposes RPC operations that create, read, change, delete and run encryption setup for a host's
 * disk safes. Each public method first loads the host or disk safe into inherited fields, then
 * calls requireAdmin, and only after that validates input and acts. Changes are saved through
 * storeDiskSafe. Deletion and encryption setup start tasks and return a task run ID. Error
 * messages and map keys are decoded once, in the static block, before any method runs.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteSafeSetTask;
import com.dalralin.backup.server.task.EncryptionInitTask;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.web.screens.ScreenRegistry.ScreenState;
import com.dalralin.util.DateFormats;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Only host admins can connect to this API.
 */
public class DiskSafeApi extends BaseApi {
	private static Logger logger = Logger.getLogger(DiskSafeApi.class.getName());
	private static final String COMPRESSION_LEVEL_INVALID_ERROR;
	private static final String ENCRYPTION_KEY_SIZE_INVALID_ERROR;
	private static final String ENCRYPTION_TYPE_INVALID_ERROR;
	private static final String MAX_FREE_SPACE_INVALID_ERROR;
	private static final String PASSPHRASE_INVALID_ERROR;
	private static final String CREATE_TASK_ERROR;
	private static final String FINISHED_ENCRYPTION_INIT_ERROR;
	private static final String MARK_DISK_SAFE_DELETED_ERROR;
	private static final String NO_ACTIVE_DISK_SAFE_ERROR;
	private static final String NO_DISK_SAFES_FOUND_ERROR;
	private static final String NO_STORAGE_DISK_ERROR;
	private static final String NOT_ADMIN_ERROR;
	private static final String NOT_INITIALIZED_ERROR;
	private static final String NOT_USING_ENCRYPTION_ERROR;
	private static final String NULL_DISK_SAFE_ERROR;
	private static final String SAVE_DISK_SAFE_ERROR;
	private static final String SET_ACTIVE_DISK_SAFE_ERROR;
	/**
	 * Holds twelve decoded keys. Index 0 prefixes storeDiskSafe failures, and indexes 1 to 11 name
	 * the entries built by getDiskSafeAsMap.
	 */
	private static final String[] strings;

	// Messages and map keys are stored XOR-encoded and decoded once at class load.
	static
	{
		NOT_USING_ENCRYPTION_ERROR = decode("");
		SAVE_DISK_SAFE_ERROR = decode("");
		NOT_ADMIN_ERROR = decode("");
		COMPRESSION_LEVEL_INVALID_ERROR = decode("");
		CREATE_TASK_ERROR = decode("");
		NO_DISK_SAFES_FOUND_ERROR = decode("");
		NO_STORAGE_DISK_ERROR = decode("");
		NOT_INITIALIZED_ERROR = decode("");
		FINISHED_ENCRYPTION_INIT_ERROR = decode("");
		MAX_FREE_SPACE_INVALID_ERROR = decode("");
		SET_ACTIVE_DISK_SAFE_ERROR = decode("");
		NO_ACTIVE_DISK_SAFE_ERROR = decode("");
		MARK_DISK_SAFE_DELETED_ERROR = decode("");
		NULL_DISK_SAFE_ERROR = decode("");
		PASSPHRASE_INVALID_ERROR = decode("");
		ENCRYPTION_TYPE_INVALID_ERROR = decode("");
		ENCRYPTION_KEY_SIZE_INVALID_ERROR = decode("");

		// The array is filled locally and assigned to the final field only once it is complete.
		String[] decoded = new String[12];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		decoded[7] = decode("");
		decoded[8] = decode("");
		decoded[9] = decode("");
		decoded[10] = decode("");
		decoded[11] = decode("");
		strings = decoded;
	}

	/**
	 * XORs each character with one of five keys picked by its position modulo 5, so the key
	 * pattern repeats every five characters. For example, index 7 gives 7 % 5 = 2 and uses key 10.
	 * The result is interned, so equal decoded strings share one instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 28;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 45;
					break;
				default:
					key = 108;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}


	/**
	 * Creates an unencrypted disk safe for the host, saves it and returns its new set ID as a
	 * double. Level and free-space limits are validated before anything is built.
	 */
	public double addDiskSafe(String hostID, int compressionLevel, double maxFreeSpace) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		double setID = -1;
		validateCompressionLevel(compressionLevel);
		validateMaxFreeSpace(maxFreeSpace);
		boolean usesCompression = false;
		// A positive level sets the compression flag. Level 0 leaves it off, and
		// validateCompressionLevel has already let 0 through without checking it.
		if(compressionLevel > 0){
			usesCompression = true;
		}
		// Passes 0 in the two places where addDiskSafeWithEncryption passes the encryption type
		// and key size.
		diskSafe = new Set(host, usesCompression ? 1 : 0, compressionLevel, 0, 0);
		diskSafe.setMaxFreeSpace(maxFreeSpace);
		storeDiskSafe(diskSafe);
		// The ID is read after storeDiskSafe, once the save has succeeded.
		setID = diskSafe.getSetID();
		return setID;
	}

	/**
	 * Same as addDiskSafe, but also checks the encryption type, a key size that fits that type,
	 * and a non-empty passphrase before building the safe.
	 */
	public double addDiskSafeWithEncryption(String hostID, int compressionLevel, double maxFreeSpace, int encryptionType, int keySize, String passphrase) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		double setID = -1;
		validateCompressionLevel(compressionLevel);
		validateMaxFreeSpace(maxFreeSpace);
		validateEncryptionType(encryptionType);
		validateKeySize(encryptionType,keySize);
		validatePassphrase(passphrase);
		boolean usesCompression = false;
		if(compressionLevel > 0){
			usesCompression = true;
		}
		diskSafe = new Set(host, usesCompression ? 1 : 0, compressionLevel, encryptionType, keySize);
		diskSafe.setMaxFreeSpace(maxFreeSpace);
		storeDiskSafe(diskSafe);
		setID = diskSafe.getSetID();
		return setID;
	}

	/**
	 * Marks the safe as deleted and saves it, clears the host's active-set flag if this safe was
	 * active, then schedules a DeleteSafeSetTask and returns its run ID.
	 */
	public double deleteDiskSafe(String hostID, double setID) throws ServerException {
		loadDiskSafe(hostID, setID);
		requireAdmin();
		diskSafe.setDeleted(true);
		try{
			storeDiskSafe(diskSafe);
		}catch(OMException e){
			throw new ServerException(MARK_DISK_SAFE_DELETED_ERROR,e);
		}

		// Only the active safe touches the host record, so deleting an inactive safe leaves the
		// host unchanged.
		if(diskSafe.isTheActiveSet()){
			host.setHasActiveSet(false);
			try {
				host.save();
			} catch (OMException e) {
				throw new ServerException(SET_ACTIVE_DISK_SAFE_ERROR);
			}
		}

		DeleteSafeSetTask task = new DeleteSafeSetTask(diskSafe.getSetID());
		long taskRunID = -1;
		try {
			String passphrase = null;
			// A passphrase is taken from the task only when it is a TaskForSet; otherwise null is
			// passed to the crontab client.
			if ((task instanceof TaskForSet)) {
				passphrase = ((TaskForSet) task).getPassphrase();
			}
			// The task is scheduled for the safe's host under the calling user's name. The long
			// run ID is widened to the double return type.
			taskRunID = CrontabClientFactory.getCrontabClient().newTask(this.diskSafe.getHost(), task, null, this.user.getUsername(), passphrase);
		} catch (CronException e) {
			throw new ServerException(CREATE_TASK_ERROR, e);
		}
		return taskRunID;
	}

	/**
	 * Asks the set peer client for the host's sets with the bounds 0 and Integer.MAX_VALUE and
	 * collects their set IDs. OMNotFoundException becomes a ServerException.
	 */
	public Object[] getDiskSafeIDs(String hostID) throws ServerException{
		int stateFlag = BaseApi.stateFlag;
		loadHost(hostID);
		requireAdmin();
		Records records=null;
		try {
			records = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			throw new ServerException(NO_DISK_SAFES_FOUND_ERROR);
		}
		ArrayList<Number> setIDs = new ArrayList<Number>();
		for(Set set : (Iterable<Set>) records){
			setIDs.add(set.getSetID());
			if(stateFlag != 0) break;
		}
		return setIDs.toArray();
	}

	public Object[] getDiskSafe(String hostID, double setID) throws ServerException{
		// Truncates the double ID toward zero, so 12.9 becomes 12. The same conversion is repeated
		// in most methods below.
		long longSetID = Double.valueOf(setID).longValue();
		loadDiskSafe(hostID, longSetID);
		requireAdmin();
		return diskSafe.toArray();
	}

	public Hashtable getDiskSafeAsMap(String hostID, double setID) throws ServerException {
		int stateFlag = BaseApi.stateFlag;
		long longSetID = Double.valueOf(setID).longValue();
		loadDiskSafe(hostID, longSetID);
		requireAdmin();
		// Fails with its own message rather than letting the first getter throw
		// NullPointerException.
		if(diskSafe==null){
			throw new ServerException(NULL_DISK_SAFE_ERROR);
		}

		// Stays empty when the safe has no storage disk, so that key is always present in the map.
		String storageDiskID = "";
		if(diskSafe.getStorageDisk()!=null){
			storageDiskID = diskSafe.getStorageDisk().getStorageDiskID().toString();
		}

		// Each value is stored under a key from the strings array. The creation time is formatted
		// as text and the IDs are converted to strings.
		Hashtable result = new Hashtable();
		result.put(strings[4], diskSafe.getCompressionLevel());
	    result.put(strings[6], diskSafe.getSetID());
	    result.put(strings[10], diskSafe.getDiskUsage());
	    result.put(strings[11], diskSafe.getEncryptionKeySize());
	    result.put(strings[1], diskSafe.getEncryptionType());
	    result.put(strings[5],diskSafe.getEncryptionTypeString());
	    result.put(strings[2], diskSafe.getIncrementalCount());
	    result.put(strings[7], diskSafe.getMaxFreeSpace());
	    result.put(strings[9],DateFormats.getDateFormat().format(diskSafe.getTimeSetCreated()));
	    result.put(strings[8], storageDiskID);
	    result.put(strings[3], diskSafe.getHost().getHostID().toString());
		if(ScreenState.checkFlag != 0){
			stateFlag++;
			BaseApi.stateFlag = stateFlag;
		}
		return result;
	}


	/**
	 * The host reports -1 when it has no active set, and that value is turned into an error
	 * instead of being returned.
	 */
	public double getActiveDiskSafeID(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		if(host.getActiveSetID() == -1){
			throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
		}
		return host.getActiveSetID();
	}

	public Object[] getActiveDiskSafe(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		if(host.getActiveSetID() == -1){
			throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
		}
		// Delegates with the host's own ID, so the safe is loaded and the admin check runs again
		// inside getDiskSafe.
		return getDiskSafe(host.getHostID().toString(), host.getActiveSetID());
	}

	public Hashtable getActiveDiskSafeAsMap(String hostID) throws ServerException {
		loadHost(hostID);
		requireAdmin();
		if(host.getActiveSetID() == -1){
			throw new ServerException(NO_ACTIVE_DISK_SAFE_ERROR);
		}
		// Delegates in the same way as getActiveDiskSafe, reloading the safe and repeating the
		// admin check inside getDiskSafeAsMap.
		return getDiskSafeAsMap(host.getHostID().toString(), host.getActiveSetID());
	}

	public int getCompressionLevel(String hostID, double setID) throws ServerException {
		long longSetID = Double.valueOf(setID).longValue();
		loadDiskSafe(hostID, longSetID);
		requireAdmin();
		return diskSafe.getCompressionLevel();
	}

	/**
	 * Returns the previous level after saving the new one, so the caller can see what was
	 * replaced.
	 */
	public int setCompressionLevel(String hostID, double setID, int compressionLevel) throws ServerException {
		long longSetID = Double.valueOf(setID).longValue();
		loadDiskSafe(hostID, longSetID);
		requireAdmin();
		validateCompressionLevel(compressionLevel);
		int existingCompressionLevel = diskSafe.getCompressionLevel();
		diskSafe.setCompressionLevel(compressionLevel);
		storeDiskSafe(diskSafe);
		return existingCompressionLevel;
	}

	public double getMaxFreeSpace(String hostID, double setID) throws ServerException {
		long longSetID = Double.valueOf(setID).longValue();
		loadDiskSafe(hostID, longSetID);
		requireAdmin();
		return diskSafe.getMaxFreeSpace();
	}

	/**
	 * Returns the previous limit after validating and saving the new one.
	 */
	public double setMaxFreeSpace(String hostID, double setID, double maxFreeSpace) throws ServerException {
		long longSetID = Double.valueOf(setID).longValue();
		loadDiskSafe(hostID, longSetID);
		requireAdmin();
		validateMaxFreeSpace(maxFreeSpace);
		double existingMaxFreeSpace = diskSafe.getMaxFreeSpace();
		diskSafe.setMaxFreeSpace(maxFreeSpace);
		storeDiskSafe(diskSafe);
		return existingMaxFreeSpace;
	}

	/**
	 * The new passphrase must be non-empty. The safe must use encryption and must have finished
	 * its initialization. The change itself and the returned int come from the worker server
	 * client.
	 */
	public int setPassphrase(String hostID, double setID, String oldPassphrase, String newPassphrase) throws ServerException {
		long longSetID = Double.valueOf(setID).longValue();
		loadDiskSafe(hostID, longSetID);
		requireAdmin();
		validatePassphrase(newPassphrase);

		// Encryption type 0 means the safe was created without encryption, as in addDiskSafe.
		if(diskSafe.getEncryptionType() == 0){
			throw new ServerException(NOT_USING_ENCRYPTION_ERROR);
		}

		if(diskSafe.isEncryptInitDoneFinished()==false){
			throw new ServerException(NOT_INITIALIZED_ERROR);
		}
		return getWorkerServerClient().changeEncryptionPassphrase(oldPassphrase, newPassphrase, diskSafe);
	}

	public String getStorageDiskID(String hostID, double setID) throws ServerException {
		loadDiskSafe(hostID, setID);
		requireAdmin();
		if (diskSafe.getStorageDisk() == null) {
			throw new ServerException(NO_STORAGE_DISK_ERROR);
		}
		return diskSafe.getStorageDisk().getStorageDiskID().toString();
	}

	public String getTimeCreated(String hostID, double setID) throws ServerException {
		loadDiskSafe(hostID, setID);
		requireAdmin();
		return DateFormats.getDateFormat().format(diskSafe.getTimeSetCreated());
	}

	/**
	 * This method is the opposite of setPassphrase: it is allowed only while encryption
	 * initialization has not finished. It returns the run ID of the started EncryptionInitTask.
	 */
	public double runEncryptionSetup(String hostID, double setID, String passphrase) throws ServerException {
		long longSetID = Double.valueOf(setID).longValue();
		loadDiskSafe(hostID, longSetID);
		requireAdmin();
		if(diskSafe.getEncryptionType() == 0){
			throw new ServerException(NOT_USING_ENCRYPTION_ERROR);
		}
		if(diskSafe.isEncryptInitDoneFinished()){
			throw new ServerException(FINISHED_ENCRYPTION_INIT_ERROR);
		}
		// The passphrase is checked only after the state checks, so a safe in the wrong state
		// reports that error even when the passphrase is empty.
		validatePassphrase(passphrase);
		Object taskToRun = null;
		EncryptionInitTask task = new EncryptionInitTask(diskSafe.getSetID(), passphrase);
		// Starts the task against the loaded host. The run ID is read afterwards, once the task
		// has been started.
		task.runFirstTime( this.host );
		return task.getTaskRunID();
	}

	public boolean isEncryptionInitDone(String hostID, double setID) throws ServerException {
		long longSetID = Double.valueOf(setID).longValue();
		loadDiskSafe(hostID, longSetID);
		requireAdmin();
		return diskSafe.isEncryptInitDoneFinished();
	}

	// ***** helper methods ****

	protected void requireAdmin() throws ServerException {
		// Reads the inherited user and host fields, so each public method calls this only after
		// its load call.
		if (!user.canAdminHost(host)){
			throw new ServerException(NOT_ADMIN_ERROR);
		}
	}

	/**
	 * Wraps a save failure in ServerException, with strings[0] in front of the underlying message
	 * and the original exception kept as the cause.
	 */
	protected void storeDiskSafe(Set diskSafe) throws ServerException {
		try{
			diskSafe.save();
		}catch(OMException e){
			throw new ServerException(strings[0] + getMessage(e), e);
		}
	}

	protected void validateCompressionLevel(int compressionLevel) throws ServerException {
		// Level 0 means no compression and is accepted without asking ProtocolConstants. Every
		// other value, negatives included, must pass checkLevel.
		if(compressionLevel == 0) return;
		try{
			ProtocolConstants.checkLevel(compressionLevel);

		}catch(InvalidArgumentException e){
			throw new ServerException(COMPRESSION_LEVEL_INVALID_ERROR);
		}
	}

	/**
	 * Only types 0 and 1 are accepted; any other value, for example 2, is rejected.
	 */
	protected void validateEncryptionType(int encryptionType) throws ServerException {
		if(encryptionType==0){
			return;
		}else if(encryptionType==1){
			return;
		}else{
			throw new ServerException(ENCRYPTION_TYPE_INVALID_ERROR);
		}
	}

	/**
	 * The range is checked only for type 1, and both ends are included: 32 and 448 pass, 512
	 * fails. With type 0 any key size is accepted.
	 */
	protected void validateKeySize(int encryptionType, int keySize) throws ServerException {
		if(encryptionType == 1){
			if(keySize >=32 && keySize <=448 ){
				return;
			}else{
				throw new ServerException(ENCRYPTION_KEY_SIZE_INVALID_ERROR);
			}
		}
	}

	protected void validateMaxFreeSpace(double maxFreeSpace) throws ServerException {
		// -1 is always accepted. Any other value must be at least Set.getMinMaxFreeSpace().
		if((maxFreeSpace<Set.getMinMaxFreeSpace()) && maxFreeSpace!=-1){
			throw new ServerException(MAX_FREE_SPACE_INVALID_ERROR);
		}
	}

	protected void validatePassphrase(String passphrase) throws ServerException {
		// Only the empty string is rejected; no rule on content or minimum length is applied.
		if(passphrase.length() == 0){
			throw new ServerException(PASSPHRASE_INVALID_ERROR);
		}
	}
}
