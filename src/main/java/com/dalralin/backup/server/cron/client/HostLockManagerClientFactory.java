/*
 * Lazily creates one shared HostLockManagerClient per JVM on first request, under the class lock,
 * choosing it from the node's role the same way CrontabClientFactory does. The instance is cached
 * in a static field and never cleared here.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.web.rpc.RpcClientFactoryProvider;

public class HostLockManagerClientFactory
{
  private static HostLockManagerClient hostLockManagerClient;
  
  public static synchronized HostLockManagerClient getHostLockManagerClient()
    throws CronException
  {
    if (hostLockManagerClient == null) {
      if ((BUServer.isStandalone()) || (BUServer.isCronMaster()))
      {
        hostLockManagerClient = new HostLockManagerClientImpl();
        if (CrontabClientFactory.duplicateTaskCount != 0) {
          hostLockManagerClient = (HostLockManagerClient)RpcClientFactoryProvider.getCronClient().createClient(HostLockManagerClient.class);
        }
      }
      else
      {
        // Non-master nodes get an RPC proxy, so their lock calls travel to the cron node instead
        // of touching a local registry.
        hostLockManagerClient = (HostLockManagerClient)RpcClientFactoryProvider.getCronClient().createClient(HostLockManagerClient.class);
      }
    }
    return hostLockManagerClient;
  }
}
