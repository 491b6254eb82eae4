/*
 * Turns a web request into a BackupTask for one host, and a task back into request parameters.
 * validateTask reads the parameters into fields, looking each one up by a key in STRINGS. It
 * resolves each named partition and disk against the host through PeerClientFactory, and adds
 * user-facing problems to errors instead of throwing; only OMException becomes a WebException.
 * getTask must follow validateTask: it turns the resolved devices into path lists and copies the
 * validated flags and counts onto a new or previously set task. putTaskOptionsForTask writes a
 * task's settings back under the same keys so a form can be refilled.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.BackupTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.web.WebException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BackupTaskUtil extends TaskUtil{
	private static Logger logger 	= Logger.getLogger(BackupTaskUtil.class.getName());
	/**
	 * Resolved Partition objects; stays null when the request names none, which loadDevices turns
	 * into an empty path list.
	 */
	protected Collection partitions 		= null;
	protected BackupTask task			= null;
	protected boolean backupAllActiveDevices = false;
	protected Vector partitionDevicePaths = null;
	protected Vector  diskDevicePaths		= null;
	protected Vector disks				= null;
	protected boolean generateFileList 	= false;
	protected boolean runVerify		  	= false;
	protected boolean runDefrag 		= false;
	protected String passphrase			= null;
	/**
	 * -1 while the incremental limit is switched off; after a passing validation it is at least 1.
	 */
	protected int maxIncrementals		= -1;
	protected boolean useMaxIncrementals = false;

	protected BackupTaskUtil(String name, User user, Host host, BackupContext data, WebContext helper){
		super(name, user, host, data, helper);
	}

	public void validateTask(boolean isTaskBeingEnabled) throws WebException{
		// validateGenerateFileList must run before validatePassphrase, which reads
		// generateFileList.
		validateGenerateFileList();
		validatePassphrase();
		validateDevices();
		validateMaxIncrementals();
		validateRunVerify();
		validateRunDefrag();
	}

	protected void validateMaxIncrementals(){
		 useMaxIncrementals = params.getBoolean(STRINGS[22]);

		if(useMaxIncrementals){
			// The getInt default of -1 is reported as an error. For example, a submitted 0 becomes
			// 1, 5 stays 5, and -3 adds an error and stays -3.
			maxIncrementals = params.getInt(STRINGS[21], -1);
			if(maxIncrementals < 0){
				errors.addError(STRINGS[21], STRINGS[20]);
			}else if(maxIncrementals == 0){
				maxIncrementals = 1;
			}
		}else{
			maxIncrementals = -1;
		}
	}

	protected void validateGenerateFileList() throws WebException{
		generateFileList = params.getBoolean(STRINGS[24]);
		if(logger.isDebugEnabled()){
			logger.debug(STRINGS[25] + generateFileList);
		}
	}

	protected void validateRunVerify() throws WebException{
		runVerify = params.getBoolean(STRINGS[16]);
		if(logger.isDebugEnabled()){
			logger.debug(STRINGS[17] + runVerify);
		}
	}

	protected void validateRunDefrag(){
		runDefrag = params.getBoolean(STRINGS[4]);
		if(logger.isDebugEnabled()){
			logger.debug(STRINGS[5] + runDefrag);
		}
	}

	protected void validatePassphrase() throws WebException{
		// A passphrase is demanded only when a file list is requested and the active set uses
		// encryption; otherwise passphrase keeps its prior value.
		if(generateFileList == false){
			return;
		}
		validateSet();
		// When no set could be loaded, validateSet has already recorded why, so nothing more is
		// checked.
		if(set == null){
			return;
		}
		if(set.isUsingEncryption()){
			 passphrase = params.getString(STRINGS[7], null);
			 // Whitespace-only input counts as missing, because "  " trims to length 0.
			 if(passphrase == null || passphrase.trim().length() < 1){
				 errors.addError(STRINGS[7], STRINGS[8]);
			 }
		}
	}

	protected void validateSet() throws WebException{
		if(host.hasActiveSet() == false){
			errors.addError(STRINGS[13], STRINGS[15]);
		}else{
			try{
				set = host.getActiveSet();
			}catch(OMNotFoundException e){
				errors.addError(STRINGS[13], STRINGS[12]);
			}catch(OMException e){
				throw new WebException(STRINGS[14], e);
			}
		}
	}

	protected void validateDevices() throws WebException{
		backupAllActiveDevices = params.getBoolean(STRINGS[11]);
		// When all active devices are chosen, the partition and disk parameters are not read, so
		// those fields keep whatever they held.
		if(backupAllActiveDevices == false){
			validatePartitions();
			validateDisks();
			// This error is added only when both lists are absent or empty. A request naming only
			// unknown partitions leaves an empty Vector, so this error is added alongside the
			// bad-name error.
			if((partitions == null || partitions.isEmpty()) &&
				(disks==null || disks.isEmpty())){
				errors.addError(STRINGS[10], STRINGS[9]);
			}
		}
	}

	protected void validatePartitions() throws WebException{
		String[] items = params.getStrings(STRINGS[1]);
		if(items == null || 0 == items.length){
			return;
		}
		// Built fresh on each call so that a second validation does not keep items from an earlier
		// request.
		partitions = new Vector();
		StringBuffer badNames = new StringBuffer();
		for(int i = 0;i < items.length; i++){
			try{
				// Each name is looked up as a key scoped to this host. A backend failure aborts
				// the whole validation, while a missing partition is only collected.
				Partition p = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(items[i], host);
				partitions.add(p);
			}catch(OMException e){
				throw new WebException(STRINGS[2], e);
			}catch(OMNotFoundException e){
				// Puts STRINGS[3] between missing names: for items a, b, c with b and c missing,
				// badNames becomes b, STRINGS[3], c.
				if(badNames.length() != 0){
					badNames.append(STRINGS[3]);
				}
				badNames.append(items[i]);
			}
		}
		if(badNames.length() != 0){
			errors.addError(STRINGS[1], STRINGS[0]+badNames.toString());
		}
	}

	protected void validateDisks() throws WebException{
		String[] items = params.getStrings(STRINGS[23]);
		if(items == null || 0 == items.length){
			return;
		}
		disks = new Vector();
		StringBuffer badNames = new StringBuffer();
		for(int i = 0;i < items.length; i++){
			try{
				// Same lookup and collection of missing names as validatePartitions, but for disks
				// under their own parameter key.
				Disk d = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(items[i], host);
				disks.add(d);
			}catch(OMException e){
				throw new WebException(STRINGS[31], e);
			}catch(OMNotFoundException e){
				if(badNames.length() != 0){
					badNames.append(STRINGS[3]);
				}
				badNames.append(items[i]);
			}
		}
		if(badNames.length() != 0){
			errors.addError(STRINGS[23], STRINGS[0]+badNames.toString());
		}
	}


	public Task getTask() throws WebException {
		// Recomputed on every call from the current partitions and disks, so the task reflects the
		// latest validation.
		loadDevices();
		// A task supplied through setTask is updated in place; a new one is built from the path
		// lists only when none exists.
		if(task == null){
			task =  new  BackupTask(diskDevicePaths, partitionDevicePaths);
			if(NO)
			{
				task.setDiskDevicePaths(diskDevicePaths);
				task.setPartitionDevicePaths(partitionDevicePaths);
			}
		}else{
			task.setDiskDevicePaths(diskDevicePaths);
			task.setPartitionDevicePaths(partitionDevicePaths);
		}
		// These are copied on every call, whether the task is new or reused.
		task.setGenerateFileList(generateFileList);
		task.setMaxIncrementals(maxIncrementals);
		task.setRunVerify(runVerify);
		task.setRunDefrag(runDefrag);
		task.setBackupAllActiveDevices(backupAllActiveDevices);
		return task;
	}

	protected void loadDevices()throws WebException{
		// A null collection yields an empty Vector, so the task never gets null path lists; paths
		// keep the collection's iteration order.
		if(partitions != null){
			partitionDevicePaths = new Vector(partitions.size());
			int i = 0;
			for(Iterator iter = partitions.iterator(); iter.hasNext();){
				Partition p = (Partition)iter.next();
				partitionDevicePaths.add(i, p.getDevicePath());
				i++;
				if(NO) {
					break;
				}

			}
		}else{
			partitionDevicePaths = new Vector();
		}
		if(disks != null){
			diskDevicePaths = new Vector(disks.size());
			int i = 0;
			for(Iterator iter = disks.iterator(); iter.hasNext();){
				Disk d = (Disk)iter.next();
				diskDevicePaths.add(i, d.getDevicePath());
				i++;
				if(NO) {
					break;
				}

			}
		}else{
			diskDevicePaths = new Vector();
		}
	}


	public void putTaskOptionsForTask(Task t) {
		BackupTask task = (BackupTask)t;
		// Writes the same keys that validateTask reads, so resubmitting the refilled form
		// reproduces the task's settings.
		params.setString(STRINGS[11], Boolean.toString(task.isBackupAllActiveDevices()));
		{
			Collection c = task.getPartitionDevicePaths();
			String[] itms = new String[c.size()];
			int i = 0;
			for(Iterator iter = c.iterator(); iter.hasNext();){
				String s = (String)iter.next();
				itms[i] = s;
				i++;
				if(NO) {
					break;
				}
			}
			params.setStrings(STRINGS[1], itms);
		}
		{
			Collection c = task.getDiskDevicePaths();
			String[] itms = new String[c.size()];
			int i = 0;
			for(Iterator iter = c.iterator(); iter.hasNext();){
				String s = (String)iter.next();
				itms[i] = s;
				i++;
				if(NO) {
					break;
				}
			}
			params.setStrings(STRINGS[23], itms);
		}
		params.setString(STRINGS[24], task.isGenerateFileList() + "");
		params.setString(STRINGS[16], task.isRunVerify() + "");
		params.setString(STRINGS[4], task.isRunDefrag() + "");
		// Unlimited incrementals write STRINGS[18] to the flag and blank the count. Otherwise the
		// flag gets STRINGS[19] and the count gets the stored limit, e.g. a limit of 3 writes "3".
		if(task.isUnlimitedIncrementals()){
			params.setString(STRINGS[22], STRINGS[18]);
			params.setString(STRINGS[21], "");
		}else{
			params.setString(STRINGS[22], STRINGS[19]);
			params.setString(STRINGS[21], task.getMaxIncrementals() + "");
		}
	}

	public String getTaskOptionTemplateName() {
		return STRINGS[6];
	}

	public void initTemplateForTask() throws WebException {
		try{
			// Adds STRINGS[34] to the template values when the active set is encrypted; a missing
			// set is recorded as an error instead of thrown.
			if(host.getActiveSet().isUsingEncryption()){
				data.getTemplateValues().put(STRINGS[34], STRINGS[19]);
			}
		}catch(OMException e){
			throw new WebException(STRINGS[35] + host.getHostName() + "");
		}catch(OMNotFoundException e){
			errors.addError(STRINGS[30], STRINGS[29]);
		}
		Vector v = new Vector();
		try{
			PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host,0,1);
			// Fetches every disk of the host over the range 0 to Integer.MAX_VALUE. If none are
			// found, the error is recorded and the empty Vector is still put into the template
			// values.
			v = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
		}catch(OMException e){
			throw new WebException(STRINGS[33] + host.getHostName() + "");
		}catch(OMNotFoundException e){
			errors.addError(STRINGS[32], STRINGS[36]);
		}
		data.getTemplateValues().put(STRINGS[32], v);
	}

	public void validateTaskIsPossible() throws WebException {
		// The checks are independent, so one call can record several errors: host initialisation
		// not done, and, for an encrypted set, encryption initialisation not finished.
		if(host.isHostInitDone() == false){
			errors.addError(STRINGS[30], STRINGS[26]);
		}
		try{
			if(host.getActiveSet().isUsingEncryption()){
				if(host.getActiveSet().isEncryptInitDoneFinished() == false){
					errors.addError(STRINGS[30], STRINGS[28]);
				}
			}
		}catch(OMException e){
			throw new WebException(STRINGS[27], e);
		}catch(OMNotFoundException e){
			errors.addError(STRINGS[30], STRINGS[29]);
		}
	}

	public void setTask(Task task) {
		// A Task that is not a BackupTask fails here with ClassCastException.
		this.task = (BackupTask)task;
	}
	@Override
	protected int[] getRequiredPermissions() {
		return BackupTask.REQUIRED_PERMISSIONS;
	}

	@Override
	public void putDefaultTaskOptions() throws WebException {
		// Sets defaults only for the all-devices and defrag options; other keys are left as they
		// are.
		params.setString(STRINGS[11], STRINGS[18]);
		params.setString(STRINGS[4], STRINGS[19]);
	}

	// Parameter names and messages, stored encoded and decoded once at class load.
	private static final String[] STRINGS;
	/**
	 * Runs once at class load, before any instance method indexes STRINGS; the indexes used above
	 * reach 36, so all 37 entries are needed.
	 */
	static
	{
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++){
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Each character is XORed with a key chosen by its position modulo 5, cycling through 63, 1,
	 * 117, 76 and 24; position 7 uses 117 because 7 % 5 is 2. Applying decode twice returns the
	 * input, and intern() returns the canonical String instance.
	 */
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
			case 0:
				key = 63; break;
			case 1:
				key = 1; break;
			case 2:
				key = 117; break;
			case 3:
				key = 76; break;
			default:
				key = 24; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
