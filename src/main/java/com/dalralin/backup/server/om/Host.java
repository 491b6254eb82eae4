/*
 * Represents a host being backed up, which also serves as a selectable option (its ID is the value
 * and its name the label) and as a quota-limited resource. Type checks read hostType, where 0 is
 * Linux and 1 is Windows, and the four capability checks return the Linux test. Set counts, the
 * active set, usage and public-key changes go through peer clients from PeerClientFactory, and
 * local fields change only after the remote call returns. Equality and hashing use hostID alone.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.worker.ServerTaskWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.security.spec.RSAPublicKeySpec;

import org.apache.log4j.Logger;

public class Host extends BaseHost implements Option, LimitedResource
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(Host.class.getName());

	public static final String WINDOWS_HOST_TYPE_LABEL;
	public static final String LINUX_HOST_TYPE_LABEL;
	public static final String UNKNOWN_HOST_TYPE_LABEL;
	public static final String LINUX_CONTROL_PANEL_HOST_TYPE_LABEL;
	public static final String LIMITED_RESOURCE_TYPE;

	public Host(Volume volume, String hostName, int hostType, int os, Quota quota)
	{
		super(volume, hostName, hostType, os, quota);

		init();
	}

	public Host(Volume volume, String hostName, int hostType, int os, Quota quota, String licenseKey)
	{
		super(volume, hostName, hostType, os, quota, licenseKey);

		init();
	}

	public Host(Volume volume, String hostName, int os, Quota quota)
	{
		super(volume, hostName, os, quota);
		init();
	}

	public Host(Volume volume, String hostName, int os, Quota quota, String licenseKey)
	{
		super(volume, hostName, os, quota, licenseKey);
		init();
	}

	protected Host(UUID hostID)
	{
		super(hostID);
		init();
	}

	private void init()
	{

	}

	public boolean isLinuxHost()
	{
		return hostType == 0;
	}

	public boolean isWindowsHost()
	{
		return hostType == 1;
	}

	public boolean hasQuota()
	{
		// Expects quota to be non-null, and is true unless that Quota reports itself unlimited.
		return !quota.isUnlimited();
	}

	public String getHostTypeLabel()
	{
		return hostTypeToString(hostType);
	}

	public static String hostTypeToString(int hostType)
	{
		// Maps 0 to the Linux label and 1 to Windows, and anything else (such as 7) to the unknown
		// label, so the control-panel label never comes from here.
		if (hostType == 0)
		{
			return LINUX_HOST_TYPE_LABEL;
		}
		else if (hostType == 1)
		{
			return WINDOWS_HOST_TYPE_LABEL;
		}
		else
		{
			return UNKNOWN_HOST_TYPE_LABEL;
		}
	}

	public String getDiskUsageString()
	{
		return Quota.getFriendlyDiskString(diskUsage);
	}

	public boolean hasSet() throws OMException
	{
		return getSetCount() > 0;
	}

	public int getSetCount() throws OMException
	{
		int c = 0;
		try
		{
			// Fetches a one-record page only to read the total record count, so the sets
			// themselves are never loaded.
			c = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(this, 0, 1).getTotalRecordsAvailable();
		}
		catch (OMNotFoundException e)
		{
			// When no sets are found the count is zero rather than an error, so hasSet returns
			// false.
			c = 0;
		}
		return c;
	}

	public Set getActiveSet() throws OMException, OMNotFoundException
	{
		// Loads the set keyed by lastSetID when one exists, and otherwise throws the shared
		// not-found exception from Peer.
		if (hasActiveSet())
		{
			return PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(lastSetID, this);
		}
		else
		{
			throw Peer.getOMNFE();
		}

	}

	public boolean hasFinishedBackupTask()
	{
		return getLastBackupTaskFinishTime() != null;
	}

	@Override
	public String getValue()
	{
		return this.hostID.toString();
	}

	@Override
	public String getLabel()
	{
		return this.hostName;
	}

	@Override
	public boolean equals(Object obj)
	{

		// Two hosts are equal when both IDs are null or the IDs match, and names are ignored. This
		// agrees with hashCode, which returns 0 for a null ID.
		boolean bRet = false;
		if (obj == null)
			bRet = false;
		else if (obj instanceof Host == false)
			bRet = false;
		else
		{
			Host b = (Host) obj;
			if (this.getHostID() == null)
			{
				if (b.getHostID() == null)
					bRet = true;
				else
					bRet = false;
			}
			else
			{
				if (this.getHostID().equals(b.getHostID()))
					bRet = true;
			}
		}
		if (Host.logger.isDebugEnabled())
		{
			Host.logger.debug(strings[2] + obj + strings[3] + this + strings[4] + bRet);
		}
		return bRet;
	}

	@Override
	public int hashCode()
	{
		if (this.hostID == null)
		{
			return 0;
		}
		return this.hostID.hashCode();
	}

	public boolean isResizableFS()
	{
		return isLinuxHost();
	}

	public boolean isCheckableFS()
	{
		return isLinuxHost();
	}

	public boolean isRebootable()
	{
		return isLinuxHost();
	}

	public boolean isMakeSwapable()
	{
		return isLinuxHost();
	}

	@Override
	public void refresh() throws OMException, OMNotFoundException
	{
		super.refresh();
	}

	@Override
	public long getUsage()
	{
		return getDiskUsage();
	}

	@Override
	public void loadUsageAndQuota() throws ServerException
	{
		// The peer returns a Host carrying current figures, and only its usage and quota are
		// copied onto this instance.
		Host host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doLoadUsageAndQuota(this);
		this.setDiskUsage(host.getDiskUsage());
		this.setQuota(host.getQuota());
	}

	@Override
	public void updateUsage(long mod) throws ServerException
	{
		// A zero change skips the remote call. Otherwise the peer is updated first, so a thrown
		// error leaves diskUsage unchanged. For example, usage 100 with mod -30 becomes 70.
		if (mod == 0)
			return;
		PeerClientFactory.getPeerClientFactory().getHostPeerClient().doChangeUsage(this, mod);
		setDiskUsage(diskUsage + mod);
	}

	@Override
	public String getType()
	{
		return LIMITED_RESOURCE_TYPE;
	}

	@Override
	public Object getIdentifier()
	{
		return getHostID();
	}

	public void updatePublicKey(RSAPublicKeySpec publicKeySpec) throws OMException, OMNotFoundException
	{
		// The modulus, exponent and init-done flag are set before the peer call so that the update
		// it sends carries them.
		setModulus(publicKeySpec.getModulus());
		setPublicExponent(publicKeySpec.getPublicExponent().longValue());
		this.setHostInitDone(true);
		PeerClientFactory.getPeerClientFactory().getHostPeerClient().doUpdatePublicKey(this);

	}

	public void syncDiskUsageWithSets() throws ServerException
	{
		PeerClientFactory.getPeerClientFactory().getHostPeerClient().doSyncDiskUsageWithSets(this);
		// Reloading after the sync makes this object hold the usage and quota as the peer now has
		// them.
		loadUsageAndQuota();

	}

	public boolean getAdjustedValueForControlPanelModuleEnabled() throws KeyException
	{
		// True only when the host flag, the module key check and the volume flag all hold. The key
		// check is skipped when the host flag is false.
		return isControlPanelModuleEnabled()
				//check if software supports it
				&& KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)
				//check if volume supports it
				&& getVolume().isControlPanelModuleEnabled();
	}

	public String getRebootCmd()
	{
		// Non-Linux hosts get strings[0], and Linux hosts get the value held by ServerTaskWorker.
		String s = strings[0];
		if (isLinuxHost())
		{
			s = ServerTaskWorker.propertyValue;
		}
		return s;
	}

	public String getMkswapCmd()
	{
		String s = strings[0];
		if (isLinuxHost())
		{
			s = ServerTaskWorker.propertyName;
		}
		return s;
	}

	public Object[] toArray()
	{
		// Values come in this order: ID, name, type, volume ID, enabled, control-panel flag,
		// quota, usage. A null quota is written as -1, so a host with no quota and 512 used ends
		// with -1, 512.
		Object[] o = {
				getHostID().toString(),
				getHostName(),
				new Integer(getHostType()),
				getVolume().getVolumeID().toString(),
				new Boolean(isEnabled()),
				new Boolean(isControlPanelModuleEnabled()),
				getQuota() == null ? new Long(-1) : new Long(getQuota().getQuota()),
				new Long(getDiskUsage())
		};

		return o;

	}

	@Override
	public String getFriendlyName()
	{
		return getType() + strings[1] + getHostName() + "";
	}

	private static final String[] strings;

	static
	{
		UNKNOWN_HOST_TYPE_LABEL = decode("");
		LINUX_CONTROL_PANEL_HOST_TYPE_LABEL = decode("");
		WINDOWS_HOST_TYPE_LABEL = decode("");
		LIMITED_RESOURCE_TYPE = decode("");
		LINUX_HOST_TYPE_LABEL = decode("");

		String array[] = new String[5];
		array[0] = decode("");
		array[1] = decode("");
		array[2] = decode("");
		array[3] = decode("");
		array[4] = decode("");
		strings = array;
	}

	// Embedded strings are XOR-encoded with a five-value rotating key
	private static String decode(String encoded)
	{
		// This uses the same XOR scheme as Disk, with the key chosen by nested tests on index
		// modulo 5. Index 5 wraps back to the first key.
		char content[] = encoded.toCharArray();
		for (int index = 0; index < content.length; index++)
		{
			int key;
			if (index % 5 != 0)
				if (index % 5 != 1)
					if (index % 5 != 2)
						if (index % 5 != 3)
							key = 52;
						else
							key = 32;
					else
						key = 114;
				else
					key = 102;
			else
				key = 8;

			content[index] = (char) (content[index] ^ key);
		}
		return new String(content).intern();
	}

}
