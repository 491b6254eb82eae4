/*
 * Implements the remote calls that administer backup volumes: creating, renaming, reading and
 * deleting them, setting host limits, quota, storage pool, schedule frequencies and the
 * control-panel flag, and granting or revoking user access. Most calls follow the same path: check
 * the caller with requireSuperUser or requireCanUseVolume, load the target into the inherited
 * volume or storagePool field, change it, then persist it through storeVolume. Those fields are
 * instance state shared between calls, so public methods load what they need before using it, and
 * requireCanUseVolume must run only after volume is set. Setters return the value they replaced.
 * Persistence failures are mostly rethrown as ServerException.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class VolumeApi
  extends BaseApi
{
  private static Logger logger = Logger.getLogger(VolumeApi.class.getName());
  
  /**
   * Returns the new volume's ID as a string. The name must be non-blank and unused, and the quota
   * must pass validateQuota before anything is created.
   */
  public String addVolume(String volumeName, String spId, int maxUnixHosts, int maxWindowsHosts, double quota)
    throws ServerException
  {
    requireSuperUser();
    validateVolumeName(volumeName, true);
    validateQuota(quota);
    
    // A null or whitespace-only spId creates the volume with no storage pool. Any other value must
    // parse as a UUID of an existing pool, or loadStoragePool throws.
    if ((spId == null) || (spId.trim().length() == 0))
    {
      this.storagePool = null;
    }
    else
    {
      loadStoragePool(spId);
    }
    // The cast to long drops the fraction, so a quota of 2.9 is stored as 2 and the allowed -1.0
    // becomes -1.
    this.volume = new Volume(this.storagePool, volumeName, new Quota(new Long((long)quota).longValue()));
    this.volume.setMaxLinuxTypeHosts(normalizeMaxHosts(maxUnixHosts));
    this.volume.setMaxWindowsTypeHosts(normalizeMaxHosts(maxWindowsHosts));
    storeVolume(this.volume);
    
    return this.volume.getVolumeID().toString();
  }
  
  /**
   * Refuses to delete while any host still counts against the volume. Permission rows are removed
   * before the volume itself. A not-found result from the peer clients is swallowed, so the given
   * ID is still returned.
   */
  public String deleteVolume(String volumeID)
    throws ServerException
  {
    requireSuperUser();
    loadVolume(volumeID);
    try
    {
      if (PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolume(this.volume) > 0) {
        throw new ServerException(decodedStrings[2]);
      }
      removeAllUserVolumePermissions(this.volume);
      PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doDelete(this.volume);
    }
    catch (OMException e)
    {
      throw new ServerException(decodedStrings[1] + this.volume.getVolumeName() + decodedStrings[0]);
    }
    catch (OMNotFoundException e) {}
    return volumeID;
  }
  
  /**
   * Always returns 1 once addUserVolumePermissions succeeds, including when the user is a super
   * user and no row is written.
   */
  public int addUser(String volumeID, String userID)
    throws ServerException
  {
    requireSuperUser();
    loadVolume(volumeID);
    addUserVolumePermissions(getUserByID(userID), this.volume);
    return 1;
  }
  
  /**
   * Returns 1 even when the user had no permission row, because removeUserVolumePermissions
   * ignores a missing row.
   */
  public int removeUser(String volumeID, String userID)
    throws ServerException
  {
    requireSuperUser();
    loadVolume(volumeID);
    removeUserVolumePermissions(getUserByID(userID), this.volume);
    return 1;
  }
  
  /**
   * Super users get the ID of every volume, ordered by name. Other users get only the volumes tied
   * to them through doGetAllByUser.
   */
  public String[] getVolumeIds()
    throws ServerException, OMNotFoundException
  {
    Records vols = null;
    try
    {
      if (this.user.isSuperUser())
      {
        // Offset 0 with Integer.MAX_VALUE as the limit fetches all rows in one page.
        vols = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllOrderByName(0, 2147483647);
      }
      else
      {
        vols = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllByUser(this.user, 0, 2147483647);
      }
      // The array is sized from the result set, so an empty result gives an empty array rather
      // than null.
      String[] volIDs = new String[vols.size()];
      int i = 0;
      Iterator it = vols.iterator();
      while (it.hasNext())
      {
        Volume vol = (Volume)it.next();
        volIDs[(i++)] = vol.getVolumeID().toString();
      }
      return volIDs;
    }
    catch (OMNotFoundException e)
    {
      throw new OMNotFoundException(decodedStrings[13], e);
    }
    catch (OMException e)
    {
      throw new ServerException(decodedStrings[14] + getMessage(e), e);
    }
  }
  
  public Object[] getVolume(String volumeID)
    throws ServerException
  {
    // The volume must be loaded before requireCanUseVolume, which reads this.volume.
    loadVolume(volumeID);
    requireCanUseVolume();
    return this.volume.toArray();
  }
  
  public Object[] getVolumeByName(String volumeName)
    throws ServerException
  {
    try
    {
      // Sets this.volume directly instead of calling loadVolume, so the access check below applies
      // to the volume found by name.
      this.volume = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumeName(volumeName);
    }
    catch (OMNotFoundException e)
    {
      throw new OMNotFoundException(decodedStrings[8], e);
    }
    catch (OMException e)
    {
      throw new ServerException(decodedStrings[9] + getMessage(e), e);
    }
    requireCanUseVolume();
    return this.volume.toArray();
  }
  
  public String setVolumeName(String volumeID, String newName)
    throws ServerException
  {
    if (logger.isDebugEnabled()) {
      logger.debug(decodedStrings[5] + volumeID + decodedStrings[3] + newName + decodedStrings[4]);
    }
    requireSuperUser();
    loadVolume(volumeID);
    String oldName = this.volume.getVolumeName();
    // The duplicate check is skipped when the name is unchanged. Otherwise the volume's own
    // current name would be found and rejected as a duplicate.
    boolean wasNameChanged = !oldName.equals(newName);
    validateVolumeName(newName, wasNameChanged);
    this.volume.setVolumeName(newName);
    storeVolume(this.volume);
    if (logger.isDebugEnabled()) {
      logger.debug(decodedStrings[6] + this.volume.getVolumeName() + decodedStrings[4]);
    }
    // Returns the name before the change. When the name is unchanged, this equals newName.
    return oldName;
  }
  
  public int setMaxLinuxHosts(String volumeID, int maxMachines)
    throws ServerException
  {
    requireSuperUser();
    loadVolume(volumeID);
    requireSuperUser();
    int oldMax = this.volume.getMaxLinuxTypeHosts();
    // Any negative input is stored as -1. For example, -5 becomes -1, while 0 and 7 are kept as
    // given.
    maxMachines = normalizeMaxHosts(maxMachines);
    this.volume.setMaxLinuxTypeHosts(maxMachines);
    storeVolume(this.volume);
    return oldMax;
  }
  
  public int setMaxWindowsHosts(String volumeID, int maxMachines)
    throws ServerException
  {
    requireSuperUser();
    loadVolume(volumeID);
    int oldMax = this.volume.getMaxWindowsTypeHosts();
    maxMachines = normalizeMaxHosts(maxMachines);
    this.volume.setMaxWindowsTypeHosts(maxMachines);
    storeVolume(this.volume);
    return oldMax;
  }
  
  public int setMaxCdpForMySqlAddons(String volumeID, int maxMachines)
    throws ServerException
  {
    requireSuperUser();
    loadVolume(volumeID);
    requireSuperUser();
    int oldMax = this.volume.getMaxCdpForMySqlAddons();
    maxMachines = normalizeMaxHosts(maxMachines);
    this.volume.setMaxCdpForMySqlAddons(maxMachines);
    storeVolume(this.volume);
    return oldMax;
  }
  
  /**
   * Turning the module on requires the key check to report the module enabled, and a KeyException
   * fails the call. Turning it off skips the key check. Returns the previous flag.
   */
  public boolean setControlPanelModuleEnabled(String volumeID, boolean enabled)
    throws ServerException
  {
    loadVolume(volumeID);
    requireSuperUser();
    if (enabled) {
      try
      {
        if (!KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)) {
          throw new ServerException(decodedStrings[18]);
        }
      }
      catch (KeyException e)
      {
        throw new ServerException(decodedStrings[19]);
      }
    }
    boolean oldValue = this.volume.isControlPanelModuleEnabled();
    this.volume.setControlPanelModuleEnabled(enabled);
    storeVolume(this.volume);
    return oldValue;
  }
  
  /**
   * Despite the name, changes nothing. It returns the volume's current allowed frequencies as an
   * object array for the remote caller.
   */
  public Object[] setAllowedScheduleFrequencies(String volumeID)
    throws ServerException
  {
    loadVolume(volumeID);
    requireSuperUser();
    
    return TypeUtil.toObjectArray(this.volume.getAllowedScheduleFrequenciesAsArray());
  }
  
  public Object[] setAllowedScheduleFrequencies(String volumeID, boolean minute, boolean hour, boolean day, boolean week, boolean month)
    throws ServerException
  {
    loadVolume(volumeID);
    requireSuperUser();
    
    // Captured before the five setters run, so the caller receives the frequencies as they were
    // before this update.
    int[] freqs = this.volume.getAllowedScheduleFrequenciesAsArray();
    
    this.volume.setAllowMinutelyFrequency(minute);
    this.volume.setAllowHourlyFrequency(hour);
    this.volume.setAllowDailyFrequency(day);
    this.volume.setAllowWeeklyFrequency(week);
    this.volume.setAllowMonthlyFrequency(month);
    storeVolume(this.volume);
    
    return TypeUtil.toObjectArray(freqs);
  }
  
  /**
   * The quota is validated before the volume is loaded, so a bad quota fails without touching
   * storage. Returns the old quota as a long.
   */
  public long setQuota(String volumeID, double quotaInMB)
    throws ServerException
  {
    requireSuperUser();
    validateQuota(quotaInMB);
    loadVolume(volumeID);
    long oldQuota = this.volume.getQuota().getQuota();
    this.volume.setQuota(new Quota(new Long((long)quotaInMB).longValue()));
    storeVolume(this.volume);
    return oldQuota;
  }
  
  /**
   * Unlike addVolume, spId here must name an existing pool; a blank value fails in
   * getStoragePoolByID.
   */
  public String setStoragePool(String volumeID, String spId)
    throws ServerException
  {
    requireSuperUser();
    loadVolume(volumeID);
    loadStoragePool(spId);
    StoragePool oldSP = this.volume.getStoragePool();
    // Hosts are counted only when the pool actually changes and the host check is not bypassed.
    // Reassigning the same pool never needs the count.
    if (((oldSP == null) || (!oldSP.equals(this.storagePool))) && 
      (!BUServer.isHostCheckBypassed())) {
      try
      {
        // A not-found result from the count is treated as zero hosts and lets the change proceed.
        // Other lookup errors abort the change.
        if (PeerClientFactory.getPeerClientFactory().getHostPeerClient().doCountHostsByVolume(this.volume) > 0) {
          throw new ServerException(decodedStrings[24]);
        }
      }
      catch (OMNotFoundException localOMNotFoundException) {}catch (OMException e)
      {
        throw new ServerException(decodedStrings[25], e);
      }
    }
    this.volume.setStoragePool(this.storagePool);
    storeVolume(this.volume);
    // An empty string signals that the volume previously had no pool. Otherwise the old pool's ID
    // is returned.
    if (oldSP == null) {
      return "";
    }
    return oldSP.getStoragePoolID().toString();
  }
  
  /**
   * Keeps zero and positive limits unchanged and maps every negative value to the single value -1.
   */
  protected int normalizeMaxHosts(int maxMachines)
  {
    if (maxMachines < 0)
    {
      if (logger.isDebugEnabled()) {
        logger.debug(decodedStrings[30]);
      }
      maxMachines = -1;
    }
    return maxMachines;
  }
  
  /**
   * Saves the volume and wraps any OMException in a ServerException that carries the message and
   * the original cause.
   */
  protected void storeVolume(Volume vol)
    throws ServerException
  {
    try
    {
      vol.save();
    }
    catch (OMException e)
    {
      throw new ServerException(decodedStrings[27] + getMessage(e), e);
    }
  }
  
  protected void addUserVolumePermissions(User user, Volume vol)
    throws ServerException
  {
    // Super users get no permission row, so granting them access is a no-op.
    if (user.isSuperUser()) {
      return;
    }
    UserVolumePermissions uvs = null;
    try
    {
      try
      {
        // An existing row is loaded and saved again. Only when none exists is a new one built, so
        // repeated grants do not add a second row.
        uvs = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doGetByPK(user.getUserID(), vol.getVolumeID());
      }
      catch (OMNotFoundException e)
      {
        uvs = new UserVolumePermissions(user, vol);
      }
      uvs.save();
    }
    catch (OMException e)
    {
      throw new ServerException(decodedStrings[16] + user.getUsername() + decodedStrings[15] + vol.getVolumeName() + decodedStrings[12] + getMessage(e), e);
    }
  }
  
  protected void removeUserVolumePermissions(User user, Volume vol)
    throws ServerException
  {
    try
    {
      // Looks up the row by user and volume keys, then deletes it. A missing row ends the call
      // quietly.
      UserVolumePermissions uvs = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doGetByPK(user.getUserID(), vol.getVolumeID());
      PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doDelete(uvs);
    }
    catch (OMNotFoundException localOMNotFoundException) {}catch (OMException e)
    {
      throw new ServerException(decodedStrings[10] + user.getUsername() + decodedStrings[11] + vol.getVolumeName() + decodedStrings[12] + getMessage(e), e);
    }
  }
  
  /**
   * Returns the number of rows deleted. deleteVolume ignores this count.
   */
  protected int removeAllUserVolumePermissions(Volume vol)
    throws ServerException
  {
    try
    {
      return PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doDeleteAllByVolume(vol.getVolumeID());
    }
    catch (OMException e)
    {
      throw new ServerException(decodedStrings[31] + vol.getVolumeName() + decodedStrings[12] + getMessage(e), e);
    }
  }
  
  protected void validateVolumeName(String volumeName, boolean checkIfDuplicate)
    throws ServerException
  {
    // Rejects names that are empty or only whitespace. A null name fails at trim() with a
    // NullPointerException, so callers must pass a string.
    if (volumeName.trim().length() == 0) {
      throw new ServerException(decodedStrings[28]);
    }
    // Duplicates are checked only when asked. setVolumeName passes false when the name is
    // unchanged.
    if ((checkIfDuplicate) && (isDuplicateVolumeName(volumeName))) {
      throw new ServerException(decodedStrings[29]);
    }
  }
  
  protected void validateQuota(double quota)
    throws ServerException
  {
    // Zero and positive quotas pass, and -1 is the only negative value accepted. For example, -1.0
    // passes but -0.5 and -2 fail.
    if ((quota < 0.0D) && (quota != -1.0D)) {
      throw new ServerException(decodedStrings[26]);
    }
  }
  
  /**
   * Detects a duplicate by trying a lookup by name. A not-found result means the name is free, a
   * found volume means it is taken, and any other lookup error becomes a ServerException.
   */
  protected boolean isDuplicateVolumeName(String volumeName)
    throws ServerException
  {
    try
    {
      PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetByVolumeName(volumeName);
    }
    catch (OMNotFoundException e)
    {
      return false;
    }
    catch (OMException e)
    {
      throw new ServerException(decodedStrings[32] + getMessage(e));
    }
    return true;
  }
  
  protected void requireSuperUser()
    throws ServerException
  {
    if (!this.user.isSuperUser()) {
      throw new ServerException("" + this.user.getUsername() + decodedStrings[7]);
    }
  }
  
  /**
   * Requires this.volume to be set by an earlier load. The error text names both the user and the
   * volume.
   */
  protected void requireCanUseVolume()
    throws ServerException
  {
    if (!this.user.canUseVolume(this.volume)) {
      throw new ServerException("" + this.user.getUsername() + decodedStrings[17] + this.volume.getVolumeName() + decodedStrings[0]);
    }
  }
  
  @Override
  protected void loadStoragePool(String spID)
    throws ServerException
  {
    this.storagePool = getStoragePoolByID(spID);
  }
  
  /**
   * Malformed IDs, missing pools and lookup failures each raise a ServerException with a distinct
   * message. Only the general OMException case keeps the original cause.
   */
  protected StoragePool getStoragePoolByID(String spID)
    throws ServerException
  {
    StoragePool sp = null;
    try
    {
      UUID uuid = new UUID(spID);
      sp = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient().doGetByPK(uuid);
      if (sp == null) {
        throw new ServerException(decodedStrings[20]);
      }
    }
    catch (UUIDFormatException e)
    {
      throw new ServerException(decodedStrings[22]);
    }
    catch (OMNotFoundException e)
    {
      throw new ServerException(decodedStrings[21]);
    }
    catch (OMException e)
    {
      throw new ServerException(decodedStrings[23], e);
    }
    return sp;
  }
  
  /**
   * Message texts shared by the exceptions and debug lines above, which pick entries by fixed
   * index.
   */
  private static final String[] decodedStrings;
  
  // Message texts, decoded once from their obfuscated form
  static
  {
    // Sized to 33 to cover indexes 0 through 32, the range the methods above use.
    String[] strings = new String[33];
    for (int index = 0; index < strings.length; index++) {
      strings[index] = decode("");
    }
    decodedStrings = strings;
  }
  
  // XORs each character with a repeating five-character key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int pos = 0; pos < chars.length; pos++)
    {
      int keyChar;
      switch (pos % 5) {
      case 0:
        keyChar = 'H';
        break;
      case 1:
        keyChar = '\\';
        break;
      case 2:
        keyChar = '~';
        break;
      case 3:
        keyChar = '\006';
        break;
      default:
        keyChar = 'k';
      }
      chars[pos] = (char)(chars[pos] ^ keyChar);
    }
    // Interning makes equal message texts share a single String instance.
    return new String(chars).intern();
  }
}
