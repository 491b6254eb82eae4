/*
 * Turns a restore form into a RestoreTask and turns a RestoreTask back into form values and
 * template data. validateTask reads the request options into fields and checks them against the
 * host's abilities and the user's permissions. getTask then builds the task from the selected set
 * and a stored device list, and copies those fields onto it. putTaskOptionsForTask and
 * initTemplateForTask fill parameters and template values so the form can be shown again. Every
 * parameter key and message comes from the shared strings table by index.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.RestoreTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.browser.BrowseKey;
import com.dalralin.backup.server.web.util.FormUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The field values are filled by validateTask, so it must run before getTask for the host choice
 * and options to reach the task.
 */
public class RestoreTaskUtil extends TaskUtil  {
	/**
	 * Built once when the class loads and only read afterwards; every parameter key, template key,
	 * message and the template name used below is an entry looked up by its index here.
	 */
	private static final String[] strings;

	static {
		// Decodes the string table; every entry is XOR-masked with a five-value key
		String decoded[] = new String[42];
		int index = 0;
		String encoded = "";
		// State starts at -1, so the first pass takes the default case and stores index 0; states
		// 0 to 40 then store indexes 1 to 41, filling all 42 slots.
		int state = -1;
		for(;;) {
			char chars[] = encoded.toCharArray();
			int length = chars.length;
			for(int pos=0;length>pos;pos++) {
				char c=chars[pos];
				// The character's position modulo 5 picks which of the five mask values it is
				// XORed with, so the mask repeats every five characters.
				switch(pos%5) {
					case 0: c^=45;break;
					case 1: c^=50;break;
					case 2: c^=29;break;
					case 3: c^=111;break;
					default: c^=43;
				    }
				chars[pos]=c;
			    }
			// Interning makes equal table entries share one String instance; the switch on state
			// then picks the slot for this value and the next state.
			String value = new String(chars).intern();switch(state) {
				case 0: decoded[index] = value; index = 2; encoded = ""; state = 1; continue;
				case 1: decoded[index] = value; index = 3; encoded = ""; state = 2; continue;
				case 2: decoded[index] = value; index = 4; encoded = ""; state = 3; continue;
				case 3: decoded[index] = value; index = 5; encoded = ""; state = 4; continue;
				case 4: decoded[index] = value; index = 6; encoded = ""; state = 5; continue;
				case 5: decoded[index] = value; index = 7; encoded = ""; state = 6; continue;
				case 6: decoded[index] = value; index = 8; encoded = ""; state = 7; continue;
				case 7: decoded[index] = value; index = 9; encoded = ""; state = 8; continue;
				case 8: decoded[index] = value; index = 10; encoded = ""; state = 9; continue;
				case 9: decoded[index] = value; index = 11; encoded = ""; state = 10; continue;
				case 10: decoded[index] = value; index = 12; encoded = ""; state = 11; continue;
				case 11: decoded[index] = value; index = 13; encoded = ""; state = 12; continue;
				case 12: decoded[index] = value; index = 14; encoded = ""; state = 13; continue;
				case 13: decoded[index] = value; index = 15; encoded = ""; state = 14; continue;
				case 14: decoded[index] = value; index = 16; encoded = ""; state = 15; continue;
				case 15: decoded[index] = value; index = 17; encoded = ""; state = 16; continue;
				case 16: decoded[index] = value; index = 18; encoded = ""; state = 17; continue;
				case 17: decoded[index] = value; index = 19; encoded = ""; state = 18; continue;
				case 18: decoded[index] = value; index = 20; encoded = ""; state = 19; continue;
				case 19: decoded[index] = value; index = 21; encoded = ""; state = 20; continue;
				case 20: decoded[index] = value; index = 22; encoded = ""; state = 21; continue;
				case 21: decoded[index] = value; index = 23; encoded = ""; state = 22; continue;
				case 22: decoded[index] = value; index = 24; encoded = ""; state = 23; continue;
				case 23: decoded[index] = value; index = 25; encoded = ""; state = 24; continue;
				case 24: decoded[index] = value; index = 26; encoded = ""; state = 25; continue;
				case 25: decoded[index] = value; index = 27; encoded = ""; state = 26; continue;
				case 26: decoded[index] = value; index = 28; encoded = ""; state = 27; continue;
				case 27: decoded[index] = value; index = 29; encoded = ""; state = 28; continue;
				case 28: decoded[index] = value; index = 30; encoded = ""; state = 29; continue;
				case 29: decoded[index] = value; index = 31; encoded = ""; state = 30; continue;
				case 30: decoded[index] = value; index = 32; encoded = ""; state = 31; continue;
				case 31: decoded[index] = value; index = 33; encoded = ""; state = 32; continue;
				case 32: decoded[index] = value; index = 34; encoded = ""; state = 33; continue;
				case 33: decoded[index] = value; index = 35; encoded = ""; state = 34; continue;
				case 34: decoded[index] = value; index = 36; encoded = ""; state = 35; continue;
				case 35: decoded[index] = value; index = 37; encoded = ""; state = 36; continue;
				case 36: decoded[index] = value; index = 38; encoded = ""; state = 37; continue;
				case 37: decoded[index] = value; index = 39; encoded = ""; state = 38; continue;
				case 38: decoded[index] = value; index = 40; encoded = ""; state = 39; continue;
				case 39: decoded[index] = value; index = 41; encoded = ""; state = 40; continue;
				case 40: decoded[index] = value; break;
				default: decoded[index] = value; index = 1; encoded = ""; state = 0; continue;
			    }
			// Reached only after case 40 stores the last entry, because every other case uses
			// continue.
			break;
		    }
		strings = decoded;
	    }
	private static Logger logger = Logger.getLogger(RestoreTaskUtil.class.getName());
	protected RestoreTask task;
	
	protected String passphrase;
	/**
	 * Two-element vector from parseDeviceIncrementalList: index 0 holds the disk RestoreDevices
	 * and index 1 holds the partition ones.
	 */
	protected Vector devices;
	protected RestoreDevices restoreDev;
	/**
	 * Raw device list read from the stored values; it is set only when validateTask runs with
	 * loadInMem true.
	 */
	protected String deviceIncrementalList;
	boolean useAlternateHost;
	UUID alternateHostID;
	String alternateHostName;
	boolean checkFS,resizeFS,rebootHost,makeSwaps;
	
	
	/**
	 * Token separator passed to StringUtils.split in getDeviceIncrementalStrings.
	 */
	public static final String DEVICE_STRING_DELIM = "";

	protected RestoreTaskUtil(String action, User user, Host host, BackupContext data,
			WebContext params) {
		super(action, user, host,data ,params);
	}
	@Override
	public void validateTask(boolean loadInMem) throws WebException, WebDisplayErrorException {
		validateSet(false);
		// Must run before validateAlternateHost, which returns early unless this call has set
		// useAlternateHost.
		validateUseAlternateHost();
		validateAlternateHost();
		validateCheckFS();
		validateResizeFS();
		validateRebootHost();
		validateMakeSwaps();
		// A WebDisplayErrorException from loadSet is swallowed, so the passphrase check is skipped
		// and validation goes on with the errors already recorded.
		try {
			loadSet();
			validatePassphrase();
		} catch(WebDisplayErrorException e) {
				
		}
	
		
		// The device list is read and checked only when the caller asks for it; without this,
		// deviceIncrementalList stays null for getTask.
		if(loadInMem)
			validateDeviceIncrementalList();
	}
	protected void validateCheckFS() {
		checkFS=params.getBoolean(strings[31]);
		if(checkFS) {
			if(!host.isCheckableFS()) {
				// The message is built as table entry 30, then the host type label, then entry 4;
				// the resize, reboot and swap checks below follow the same pattern with their own
				// leading entry.
				errors.addError(strings[31],strings[30]+host.getHostTypeLabel()+strings[4]);
			}
		}
	}
	protected void validateResizeFS() {
		resizeFS=params.getBoolean(strings[32]);
		if(resizeFS) {
			if(!host.isResizableFS()) {
				errors.addError(strings[32], strings[33]+host.getHostTypeLabel()+strings[4]);
			}
		}
	}
	protected void validateUseAlternateHost() {	
		useAlternateHost=params.getBoolean(strings[20]);
	
	}
	protected void validateRebootHost() {	
		rebootHost=params.getBoolean(strings[6]);
		
		if(rebootHost) {
			if(!host.isRebootable()) {
				errors.addError(strings[6], strings[5]+host.getHostTypeLabel()+strings[4]);
			}
		}
	
	}
	protected void validateMakeSwaps() {	
		makeSwaps=params.getBoolean(strings[18]);
		
		if(makeSwaps) {
			if(!host.isMakeSwapable()) {
				errors.addError(strings[18], strings[19]+host.getHostTypeLabel()+strings[4]);
			}
		}
	
	}
	protected void validateAlternateHost() {	
		// altHostID first holds the parameter key and is then overwritten with that parameter's
		// value.
		String altHostID = strings[0];
		if(useAlternateHost==false) {
			return;
		}
		altHostID = params.getString(altHostID,null);
	
		// The name is read before the ID is checked, so when a valid ID is given the name is kept
		// exactly as read, without trimming.
		alternateHostName = params.getString(strings[10],null);
		// A non-blank ID wins over the name: it is parsed as a UUID and checked against the
		// permissions from getRequiredPermissions, and the method returns either way. Only a
		// missing or blank ID falls through to require a name.
		if( altHostID!= null) {
			if(altHostID.trim().length()>0) {
				try {
					alternateHostID = new UUID(altHostID);
					if(!user.hasAnyOfThesePermissionsOnHost(alternateHostID, getRequiredPermissions())) {
						errors.addError(strings[8], strings[9]);
					}
					return;
				}catch(UUIDFormatException e) {
					errors.addError(strings[8], strings[7]);
					return;
				}
				
			}
		}
		// Reached with no usable ID, so a blank or missing name is an error and leaves
		// alternateHostName unchanged.
		if(alternateHostName==null || alternateHostName.trim().length()==0) {
			errors.addError(strings[8],strings[11]);
			return;
		}
		
		alternateHostName=alternateHostName.trim();
	}
	protected void validateDeviceIncrementalList() {
		this.deviceIncrementalList = getDeviceIncrementalList();
		if( this.deviceIncrementalList==null) {
			errors.addError(strings[17], strings[41]);
		}
		
		if(logger.isDebugEnabled() && deviceIncrementalList != null) {
			logger.debug(strings[40] + deviceIncrementalList + strings[39]);
		}
	}
	protected String getDeviceIncrementalList() {
		// Read from the context's stored values rather than the request parameters, so the list
		// must have been stored earlier in the session flow.
		return data.getStoredValues().getString(strings[17]);
	}
	protected void validatePassphrase() {
		// A null set means loadSet failed or was skipped, so there is nothing to decide about
		// encryption.
		if(set == null) {
			return;
		}
		if(set.isUsingEncryption()) {
			String etpass = strings[21];
			passphrase = params.getString(etpass,null);
			
			// A passphrase of only spaces counts as missing, but the value kept is the untrimmed
			// one.
			if(passphrase==null || passphrase.trim().length()<1) {
				errors.addError(etpass,strings[22]);
			}
		}
	}
	protected void loadRestoreDevices() throws WebException, WebDisplayErrorException {
		// Uses the strict parser, which checks each entry against this set and stops at the first
		// bad entry.
		devices = parseDeviceIncrementalList( set,deviceIncrementalList);
	}
	
	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		// The task is built only once; later calls reuse it and only reapply the options below, so
		// a changed device list has no effect after the first call.
		if(task==null) {
			loadSet();
			loadRestoreDevices();
			task =  new RestoreTask(set.getSetID(), (Vector) devices.get(0), (Vector) devices.get(1));
			
		}
		// Resizing is refused once any whole disk is in the restore. The error is only recorded,
		// and the task is still returned with resizeFS set.
		if(task.getRestoreDisks()!=null && !task.getRestoreDisks().isEmpty()) {
			if(resizeFS) {
				errors.addError(strings[32], strings[34]);
			}
		}
		// The alternate host ID and name are copied only when an alternate host is used; otherwise
		// the task keeps whatever values it already had.
		task.setToSameHost(!useAlternateHost);
		if(useAlternateHost) {
			task.setAltHostID(alternateHostID);
			task.setAltHostName(alternateHostName);
		}
		task.setCheckFS(checkFS);
		task.setResizeFS(resizeFS);
		task.setPassphrase(passphrase);
		task.setRebootHost(rebootHost);
		task.setMakeSwaps(makeSwaps);
		
		return task;
		
	}
	@Override
	public void setTask(Task task) {
		this.task = (RestoreTask) task;
	}
	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		RestoreTask rTask = (RestoreTask) task;
		data.getTemplateValues().put(strings[28], rTask.getRestoreDisks());
		data.getTemplateValues().put(strings[29], rTask.getRestorePartitions());
		// Appending StringUtils.EMPTY turns the long and boolean values into the strings the
		// parameters hold.
		params.setString(strings[27],rTask.getSetID()+StringUtils.EMPTY);
		putEncryption(rTask.getSetID());
		
		// The form's alternate-host flag is the inverse of the task's same-host flag.
		params.setString(strings[20], !rTask.isToSameHost()+StringUtils.EMPTY);
		if(rTask.getAltHostID()!=null) {
			params.setString(strings[0], rTask.getAltHostID().toString());
		}
		// When the task has a host name, the ID parameter is cleared after it may have been set
		// above, so on redisplay the name wins over the ID.
		if(rTask.getAltHostName()!=null) {
			params.setString(strings[0], StringUtils.EMPTY);
			params.setString(strings[10], rTask.getAltHostName());
		}
		params.setString(strings[31], rTask.isCheckFS()+StringUtils.EMPTY);
		params.setString(strings[32], rTask.isResizeFS()+StringUtils.EMPTY);
		params.setString(strings[6], rTask.isRebootHost()+StringUtils.EMPTY);
		params.setString(strings[18], rTask.isMakeSwaps()+StringUtils.EMPTY);
	}
	
	
	@Override
	public void initTemplateForTask() throws WebException {
		// -1 is the default for a missing set ID and means no set was chosen, so no encryption
		// flags are added.
		long setID = params.getLong(strings[27], -1);
		if(setID!=-1) {
			putEncryption(setID);
		}
		
		String timeStr=getDeviceIncrementalList();
		if(timeStr!=null) {
			// Uses the lenient parser: bad entries are recorded as errors but do not stop template
			// building.
			Vector deviceLists = parseDeviceIncrementalList(timeStr);
			if(deviceLists!=null) {
				data.getTemplateValues().put(strings[28], deviceLists.get(0));
				data.getTemplateValues().put(strings[29], deviceLists.get(1));
			}
		}
		putHostSelectBox();
	}
	protected void putHostSelectBox() throws WebException {
		try {
			Collection c = null;
			
			// A super user may choose any host, ordered by host name; other users get only the
			// hosts linked to their user ID. In both cases the range 0 to Integer.MAX_VALUE asks
			// for every row.
			if(user.isSuperUser()) {
				c =  PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0,Integer.MAX_VALUE);
			} else {
				c = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(user.getUserID(),0,Integer.MAX_VALUE);
			}
			
			
			// Takes the host being restored out of the choices so it cannot also be picked as the
			// alternate host.
			c.remove(host);
			SelectBox srcHosts = FormUtil.makeSelectBox(data, c, strings[0]);
			// A leading option with an empty value is inserted and selected, so by default no host
			// ID is submitted.
			srcHosts.add(0,new SelectOption(StringUtils.EMPTY, strings[3]));
			srcHosts.setSelected(StringUtils.EMPTY);
			data.getTemplateValues().put(strings[1],srcHosts);
			
		} catch (OMException e) {
			throw new WebException(strings[2],e);
		} catch (OMNotFoundException e) {
			
		}
	}
	private void putEncryption(long setID) throws WebException {
		try {
			// The set is looked up for the current host; if it is not found, no flags are added
			// and no error is raised.
			Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
			if(set.isUsingEncryption()) {
				// Both template keys get the same value, and they are set only for an encrypted
				// set.
				data.getTemplateValues().put(strings[25], strings[24]);
				data.getTemplateValues().put(strings[23], strings[24]);
			}
		} catch (OMException e) {
			throw new WebException(strings[26]+host.getHostName()+StringUtils.EMPTY);
		} catch (OMNotFoundException e) {
			
		}
	}
	protected RestoreDevices parseDeviceIncrementalString(String deviceString) throws WebException {
		RestoreDevices restoreDevices=null;
		// BrowseKey.parse runs outside the try, so only a NumberFormatException thrown while
		// reading the device or incremental ID is turned into a WebException.
		BrowseKey dilkey=BrowseKey.parse(deviceString);
		try {
			String fromDev=dilkey.getDevice();
			long incrementalID=dilkey.getIncrementalID();
			// The source device is passed as both the from and the to device, so each entry
			// restores onto the same device name.
			restoreDevices = new RestoreDevices(fromDev, fromDev, incrementalID);
		} catch(NumberFormatException e) {
			throw new WebException(strings[37]);
		}
		return restoreDevices;
	}
	protected Vector parseDeviceIncrementalList(String timeStr) throws WebException {
		Vector restoreDevicesList = new Vector(2);
		Vector disks = new Vector();
		Vector partitions = new Vector();
		
		BaseDevice bd = null;
		String deviceStrings[] = null;
		HashMap devices = new HashMap();
		RestoreDevices restoreDevices=null;
		deviceStrings = getDeviceIncrementalStrings(timeStr);
		String fromDev = null;
		long incrementalID=0;
		// Unlike the strict version, each problem is only recorded and the loop carries on, so a
		// duplicate device is still added to the lists.
		for(int i=0;i<deviceStrings.length;++i) {
			restoreDevices = parseDeviceIncrementalString(deviceStrings[i]);
			fromDev=restoreDevices.getFromDev();
			incrementalID=restoreDevices.getIncrementalID();
			if(devices.containsKey(fromDev)) {
				errors.addError(strings[17], strings[16]);
			}
			try {
				bd = PeerClientFactory.getPeerClientFactory().getBaseDevicePeerClient().doGetBaseDeviceByPK(fromDev,host);
			} catch(OMException e2) {
				throw new WebException(strings[15]);
			} catch(OMNotFoundException e2) {
				errors.addError(strings[17], strings[13]+ fromDev);
			}
				
			// The map is used only for its keys, to spot a device listed twice; the stored
			// incremental ID is never read.
			devices.put(fromDev,incrementalID);
			// Devices that are neither partitions nor disks are not added to either list.
			if(bd!=null) {
				if(bd.isPartition()) {
					partitions.add(restoreDevices);
				} else if(bd.isDisk()) {
					disks.add(restoreDevices);
				}
				
			}
			
			
		}
		// The result always has two elements, disks at 0 and partitions at 1, even when both are
		// empty.
		restoreDevicesList.add(0, disks);
		restoreDevicesList.add(1, partitions);
		return restoreDevicesList;
	}
	protected RestoreDevices parseDeviceIncrementalString(long setID,String deviceString) throws WebException, WebDisplayErrorException {
		RestoreDevices restoreDevices=null;
		BrowseKey dilkey=BrowseKey.parse(deviceString);
		// Every key must name the set being restored; a key from another set records an error and
		// stops parsing.
		if(setID!=dilkey.getSetID()) {
			errors.addError(strings[35], strings[36]);
			throw new WebDisplayErrorException();
		}
		try {
			String fromDev=dilkey.getDevice();
			long incrementalID=dilkey.getIncrementalID();
			restoreDevices = new RestoreDevices(fromDev, fromDev, incrementalID);
		} catch(NumberFormatException e) {
			throw new WebException(strings[37]);
		}
		return restoreDevices;
	}
	protected Vector parseDeviceIncrementalList(Set set, String timeStr) throws WebException, WebDisplayErrorException {
		Vector restoreDevicesList = new Vector(2);
		Vector disks = new Vector();
		Vector partitions = new Vector();
		BaseDevice bd = null;
		String deviceStrings[] = null;
		HashMap devices = new HashMap();
		RestoreDevices restoreDevices=null;
		deviceStrings = getDeviceIncrementalStrings(timeStr);
		String fromDev = null;
		long incrementalID=0;
		// Checks run in order for each entry: set match, duplicate device, device found on this
		// host, incremental found for this set and device. The first failure records its error and
		// throws WebDisplayErrorException, so later entries are never checked. For example, two
		// keys for the same device stop at the second key.
		for(int i=0;i<deviceStrings.length;++i) {
			restoreDevices = parseDeviceIncrementalString(set.getSetID(),deviceStrings[i]);
			fromDev=restoreDevices.getFromDev();
			incrementalID=restoreDevices.getIncrementalID();
			if(devices.containsKey(fromDev)) {
				errors.addError(strings[17], strings[16]);
				throw new WebDisplayErrorException();
			}
			try {
				bd = PeerClientFactory.getPeerClientFactory().getBaseDevicePeerClient().doGetBaseDeviceByPK(fromDev,host);
			} catch(OMException e2) {
				throw new WebException(strings[15]);
			} catch(OMNotFoundException e2) {
				errors.addError(strings[17], strings[13]+ fromDev);
				throw new WebDisplayErrorException();
			}
			try {
				 // The looked-up incremental is not kept; the call only proves that the ID exists
				 // for this set and device.
				 PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalID, set, bd);
			} catch(OMException e2) {
				throw new WebException(strings[14]);
			} catch(OMNotFoundException e2) {
				errors.addError(strings[17], strings[12]+incrementalID);
				throw new WebDisplayErrorException();
			}
			devices.put(fromDev,incrementalID);
			
			if(bd.isPartition()) {
				partitions.add(restoreDevices);
			} else if(bd.isDisk()) {
				disks.add(restoreDevices);
			}
		}
		restoreDevicesList.add(0, disks);
		restoreDevicesList.add(1, partitions);
		return restoreDevicesList;
	}
	protected String[] getDeviceIncrementalStrings(String timeStr) {
		// Each token is one browse key, handled by the parse methods above.
		return StringUtils.split(timeStr,DEVICE_STRING_DELIM);
	}
	@Override
	public String getTaskOptionTemplateName() {
		return strings[38];
	}
	@Override
	public void validateTaskIsPossible() {
		
		
	}
	@Override
	protected int[] getRequiredPermissions() {
		return RestoreTask.REQUIRED_PERMISSIONS;
	}
	@Override
	protected boolean isDefaultSave() {
		// Returns false, so saving is not the default action for restore tasks.
		return false;
	}
}
