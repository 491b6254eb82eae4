/*
 * Identifies one cached partition layer by host id, set id and device path. It gives the value
 * equality, hash code and ordering needed to use it as a map key. The fields can be replaced with
 * set(), so a key must not be changed while it is stored in a map.
 */
package com.dalralin.backup.server.filelayer.cache3;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.uuid.UUID;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CacheKey implements Comparable {
	protected UUID hostId;
	protected long setId;
	protected String devicePath;

	// string constants are stored XOR-masked and unmasked at class load
	private static final String[] TEXT = { decode(""), decode("") };

	/**
	 * Unmasks constants with a per-position XOR, using the mask at index modulo 5.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 73;
				break;
			case 1:
				mask = 42;
				break;
			case 2:
				mask = 11;
				break;
			case 3:
				mask = 4;
				break;
			default:
				mask = 94;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public CacheKey(UUID hostId, long setId, String devicePath) {
		this.hostId = hostId;
		this.setId = setId;
		this.devicePath = devicePath;
	}

	public CacheKey(CacheKey key) {
		this(key.hostId, key.setId, key.devicePath);
	}

	/**
	 * Builds the key from the model objects' host id, set id and partition device path.
	 */
	public CacheKey(Host host, Set set, Partition part) {
		this(host.getHostID(), set.getSetID(), part.getDevicePath());
	}

	/**
	 * Changes the key in place. Doing this to a key already used in a HashMap changes its hash and
	 * makes the entry unreachable.
	 */
	public void set(UUID hostId, long setId, String devicePath) {
		this.hostId = hostId;
		this.setId = setId;
		this.devicePath = devicePath;
	}

	public void set(CacheKey k) {
		set(k.hostId, k.setId, k.devicePath);
	}

	public String getDevicePath() {
		return devicePath;
	}

	public UUID getHostId() {
		return hostId;
	}

	public long getSetId() {
		return setId;
	}

	/**
	 * Orders by hostId first, then setId, then devicePath, and stops at the first field that
	 * differs.
	 */
	public int compareTo(Object o) {
		CacheKey obj = (CacheKey) o;
		CompareToBuilder builder = new CompareToBuilder();
		return builder.append(this.hostId, obj.hostId).append(this.setId, obj.setId).append(this.devicePath, obj.devicePath).toComparison();
	}

	/**
	 * Accepts CacheKey and any subclass, and compares the same three fields that compareTo and
	 * hashCode use.
	 */
	public boolean equals(Object o) {

		if (o == null)
			return false;
		else if (CacheKey.class.isAssignableFrom(o.getClass())) {
			CacheKey obj = (CacheKey) o;
			return (new EqualsBuilder().append(this.hostId, obj.hostId).append(this.setId, obj.setId)
					.append(this.devicePath, obj.devicePath).isEquals());
		} else {
			return false;
		}
	}

	/**
	 * Calls hostId.hashCode() directly, so the key must have a non-null hostId to be hashed.
	 */
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();

		return builder.append(hostId.hashCode()).append(setId).append(devicePath).toHashCode();
	}

	/**
	 * Writes hostId, setId and devicePath with the TEXT[1] prefix first and the TEXT[0] separator
	 * between fields.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(TEXT[1]);
		buff.append(this.hostId);
		buff.append(TEXT[0]);
		buff.append(this.setId);
		buff.append(TEXT[0]);
		buff.append(this.devicePath);
		buff.append("");
		return buff.toString();
	}

}
