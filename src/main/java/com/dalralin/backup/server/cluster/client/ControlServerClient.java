/*
 * Declares the control-server operations that other parts of the server call through an XML-RPC
 * handler. Discovery calls for partitions, devices and MySQL instances run against a Host and
 * return a TaskRun. Their spawnAsync variants return a long instead, and some take an extra key
 * string. The rest read or change server-wide settings such as allow lists, the public key, the
 * web URL and free-space limits, and report cluster node status. ControlServerClientFactory picks
 * whether callers get a local implementation or an RPC proxy.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.xmlrpc.XmlRpcHandler;

import java.security.PublicKey;
import java.util.Hashtable;

public interface ControlServerClient extends XmlRpcHandler {
    public static final int DEFAULT_EXCEPTION = 14;
    public TaskRun echoTest(User args, Host host) throws ServerException;

    public TaskRun GetPartitionsList(User args, Host deviceInformationHost) throws ServerException;
    /**
     * Unlike GetPartitionsList, this returns a long instead of a TaskRun.
     */
    public long spawnAsyncGetPartitionsList(User args, Host host) throws ServerException;
    public long spawnAsyncGetPartitionsList(User args, Host host, String aes256Key) throws ServerException;

    public TaskRun GetDeviceList(User args, Host host) throws ServerException;
    public long spawnAsyncGetDeviceList(User args, Host host) throws ServerException;
    public long spawnAsyncGetDeviceList(User args, Host host, String aes256Key) throws ServerException;

    public TaskRun MYSQLDiscovery(User args, Host deviceInformationHost, final MYSQLInstance instance) throws ServerException;

    public CPUser authorizeCPUser(CPUser target, String user) throws ServerException;

    //server utilities
    public int sendServerAllowListToAgent(Host host) throws ServerException;
    /**
     * Besides the Host, this overload also takes a server UUID.
     */
    public int sendServerAllowListToAgent(Host host, UUID serverGUID) throws ServerException;
    public PublicKey getControlServerPublicKey() throws ServerException;
    public String getControlServerPublicKeyAsString() throws ServerException;
    public String getControlServerServerAllowIP() throws ServerException;
    public String getWebServerURL() throws ServerException;
    public double getMinMaxFreeSpace() throws ServerException;
    public double getDefaultMaxFreeSpace() throws ServerException;
    /**
     * The update methods return a Hashtable result, in the same style as applyProperties in
     * ClusterNodeClient.
     */
    public Hashtable updateControlServerServerAllowIP(String ip) throws ServerException;
    public Hashtable updateWebServerHostName(String hostName) throws ServerException;
    public Hashtable updateControlServerClusterServerAllowIP(String ip) throws ServerException;
    public int testNativeDiskAccess(String password) throws ServerException;
    public ClusterNodeStatus getClusterNodeStatus(ClusterNode node) throws ServerException;
	boolean requiredPropertiesMustBeSet() throws ServerException;
	public ConfigOption getConfigOption(String category, String key) throws ServerException, OMNotFoundException;
	int getSystemDefaultRemotePort() throws ServerException;
	int getSystemDefaultTimeout() throws ServerException;
}
