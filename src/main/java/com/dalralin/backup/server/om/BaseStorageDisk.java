/*
 * Describes a storage location by path, quota limit, measured usage, storage pool and cluster
 * node, keyed by a UUID. The protected UUID constructor sets the defaults: a generated ID when
 * none is given, a new Quota and zero usage. The path constructors chain through it, so a disk
 * built from a path always gets a freshly generated ID. Setters mark the object modified, except
 * setDiskUsage.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

/**
 * A physical disk, folder, partition or similar.
 */
public class BaseStorageDisk extends BaseObject {
	private static final long serialVersionUID = 1L;
	
	public StorageDiskPeer peer;

	protected UUID   storageDiskID;
	protected String path;          // Folder on disk

	protected Quota  limit;
	protected long   diskUsage;
	
	protected StoragePool storagePool;
	protected ClusterNode clusterNode;
	
	protected BaseStorageDisk(UUID storageDiskID) {
		init();

		// Generate a new ID when none is given
		if (storageDiskID == null) {
			storageDiskID = (new UUIDGenerator()).generate();
		}
		this.storageDiskID = storageDiskID;

		limit = new Quota();
		diskUsage = 0;
		
		storagePool = null;
	}
	
	public BaseStorageDisk(String path) {
		this((UUID) null);
		init();
		
		this.path = path;
	}
	
	public BaseStorageDisk(String path, Quota limit) {
		this(path);
		// Replaces the default Quota created by the UUID constructor.
		this.limit = limit;
	}
		
	private void init() {
		peer = new StorageDiskPeer();
	}
	
	protected Peer getPeer() {
		return peer;
	}
		
	public String toString() {
		// Joins path, limit and usage with colons; path must be non-null here.
		StringBuffer b = new StringBuffer(path);
		b.append(":");
		b.append(limit);
		b.append(":");
		b.append(diskUsage);
		
		return b.toString();
	}
    
	public Quota getLimit() {
		return limit;
	}

	public void setLimit(Quota limit) {
		this.limit = limit;
		setModified(true);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
		setModified(true);
	}

	public StoragePool getStoragePool() {
		return storagePool;
	}

	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
		setModified(true);
	}

	public long getDiskUsage() {
		return diskUsage;
	}

	/**
	 * Leaves the modified mark untouched, unlike the other setters here.
	 */
	public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
	}

	public UUID getStorageDiskID() {
		return storageDiskID;
	}

	protected void setStorageDiskID(UUID storageDiskID) {
		this.storageDiskID = storageDiskID;
		setModified(true);
	}

	public ClusterNode getClusterNode() {
		return clusterNode;
	}

	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
		setModified(true);
	}
}
