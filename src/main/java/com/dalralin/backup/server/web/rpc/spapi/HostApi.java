/*
 * Exposes host management as remote calls: creating hosts on a volume, deleting them, granting or
 * removing per-user host permissions, and reading or changing single host settings such as name,
 * description, type, quota, port, timeout and add-on flags. Most calls first load the target into
 * the inherited host field, then check the caller with requireAdmin or a quota permission, then
 * change the host and pass it through storeHost, which applies volume-capacity, MySQL add-on and
 * key-check client checks. Name and description uniqueness is checked against both fields of other
 * hosts. Error texts are assembled from the strings table built in the static block.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.keycheck.client.LicenseFeatureExceededException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteHostTask;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.web.archiverun.TaskFactory;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Works on the inherited user, host and volume fields, so a call's result depends on what
 * loadHost, loadVolume or a lookup left there; methods that read this.host must run after it is
 * set.
 */
public class HostApi
  extends BaseApi
{
  /**
   * Used only when the log-cleanup task for a new host fails to save, so that failure is logged
   * instead of aborting host creation.
   */
  private static Logger logger = Logger.getLogger(HostApi.class.getName());
  
  /**
   * Checks run before anything is created: add-host right, non-blank and unique name, valid type,
   * unique description, and a quota that is either non-negative or exactly -1.
   */
  public String addHostWithDescription(String hostName, String description, int hostType, String volumeId, boolean enableQuota, double quotaAmount)
    throws ServerException
  {
    requireCanAddHost();
    
    validateHostName(hostName, true);
    validateHostType(hostType);
    validateDescription(description);
    validateQuota(quotaAmount);
    
    // loadVolume sets this.volume, which both the canUseVolume check and storeHost's volume-full
    // check read.
    loadVolume(volumeId);
    if (!this.user.canUseVolume(this.volume)) {
      throw new ServerException(this.user.getUsername() + strings[52] + this.volume.getVolumeName() + strings[32]);
    }
    // The double quota is cast to long, so fractions are truncated: 1536.9 becomes 1536; when
    // enableQuota is false the quota argument is ignored and a default Quota is used.
    this.host = new Host(this.volume, hostName, hostType, enableQuota ? new Quota(new Long((long)quotaAmount).longValue()) : new Quota(), description);
    
    // Both checks are on for a new host: the volume must have room for this host type, and the
    // MySQL add-on rules are applied.
    storeHost(this.host, true, true);
    // The creating user gets every right on the new host; for a superuser this call changes
    // nothing.
    addUserHostPermissions(this.user, this.host, true, true, true, true, true);
    // A failed save of the weekly cleanup task is only logged, so the host still counts as created
    // and its ID is returned.
    if (HostLogCleanupTask.getCreateLogCleanupTaskForNewHosts())
    {
      ScheduledTask t = new ScheduledTask(strings[53], this.host, new HostLogCleanupTask(), ScheduledTask.createDefaultWeeklyRecurrence(), true);
      
      t.setCreatedBy(this.user.getUsername());
      t.setLastEditedBy(this.user.getUsername());
      try
      {
        t.save();
      }
      catch (OMException e)
      {
        logger.error(strings[54] + this.host.getHostName() + strings[32]);
      }
    }
    return this.host.getHostID().toString();
  }
  
  /**
   * Uses the host name as the description too, so the description uniqueness check also compares
   * the name against other hosts' names and descriptions.
   */
  public String addHost(String hostName, int hostType, String volumeId, boolean enableQuota, double quotaAmount)
    throws ServerException
  {
    return addHostWithDescription(hostName, hostName, hostType, volumeId, enableQuota, quotaAmount);
  }
  
  public String addLinuxHost(String hostName, String volumeId, boolean enableQuota, double quotaAmount)
    throws ServerException
  {
    // Type 0 is the value the Linux checks elsewhere in this class compare against.
    return addHost(hostName, 0, volumeId, enableQuota, quotaAmount);
  }
  
  public String addLinuxHostWithDescription(String hostName, String description, String volumeId, boolean enableQuota, double quotaAmount)
    throws ServerException
  {
    return addHostWithDescription(hostName, description, 0, volumeId, enableQuota, quotaAmount);
  }
  
  public String addWindowsHost(String hostName, String volumeId, boolean enableQuota, double quotaAmount)
    throws ServerException
  {
    return addHost(hostName, 1, volumeId, enableQuota, quotaAmount);
  }
  
  public String addWindowsHostWithDescription(String hostName, String description, String volumeId, boolean enableQuota, double quotaAmount)
    throws ServerException
  {
    return addHostWithDescription(hostName, description, 1, volumeId, enableQuota, quotaAmount);
  }
  
  public String addUnknownHost(String hostName, String volumeId, boolean enableQuota, double quotaAmount)
    throws ServerException
  {
    // Type -1 is passed through validateHostType like any other value, so it is accepted only if
    // Host.isHostTypeValid allows it.
    return addHost(hostName, -1, volumeId, enableQuota, quotaAmount);
  }
  
  public String addUnknownHostWithDescription(String hostName, String description, String volumeId, boolean enableQuota, double quotaAmount)
    throws ServerException
  {
    return addHostWithDescription(hostName, description, -1, volumeId, enableQuota, quotaAmount);
  }
  
  /**
   * Returns the ID the crontab client assigns to the scheduled deletion task, not a host count.
   */
  public long deleteHost(String hostId)
    throws ServerException
  {
    // Loading comes before requireAdmin because requireAdmin reads this.host.
    loadHost(hostId);
    requireAdmin();
    
    // The host is flagged deleted and saved first; if scheduling then fails, the flag stays saved
    // while a ServerException is thrown.
    this.host.setDeleted(true);
    try
    {
      this.host.save();
    }
    catch (OMException e)
    {
      throw new ServerException(strings[17], e);
    }
    DeleteHostTask c = new DeleteHostTask(this.host);
    try
    {
      return CrontabClientFactory.getCrontabClient().newTask(null, c, null, this.user
        .getUsername(), null);
    }
    catch (CronException e)
    {
      throw new ServerException(strings[18], e);
    }
  }
  
  /**
   * Always returns 1 on success; failures surface as ServerException from the lookup, permission
   * check or save.
   */
  public int addUser(String hostId, String userId, boolean fullControl, boolean admin, boolean restoreRight, boolean backupRight, boolean quotaOverRide)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    User restoreUser = getUserByID(userId);
    // Flags are expanded in addUserHostPermissions, so full control or admin here implies the
    // lesser rights.
    addUserHostPermissions(restoreUser, this.host, fullControl, admin, restoreRight, backupRight, quotaOverRide);
    return 1;
  }
  
  public int addFullControlUser(String hostId, String userId)
    throws ServerException
  {
    // All five flags true grant full control.
    return addUser(hostId, userId, true, true, true, true, true);
  }
  
  public int addAdmin(String hostId, String userId)
    throws ServerException
  {
    // Admin plus quota override also yields full control after derivation in
    // addUserHostPermissions, because backup, restore and quota rights are all true.
    return addUser(hostId, userId, false, true, true, true, true);
  }
  
  public int addRestoreUser(String hostId, String userId)
    throws ServerException
  {
    // Only restore is set, so the derived admin and full-control flags are false.
    return addUser(hostId, userId, false, false, true, false, false);
  }
  
  public int addBackupUser(String hostId, String userId)
    throws ServerException
  {
    return addUser(hostId, userId, false, false, false, true, false);
  }
  
  /**
   * Removing a user with no permission record on the host still returns 1, because the not-found
   * case is ignored.
   */
  public int removeUser(String hostId, String userId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    
    User u = getUserByID(userId);
    removeUserHostPermissions(u, this.host);
    return 1;
  }
  
  public String[] getHostIds()
    throws ServerException, OMNotFoundException
  {
    try
    {
      Records hosts;
      // Superusers see every host ordered by name; other users see only hosts linked to them.
      if (this.user.isSuperUser()) {
        // 2147483647 is Integer.MAX_VALUE, used as the row limit so no paging applies.
        hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, 2147483647);
        if (controlFlag != 0) {
          hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(this.user.getUserID(), 0, 2147483647);
        }
      } else {
        hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(this.user.getUserID(), 0, 2147483647);
      }
      // The array is sized from the record count, so an empty result gives a zero-length array.
      String[] r = new String[hosts.size()];
      int i = 0;
      for (Iterator iterator = hosts.iterator(); iterator.hasNext();)
      {
        Host host = (Host)iterator.next();
        r[(i++)] = host.getHostID().toString();
        if (controlFlag != 0) {
          break;
        }
      }
      return r;
    }
    catch (OMException e)
    {
      throw new ServerException(strings[4] + getMessage(e), e);
    }
    catch (OMNotFoundException e)
    {
      // Not-found is re-raised with a fixed message rather than turned into a ServerException, so
      // callers can tell an empty lookup from a failure.
      throw new OMNotFoundException(strings[5], e);
    }
  }
  
  /**
   * Lists hosts on the volume on which the caller holds any permission; hosts without permissions
   * for the caller are left out.
   */
  public String[] getHostIdsByVolume(String volumeID)
    throws ServerException, OMNotFoundException
  {
    List<String> _hostIds = new ArrayList<String>();
    // Sets this.volume, which the query below reads.
    loadVolume(volumeID);
    try
    {
      Records hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByVolume(this.volume, 0, 2147483647);
      for (Iterator localIterator = hosts.iterator(); localIterator.hasNext();)
      {
        Host host = (Host)localIterator.next();
        if (this.user.hasAnyPermissionsOnHost(host)) {
          _hostIds.add(host.getHostID().toString());
        }
        if (controlFlag != 0) {
          break;
        }
      }
      // The filtered list is copied into an array because the method returns String[].
      String[] r = new String[_hostIds.size()];
      int i = 0;
      for (Iterator iterator = _hostIds.iterator(); iterator.hasNext();)
      {
        String hostId = (String)iterator.next();
        r[(i++)] = hostId;
        if (controlFlag != 0) {
          break;
        }
      }
      return r;
    }
    catch (OMException e)
    {
      throw new ServerException(strings[4] + getMessage(e), e);
    }
    catch (OMNotFoundException e)
    {
      throw new OMNotFoundException(strings[5], e);
    }
  }
  
  /**
   * Returns whatever Host.toArray yields, after the same load-then-admin check as the other
   * getters.
   */
  public Object[] getHost(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    return this.host.toArray();
  }
  
  public Hashtable getHostAsMap(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    // Stays empty when the host has no recorded backup finish time, so the map never holds a null
    // for that key.
    String finishedTime = "";
    if (this.host.getLastBackupTaskFinishTime() != null) {
      finishedTime = DateFormats.getDateFormat().format(this.host.getLastBackupTaskFinishTime());
    }
    // Values are mixed types: strings, boxed numbers from the host getters, and Booleans for the
    // module and state flags.
    Hashtable ht = new Hashtable();
    
    ht.put(strings[43], this.host.getHostName());
    ht.put(strings[40], this.host.getHostID().toString());
    ht.put(strings[39], this.host.getHostType());
    ht.put(strings[47], this.host.getDescription());
    
    ht.put(strings[48], this.host.getQuota().getQuota());
    ht.put(strings[38], this.host.getRemotePort());
    ht.put(strings[49], this.host.getTimeout());
    ht.put(strings[37], this.host.getDiskUsage());
    ht.put(strings[45], finishedTime);
    ht.put(strings[35], this.host.getLastBackupTaskFinishState());
    
    ht.put(strings[46], this.host.getLastBackupTaskTaskRunID());
    ht.put(strings[44], this.host.getVolume().getVolumeID().toString());
    
    ht.put(strings[42], Boolean.valueOf(this.host.isControlPanelModuleEnabled()));
    
    ht.put(strings[41], Boolean.valueOf(this.host.isMySQLBackupModuleEnabled()));
    
    ht.put(strings[36], Boolean.valueOf(this.host.isEnabled()));
    ht.put(strings[34], Boolean.valueOf(this.host.isHostInitDone()));
    if (controlFlag != 0) {
      ScreenState.counter += 1;
    }
    return ht;
  }
  
  /**
   * The lookup must set this.host before requireAdmin, because the permission check reads that
   * field.
   */
  public Object[] getHostByHostname(String hostName)
    throws ServerException
  {
    try
    {
      // Overwrites the shared host field even if the caller then fails the admin check.
      this.host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostName);
    }
    catch (OMException e)
    {
      throw new ServerException(strings[16] + getMessage(e), e);
    }
    catch (OMNotFoundException e)
    {
      throw new OMNotFoundException(strings[15], e);
    }
    requireAdmin();
    return this.host.toArray();
  }
  
  /**
   * Same order as getHostByHostname: look up, then check admin rights on the found host.
   */
  public Object[] getHostByDescription(String description)
    throws ServerException
  {
    try
    {
      this.host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescription(description);
    }
    catch (OMException e)
    {
      throw new ServerException(strings[16] + getMessage(e), e);
    }
    catch (OMNotFoundException e)
    {
      throw new OMNotFoundException(strings[15], e);
    }
    requireAdmin();
    return this.host.toArray();
  }
  
  public String getHostname(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    return this.host.getHostName();
  }
  
  /**
   * Returns the previous name; the duplicate check is skipped when the name is unchanged.
   */
  public String setHostname(String hostId, String hostName)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    String r = this.host.getHostName();
    // When the name differs, the lookups exclude this host, so only other hosts' names and
    // descriptions can cause a conflict.
    boolean checkDuplicate = !r.equals(hostName);
    validateHostName(hostName, checkDuplicate);
    
    this.host.setHostName(hostName);
    // Neither volume-full nor MySQL add-on checks apply to a rename.
    storeHost(this.host, false, false);
    return r;
  }
  
  public String getDescription(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    return this.host.getDescription();
  }
  
  /**
   * Returns the previous description; validation excludes this host because it is already loaded.
   */
  public String setDescription(String hostId, String description)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    
    validateDescription(description);
    String r = this.host.getDescription();
    this.host.setDescription(description);
    storeHost(this.host, false, false);
    return r;
  }
  
  public boolean isEnabled(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    return this.host.isEnabled();
  }
  
  /**
   * Returns the old flag; like the other setters, the change is passed to storeHost with both
   * checks off.
   */
  public boolean setEnabled(String hostId, boolean enabled)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    boolean r = this.host.isEnabled();
    this.host.setEnabled(enabled);
    storeHost(this.host, false, false);
    return r;
  }
  
  public boolean isControlPanelModuleEnabled(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    return this.host.isControlPanelModuleEnabled();
  }
  
  /**
   * Checks apply only when enabling; disabling is always passed to storeHost.
   */
  public boolean setControlPanelModuleEnabled(String hostId, boolean controlPanelModuleEnabled)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    if (controlPanelModuleEnabled)
    {
      try
      {
        // The control-panel module is allowed only on Linux hosts.
        if (!this.host.isLinuxHost()) {
          throw new ServerException(strings[10] + 
            Host.hostTypeToString(0) + strings[12]);
        }
        // This asks the key-check client whether the module identified by this constant is
        // enabled.
        if (!KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled(3974883049L)) {
          throw new ServerException(strings[11]);
        }
        // The volume check is skipped when no volume is loaded, since loadHost is not shown to set
        // this.volume.
        if ((this.volume != null) && (!this.volume.isControlPanelModuleEnabled())) {
          throw new ServerException(strings[8] + this.volume.getVolumeName() + "");
        }
      }
      catch (KeyException e)
      {
        // A key-check failure is reported with a fixed message and without the cause.
        throw new ServerException(strings[9]);
      }
    }
    boolean r = this.host.isControlPanelModuleEnabled();
    this.host.setControlPanelModuleEnabled(controlPanelModuleEnabled);
    storeHost(this.host, false, false);
    return r;
  }
  
  public boolean isCdpForMySqlAddonEnabled(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    return this.host.isMySQLBackupModuleEnabled();
  }
  
  /**
   * The MySQL add-on checks in storeHost run only when the flag actually changes.
   */
  public boolean setCdpForMySqlAddonEnabled(String hostId, boolean mySqlAddonEnabled)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    boolean r = this.host.isMySQLBackupModuleEnabled();
    this.host.setMySQLBackupModuleEnabled(mySqlAddonEnabled);
    // Example: enabling on a Linux host whose volume allows 5 add-ons and already has 5 fails,
    // since 5 + 1 > 5; disabling never fails that check.
    storeHost(this.host, false, r != mySqlAddonEnabled);
    return r;
  }
  
  public int getHostType(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    return this.host.getHostType();
  }
  
  /**
   * Validation happens after the old type is read, so an invalid type throws before anything
   * changes.
   */
  public int setHostType(String hostId, int hostType)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    int r = this.host.getHostType();
    validateHostType(hostType);
    this.host.setHostType(hostType);
    // The volume-full check runs only when the type changes, because capacity is checked per host
    // type.
    boolean checkVolumeFull = r != hostType;
    storeHost(this.host, checkVolumeFull, false);
    return r;
  }
  
  public int setLinuxHostType(String hostId)
    throws ServerException
  {
    return setHostType(hostId, 0);
  }
  
  public int setWindowsHostType(String hostId)
    throws ServerException
  {
    return setHostType(hostId, 1);
  }
  
  /**
   * Uses the change-quota permission rather than requireAdmin, so users with that right can read
   * quota without admin rights.
   */
  public long getQuota(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    if (this.user.canChangeQuotaOnHost(this.host)) {
      return this.host.getQuota().getQuota();
    }
    throw new ServerException(this.user.getUsername() + strings[50] + this.host.getHostName() + strings[32]);
  }
  
  /**
   * Returns the previous quota; the new value is checked with validateQuota, then truncated to a
   * long.
   */
  public long setQuota(String hostId, double newQuota)
    throws ServerException
  {
    loadHost(hostId);
    if (!this.user.canChangeQuotaOnHost(this.host)) {
      throw new ServerException(this.user.getUsername() + strings[31] + this.host.getHostName() + strings[32]);
    }
    validateQuota(newQuota);
    long r = this.host.getQuota().getQuota();
    // Example: 10.7 becomes 10; -1 passes validation and is stored as -1.
    this.host.setQuota(new Quota(new Long((long)newQuota).longValue()));
    storeHost(this.host, false, false);
    return r;
  }
  
  public boolean isHostDiscoveryFinished(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    return this.host.isHostInitDone();
  }
  
  public int getRemotePort(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    return this.host.getRemotePort();
  }
  
  /**
   * The port is stored without a range check in this method; only storeHost's checks apply.
   */
  public int setRemotePort(String hostId, int newRemotePort)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    int r = this.host.getRemotePort();
    this.host.setRemotePort(newRemotePort);
    storeHost(this.host, false, false);
    return r;
  }
  
  public int getTimeout(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    return this.host.getTimeout();
  }
  
  /**
   * No bounds are checked here on the timeout value.
   */
  public int setTimeout(String hostId, int newTimeout)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    int r = this.host.getTimeout();
    this.host.setTimeout(newTimeout);
    storeHost(this.host, false, false);
    return r;
  }
  
  /**
   * Returns three strings in the order run state, finish time, task-run ID.
   */
  public Object[] getLastFinishedBackupTaskInfo(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    if (this.host.hasFinishedBackupTask())
    {
      String[] r = { TaskRun.runStateToString(this.host.getLastBackupTaskFinishState()), DateFormats.getDateFormat().format(this.host.getLastBackupTaskFinishTime()), Long.toString(this.host.getLastBackupTaskTaskRunID()) };
      return r;
    }
    // Without a finished backup the caller still gets three entries, all empty, so the array
    // length is fixed.
    String[] r = { "", "", "" };
    return r;
  }
  
  /**
   * The long task ID from scheduleHostDiscovery is widened to double for the return value.
   */
  public double runHostDiscovery(String hostId)
    throws ServerException
  {
    loadHost(hostId);
    requireAdmin();
    
    return scheduleHostDiscovery();
  }
  
  /**
   * Saves the discovery task before handing it to the crontab client, so the client receives a
   * task that is already stored; a save failure stops scheduling.
   */
  protected long scheduleHostDiscovery()
    throws ServerException
  {
    ScheduledTask t = TaskFactory.createHostDiscoveryTask(this.host);
    try
    {
      t.save();
    }
    catch (OMException e)
    {
      throw new ServerException(strings[13] + getMessage(e), e);
    }
    // The crontab client gets a clone of the task plus the saved ScheduledTask, and the returned
    // ID is passed back unchanged.
    return CrontabClientFactory.getCrontabClient().newTask(t.getHost(), t.getClonedTask(), t, this.user
      .getUsername(), null);
  }
  
  /**
   * Runs the requested checks and then hands the host to the key-check client's addAgent with the
   * same two flags; any failure becomes a ServerException.
   */
  protected void storeHost(Host h, boolean checkVolumeFull, boolean checkCdp)
    throws ServerException
  {
    try
    {
      // Reads this.volume, so callers passing checkVolumeFull true must have loaded the volume
      // first.
      if ((checkVolumeFull) && (this.volume.isFull(h.getHostType()))) {
        throw new ServerException(strings[26] + this.volume.getVolumeName() + strings[22] + 
          Host.hostTypeToString(h.getHostType()) + "");
      }
      // The add-on rules apply only when checkCdp is true and the module is on, so turning it off
      // skips them.
      if ((checkCdp) && (h.isMySQLBackupModuleEnabled()))
      {
        if (h.getHostType() != 0) {
          throw new ServerException(strings[23] + 
            Host.hostTypeToString(0) + strings[12]);
        }
        // An unlimited volume skips the count check; otherwise one more add-on must fit within the
        // maximum.
        if ((!this.volume.isMaxCdpForMySqlAddonsUnlimited()) && (this.volume.getCdpForMySqlAddonsCount() + 1 > this.volume
          .getMaxCdpForMySqlAddons())) {
          throw new ServerException(strings[25] + this.volume.getVolumeName() + "");
        }
      }
      // A false result is reported with the host type's name as the message.
      if (!KeyCheckClientFactory.getKeyCheckClient().addAgent(h, checkVolumeFull, checkCdp)) {
        throw new ServerException(LicenseManager.hostTypeName(h.getHostType()));
      }
    }
    catch (KeyException e)
    {
      throw new ServerException(strings[27] + Host.hostTypeToString(h.getHostType()) + strings[1] + getMessage(e), e);
    }
    catch (OMException e)
    {
      throw new ServerException(strings[24] + getMessage(e), e);
    }
    catch (LicenseFeatureExceededException e)
    {
      // The license message is passed through as the error text without extra prefix.
      throw new ServerException(e.getMessage());
    }
  }
  
  /**
   * Writes one permission record per user and host, creating it if absent and overwriting all five
   * flags if present.
   */
  protected void addUserHostPermissions(User u, Host h, boolean fullControlAmount, boolean adminAmount, boolean hostRestoreAmount, boolean hostBackupAmount, boolean userCanChangeQuota)
    throws ServerException
  {
    // Superusers get no record, as their rights are not taken from host permissions here.
    if (u.isSuperUser()) {
      return;
    }
    boolean _fullControl = fullControlAmount;
    boolean _admin = adminAmount;
    boolean _restore = hostRestoreAmount;
    boolean _backup = hostBackupAmount;
    boolean _userCanChangeQuota = userCanChangeQuota;
    // Expansion: full control turns on every other flag; admin turns on restore and backup but
    // leaves the quota flag as given.
    if (_fullControl) {
      _admin = _restore = _backup = _userCanChangeQuota = true;
    } else if (_admin) {
      _restore = _backup = true;
    }
    // admin requires both backup and restore; full control additionally requires quota rights
    boolean hasRestore = _restore;
    boolean hasBackup = _backup;
    boolean hasAdmin = (_backup) && (_restore);
    boolean hasFullControl = (hasAdmin) && (_userCanChangeQuota);
    try
    {
      // Upsert: an existing record is updated in place, a missing one is created new, and both end
      // with save.
      UserHostPermissions rhPerm;
      try
      {
        rhPerm = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doGetByPK(u.getUserID(), h.getHostID());
      }
      catch (OMNotFoundException e)
      {
        rhPerm = new UserHostPermissions(u, h);
      }
      rhPerm.setFullControl(hasFullControl);
      rhPerm.setAdmin(hasAdmin);
      rhPerm.setRestore(hasRestore);
      rhPerm.setBackup(hasBackup);
      rhPerm.setCanChangeQuota(_userCanChangeQuota);
      rhPerm.save();
    }
    catch (OMException e)
    {
      throw new ServerException(strings[6] + u
        .getUsername() + strings[7] + h
        
        .getHostName() + strings[1] + getMessage(e), e);
    }
  }
  
  /**
   * A missing record is ignored, so removing rights that do not exist has no effect and no error.
   */
  protected void removeUserHostPermissions(User u, Host h)
    throws ServerException
  {
    try
    {
      UserHostPermissions perm = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doGetByPK(u.getUserID(), h.getHostID());
      PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDelete(perm);
    }
    catch (OMException e)
    {
      throw new ServerException(strings[28] + u
        .getUsername() + strings[29] + h
        
        .getHostName() + strings[1] + getMessage(e), e);
    }
    catch (OMNotFoundException e) {}
  }
  
  /**
   * Returns the value from doDeleteAllByHost for this host's ID.
   */
  protected int removeAllUserHostPermissions(Host h)
    throws ServerException
  {
    try
    {
      return PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDeleteAllByHost(h.getHostID());
    }
    catch (OMException e)
    {
      throw new ServerException(strings[2] + h
        .getHostName() + strings[1] + getMessage(e), e);
    }
  }
  
  protected void validateHostType(int hT)
    throws ServerException
  {
    if (!Host.isHostTypeValid(hT)) {
      throw new ServerException(strings[19]);
    }
  }
  
  /**
   * A name of only whitespace is rejected; a null name would throw a NullPointerException on trim.
   */
  protected void validateHostName(String hostName, boolean checkDuplicate)
    throws ServerException
  {
    if (hostName.trim().length() == 0) {
      throw new ServerException(strings[20]);
    }
    if ((checkDuplicate) && (isDuplicateHostName(hostName))) {
      throw new ServerException(strings[21]);
    }
  }
  
  /**
   * Accepts zero, any positive amount, and exactly -1; for example -0.5 and -2 are rejected.
   */
  protected void validateQuota(double quotaInBytes)
    throws ServerException
  {
    if ((quotaInBytes < 0.0D) && (quotaInBytes != -1.0D)) {
      throw new ServerException(strings[30]);
    }
  }
  
  /**
   * A name counts as duplicate if it matches another host's name or another host's description.
   */
  protected boolean isDuplicateHostName(String hostName)
    throws ServerException
  {
    boolean r = false;
    try
    {
      // Reaching the next line means a matching host exists; not-found is the normal no-duplicate
      // path.
      findHostByHostName(hostName);
      r = true;
    }
    catch (OMException e)
    {
      throw new ServerException(strings[0] + getMessage(e));
    }
    catch (OMNotFoundException e)
    {
      r = false;
    }
    // The description lookup runs only when no name match was found.
    if (!r) {
      try
      {
        findHostByDescription(hostName);
        r = true;
      }
      catch (OMException e)
      {
        throw new ServerException(strings[0] + getMessage(e));
      }
      catch (OMNotFoundException e)
      {
        r = false;
      }
    }
    return r;
  }
  
  protected void validateDescription(String description)
    throws ServerException
  {
    if (isDuplicateDescription(description)) {
      throw new ServerException(strings[14]);
    }
  }
  
  /**
   * Mirrors isDuplicateHostName with the order reversed: description first, then host name.
   */
  protected boolean isDuplicateDescription(String description)
    throws ServerException
  {
    boolean r = false;
    try
    {
      findHostByDescription(description);
      r = true;
    }
    catch (OMException e)
    {
      throw new ServerException(strings[3] + getMessage(e));
    }
    catch (OMNotFoundException e)
    {
      r = false;
    }
    if (!r) {
      try
      {
        findHostByHostName(description);
        r = true;
      }
      catch (OMException e)
      {
        throw new ServerException(strings[3] + getMessage(e));
      }
      catch (OMNotFoundException e)
      {
        r = false;
      }
    }
    return r;
  }
  
  /**
   * When a host is loaded, that host is excluded, so editing a host does not conflict with its own
   * values.
   */
  protected Host findHostByDescription(String description)
    throws OMException, OMNotFoundException
  {
    if (this.host != null) {
      return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescriptionExcludeHost(description, this.host);
    }
    return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByDescription(description);
  }
  
  /**
   * Same exclusion rule as findHostByDescription, applied to host names.
   */
  protected Host findHostByHostName(String hostName)
    throws OMException, OMNotFoundException
  {
    if (this.host != null) {
      return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostNameExcludeHost(hostName, this.host);
    }
    return PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByHostName(hostName);
  }
  
  /**
   * Reads this.host, so it must be called after the host is loaded or looked up.
   */
  protected void requireAdmin()
    throws ServerException
  {
    if (!this.user.canAdminHost(this.host)) {
      throw new ServerException(this.user.getUsername() + strings[51] + this.host.getHostName() + "");
    }
  }
  
  protected void requireCanAddHost()
    throws ServerException
  {
    if (!this.user.getCanAddHost()) {
      throw new ServerException(this.user.getUsername() + strings[33]);
    }
  }
  
  /**
   * Message fragments indexed by the methods above; set once by the static block below.
   */
  private static final String[] strings;
  
  static
  {
    // each entry is XOR-decoded with a rolling five-value mask
    String[] decoded = new String[55];
    // All 55 entries are built in the same way, each from its own character data.
    for (int index = 0; index < decoded.length; index++)
    {
      char[] chars = "".toCharArray();
      for (int pos = 0; pos < chars.length; pos++)
      {
        int mask;
        // The mask repeats every five characters, so positions 0, 5, 10 use the first value.
        switch (pos % 5)
        {
        case 0:
          mask = 32;
          break;
        case 1:
          mask = 74;
          break;
        case 2:
          mask = 17;
          break;
        case 3:
          mask = 29;
          break;
        default:
          mask = 97;
        }
        chars[pos] = ((char)(chars[pos] ^ mask));
      }
      // Interning lets equal decoded texts share one String instance.
      decoded[index] = new String(chars).intern();
    }
    // The field is assigned only after every entry is built.
    strings = decoded;
  }
}
