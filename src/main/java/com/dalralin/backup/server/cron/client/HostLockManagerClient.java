/*
 * Declares acquiring and releasing a lock keyed by a host UUID and a transaction ID, with each
 * call reporting its outcome as a boolean. Extending XmlRpcService lets it be served locally or
 * through an RPC proxy.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.xmlrpc.XmlRpcService;

public abstract interface HostLockManagerClient
  extends XmlRpcService
{
  public static final int DEFAULT_EXCEPTION = 13;
  
  public abstract boolean addLock(UUID hostID, long tranID)
    throws CronException;
  
  public abstract boolean removeLock(UUID hostID, long tranID)
    throws CronException;
}
