/*
 * Models a backup volume as a limited resource: it decides whether the volume is full for each
 * protocol type, formats quota, usage and host limits for display, and decides which schedule
 * frequencies its tasks may use. A limit of -1 means unlimited throughout. Host and add-on counts
 * are fetched from the host peer client on every call. Usage and quota are reloaded or changed
 * through the volume peer client. Display and log texts come from the lookupStrings table, which
 * the static initializer fills through xorString when the class is initialized.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Volume extends BaseVolume implements Option, LimitedResource {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(Volume.class.getName());

	public static final int MIN_VOLUME_NAME_LENGTH = 3;

	/**
	 * Returned by getType and used as the prefix of getFriendlyName.
	 */
	public static final String LIMITED_RESOURCE_TYPE = xorString(xorChars(""));

	/**
	 * Task types whose schedules must pass isScheduleFrequencyAllowed. They are matched with
	 * exact, case-sensitive equals, so any other task type is allowed at every frequency.
	 */
	private static final String[] TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY = { 
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars(""))};

	protected Volume(UUID volumeID) {
		super(volumeID);
	}

	public Volume(StoragePool storagePool, String volumeName, Quota quota) {
		super(storagePool, volumeName, quota);
	}

	public Volume(StoragePool storagePool, String volumeName) {
		super(storagePool, volumeName);
	}

	/**
	 * A max of -1 returns not full at once, without querying the host count. Otherwise the volume
	 * is full once the count reaches the max, e.g. max 5 with 5 hosts gives true.
	 */
	public boolean isFull(int protocolType) {
		if (isMaxHostsUnlimited(protocolType)) {
			return false;
		}

		if (getHostCount(protocolType) >= getMaxHosts(protocolType))  {
			return true;
		}

		return false;
	}

	/**
	 * The volume is full only when both protocol types 0 and 1 are full, so one unlimited type
	 * keeps the whole volume not full.
	 */
	public boolean isFull() {
		if ((isFull(0)) && (isFull(1))) return true;
		return false;
	}

	// protocol type 0 is Linux, 1 is Windows
	public int getMaxHosts(int protocolType) {
		// Unknown protocol types fall through to 0, so they are never unlimited and
		// getMaxHostsString shows 0 for them.
		switch (protocolType) {
			case 0:
				return getMaxLinuxTypeHosts();
			case 1:
				return getMaxWindowsTypeHosts();
		}
		return 0;
	}

	public boolean isMaxHostsUnlimited(int protocolType) {
		return (getMaxHosts(protocolType) == -1);
	}

	public boolean isMaxLinuxHostsUnlimited() {
		return isMaxHostsUnlimited(0);
	}

	public boolean isMaxWindowsHostsUnlimited() {
		return isMaxHostsUnlimited(1);
	}

	public boolean isMaxCdpForMySqlAddonsUnlimited() {
		return (getMaxCdpForMySqlAddons() == -1);
	}

	public boolean isMaxArchivingAddonsUnlimited() {
		return (getMaxArchivingAddons() == -1);
	}

	/**
	 * Queries the host peer client on every call. An OMException is only logged at debug level and
	 * yields 0, so a failed lookup counts as no hosts in isFull.
	 */
	public int getHostCount(int protocolType) {
		int hostCount = 0;
		try {
			hostCount = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndType(this, protocolType);
		} catch (OMException ex) {
			if ( logger.isDebugEnabled() ) logger.debug(lookupStrings[7],ex);
		}
		return hostCount;
	}

	public int getLinuxHostCount() {
		return getHostCount(0);
	}

	public int getWindowsHostCount() {
		return getHostCount(1);
	}

	/**
	 * Counts hosts by flag rather than by protocol type. A failure is logged as fatal and still
	 * returns 0.
	 */
	public int getCdpForMySqlAddonsCount() {
		int addonCount = 0;
		try {
			// 64 is the host flag of the CDP for MySQL add-on
			addonCount = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndFlags(this, 64);
		} catch (OMException ex) {
			if ( logger.isDebugEnabled() ) logger.debug(lookupStrings[7],ex);
			logger.fatal(lookupStrings[6],ex);
		}
		return addonCount;
	}

	public int getArchivingAddonsCount() {
		int addonCount = 0;
		try {
			// 128 is the host flag of the archiving add-on
			addonCount = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolumeAndFlags(this, 128);
		} catch (OMException ex) {
			if ( logger.isDebugEnabled() ) logger.debug(lookupStrings[7],ex);
			logger.fatal(lookupStrings[6],ex);
		}
		return addonCount;
	}

	public String getDiskUsageString() {
		return Quota.getFriendlyDiskString( diskUsage );
	}

	public String getQuotaString() {
		if (quota.isUnlimited()) {
			return lookupStrings[8];
		} else {
			return quota.getFriendlyDiskString();
		}
	}

	/**
	 * An unlimited quota gets a fixed text; otherwise DiskUtil formats the quota size together
	 * with diskUsage.
	 */
	public String getUtilizationString()  {
		DiskUtil util = new DiskUtil();

		if (quota.isUnlimited()) {
			return lookupStrings[9];
		} else {
			return util.getUtilizationString(quota.getQuota(), diskUsage);
		}
	}

	public String getMaxHostsString(int protocolType) {
		int maxHosts = getMaxHosts(protocolType);
		if (maxHosts == -1) {
			return lookupStrings[8];
		} else {
			return Integer.toString(maxHosts);
		}
	}

	public String getMaxLinuxHostsString() {
		return getMaxHostsString(0);
	}

	public String getMaxWindowsHostsString() {
		return getMaxHostsString(1);
	}

	public String getMaxCdpForMySqlAddonsString() {
		if (isMaxCdpForMySqlAddonsUnlimited()) {
			return lookupStrings[8];
		} else {
			return Integer.toString(maxCdpForMySqlAddons);
		}
	}

	public String getMaxArchivingAddonsString() {
		if (isMaxArchivingAddonsUnlimited()) {
			return lookupStrings[8];
		} else {
			return Integer.toString(maxArchivingAddons);
		}
	}

	/**
	 * Returns -1 to mark an unlimited quota. Otherwise it returns whatever DiskUtil.getUtilization
	 * computes from the quota size and diskUsage.
	 */
	public double getUtilization() {
		DiskUtil util = new DiskUtil();

		if (quota.isUnlimited()) {
			return -1;
		} else {
			return util.getUtilization(quota.getQuota(), diskUsage);
		}
	}

	/**
	 * Identity is the volume ID alone. Two volumes with null IDs are equal, a null ID never equals
	 * a non-null one, and instances of Volume subclasses can compare equal. hashCode matches this
	 * by returning 0 for a null ID.
	 */
	public boolean equals(Object o) {
		boolean isEqual = false;

		if (o == null) {
			isEqual = false;
		} else if (!(o instanceof Volume)) {
			isEqual = false;
		} else {
			Volume tmp = (Volume)o;

			if( getVolumeID() == null ) {
				if( tmp.getVolumeID() == null ) {
					isEqual = true;
				} else {
					isEqual = false;
				}
			} else if (getVolumeID().equals(tmp.getVolumeID())) {
				isEqual = true;
			}
		}

		// The debug message concatenates both objects, so the guard avoids calling their toString
		// when debug is off.
		if( logger.isDebugEnabled() ) {
			logger.debug(lookupStrings[11] + o + lookupStrings[13] + this + lookupStrings[12] + isEqual);
		}
		return isEqual;
	}

	public int hashCode() {
		if (volumeID == null) {
			return 0;
		} else {
			return volumeID.hashCode();
		}
	}

	/**
	 * The option value is the volume ID text and the label is the volume name, so option lists are
	 * keyed by ID.
	 */
	public String getValue() {
		return volumeID.toString();
	}

	public String getLabel() {
		return volumeName;
	}

	public long getUsage() {
		return getDiskUsage();
	}

	/**
	 * Fetches a fresh volume from the volume peer client and copies only its usage and quota into
	 * this instance. If a ServerException is thrown, both stay unchanged.
	 */
	public void loadUsageAndQuota() throws ServerException {
		Volume tmpVol = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doLoadUsageAndQuota(this);
		setDiskUsage(tmpVol.getDiskUsage());
		setQuota(tmpVol.getQuota());
	}

	/**
	 * A zero delta skips the remote call. The local diskUsage changes only after doChangeUsage
	 * returns, so a thrown ServerException leaves it as it was. For example, a call with 1000 and
	 * then one with -400 raise it by 1000 and then lower it by 400.
	 */
	public void updateUsage(long usage) throws ServerException {
		if (usage != 0) {
			PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doChangeUsage(this, usage);
			setDiskUsage(diskUsage +usage );
		}
	}

	public String getType() {
		return LIMITED_RESOURCE_TYPE;
	}

	public Object getIdentifier() {
		return getVolumeID();
	}

	public String getFriendlyName() {
		return getType() + lookupStrings[10] + getVolumeName() + "";
	}

	/**
	 * True only when both the volume's own control panel flag and the license key module check
	 * pass. The key check is skipped when the flag is off, and a KeyException propagates to the
	 * caller.
	 */
	public boolean getAdjustedValueForControlPanelModuleEnabled() throws KeyException {
		// 3974883049L identifies the control panel module in the license key
		return (isControlPanelModuleEnabled() && (KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)) );
	}

	public boolean isScheduleAllowed(ScheduledTask scheduledTask) {
		return isScheduleAllowed(scheduledTask.getTaskType(), scheduledTask.getRecurrenceType());
	}

	/**
	 * Only restricted task types are checked against the volume's frequency flags; every other
	 * type is allowed for any recurrence type.
	 */
	public boolean isScheduleAllowed(String taskType, int recurrenceType) {
		if (isScheduleFrequencyRestrictedForTaskType(taskType)) {
			if(isScheduleFrequencyAllowed(recurrenceType)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	public boolean isScheduleFrequencyRestrictedForTaskType(String taskType) {
		for (String currentType : TASKS_TYPES_RESTRICTED_BY_SCHEDULE_FREQUENCY) {
			if (currentType.equals(taskType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recurrence types 1 to 5 follow the volume's minutely-to-monthly flags, 7 is always allowed,
	 * and every other value, including 6, is refused.
	 */
	public boolean isScheduleFrequencyAllowed(int recurrenceType) {
		switch (recurrenceType) {
			case 1:
				return allowMinutelyFrequency();
			case 2:
				return allowHourlyFrequency();
			case 3:
				return allowDailyFrequency();
			case 4:
				return allowWeeklyFrequency();
			case 5:
				return allowMonthlyFrequency();
			case 7:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Collects the allowed recurrence types in ascending order and then unboxes them. For example,
	 * allowing only daily and weekly gives {3, 4}, and allowing nothing gives an empty array.
	 */
	public int[] getAllowedScheduleFrequenciesAsArray() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (allowMinutelyFrequency()) list.add(1);
		if (allowHourlyFrequency()) list.add(2);
		if (allowDailyFrequency()) list.add(3);
		if (allowWeeklyFrequency()) list.add(4);
		if (allowMonthlyFrequency()) list.add(5);

		int[] frequenciesArray = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			frequenciesArray[i] = list.get(i);
		}

		return frequenciesArray;
	}

	/**
	 * Appends one label for each allowed frequency. It then cuts the text one character before the
	 * last occurrence of lookupStrings[0]. If that separator is absent, the index is clamped to 0
	 * and the result is empty.
	 */
	public String getAllowedScheduleFrequenciesAsString() {
		StringBuffer sBuf = new StringBuffer();
		if (allowMinutelyFrequency()) sBuf.append(lookupStrings[3]);
		if (allowHourlyFrequency()) sBuf.append(lookupStrings[4]);
		if (allowDailyFrequency()) sBuf.append(lookupStrings[1]);
		if (allowWeeklyFrequency()) sBuf.append(lookupStrings[2]);
		if (allowMonthlyFrequency()) sBuf.append(lookupStrings[5]);
		int lastComma = (sBuf.lastIndexOf(lookupStrings[0]) - 1);
		if (lastComma < 0) lastComma = 0;
		return sBuf.substring(0, lastComma);
	}

	/**
	 * Builds a sequence in fixed minutely-to-monthly order, appending one of two values for each
	 * frequency flag depending on whether it is allowed.
	 */
	public String getAllowedScheduleFrequenciesAsShortString() {
		StringBuffer sBuf = new StringBuffer();
		if (allowMinutelyFrequency()) sBuf.append(""); else sBuf.append("");
		if (allowHourlyFrequency()) sBuf.append(""); else sBuf.append("");
		if (allowDailyFrequency()) sBuf.append(""); else sBuf.append("");
		if (allowWeeklyFrequency()) sBuf.append(""); else sBuf.append("");
		if (allowMonthlyFrequency()) sBuf.append(""); else sBuf.append("");
		return sBuf.toString();
	}

	/**
	 * Passes false and the mask 62 to Util.setBits on flags, then marks the volume modified.
	 */
	protected void enableAllScheduleFrequencies() {
		flags = Util.setBits(flags, false, 62);
		setModified(true);
	}

	/**
	 * Row order is ID, name, storage pool ID, Linux and Windows host limits, control panel flag,
	 * quota size and disk usage. The quota size is -1 when no quota object is set.
	 */
	public Object[] toArray() {
		return new Object[] { getVolumeID().toString(), getVolumeName(), getStoragePool().getStoragePoolID().toString(), 
				new Integer(getMaxLinuxTypeHosts()), new Integer(getMaxWindowsTypeHosts()), new Boolean(isControlPanelModuleEnabled()), 
				getQuota() == null ? new Long(-1) : new Long(getQuota().getQuota()), new Long(getDiskUsage())};
	}

	/**
	 * Display and log texts, indexed by the numbers in the trailing comments and filled once in
	 * the static block.
	 */
	private static final String[] lookupStrings;
	static {
		String[] localLookupStrings = new String[]{
				xorString(xorChars("")),							/*0*/
				xorString(xorChars("")),							/*1*/
				xorString(xorChars("")),							/*2*/
				xorString(xorChars("")),							/*3*/
				xorString(xorChars("")),							/*4*/
				xorString(xorChars("")),							/*5*/
				xorString(xorChars("")),							/*6*/
				xorString(xorChars("")),							/*7*/
				xorString(xorChars("")),							/*8*/
				xorString(xorChars("")),							/*9*/
				xorString(xorChars("")),							/*10*/
				xorString(xorChars("")),							/*11*/
				xorString(xorChars("")),							/*12*/
				xorString(xorChars("")),							/*13*/
		};

		lookupStrings = localLookupStrings;
	}

	/**
	 * Runs before xorString for each table entry; strings of any other length pass through
	 * unchanged.
	 */
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		// a single-character string gets an extra mask on its only character
		if (chars.length == 1) {
			chars[0] ^= 0x4c;
		}

		return chars;
	}

	/**
	 * XORs each character with one of five keys chosen by its position modulo 5, e.g. index 7 uses
	 * 29. Applying it twice restores the input. The result is interned, so equal entries share one
	 * instance.
	 */
	private static String xorString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
				case 0: chars[i] = (char)(chars[i] ^ 92); break;
				case 1: chars[i] = (char)(chars[i] ^ 40); break;
				case 2: chars[i] = (char)(chars[i] ^ 29); break;
				case 3: chars[i] = (char)(chars[i] ^ 82); break;
				default: chars[i] = (char)(chars[i] ^ 76); break;
			}
		}

		return new String(chars).intern();
	}
}
