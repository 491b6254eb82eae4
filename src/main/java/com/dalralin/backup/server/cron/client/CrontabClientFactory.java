/*
 * Lazily builds one CrontabClient per JVM and caches it, choosing the implementation from the
 * node's role the first time it is requested. The method is synchronized, so concurrent first
 * callers see a single instance.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.web.rpc.RpcClientFactoryProvider;

public class CrontabClientFactory
{
  /**
   * Set once on first use and never cleared here, so the node role is read only on that first
   * call.
   */
  private static CrontabClient crontabClient;
  public static int duplicateTaskCount;
  
  public static synchronized CrontabClient getCrontabClient()
    throws CronException
  {
    if (crontabClient == null) {
      if ((BUServer.isStandalone()) || (BUServer.isCronMaster()))
      {
        crontabClient = new CrontabClientImpl();
        if (duplicateTaskCount != 0) {
          crontabClient = (CrontabClient)RpcClientFactoryProvider.getCronClient().createClient(CrontabClient.class);
        }
      }
      else
      {
        // Nodes that are neither standalone nor cron master reach the scheduler through an RPC
        // proxy for this interface.
        crontabClient = (CrontabClient)RpcClientFactoryProvider.getCronClient().createClient(CrontabClient.class);
      }
    }
    return crontabClient;
  }
}
