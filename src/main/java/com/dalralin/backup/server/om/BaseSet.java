/*
 * Holds one backup set's settings and state: owning host, compression and encryption parameters,
 * creation time, disk usage, storage disk, free-space limit and a flags word. It moves that state
 * to and from storage through the set peer client obtained from PeerClientFactory. A new set takes
 * the ID after its host's last set ID, while the protected ID constructor builds a shell whose
 * other fields are filled in afterwards. Every setter marks the object modified. save hands the
 * object to the peer client and then clears the new and modified marks, and refresh copies each
 * field from a freshly fetched copy back through those setters.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.util.Date;

public class BaseSet extends BaseObject {
	private static final long serialVersionUID = 1L;
	
	/**
	 * A new set keeps this in diskUsage until a real figure is set.
	 */
	public final static int DISK_USAGE_UNKNOWN = -1;
	public final static double UNLIMITED_FREE_SPACE = -1.0;
	
	public final static int ENCRYPT_INIT_DONE = 0x1;	// Flag bit set once encryption init is done
    /**
     * Bit mask within flags, separate from ENCRYPT_INIT_DONE; for example, flags 0x9 has both bits
     * set (0x1 | 0x8).
     */
    public final static int DELETED = 0x8;
        
	public SetPeer peer;
	
	// Our state
	protected long setID;
	protected Host host;
    protected int compressionType;
    protected int compressionLevel;
    protected int encryptionType;
    protected int encryptionKeySize;
	protected Date timeSetCreated;
    protected long diskUsage;
    protected StorageDisk storageDisk;
    protected double maxFreeSpace = UNLIMITED_FREE_SPACE;   // -1 means unlimited

    protected int flags;
	
	/**
	 * Used by peers to construct an existing set
	 * @param setID
	 */
	protected BaseSet(final long setID) {
		// init runs first so flags starts at 0; diskUsage stays at the Java default 0 and host
		// stays null until they are set.
		init();
		
		this.setID = setID;
		storageDisk = null;
        maxFreeSpace = UNLIMITED_FREE_SPACE; 
	}
	
	/**
	 * Used to construct a new set
	 * @param host
	 * @param compressionType
	 * @param compressionLevel
	 * @param encryptionType
	 * @param encryptionKeySize
	 */
	public BaseSet(final Host host,
			final int compressionType,
			final int compressionLevel,
			final int encryptionType,
			final int encryptionKeySize) {
		// The set ID we assign is the one after the host's last set ID
		this.setID = host.getLastSetID()+1;
		// init only touches peer and flags, so the ID assigned just above survives it; host must
		// be non-null for that step, and a host whose last set ID is 41 gives this set the ID 42.
		init();
		
		this.host = host;

		this.compressionType = compressionType;
		this.compressionLevel = compressionLevel;
		
		this.encryptionType = encryptionType;
		this.encryptionKeySize = encryptionKeySize;
		
		// The creation time comes from the clock at construction, and disk usage starts as
		// DISK_USAGE_UNKNOWN rather than 0.
		timeSetCreated = new Date();
        	diskUsage = DISK_USAGE_UNKNOWN;

        	storageDisk = null;
            maxFreeSpace = UNLIMITED_FREE_SPACE; 
	}

    /**
     * Reload the set's values through the set peer client
     * @throws OMException
     * @throws OMNotFoundException
     */
    public void refresh() throws OMException, OMNotFoundException {
    	// Looks the set up again by its current ID and host; an OMNotFoundException reaches the
    	// caller before any field here changes.
    	BaseSet bs = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(getSetID(), getHost());
    	
    	// Each value is copied through a setter, so the modified mark is true after a refresh even
    	// though the values now match the fetched copy.
    	this.setCompressionLevel(bs.getCompressionLevel());
    	this.setCompressionType(bs.getCompressionType());
    	this.setDiskUsage(bs.getDiskUsage());
    	this.setEncryptionKeySize(bs.getEncryptionKeySize());
    	this.setEncryptionType(bs.getEncryptionType());
    	this.setFlags(bs.getFlags());
    	this.setHost(bs.getHost());
    	this.setMaxFreeSpace(bs.getMaxFreeSpace());
    	this.setSetID(bs.getSetID());
    	this.setStorageDisk(bs.getStorageDisk());
    	this.setTimeSetCreated(bs.getTimeSetCreated());
    		
        return;
    }
	
	/**
	 * Save ourselves
	 * 
	 * @throws OMException
	 */
	public synchronized void save() throws OMException {
		// If doSave throws, the new and modified marks keep their values, so a later save sends
		// the same state again.
		PeerClientFactory.getPeerClientFactory().getSetPeerClient().doSave(this);
		
		setNew(false);
		setModified(false);
			
		return;
	}
	
	protected Peer getPeer() {
		return peer;
	}
	
	/*
	 * Init our local values
	 */
	private void init() {
		peer = new SetPeer();
		flags = 0;
	}
	
	public String toString() {
		// Builds colon-separated fields in declaration order; the storage disk field is left out
		// when no disk is set, so the field count varies, and host and timeSetCreated must be
		// non-null here.
		StringBuffer b = new StringBuffer(Long.toString(setID));
		b.append(":");
		b.append(host.toString());
		b.append(":");
		b.append(Integer.toString(compressionType));
		b.append(":");
		b.append(Integer.toString(compressionLevel));
		b.append(":");
		b.append(Integer.toString(encryptionType));
		b.append(":");
		b.append(Integer.toString(encryptionKeySize));
		b.append(":");
		b.append(timeSetCreated.toString());
		b.append(":");
		b.append(Long.toString(diskUsage));
		if (storageDisk != null) {
			b.append(":");
			b.append(storageDisk.toString());
		}
		b.append(":");
		b.append(Integer.toString(flags));
		return b.toString();
	}

	protected void setTimeSetCreated(Date timeSetCreated) {
		this.timeSetCreated = timeSetCreated;
		setModified(true);
	}

	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
		setModified(true);
	}

	public int getCompressionType() {
		return compressionType;
	}

	public void setCompressionType(int compressionType) {
		this.compressionType = compressionType;
		setModified(true);
	}

	public int getEncryptionKeySize() {
		return encryptionKeySize;
	}

	public void setEncryptionKeySize(int encryptionKeySize) {
		this.encryptionKeySize = encryptionKeySize;
		setModified(true);
	}

	public int getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(int encryptionType) {
		this.encryptionType = encryptionType;
		setModified(true);
	}

	public Host getHost() {
		return host;
	}

	protected void setHost(Host host) {
		this.host = host;
		setModified(true);
	}

	public long getSetID() {
		return setID;
	}

	protected void setSetID(long setID) {
		this.setID = setID;
		setModified(true);
	}

	public Date getTimeSetCreated() {
		return timeSetCreated;
	}

	public long getDiskUsage() {
		return diskUsage;
	}

    public void setDiskUsage(long diskUsage) {
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public StorageDisk getStorageDisk() {
		return(storageDisk);
    }

    public void setStorageDisk(StorageDisk d) {
    	storageDisk = d;
    	setModified(true);
    }

    protected int getMaxIncrementals() {
    	return(-1);
    }

	public int getFlags() {
		return flags;
	}

	/**
	 * Replaces the whole word, so both the ENCRYPT_INIT_DONE and the DELETED bit take their values
	 * from the argument.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}
	
	public boolean isEncryptInitDoneFinished() {
		return Util.getBits(flags, ENCRYPT_INIT_DONE);
	}
	
	public void setEncryptInitDone(boolean flag) {
		// Only the ENCRYPT_INIT_DONE mask is passed to Util.setBits, and its return value becomes
		// the new flags word.
		flags = Util.setBits(flags, flag, ENCRYPT_INIT_DONE);
		setModified(true);
	}

    public double getMaxFreeSpace() {
        return(maxFreeSpace); 
    }

    /**
     * Pass UNLIMITED_FREE_SPACE (-1.0) for no limit.
     */
    public void setMaxFreeSpace(double maxFreeSpace) {
        this.maxFreeSpace = maxFreeSpace;
        setModified(true);
    }

    /*************************************************************
     * Get boolean "deleted".
     * @return whether the deleted flag is set
     */
    public boolean isDeleted() {
        return Util.getBits(flags, DELETED);
    }

    /*************************************************************
     * Set boolean "deleted".
     * @param deleted the flag value to set
     */
    public void setDeleted(boolean deleted) {
        flags = Util.setBits(flags, deleted, DELETED);
        setModified(true);
    }
}
