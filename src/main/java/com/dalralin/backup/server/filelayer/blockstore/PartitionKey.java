/*
 * Identifies a backup partition by host id, set id and device path, so it can be compared and
 * hashed by those three values. Instances are mutable through update and copyFrom, which replace
 * all three fields at once. A key should not be changed while it is held in a hash-based
 * collection, because its hash code changes with its fields.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.uuid.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PartitionKey {
	protected UUID hostId;
	protected long setId;
	protected String devicePath;
	
	public PartitionKey(UUID hostId, long setId, String devicePath) {
		this.hostId = hostId;
		this.setId = setId;
		this.devicePath = devicePath;

	}
	
	public PartitionKey(PartitionKey key)
	{
		this(key.hostId,key.setId,key.devicePath);
	}
	
	/**
	 * Each of host, backupSet and physicalDrive is dereferenced here, so none of them may be null.
	 */
	public PartitionKey(Host host, Set backupSet, Partition physicalDrive) {
		this(host.getHostID(),
			 backupSet.getSetID(),
			 physicalDrive.getDevicePath()
			);
	}
	
	public void update(UUID hostId,long setId,String devicePath)
	{
		this.hostId = hostId;
		this.setId = setId;
		this.devicePath = devicePath;
	}
	
	/**
	 * Copies only the field references, so both keys end up sharing the same UUID instance.
	 */
	public void copyFrom(PartitionKey key)
	{
		update(key.hostId,key.setId,key.devicePath);
	}

	public String getDevicePath()
	{
		return this.devicePath;
	}
	
	public UUID getHostId ()
	{
		return this.hostId;
	}
	
	public long getSetId()
	{
		return this.setId;
	}

	@Override
	public boolean equals(Object obj) {
        // The isAssignableFrom check lets a subclass instance with the same three values compare
        // equal to a plain PartitionKey.
        if(obj == null || !(PartitionKey.class.isAssignableFrom(obj.getClass())))
                return false;
        PartitionKey cObj = (PartitionKey) obj;
        return new EqualsBuilder()
                .append(this.hostId, cObj.hostId)
                .append(this.setId, cObj.setId)
                .append(this.devicePath, cObj.devicePath)
                
                .isEquals();
	}

	@Override
	public int hashCode() {
		// hostId.hashCode() is called directly, so a null hostId throws NullPointerException here,
		// while equals accepts a null hostId.
		return new HashCodeBuilder()
		.append(this.hostId.hashCode())
		.append(this.setId)
		.append(this.devicePath)
		.toHashCode();
	}

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Places strings[0] before the host id and strings[1] between each pair of fields.
        buf.append(strings[0]).append(hostId).append(strings[1]).append(setId).append(strings[1]).append(devicePath)
            .append(""); 

    
        return buf.toString();
    }
    
    private static  final String strings[];

    static  {
        String encoded[] = { "", "" };
        for (int n = 0; n < encoded.length; n++)
        {
            char chars[] = encoded[n].toCharArray();
            int index = 0;
            // each char is XOR-ed with a key picked by its index modulo 5
            while (index < chars.length)
            {
                int key;
                // Character position picks the key, for example index 7 gives 7 % 5 = 2 and so key
                // 70.
                switch(index % 5)
                {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 47;
                    break;
                }
                chars[index] = (char)(chars[index] ^ key);
                index++;
            }
            encoded[n] = (new String(chars)).intern();
        }
        strings = encoded;
    }
}
