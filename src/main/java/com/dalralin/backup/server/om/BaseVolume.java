/*
 * Describes a storage volume: an identifier, a name, a quota, disk usage, per-type host and add-on
 * limits, the owning storage pool and an int of flags. The public constructors chain to the
 * protected one, which sets defaults before the caller's pool, name and quota are applied.
 * Frequency flags are stored as prohibitions, so the allow methods invert their bit, and a flags
 * value of 0 permits every frequency while leaving the control panel module off. Every setter
 * except setVolumeID marks the object modified through BaseObject.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

public class BaseVolume extends BaseObject
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Default value for all four limit fields, assigned in the protected constructor.
	 */
	public static final int UNLIMITED_HOSTS = -1;
	/**
	 * decode reads no static fields, so it gives a complete result even though it runs here,
	 * during class initialization, ahead of its declaration.
	 */
	private static final String defaultVolumeName = decode("");
	
	/**
	 * No constructor assigns flags, so it keeps Java's default of 0 until setFlags or a flag
	 * setter changes it.
	 */
	public static final int CONTROL_PANEL_MODULE_ENABLED = 0x01;
	public static final int FORBID_MINUTELY_FREQ = 0x02;
	public static final int FORBID_HOURLY_FREQ = 0x04;
	public static final int FORBID_DAILY_FREQ = 0x08;
	public static final int FORBID_WEEKLY_FREQ = 0x10;
	public static final int FORBID_MONTHLY_FREQ = 0x20;	
	protected UUID volumeID;
	protected String volumeName;
	protected Quota quota;
	protected long diskUsage;
	protected int maxLinuxTypeHosts;
	protected int maxWindowsTypeHosts;
	protected int maxCdpForMySqlAddons;
	protected int maxArchivingAddons;
	protected StoragePool storagePool;
	protected int flags;
	public VolumePeer peer;

	/**
	 * A null volumeid is replaced by a generated one. diskUsage starts at 0, the quota is built
	 * from -1L, all four limits take UNLIMITED_HOSTS, and storagePool stays null until a public
	 * constructor or setStoragePool supplies one.
	 */
	protected BaseVolume(UUID volumeid) 
	{
		init();
		if(volumeid!=null)  volumeID = volumeid;
		else volumeID = (new UUIDGenerator()).generate(); 
		volumeName = defaultVolumeName;
		diskUsage = 0;
		quota = new Quota(-1L);
		maxLinuxTypeHosts = UNLIMITED_HOSTS;
		maxWindowsTypeHosts = UNLIMITED_HOSTS;
		maxCdpForMySqlAddons = UNLIMITED_HOSTS;
		maxArchivingAddons = UNLIMITED_HOSTS;
		storagePool = null;
	}

	public BaseVolume(StoragePool aStoragePool, String sVolumeName)
	{
		// The chained constructor has already run init, so this call replaces its peer with a new
		// one; pool and name then override the defaults.
		this((UUID) null);
		init();
		storagePool = aStoragePool;
		volumeName = sVolumeName;
	}
	
	public BaseVolume(StoragePool pool, String name, Quota quota)
	{
		this(pool,name);
		// Replaces the Quota built from -1L by the protected constructor; the argument is stored
		// as given, even if null.
		this.quota = quota;
	}

	private void init()
	{
		peer = new VolumePeer();
	}
	
	protected Peer getPeer()
	{
		return peer;
	}
	
	public String toString()
	{
		// Appends the identifier, name, quota, disk usage, the four limits and the storage pool's
		// identifier in that order. storagePool is dereferenced, so it must be set before this is
		// called.
		StringBuffer tempVolume = new StringBuffer(volumeID.toString());
		tempVolume.append("");
		tempVolume.append(volumeName);
		tempVolume.append("");
		tempVolume.append(quota);
		tempVolume.append("");
		tempVolume.append(diskUsage);
		tempVolume.append("");
		tempVolume.append(maxLinuxTypeHosts);
		tempVolume.append("");		
		tempVolume.append(maxWindowsTypeHosts);
		tempVolume.append("");		
		tempVolume.append(maxCdpForMySqlAddons);
		tempVolume.append("");
		tempVolume.append(maxArchivingAddons);
		tempVolume.append("");
		tempVolume.append(storagePool.getStoragePoolID());
		return tempVolume.toString();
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

	public String getVolumeName()
	{
		return volumeName;
	}

	public void setVolumeName(String volumeName)
	{
		this.volumeName = volumeName;
		setModified(true);
	}
	
	public UUID getVolumeID()
	{
		return volumeID;
	}

	/**
	 * Unlike every other setter in this class, this one does not call setModified.
	 */
	protected void setVolumeID( UUID volumeID)
	{
		this.volumeID = volumeID;
	}	
	
	public StoragePool getStoragePool()
	{
		return storagePool;
	}

	public void setStoragePool(StoragePool storagePool)
	{
		this.storagePool = storagePool;
		setModified(true);
	}

	public int getMaxLinuxTypeHosts()
	{
		return maxLinuxTypeHosts;
	}

	public void setMaxLinuxTypeHosts(int maxLinuxTypeHosts)
	{
		this.maxLinuxTypeHosts = maxLinuxTypeHosts;
		setModified(true);
	}
	
	public int getMaxWindowsTypeHosts()
	{
		return maxWindowsTypeHosts;
	}

	public void setMaxWindowsTypeHosts(int maxWindowsTypeAgents)
	{
		this.maxWindowsTypeHosts = maxWindowsTypeAgents;
		setModified(true);
	}

	public int getMaxCdpForMySqlAddons(){
		return maxCdpForMySqlAddons;
	}
	
	public void setMaxCdpForMySqlAddons(int maxCdpForMySqlAddons){
		this.maxCdpForMySqlAddons = maxCdpForMySqlAddons;
		setModified(true);
	}
	
	public int getMaxArchivingAddons(){
		return maxArchivingAddons;
	}
	
	public void setMaxArchivingAddons(int maxArchivingAddons){
		this.maxArchivingAddons = maxArchivingAddons;
		setModified(true);
	}	
	
	public int getFlags() {
		return flags;
	}

	/**
	 * Replaces every bit at once; for example 0x06 forbids minutely and hourly frequencies and
	 * leaves the control panel module disabled.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		setModified(true);
	}

	public boolean isControlPanelModuleEnabled()
	{
		boolean bActive = false; 
		bActive = Util.getBits(this.flags, CONTROL_PANEL_MODULE_ENABLED);
		return (bActive);
	}
	
	public void setControlPanelModuleEnabled( boolean bActive )
	{
		flags = Util.setBits(flags, bActive, CONTROL_PANEL_MODULE_ENABLED);
		setModified(true);
	}	

	/**
	 * Each allow method returns the negation of its FORBID bit, so with flags at 0 every frequency
	 * is allowed.
	 */
	public boolean allowMinutelyFrequency(){
		return !Util.getBits(flags, FORBID_MINUTELY_FREQ);
	}
	
	public void setAllowMinutelyFrequency(boolean allowFrequency){
		// The FORBID bit receives the inverse of allowFrequency, so allowing a frequency means
		// clearing its bit; the hourly, daily, weekly and monthly setters below work the same way.
		flags = Util.setBits(flags, !allowFrequency, FORBID_MINUTELY_FREQ);
		setModified(true);
	}
	
	public boolean allowHourlyFrequency(){
		return !Util.getBits(flags, FORBID_HOURLY_FREQ);
	}
	
	public void setAllowHourlyFrequency(boolean allowFrequency){
		flags = Util.setBits(flags, !allowFrequency, FORBID_HOURLY_FREQ);
		setModified(true);
	}
	
	public boolean allowDailyFrequency(){
		return !Util.getBits(flags, FORBID_DAILY_FREQ);
	}
	
	public void setAllowDailyFrequency(boolean allowFrequency){
		flags = Util.setBits(flags, !allowFrequency, FORBID_DAILY_FREQ);
		setModified(true);
	}
	
	public boolean allowWeeklyFrequency(){
		return !Util.getBits(flags, FORBID_WEEKLY_FREQ);
	}
	
	public void setAllowWeeklyFrequency(boolean allowFrequency){
		flags = Util.setBits(flags, !allowFrequency, FORBID_WEEKLY_FREQ);
		setModified(true);
	}
	
	public boolean allowMonthlyFrequency(){
		return !Util.getBits(flags, FORBID_MONTHLY_FREQ);
	}
	
	public void setAllowMonthlyFrequency(boolean allowFrequency){
		flags = Util.setBits(flags, !allowFrequency, FORBID_MONTHLY_FREQ);
		setModified(true);
	}

	// Reverses the XOR masking applied to the embedded strings
	private static String decode(String encoded)
	{
		// Each character is XORed with a key picked by its index modulo 5, with five keys of this
		// class's own. Because XOR with the same key is its own inverse, the cycle restores a
		// string built with it, and the result is interned.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 15;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 86;
					break;
				default:
					key = 54;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
