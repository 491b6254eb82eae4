/*
 * Answers license questions by passing each call to the LicenseManager singleton, and registers a
 * host only after the checks it was asked to run have passed. addAgent locks that singleton so
 * that the limit checks and host.save() happen as one step. Exceptions are the only failure
 * signal.
 */
package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.util.key.KeyException;

public class KeyCheckClientImpl
  implements KeyCheckClient
{
  @Override
  public boolean canAddAgent()
    throws KeyException
  {
    return LicenseManager.getInstance().hasAnyHostCapacity();
  }
  
  @Override
  public boolean canAddAgent(int hostType)
    throws KeyException
  {
    return LicenseManager.getInstance().withinLimitAfterAdd(hostType);
  }
  
  @Override
  public boolean canAddLinuxAgent()
    throws KeyException
  {
    return LicenseManager.getInstance().canAddType0();
  }
  
  @Override
  public boolean canAddWindowsAgent()
    throws KeyException
  {
    return LicenseManager.getInstance().canAddType1();
  }
  
  @Override
  public long getLinuxAgentsAllowed()
    throws KeyException
  {
    return LicenseManager.getInstance().getMaxHosts();
  }
  
  /**
   * Passes false for the archiving check, so callers of this overload never have the archiving
   * limit enforced.
   */
  @Override
  public boolean addAgent(Host host, boolean checkHostLimit, boolean checkMysqlLicense)
    throws KeyException, OMException, LicenseFeatureExceededException
  {
    return addAgent(host, checkHostLimit, checkMysqlLicense, false);
  }
  
  @Override
  public boolean addAgent(Host host, boolean checkHostLimit, boolean checkMysqlLicense, boolean checkArchveLicense)
    throws KeyException, OMException, LicenseFeatureExceededException
  {
    int debugFlag = KeyCheckClientFactory.useRemoteClient;
    // The LicenseManager monitor is held across the checks and the save. Another thread that
    // synchronizes on the same object therefore cannot add a host between this thread's check and
    // its save.
    synchronized (LicenseManager.getInstance())
    {
      // The checks run in order and the first failure throws before save. Example: with
      // checkHostLimit false and checkMysqlLicense true, only a host that has the MySQL module
      // enabled is tested against isType1Within.
      if ((checkHostLimit) && (!canAddAgent(host.getHostType()))) {
        throw new LicenseFeatureExceededException(LicenseManager.hostTypeName(host.getHostType()));
      }
      if ((checkMysqlLicense) && 
        (host.isMySQLBackupModuleEnabled()) && 
        (!LicenseManager.getInstance().isType1Within())) {
        throw new LicenseFeatureExceededException(LicenseManager.getMySqlLimitMessage());
      }
      if ((checkArchveLicense) && 
        (host.isArchivingModuleEnabled()) && 
        (!LicenseManager.getInstance().canTrackType1())) {
        throw new LicenseFeatureExceededException(LicenseManager.getArchivingLimitMessage());
      }
      host.save();
    }
    if (debugFlag != 0)
    {
      int i = ScreenState.agentAddCount;i += 1;ScreenState.agentAddCount = i;
    }
    // Every path that does not throw returns true, so callers must catch exceptions to see a
    // refusal.
    return true;
  }
  
  @Override
  public boolean checkDiskUsageOK()
    throws KeyException
  {
    return LicenseManager.getInstance().checkDiskUsage();
  }
  
  @Override
  public boolean isModuleEnabled(long module)
    throws KeyException
  {
    return LicenseManager.getInstance().isFeatureEnabled(module);
  }
}
