/*
 * Lazily creates one shared KeyCheckClient: a local KeyCheckClientImpl on a license or standalone
 * server, and an RPC proxy everywhere else. The synchronized getter stops two concurrent first
 * calls from each building a client.
 */
package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.rpc.RpcClientFactoryProvider;
import com.dalralin.util.key.KeyException;

public class KeyCheckClientFactory
{
  private static KeyCheckClient keyCheckClient;
  /**
   * This field is read only while the cached client is first built, so later changes have no
   * effect. A nonzero value makes a license or standalone server use the proxy instead of the
   * local implementation.
   */
  public static int useRemoteClient;
  
  public static synchronized KeyCheckClient getKeyCheckClient()
    throws KeyException
  {
    if (keyCheckClient == null) {
      if ((BUServer.isLicenseServer()) || (BUServer.isStandalone()))
      {
        keyCheckClient = new KeyCheckClientImpl();
        if (useRemoteClient != 0) {
          keyCheckClient = (KeyCheckClient)RpcClientFactoryProvider.getKeyClient().createProxy(KeyCheckClient.class);
        }
      }
      else
      {
        keyCheckClient = (KeyCheckClient)RpcClientFactoryProvider.getKeyClient().createProxy(KeyCheckClient.class);
      }
    }
    return keyCheckClient;
  }
}
