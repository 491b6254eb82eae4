/*
 * Collects optional host search criteria and turns them into two query text fragments:
 * getFilterString joins one condition per active criterion, and getOrderByString names a sort
 * column and a direction. Each criterion has its own test for being active: hostName, description,
 * volumeID and deleted when non-null, hostType when not NO_HOST_TYPE, and the three flag criteria
 * only when their use switch is true. Each flag condition tests one bit value of
 * HostPeer.FLAGS_COL. The text is built from column constants in HostPeer and VolumePeer plus the
 * fixed fragments in STRINGS, which the static block fills once at class load.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class HostsFilter implements Serializable  {
	private static final long serialVersionUID = 1L;
	private transient static  Logger logger = Logger.getLogger(HostsFilter.class.getName());
	private String hostName = null;
	private String description = null;
	private UUID volumeID = null;
	/**
	 * Holds the wanted enabled value, but it only reaches the filter when useEnabled is true, so
	 * by default enabled is ignored.
	 */
	private Boolean enabled = null;
	private Boolean useEnabled = false;
	/**
	 * The default NO_HOST_TYPE (-9) means getFilterString adds no host type condition.
	 */
	private Integer hostType = NO_HOST_TYPE;
	/**
	 * Like enabled, this and mySQLModuleEnabled only count when their matching use switch is true.
	 */
	private Boolean cpModuleEnabled = null;
	private Boolean useCpModuleEnabled = false;
	private Boolean mySQLModuleEnabled = null;
	private Boolean useMySQLModuleEnabled = false;

	private User user = null;

	/**
	 * Starts as false rather than null, so a new filter always adds the deleted-bit condition
	 * unless setDeleted(null) is called.
	 */
	private Boolean deleted = false;
	
	/**
	 * Values for orderByCol, mapped to a column in getOrderByString.
	 */
	public static final int ORDER_BY_HOST_NAME = 0;
	public static final int ORDER_BY_DESCRIPTION = 1;
	public static final int ORDER_BY_LAST_FINISHED = 2;
	public static final int ORDER_BY_DISK_USAGE = 3;
	public static final int ORDER_BY_VOLUME = 4;
	public static final int ORDER_BY_HOST_TYPE = 5;

	/**
	 * Values for orderByDir; any value other than ORDER_DESC sorts with STRINGS[10].
	 */
	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;
	
	public static final int NO_HOST_TYPE = -9;

	private int orderByCol = ORDER_BY_HOST_NAME;
	private int orderByDir = ORDER_ASC;

	/**
	 * Fixed text fragments used by position in the builders below; entry 11 separates two
	 * conditions, and entry 0 sits between a column and a number.
	 */
	private static final String[] STRINGS;

	// decodes the stored SQL fragments by xor-ing each char with a rotating five-value mask
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
					case 0:
						mask = 26;
						break;
					case 1:
						mask = 61;
						break;
					case 2:
						mask = 115;
						break;
					case 3:
						mask = 25;
						break;
					default:
						mask = 94;
						break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			STRINGS[n] = new String(chars).intern();
		}
	}

	public Boolean isCpModuleEnabled() {
		return cpModuleEnabled;
	}

	public void setCpModuleEnabled(Boolean cpModuleEnabled) {
		this.cpModuleEnabled = cpModuleEnabled;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Integer getHostType() {
		return hostType;
	}

	public void setHostType(Integer hostType) {
		this.hostType = hostType;
	}

	public Boolean isMySQLModuleEnabled() {
		return mySQLModuleEnabled;
	}

	public void setMySQLModuleEnabled(Boolean mySQLModuleEnabled) {
		this.mySQLModuleEnabled = mySQLModuleEnabled;
	}

	public int getOrderByDir() {
		return orderByDir;
	}

	public void setOrderByDir(int orderByDir) {
		this.orderByDir = orderByDir;
	}

	public int getOrderByCol() {
		return orderByCol;
	}

	public void setOrderByCol(int orderByCol) {
		this.orderByCol = orderByCol;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public UUID getVolumeID() {
		return volumeID;
	}

	public void setVolumeID(UUID volumeID) {
		this.volumeID = volumeID;
	}

	/**
	 * Appends conditions in a fixed order and puts STRINGS[11] before one only when the buffer
	 * already holds text, so the first condition never gets a separator. Example: with hostName
	 * set and everything else at its default, the result is the host name condition, STRINGS[11],
	 * then the deleted condition, because deleted starts false. The result is empty only when
	 * hostName, description, volumeID and deleted are null, hostType is NO_HOST_TYPE and all use
	 * switches are false.
	 */
	public String getFilterString() {
		StringBuffer sb = new StringBuffer("");
		if (hostName != null) {
			sb.append(getHostNameFilterString());
		}
		// hostType is unboxed for this comparison with the int constant.
		if (hostType != NO_HOST_TYPE) {
			if (!sb.toString().equals("")) {
				sb.append(STRINGS[11]);
			}

			sb.append(getHostTypeFilterString());
		}

		if (description != null) {
			if (!sb.toString().equals("")) {
				sb.append(STRINGS[11]);
			}
			sb.append(getDescriptionFilterString());

		}
		
		// The flag conditions depend on their use switches, not on whether the stored value is
		// null.
		if (useCpModuleEnabled) {
			if (!sb.toString().equals("")) {
				sb.append(STRINGS[11]);
			}
			sb.append(getCPModuleEnabledFilterString());
		}

		if (useMySQLModuleEnabled) {
			if (!sb.toString().equals("")) {
				sb.append(STRINGS[11]);
			}
			sb.append(getMySQLModuleEnabledFilterString());
		}
		

		if (useEnabled) {
			if (!sb.toString().equals("")) {
				sb.append(STRINGS[11]);
			}
			sb.append(getEnabledFilterString());
		}

		if (volumeID != null) {
			if (!sb.toString().equals("")) {
				sb.append(STRINGS[11]);
			}
			sb.append(getVolumeFilterString());
		}
		

		if (deleted != null) {
			if (!sb.toString().equals("")) {
				sb.append(STRINGS[11]);
			}
			sb.append(getDeletedFilterString());
		}
		return sb.toString();
	}

	/**
	 * Starts with STRINGS[9], then the chosen column, a space, and STRINGS[8] for ORDER_DESC or
	 * STRINGS[10] otherwise. Example: ORDER_BY_DISK_USAGE with ORDER_DESC gives STRINGS[9] +
	 * HostPeer.DISK_USAGE_COL + " " + STRINGS[8].
	 */
	public String getOrderByString() {
		StringBuffer results = new StringBuffer(STRINGS[9]);
		String order_by = null;
		switch(orderByCol){
			case ORDER_BY_HOST_NAME:
			{
				order_by = HostPeer.HOST_NAME_COL;
				break;
			}
			case ORDER_BY_DESCRIPTION:
			{
				order_by = HostPeer.DESCRIPTION_COL;
				break;
			}
			case ORDER_BY_LAST_FINISHED:
			{
				order_by = HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL ;
				break;
			}
			case ORDER_BY_DISK_USAGE:
			{
				order_by = HostPeer.DISK_USAGE_COL;
				break;
			}
			case ORDER_BY_VOLUME:
			{
				// Volume ordering uses VolumePeer's name column instead of a HostPeer column.
				order_by = VolumePeer.VOLUME_NAME;
				break;
			}
			case ORDER_BY_HOST_TYPE:
			{
				// The host type column is prefixed with STRINGS[7] rather than used bare.
				order_by = STRINGS[7] + HostPeer.HOST_TYPE_COL + "";
				break; 
			}
		}

		results.append(order_by).append(" ").append(orderByDir == ORDER_DESC ? STRINGS[8] : STRINGS[10]);
		return results.toString();
	}

	public Boolean useEnabled() {
		return useEnabled;
	}

	public void setUseEnabled(Boolean useEnabled) {
		this.useEnabled = useEnabled;
	}

	public Boolean useCpModuleEnabled() {
		return useCpModuleEnabled;
	}

	public void setUseCpModuleEnabled(Boolean useCpModuleEnabled) {
		this.useCpModuleEnabled = useCpModuleEnabled;
	}

	public Boolean useMySQLModuleEnabled() {
		return useMySQLModuleEnabled;
	}

	public void setUseMySQLModuleEnabled(Boolean useMySQLModuleEnabled) {
		this.useMySQLModuleEnabled = useMySQLModuleEnabled;
	}
	
	/**
	 * Produces STRINGS[4], the column, STRINGS[6], the value, then STRINGS[5]. escapeSql doubles
	 * single quotes. Here the value is escaped and then upper-cased; the host name builder
	 * upper-cases first and then escapes.
	 */
	private String getDescriptionFilterString() {
		StringBuffer results = new StringBuffer(STRINGS[4]);
		results.append(HostPeer.DESCRIPTION_COL).append(STRINGS[6])
		.append(StringEscapeUtils.escapeSql(description).toUpperCase()).append(STRINGS[5]);
		return results.toString();
	}
	
	/**
	 * The four flag builders share one shape: STRINGS[2], FLAGS_COL, a bit value, then STRINGS[3]
	 * when the wanted value is true or STRINGS[1] when false. Only the bit differs: 8 here, 32 for
	 * the cp module, 64 for the MySQL module and 1 for enabled.
	 */
	private String getDeletedFilterString() {
		StringBuffer results = new StringBuffer("");
		results.append(STRINGS[2]).append(HostPeer.FLAGS_COL).append("");
		results.append(8).append("");
		if (deleted.equals(true)) {
			results.append(STRINGS[3]);
		} else {
			results.append(STRINGS[1]);
		}
		return results.toString();
	}

	private String getHostNameFilterString() {
		StringBuffer results = new StringBuffer(STRINGS[4]);
		results.append(HostPeer.HOST_NAME_COL).append(STRINGS[6])
		.append(StringEscapeUtils.escapeSql(hostName.toUpperCase())).append(STRINGS[5]);
		return results.toString();
	}

	/**
	 * Compares the host type column to the number through STRINGS[0], the same link the volume
	 * condition uses.
	 */
	private String getHostTypeFilterString() {
		StringBuffer results = new StringBuffer("");
		results.append(HostPeer.HOST_TYPE_COL).append(STRINGS[0]).append(hostType.toString());
		return results.toString();
	}
	
	private String getCPModuleEnabledFilterString() {
		StringBuffer results = new StringBuffer("");
		results.append(STRINGS[2]).append(HostPeer.FLAGS_COL).append("");
		results.append(32).append("");
		if (cpModuleEnabled.equals(true)) {
			results.append(STRINGS[3]);
		} else {
			results.append(STRINGS[1]);
		}
		return results.toString();
	}

	private String getMySQLModuleEnabledFilterString() {
		StringBuffer results = new StringBuffer("");
		results.append(STRINGS[2]).append(HostPeer.FLAGS_COL).append("");
		results.append(64).append("");
		if (mySQLModuleEnabled.equals(true)) {
			results.append(STRINGS[3]);
		} else {
			results.append(STRINGS[1]);
		}
		return results.toString();
	}

	private String getEnabledFilterString() {
		StringBuffer results = new StringBuffer("");
		results.append(STRINGS[2]).append(HostPeer.FLAGS_COL).append("");
		results.append(1).append("");
		if (enabled.equals(true)) {
			results.append(STRINGS[3]);
		} else {
			results.append(STRINGS[1]);
		}
		return results.toString();
	}

	/**
	 * Splits the UUID into its two long halves and compares each with its own column, joining the
	 * two comparisons with STRINGS[11].
	 */
	private String getVolumeFilterString() {
		StringBuffer results = new StringBuffer("");
		results.append(HostPeer.VOLUME_ID_MOST).append(STRINGS[0]).append(this.volumeID.getMostSignificantBits());
		results.append(STRINGS[11]);
		results.append(HostPeer.VOLUME_ID_LEAST).append(STRINGS[0]).append(this.volumeID.getLeastSignificantBits());
		results.append("");
		return results.toString();
	}
}
