package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.util.Date;

public abstract class BaseHost extends BaseObject
{
	private static final long serialVersionUID = 1L;

	/** Host flags, as the peers' and filters' SQL tests them */
	public static final int ENABLED = 1;
	public static final int HAS_ACTIVE_SET = 2;
	public static final int HOST_INIT_DONE = 4;
	public static final int DELETED = 8;
	public static final int CONTROL_PANEL_MODULE_ENABLED = 32;
	public static final int MYSQL_BACKUP_MODULE_ENABLED = 64;
	public static final int ARCHIVING_MODULE_ENABLED = 128;

	public static final int HOST_TYPE_LINUX = 0;
	public static final int HOST_TYPE_WINDOWS = 1;

	protected UUID hostID;
	protected Volume volume;
	protected String hostName;
	protected long lastSetID;
	protected int hostType;
	protected Quota quota;
	protected long diskUsage;
	protected BigInteger modulus;
	protected long publicExponent;
	protected int flags;
	protected Date lastBackupTaskFinishTime;
	protected int lastBackupTaskFinishState;
	protected long lastBackupTaskTaskRunID;
	protected String description;
	protected int remotePort;
	protected int timeout;

	public HostPeer peer;

	/**
	 * Used by the peers to construct an existing host
	 */
	protected BaseHost(UUID hostID)
	{
		init();
		if (hostID != null) this.hostID = hostID;
		else this.hostID = (new UUIDGenerator()).generate();
		hostName = null;
		lastSetID = -1;
		hostType = -1;
		quota = new Quota(-1L);
		diskUsage = 0;
		modulus = BigInteger.ZERO;
		publicExponent = 0;
		flags = 0;
		lastBackupTaskFinishTime = null;
		lastBackupTaskFinishState = -1;
		lastBackupTaskTaskRunID = -1;
		description = null;
		remotePort = 0;
		timeout = 0;
		setEnabled(true);
	}

	/**
	 * New host. The os is not stored: the host table keeps the host type only.
	 */
	public BaseHost(Volume volume, String hostName, int hostType, int os, Quota quota)
	{
		this(volume, hostName, hostType, quota);
	}

	public BaseHost(Volume volume, String hostName, int hostType, int os, Quota quota, String description)
	{
		this(volume, hostName, hostType, quota, description);
	}

	public BaseHost(Volume volume, String hostName, int hostType, Quota quota)
	{
		this((UUID) null);
		this.volume = volume;
		this.hostName = hostName;
		this.hostType = hostType;
		this.quota = quota;
	}

	public BaseHost(Volume volume, String hostName, int hostType, Quota quota, String description)
	{
		this(volume, hostName, hostType, quota);
		this.description = description;
	}

	private void init()
	{
		peer = new HostPeer();
	}

	protected Peer getPeer()
	{
		if (peer == null)
		{
			peer = new HostPeer();
		}
		return peer;
	}

	public void refresh() throws OMException, OMNotFoundException
	{
		BaseHost host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(getHostID());

		this.setVolume(host.getVolume());
		this.setHostName(host.getHostName());
		this.setLastSetID(host.getLastSetID());
		this.setHostType(host.getHostType());
		this.setQuota(host.getQuota());
		this.setDiskUsage(host.getDiskUsage());
		this.setModulus(host.getModulus());
		this.setPublicExponent(host.getPublicExponent());
		this.setFlags(host.getFlags());
		this.setLastBackupTaskFinishTime(host.getLastBackupTaskFinishTime());
		this.setLastBackupTaskFinishState(host.getLastBackupTaskFinishState());
		this.setLastBackupTaskTaskRunID(host.getLastBackupTaskTaskRunID());
		this.setDescription(host.getDescription());
		this.setRemotePort(host.getRemotePort());
		this.setTimeout(host.getTimeout());
		setNew(false);
		setModified(false);
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer(String.valueOf(hostID));
		s.append(":");
		s.append(hostName);
		s.append(":");
		s.append(hostType);
		s.append(":");
		s.append(lastSetID);
		s.append(":");
		s.append(quota);
		s.append(":");
		s.append(diskUsage);
		s.append(":");
		s.append(flags);
		return s.toString();
	}

	public UUID getHostID()
	{
		return hostID;
	}

	public Volume getVolume()
	{
		return volume;
	}

	public void setVolume(Volume volume)
	{
		this.volume = volume;
		setModified(true);
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
		setModified(true);
	}

	public long getLastSetID()
	{
		return lastSetID;
	}

	public void setLastSetID(long lastSetID)
	{
		this.lastSetID = lastSetID;
		setModified(true);
	}

	/**
	 * @return the ID of the host's active disk safe, -1 when it has none
	 */
	public long getActiveSetID()
	{
		return hasActiveSet() ? lastSetID : -1;
	}

	public int getHostType()
	{
		return hostType;
	}

	public void setHostType(int hostType)
	{
		this.hostType = hostType;
		setModified(true);
	}

	public static boolean isHostTypeValid(int hostType)
	{
		return hostType == HOST_TYPE_LINUX || hostType == HOST_TYPE_WINDOWS;
	}

	public Quota getQuota()
	{
		return quota;
	}

	public void setQuota(Quota quota)
	{
		this.quota = quota;
		setModified(true);
	}

	public long getDiskUsage()
	{
		return diskUsage;
	}

	public void setDiskUsage(long diskUsage)
	{
		this.diskUsage = diskUsage;
		setModified(true);
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	public void setModulus(BigInteger modulus)
	{
		this.modulus = modulus;
		setModified(true);
	}

	public long getPublicExponent()
	{
		return publicExponent;
	}

	public void setPublicExponent(long publicExponent)
	{
		this.publicExponent = publicExponent;
		setModified(true);
	}

	public boolean hasPublicKey()
	{
		return modulus != null && modulus.signum() != 0 && publicExponent != 0;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
		setModified(true);
	}

	public Date getLastBackupTaskFinishTime()
	{
		return lastBackupTaskFinishTime;
	}

	public void setLastBackupTaskFinishTime(Date lastBackupTaskFinishTime)
	{
		this.lastBackupTaskFinishTime = lastBackupTaskFinishTime;
		setModified(true);
	}

	public int getLastBackupTaskFinishState()
	{
		return lastBackupTaskFinishState;
	}

	public void setLastBackupTaskFinishState(int lastBackupTaskFinishState)
	{
		this.lastBackupTaskFinishState = lastBackupTaskFinishState;
		setModified(true);
	}

	public long getLastBackupTaskTaskRunID()
	{
		return lastBackupTaskTaskRunID;
	}

	public void setLastBackupTaskTaskRunID(long lastBackupTaskTaskRunID)
	{
		this.lastBackupTaskTaskRunID = lastBackupTaskTaskRunID;
		setModified(true);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
		setModified(true);
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
		setModified(true);
	}

	/**
	 * @return the agent timeout in seconds, 0 for the system default
	 */
	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
		setModified(true);
	}

	public int getTimeoutInMillis()
	{
		return timeout * 1000;
	}

	public boolean isEnabled()
	{
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean enabled)
	{
		flags = Util.setBits(flags, enabled, ENABLED);
		setModified(true);
	}

	public boolean hasActiveSet()
	{
		return Util.getBits(flags, HAS_ACTIVE_SET);
	}

	public void setHasActiveSet(boolean hasActiveSet)
	{
		flags = Util.setBits(flags, hasActiveSet, HAS_ACTIVE_SET);
		setModified(true);
	}

	public boolean isHostInitDone()
	{
		return Util.getBits(flags, HOST_INIT_DONE);
	}

	public void setHostInitDone(boolean hostInitDone)
	{
		flags = Util.setBits(flags, hostInitDone, HOST_INIT_DONE);
		setModified(true);
	}

	public boolean isDeleted()
	{
		return Util.getBits(flags, DELETED);
	}

	public void setDeleted(boolean deleted)
	{
		flags = Util.setBits(flags, deleted, DELETED);
		setModified(true);
	}

	public boolean isControlPanelModuleEnabled()
	{
		return Util.getBits(flags, CONTROL_PANEL_MODULE_ENABLED);
	}

	public void setControlPanelModuleEnabled(boolean enabled)
	{
		flags = Util.setBits(flags, enabled, CONTROL_PANEL_MODULE_ENABLED);
		setModified(true);
	}

	public boolean isMySQLBackupModuleEnabled()
	{
		return Util.getBits(flags, MYSQL_BACKUP_MODULE_ENABLED);
	}

	public void setMySQLBackupModuleEnabled(boolean enabled)
	{
		flags = Util.setBits(flags, enabled, MYSQL_BACKUP_MODULE_ENABLED);
		setModified(true);
	}

	public boolean isArchivingModuleEnabled()
	{
		return Util.getBits(flags, ARCHIVING_MODULE_ENABLED);
	}
}
