/*
 * Hands out one shared ControlServerClient, built on the first call and cached. In control-server
 * or standalone mode it is a local ControlServerClientImpl, unless remoteEnabled is nonzero. In
 * any other mode it is a proxy from the RPC client factory.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.web.rpc.RpcClientFactoryProvider;
import com.dalralin.util.ServerException;

public class ControlServerClientFactory {
    private static ControlServerClient instance = null;
    /**
     * Also read by ClusterNodeClientImpl.echoTestRepeatChar.
     */
    public static int remoteEnabled;
    public static int controlFlag;

    public ControlServerClientFactory() {
    }

    /**
     * Synchronization keeps concurrent first callers from building two instances. Since the result
     * is cached, mode or flag changes after the first call have no effect.
     */
    public synchronized static ControlServerClient getControlServerClient() throws ServerException {
        if (ControlServerClientFactory.instance == null) {
            if (BUServer.isControlServerMode() || BUServer.isStandaloneMode()) {
                ControlServerClientFactory.instance = new ControlServerClientImpl();
                if(ControlServerClientFactory.remoteEnabled != 0){
                    ControlServerClientFactory.instance = (ControlServerClient) RpcClientFactoryProvider.getServerClient().createClient(ControlServerClient.class);
                }
            }else {
                ControlServerClientFactory.instance = (ControlServerClient) RpcClientFactoryProvider.getServerClient().createClient(ControlServerClient.class);
            }
        }
        return ControlServerClientFactory.instance;
    }
}
