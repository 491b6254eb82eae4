/*
 * Holds optional search criteria for volumes and turns them into a filter fragment and an ordering
 * fragment, both built from VolumePeer column names. getFilterString adds each condition only when
 * it applies: the volume name when one is set, the storage pool when an ID is set, and the control
 * panel condition when useCpModuleEnabled is true. Conditions are joined with lookupStrings[1],
 * and with nothing set the result is an empty string. getOrderByString does not depend on the
 * filter and defaults to ascending by volume name.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class VolumesFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String volumeName = null;
	private UUID storagePoolID = null;
	private Boolean cpModuleEnabled = null;
	private Boolean useCpModuleEnabled = false; // this will tell whether to enable (or disable) the filtering of cpModuleEnabled. If set to false, cpModuleEnabled filter string will not be added
	private User user = null;

	public final static int ORDER_BY_VOLUME_NAME = 0;  // default

	public final static int ORDER_ASC = 0;
	public final static int ORDER_DESC = 1;

	private int orderByCol = ORDER_BY_VOLUME_NAME;
	private int orderByDir = ORDER_ASC;

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	public UUID getStoragePoolID() {
		return storagePoolID;
	}

	public void setStoragePoolID(UUID storagePoolID) {
		this.storagePoolID = storagePoolID;
	}

	public Boolean getCpModuleEnabled() {
		return cpModuleEnabled;
	}

	public void setCpModuleEnabled(Boolean cpModuleEnabled) {
		this.cpModuleEnabled = cpModuleEnabled;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getOrderByCol() {
		return orderByCol;
	}

	public void setOrderByCol(int orderByCol) {
		this.orderByCol = orderByCol;
	}

	public int getOrderByDir() {
		return orderByDir;
	}

	public void setOrderByDir(int orderByDir) {
		this.orderByDir = orderByDir;
	}

	public String getFilterString() {
		StringBuffer sBuf = new StringBuffer("");

		if (volumeName != null) {
			sBuf.append(getVolumeNameFilterString());
		}
		if (storagePoolID != null) {
			// The separator is added only when something already precedes it, so the first
			// condition never starts with it.
			if (!sBuf.toString().equals("")) sBuf.append(lookupStrings[1]);
			sBuf.append(getStoragePoolIDFilterString());
		}
		// cpModuleEnabled must be non-null whenever this flag is true, because
		// getCPModuleEnabledFilterString calls equals on it.
		if (useCpModuleEnabled) {
			if (!sBuf.toString().equals("")) sBuf.append(lookupStrings[1]);
			sBuf.append(getCPModuleEnabledFilterString());
		}

		return sBuf.toString();
	}

	private String getCPModuleEnabledFilterString() {
		StringBuffer sBuf = new StringBuffer("");
		sBuf.append(lookupStrings[9]).append(VolumePeer.FLAGS_COL).append("");
		// 1 is the control panel module flag bit
		sBuf.append(1).append("");
		// equals(true) autoboxes, so TRUE picks lookupStrings[10] and FALSE picks
		// lookupStrings[8].
		if (cpModuleEnabled.equals(true)) {
			sBuf.append(lookupStrings[10]);
		} else {
			sBuf.append(lookupStrings[8]);
		}

		return sBuf.toString();
	}

	private String getStoragePoolIDFilterString() {
		StringBuffer sBuf = new StringBuffer("");
		// The UUID is matched on two columns, its most and least significant 64-bit halves, joined
		// by the same separator as the top-level conditions.
		sBuf.append(VolumePeer.STORAGE_POOL_ID_MOST_COL).append(lookupStrings[0]).append(storagePoolID.getMostSignificantBits());
		sBuf.append(lookupStrings[1]);
		sBuf.append(VolumePeer.STORAGE_POOL_ID_LEAST_COL).append(lookupStrings[0]).append(storagePoolID.getLeastSignificantBits());
		sBuf.append("");

		return sBuf.toString();
	}

	private String getVolumeNameFilterString() {
		StringBuffer sBuf = new StringBuffer(lookupStrings[4]);
		sBuf.append(VolumePeer.VOLUME_NAME_COL).append(lookupStrings[3]);
		// The name is upper-cased before escapeSql doubles any single quotes, so a name like
		// o'brien is embedded as O''BRIEN.
		sBuf.append(StringEscapeUtils.escapeSql(volumeName.toUpperCase())).append(lookupStrings[2]);

		return sBuf.toString();
	}

	public String getOrderByString() {
		StringBuffer sBuf = new StringBuffer(lookupStrings[6]);
		String orderByColString = null;

		// Only ORDER_BY_VOLUME_NAME maps to a column. ORDER_DESC selects lookupStrings[7], and any
		// other direction value falls back to lookupStrings[5].
		switch (orderByCol) {
			case ORDER_BY_VOLUME_NAME:
				orderByColString = VolumePeer.VOLUME_NAME_COL;
				break;
			default:
				break;
		}

		sBuf.append(orderByColString).append(" ").append((orderByDir == ORDER_DESC) ? lookupStrings[7] : lookupStrings[5]);

		return sBuf.toString();
	}

	public Boolean useCpModuleEnabled() {
		return useCpModuleEnabled;
	}

	public void setUseCpModuleEnabled(Boolean useCpModuleEnabled) {
		this.useCpModuleEnabled = useCpModuleEnabled;
	}

	private static final String[] lookupStrings;
	static {
		String[] localLookupStrings = new String[]{
			xorString(""),	/*0*/
			xorString(""),	/*1*/
			xorString(""),	/*2*/
			xorString(""),	/*3*/
			xorString(""),	/*4*/
			xorString(""),	/*5*/
			xorString(""),	/*6*/
			xorString(""),	/*7*/
			xorString(""),	/*8*/
			xorString(""),	/*9*/
			xorString(""),	/*10*/
			};
		lookupStrings = localLookupStrings;
	}

	/**
	 * Uses the same position-keyed XOR as Volume, but with its own five keys, e.g. index 6 uses
	 * 65. The result is interned.
	 */
	private static String xorString(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
				case 0: chars[i] = (char)(chars[i] ^ 109); break;
				case 1: chars[i] = (char)(chars[i] ^ 65); break;
				case 2: chars[i] = (char)(chars[i] ^ 102); break;
				case 3: chars[i] = (char)(chars[i] ^ 116); break;
				default: chars[i] = (char)(chars[i] ^ 120); break;
			}
		}

		return new String(chars).intern();
	}
}
