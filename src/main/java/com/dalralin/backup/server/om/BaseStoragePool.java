/*
 * Names a storage pool and ties it to a UUID and a cluster node. The protected constructor uses
 * the given ID or generates one, and it starts with a default name that the static initializer
 * builds once through decode. The public constructor chains to it with no ID and then overwrites
 * the name. Setters mark the object modified, and toString gives the ID followed by the name.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

public class BaseStoragePool extends BaseObject {
	private static final long serialVersionUID = 1L;
	
	public StoragePoolPeer peer;

	protected String storagePoolName;
	
	protected UUID   storagePoolID;
	protected ClusterNode clusterNode;
	
	protected BaseStoragePool(UUID storagePoolID) {
		init();
		
		// Generate a new ID when none is given
		if (storagePoolID != null) {
			this.storagePoolID = storagePoolID;
		} else {
			this.storagePoolID = (new UUIDGenerator()).generate();
		}
					
		// The static initializer has finished before any instance is built, so the default name is
		// already set even though its field is declared further down.
		this.storagePoolName = BaseStoragePool.defaultStoragePoolName;
	}
	
	/**
	 * Always generates a new ID, and the default name is replaced by poolName straight away.
	 */
	public BaseStoragePool(String poolName) {
		this((UUID)null);
		this.storagePoolName = poolName;
	}
		
	private void init() {
		peer = new StoragePoolPeer();
	}
	
	protected Peer getPeer() {
		return peer;
	}
		
	public String toString() {
		StringBuffer b = new StringBuffer(storagePoolID.toString());
		b.append("");
		b.append(storagePoolName);
		
		return b.toString();
	}

    public String getStoragePoolName() {
		return storagePoolName;
	}

	public void setStoragePoolName(String poolName) {
		this.storagePoolName = poolName;
		setModified(true);
	}

	public UUID getStoragePoolID() {
		return storagePoolID;
	}

	protected void setStoragePoolID(final UUID storagePoolID) {
		this.storagePoolID = storagePoolID;
		setModified(true);
	}

	public ClusterNode getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
		setModified(true);
	}

	private final static String defaultStoragePoolName;
	
    static {
        // Runs once, at class initialization.
        defaultStoragePoolName = decode("");
    }

    // Stored strings are XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        // toCharArray gives a copy, so the argument is not changed, and the result is interned so
        // equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 127;
                break;
            case 1:
                key = 19;
                break;
            case 2:
                key = 26;
                break;
            case 3:
                key = 40;
                break;
            default:
                key = 8;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
