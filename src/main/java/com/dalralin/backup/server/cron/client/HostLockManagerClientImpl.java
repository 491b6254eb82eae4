/*
 * Implements host locking in-process by forwarding both calls to the HostLockRegistry singleton
 * and returning its boolean unchanged. CrontabClientImpl exposes the same two delegations.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.HostLockRegistry;
import com.dalralin.util.uuid.UUID;

public class HostLockManagerClientImpl
  implements HostLockManagerClient
{
  @Override
  public boolean addLock(UUID hostID, long tranID)
  {
    return HostLockRegistry.getInstance().tryAcquire(hostID, tranID);
  }
  
  @Override
  public boolean removeLock(UUID hostID, long tranID)
  {
    return HostLockRegistry.getInstance().release(hostID, tranID);
  }
}
