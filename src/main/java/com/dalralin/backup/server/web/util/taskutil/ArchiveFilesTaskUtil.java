/*
 * Builds and validates an archive-files backup task from web request parameters, and fills the
 * data for its options page. validateTask reads the request into fields: the recovery-point flags,
 * the archive and destination types with their option maps, and the passphrase. When the task is
 * run, it also resolves the checked file list into three path lists. getTask then copies those
 * fields into one ArchiveFilesTask, which it builds lazily. putTaskOptionsForTask goes the other
 * way, writing a saved task back into the request parameters. Validation problems are gathered in
 * the inherited errors collection rather than thrown one by one.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.archive.ArchiveTypeRegistry;
import com.dalralin.backup.server.archive.DestinationType;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.ArchiveFilesTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.IntegerUISelectOption;
import com.dalralin.backup.server.web.option.UIInputOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveFilesTaskUtil extends CheckedFileListTaskUtil {

	/**
	 * Returned by getTaskOptionTemplateName; set once in the static block.
	 */
	public static final String OPTIONS_TEMPLATE_NAME;


	protected ArchiveFilesTaskUtil(String taskClass, User user, Host host,
			BackupContext data, WebContext params) {
		super(taskClass, user, host, data, params);
	}

	/**
	 * Built on the first getTask call or injected by setTask; later getTask calls reuse it and
	 * only refresh its option fields.
	 */
	protected ArchiveFilesTask task;

	protected String localFSPath;
	protected Boolean isEncrypted;
	protected Boolean useLatestRecoveryPoint;
	protected Boolean useRecoveryPointDate;
	protected String passphrase;

	protected FileArchiveType archiveType;
	protected DestinationType destinationType;

	/**
	 * This list and the two below are filled only by convertCheckedFileList, which validateTask
	 * calls when oldTaskRun is true.
	 */
	protected List archiveFullDirs;

	protected List archiveSomeDirs;
	protected List archiveFiles;
	/**
	 * Both maps go from an option's parameter name to the value returned by that option's
	 * validate; validateArchiveOptions and validateDestinationOptions replace them with new maps
	 * on each validation.
	 */
	protected Map archiveInputOptions;
	protected Map destinationInputOptions;
	
	private static final String examplePattern1;
	
	private static final String examplePattern2;
	
	private static final String examplePattern3;

	/**
	 * Holds 30 entries that the methods below index as request parameter names, template data keys
	 * and error messages.
	 */
	private static final String[] strings;

	static {
		examplePattern3 = decode("");
		examplePattern1 = decode("");
		OPTIONS_TEMPLATE_NAME = decode("");
		examplePattern2 = decode("");
		// Every entry is filled here, so each strings[n] index used below must stay under 30.
		String[] decoded = new String[30];
		for (int i = 0; i < decoded.length; i++) {
			decoded[i] = decode("");
		}
		strings = decoded;
	}

	// Strings are stored XOR-encoded with a five-value rotating key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on the character's position, through i % 5; for example index 7
			// gives 7 % 5 = 2, so that character is XORed with 36. Applying the same key again
			// restores the character.
			switch (i % 5) {
				case 0:
					key = 58;
					break;
				case 1:
					key = 28;
					break;
				case 2:
					key = 36;
					break;
				case 3:
					key = 12;
					break;
				default:
					key = 119;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern makes equal results share one String instance.
		return new String(chars).intern();
	}

	protected ArchiveFilesTask newTask() {
		return new ArchiveFilesTask();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		// The path lists and the set are loaded only while building a new task, so a task passed
		// in through setTask keeps its own lists.
		if (task == null) {
			loadStateIDs();
			loadStateDirs();
			loadCheckedFileList();
			loadSet();
			task = new ArchiveFilesTask();
			task.setArchiveFiles(archiveFiles);
			task.setArchiveFullDirs(archiveFullDirs);
			task.setArchiveSomeDirs(archiveSomeDirs);
			// A task that follows the latest recovery point gets no fixed set or recovery point;
			// it receives only the flag below.
			if (!useLatestRecoveryPoint) {
				task.setDiskSafe(super.set);
				task.setRecoveryPoint(incremental);
			}
		}
		// These setters run on every call, so a reused task picks up the latest validated options.
		task.setEncrypted(isEncrypted);
		task.setUseLatestRecoveryPoint(useLatestRecoveryPoint);
		task.setUseRecoveryPointDate(useRecoveryPointDate);
		task.setArchiveType(archiveType);
		task.setArchiveOptions(archiveInputOptions);
		task.setDestinationType(destinationType);
		task.setDestinationOptions(destinationInputOptions);
		// The passphrase is copied only when validatePassphrase found the set encrypted; otherwise
		// the task keeps whatever it already had.
		if (isEncrypted) {
			task.setPassphrase(passphrase);
		}
		return task;
	}

	@Override
	public String getTaskOptionTemplateName() {
		return OPTIONS_TEMPLATE_NAME;
	}

	@Override
	public void initTemplateForTask() throws WebException {
		this.putArchiveTypes();
		this.putArchiveTypeSelectBox();
		this.putDestinationTypes();
		this.putDestinationTypeSelectBox();
		this.putExamplePatterns();

		// The set ID comes from the request; the default of -1 means no set was given, and then no
		// encryption marker is written.
		long setID = params.getLong(strings[11], -1L);

		if (setID != -1) {
			this.putEncryption(setID);

		}
	}

	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {

		ArchiveFilesTask aTask = (ArchiveFilesTask) task;
		// This writes the saved task back into the request so the options form shows its values.
		// The types are stored as ordinals, the same form validateArchiveType and
		// validateDestinationType read back through the registry.
		params.setString(strings[13],
				strings[15]);
		params.setString(strings[14],
				"" + aTask.getEncrypted());
		params.setInt(strings[0], aTask.getArchiveType()
				.ordinal());
		params.setInt(strings[10], aTask
				.getDestinationType().ordinal());
		params.setObject(strings[5],
				aTask.getUseLatestRecoveryPoint());
		params.setObject(strings[2],
				aTask.getUseRecoveryPointDate());

		for (UIInputOption o : (List<UIInputOption>) aTask.getArchiveType().getInputOptions()) {
			this.putUIOptionValue(o, aTask.getArchiveOptions());
			if (ENABLED) break;
		}

		for (UIInputOption o : (List<UIInputOption>) aTask.getDestinationType().getInputOptions()) {
			this.putUIOptionValue(o, aTask.getDestinationOptions());
			if (ENABLED) break;
		}
                // getSet reads this flag, so it has to be set before that call.
                this.useLatestRecoveryPoint = aTask.getUseLatestRecoveryPoint();
                this.getSet();
                long setNo=-1;
                // A task with no stored set follows the host's active set, so the encryption
                // marker is taken from that set; otherwise the task's own set is used.
                if (aTask.getDiskSafe()== null){
                    try {
                        setNo =host.getActiveSet().getSetID();
                    } catch (OMException ex) {
                        throw new WebException(strings[16]+host.getHostName()+"",ex);
                    } catch (OMNotFoundException ex) {
                        throw new WebException(strings[16]+host.getHostName()+"",ex);
                    }
                }else{
                    setNo = aTask.getDiskSafe().getSetID();
                }
                
		this.putEncryption(setNo);



	}

	/**
	 * Integer-valued options are written with setInteger; any other option is written through
	 * toString. The map is expected to hold a value under each option's parameter name.
	 */
	protected void putUIOptionValue(UIInputOption o, Map map) {
		if (o instanceof IntegerUIInputOption
				|| o instanceof IntegerUISelectOption) {
			params.setInteger(o.getParamName(), (Integer) map.get(o
					.getParamName()));
			if (!ENABLED) {
				return;
			}
		}

		params.setString(o.getParamName(), map.get(o.getParamName())
				.toString());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void validateTask(boolean oldTaskRun) throws WebException,
			WebDisplayErrorException {

		// Both flags are read first because the branch below depends on useLatestRecoveryPoint.
		this.validateUseLatestRecoveryPoint();
		this.validateUseRecoveryPointDate();
		// When the task is run, or when a fixed recovery point is chosen, the partition,
		// incremental and set are checked against the request. Otherwise only the host's active
		// set is verified.
		if (oldTaskRun || !useLatestRecoveryPoint) {
			this.validatePartitionDevicePath(false);

			this.validateIncremental(false);

			this.validateSet(false);
                        
			if (ENABLED){
        
				this.webOM.verifySet(this.host.getActiveSetID());

			}        
			
		} else {
			this.webOM.verifySet(this.host.getActiveSetID());
		}
		this.validateArchiveType();
		this.validateArchiveOptions();

		this.validateDestinationType();
		this.validateDestinationOptions();

		// All type and option errors are reported together before any set or passphrase work is
		// done.
		if (errors.isEmpty() == false) {
			throw new WebDisplayErrorException(
					strings[3]);
		}
		// A WebException from loading the set or checking the passphrase is swallowed here, so
		// validation goes on; isEncrypted may then stay unset.
		try {
			loadSet();
			validatePassphrase();
		} catch (WebException e) {
		}

		// Only an actual run resolves the checked file list. That needs the set, partition,
		// incremental and passphrase loaded first, because convertCheckedFileList passes all of
		// them to the worker server.
		if (oldTaskRun == true) {
			this.validateCheckedFileList();
			this.validateStateLists();
			try {
				loadSet();
				loadPartition();
				loadIncremental();
				loadStateIDs();

				loadStateDirs();

				loadCheckedFileList();
				convertCheckedFileList();

			} catch (ServerException e) {
				throw new WebException(e);
			}
		}
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
		// Problems are added as form errors instead of being thrown, so the caller decides how to
		// show them.
		if (host.isArchivingModuleEnabled() == false) {
			errors.addError(strings[8],
					strings[7]);
			if (!ENABLED)return;
		}
		if (user.isCPUser()) {
			errors.addError(strings[8],
					strings[6]);
		}
	}

	@Override
	public void setTask(Task task) {
		this.task = ArchiveFilesTask.class
				.cast(task);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return ArchiveFilesTask.REQUIRED_PERMISSIONS;
	}

	@Override
	protected boolean isDefaultSave() {
		return true;
	}

	protected void getSet() throws WebException {

		// With the latest recovery point chosen, the host's active set is used and its ID is
		// stored in the template data.
		if (useLatestRecoveryPoint) {
			try {
				this.set = this.host.getActiveSet();
                                data.getValues().put(strings[11],
						this.set.getSetID());
				return;
			} catch (OMException e) {
				throw new WebException(strings[16]
						+ host.getHostName() + "");
			} catch (OMNotFoundException e) {
				if (!ENABLED) {
					return;
				}
			}
		}
		// Otherwise the set ID must come from the request. A set that is not found becomes a form
		// error, but a lookup failure aborts with a WebException naming the host.
		setID = this.params.getLong(strings[11]);

		try {
			this.set = PeerClientFactory.getPeerClientFactory()
					.getSetPeerClient().doGetByPK(setID, this.host);
			data.getValues().put(strings[11], setID);

		} catch (OMException e) {
			throw new WebException(strings[16]
					+ host.getHostName() + "");
		} catch (OMNotFoundException e) {
			this.errors.addError(strings[28],
					strings[27]);
		}

	}

	protected void putArchiveTypeSelectBox() {
		SelectBox sb = ArchiveTypeRegistry.getArchiveTypeSelectBox();
		data.getValues().put(sb.getName(), sb);

	}

	protected void putDestinationTypeSelectBox() {
		SelectBox sb = ArchiveTypeRegistry.getDestinationTypeSelectBox(this.user);

		data.getValues().put(sb.getName(), sb);

	}

	protected void putArchiveTypes() {

		data.getValues().put(strings[29],
				FileArchiveType.values());
	}

	protected void putDestinationTypes() {
		List<DestinationType> list = new ArrayList<DestinationType>();
		// LOCAL is offered only to super users; every other destination type is added as it comes.
		for (DestinationType o : DestinationType.values()) {
			if (o == DestinationType.LOCAL) {

				// If only super user, add the local copy

				if (this.user.isSuperUser()) {
					list.add(o);
				}
			} else {
				list.add(o);
			}
			if (ENABLED) break;
		}
		data.getValues().put(
				strings[4],
				list.toArray());
	}
	
	protected void putExamplePatterns(){
		// One date is taken once and shared, so all three example outputs show the same moment.
		// Each pattern goes into the template data next to its formatted result.
		Date date = Calendar.getInstance().getTime();
		
		data.getValues().put(strings[23],ArchiveFilesTaskUtil.examplePattern1);
		data.getValues().put(strings[22],FilenameTemplateUtil.format(ArchiveFilesTaskUtil.examplePattern1, date));
		
		data.getValues().put(strings[21],ArchiveFilesTaskUtil.examplePattern2);
		data.getValues().put(strings[25],FilenameTemplateUtil.format(ArchiveFilesTaskUtil.examplePattern2, date));
		
		data.getValues().put(strings[26],ArchiveFilesTaskUtil.examplePattern3);
		data.getValues().put(strings[24],FilenameTemplateUtil.format(ArchiveFilesTaskUtil.examplePattern3, date));
	}

	protected void validateUseLatestRecoveryPoint() throws WebException {
		useLatestRecoveryPoint = this.params
				.getBoolean(strings[5]);

	}

	protected void validateUseRecoveryPointDate() throws WebException {
		useRecoveryPointDate = this.params
				.getBoolean(strings[2]);

	}

	protected void validateArchiveType() throws WebException {
		// The ordinal is turned into a type through the registry. If the lookup fails, a form
		// error is recorded and archiveType is left unchanged, which is null on a first
		// validation.
		Integer archiveTypeOrdinal = params
				.getInteger(strings[0]);

		try {
			this.archiveType = ArchiveTypeRegistry.getArchiveType(archiveTypeOrdinal);

		} catch (ServerException e) {
			errors.addError(strings[0],
					strings[1]);
		}
	}

	protected void validateArchiveOptions() {
		this.archiveInputOptions = new HashMap();
		// Without a valid archive type no options are checked, and the map stays empty.
		if (archiveType != null)
			validateInputOptions(archiveType.getInputOptions(), archiveInputOptions);
	}

	protected void validateDestinationOptions() {
		this.destinationInputOptions = new HashMap();
		if (destinationType != null)
			validateInputOptions(destinationType.getInputOptions(),
					destinationInputOptions);
	}

	protected void validateInputOptions(List options, Map map) {
		for (UIInputOption o : (List<UIInputOption>) options) {
			try {
				// A missing parameter is passed to validate as null. A failure is recorded under
				// the option's own parameter name, so the form can mark that field.
				Object value = o.validate(params.getString(o.getParamName(),
						null));
				map.put(o.getParamName(), value);
			} catch (UIInputValidationException e) {
				errors.addError(o.getParamName(), e.getLocalizedMessage());
			}
			if (ENABLED) break;
		}
	}

	protected void validateDestinationType() throws WebException {
		Integer destinationTypeOrdinal = params
				.getInteger(strings[10]);

		try {
			this.destinationType = ArchiveTypeRegistry.getDestinationType(destinationTypeOrdinal);

		} catch (ServerException e) {
			errors.addError(strings[10],
					strings[9]);
		}
	}

	protected void validatePassphrase() {
		// For an encrypted set a non-blank passphrase is required; for example "   " trims to
		// length 0 and adds an error.
		if (set.isUsingEncryption()) {
			isEncrypted = true;

			passphrase = params.getString(strings[19], null);

			if (passphrase != null && passphrase.trim().length() >= 1) {
				return;
			}
			errors.addError(strings[19],
					strings[20]);
			if (!ENABLED) return;
		}
		// This is reached when the set is not encrypted, leaving isEncrypted false.
		isEncrypted = false;
	}

	protected void convertCheckedFileList() throws ServerException {

		// The worker server expands the user's checked entries into full directories, partly
		// selected directories and single files, all within the chosen set, partition and
		// incremental.
		CheckedFileListPaths checkedFileListPaths = this
				.getWorkerServerClient().getCheckedFileListPaths(host, set,
						partition, incremental, passphrase, checkedFileList);

		this.archiveFullDirs = checkedFileListPaths.getArchiveFullDirs();
		this.archiveSomeDirs = checkedFileListPaths.getArchiveSomeDirs();
		this.archiveFiles = checkedFileListPaths.getArchiveFiles();

	}

	private void putEncryption(long setID) throws WebException {

		// Marks the template data when the given set uses encryption

		try {
			// The set is fetched again by ID. If it uses encryption, the same value from
			// strings[15] is placed under two template keys.
			if (PeerClientFactory.getPeerClientFactory()
					.getSetPeerClient().doGetByPK(setID, host).isUsingEncryption()) {
				data.getValues().put(
						strings[17],
						strings[15]);
				data.getValues().put(strings[18],
						strings[15]);
			}

		} catch (OMException e) {
			throw new WebException(strings[16]
					+ host.getHostName() + "");
		} catch (OMNotFoundException e) {

		}
	}

}
