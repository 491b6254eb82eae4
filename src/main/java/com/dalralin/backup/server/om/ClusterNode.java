/*
 * Represents one server in the cluster, identified by its server ID, with its RSA public key
 * stored as a modulus and exponent. Getters lazily build RPC proxies to the node, its status from
 * the control server and its about-info, and cache each one. These caches are transient and
 * rebuilt after deserialization, and their methods are synchronized so concurrent callers share
 * one cached value. Creating a proxy is blocked while the node is flagged disconnected. Equality
 * and hashing use only the server ID. As an option entry, the node shows its host name and carries
 * its server ID as the value.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.web.rpc.RpcClientFactoryProvider;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

public class ClusterNode extends BaseClusterNode implements Option {
    private static final long serialVersionUID = 1L;
    /**
     * These are null until their getter first runs and are not serialized, so a deserialized node
     * builds them again on demand.
     */
    private transient WorkerServerClient workerServerClient;
    private transient ClusterNodeClient clusterNodeClient;
    private transient ClusterNodeStatus clusterNodeStatus;
    private transient ServerAbout serverAbout;

    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 87;
                    break;
                default:
                    mask = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
    public ClusterNode(UUID serverID) {
        super(serverID);
    }

    public ClusterNode(UUID serverID, String hostName, ServerType serverType,
            BigInteger modulus, long publicExponent) {
        super(serverID, hostName, serverType, modulus, publicExponent);
    }
    public ClusterNode(UUID serverID,String hostName,ServerType serverType,PublicKey publicKey) throws OMException{
        super(serverID, hostName, serverType);
        setPublicKey(publicKey);
    }
    /**
     * Splits the key into modulus and exponent through CipherUtil. The exponent is stored as a
     * long, for example 65537. A CryptoException is rethrown as OMException.
     */
    public void setPublicKey(PublicKey publicKey) throws OMException {
        try {
            RSAPublicKeySpec spec = CipherUtil.getPublicKeySpec(publicKey);
            setModulus(spec.getModulus());
            setPublicExponent(spec.getPublicExponent().longValue());
        } catch (CryptoException e) {
            throw new OMException(STRINGS[5],e);
        }
    }
    
    /**
     * A new key object is built from the stored fields on every call.
     */
    public PublicKey getPublicKey() throws OMException {
        try {
            return CipherUtil.createPublicKey(modulus, publicExponent);
        } catch (CryptoException e) {
            throw new OMException(STRINGS[4],e);
        }
    }
    
    /**
     * A failure either while building the key or while encoding it ends up as the same OMException
     * message.
     */
    public String getPublicKeyAsString() throws OMException {
        try {
            return CipherUtil.encodePublicKey(getPublicKey());
        } catch (CryptoException e) {
            throw new OMException(STRINGS[4],e);
        }
    }
    public String getServerTypeAsString() {
        return BUServer.getServerTypeName(serverType, false);
    }
    public boolean isStandAloneServer() {
        return serverType == ServerType.STAND_ALONE_SERVER;
    }
    public boolean isControlServer() {
        return serverType == ServerType.CONTROL_SERVER;
    }
    public boolean isWebServer() {
        return serverType == ServerType.WEB_SERVER;
    }
    public boolean isWorkerServer() {
        return serverType == ServerType.WORKER_SERVER;
    }
    /**
     * Checks run in order: wrong server type, then disconnected, then lazy creation. Because the
     * disconnected check runs on every call, an existing cached proxy is also refused once the
     * node is flagged disconnected.
     */
    public synchronized WorkerServerClient getWorkerServerClient() throws ServerException{
        if(!isWorkerServer()){
            throw new ServerException(STRINGS[2] + getHostName() + STRINGS[3] + ServerType.WORKER_SERVER);
        }
        if(isDisconnected()){
            throw new ServerException(getFullName() + STRINGS[1]);
        }
        if(workerServerClient == null){
            workerServerClient = (WorkerServerClient) RpcClientFactoryProvider.getSecureClient(getHostName(), getPublicKey()).createProxy(WorkerServerClient.class);
        }
        return workerServerClient;
    }
    /**
     * Works for any server type and uses a keyed client rather than the secure client that worker
     * proxies use.
     */
    public synchronized ClusterNodeClient getClusterNodeClient() throws ServerException{
        if(isDisconnected()){
            throw new ServerException(getFullName() + STRINGS[1]);
        }
        if(clusterNodeClient == null){
            clusterNodeClient = (ClusterNodeClient) RpcClientFactoryProvider.getKeyedClient(getHostName(), getPublicKey()).createProxy(ClusterNodeClient.class);
        }
        return clusterNodeClient;
    }

    public String getFullName(){
        return getServerTypeAsString() + STRINGS[0] + getHostName() + "";
    }
    /**
     * Stores a copy of the control server's status. If the control server call fails, it falls
     * back to a fresh status for this node rather than leaving the old value.
     */
    public synchronized void loadClusterNodeStatus(){
        try {
            clusterNodeStatus = ControlServerClientFactory.getControlServerClient().getClusterNodeStatus(this).getCopy();
        } catch (ServerException e) {
            clusterNodeStatus = new ClusterNodeStatus(this);
        }
    }
    /**
     * Loads only while the field is null; call loadClusterNodeStatus directly to force a reload.
     */
    public synchronized ClusterNodeStatus getClusterNodeStatus(){
        if(clusterNodeStatus == null){
            loadClusterNodeStatus();
        }
        return clusterNodeStatus;
    }
    /**
     * A failure leaves serverAbout null, so getServerAbout tries again on each call until one
     * succeeds.
     */
    public synchronized void loadServerAbout(){
        try {
            serverAbout = getClusterNodeClient().getServerAbout();
        } catch (ServerException e) {
            serverAbout = null;
        }
    }
    public synchronized ServerAbout getServerAbout() {
        if(serverAbout == null){
            loadServerAbout();
        }
        return serverAbout;
    }
    /**
     * Matches on server ID alone, so two nodes with a null ID are equal; hashCode returns 0 for a
     * null ID, which keeps the two methods consistent.
     */
    @Override
    public boolean equals(Object other) {
        if(other == null){
            return false;
        }
        // isAssignableFrom also accepts subclasses of ClusterNode.
        if(!ClusterNode.class.isAssignableFrom(other.getClass())){
            return false;
        }
        boolean passed = false;
        ClusterNode otherClusterNode = (ClusterNode) other;
        if(getServerID() == null){
            passed = otherClusterNode.getServerID() == null;
        }else{
            passed = getServerID().equals(otherClusterNode.getServerID());
        }
        return passed;
    }

    @Override
    public int hashCode() {
        if(serverID == null){
            return 0;
        }
        return serverID.hashCode();
    }
    /**
     * The disconnected state is held in the shared flags field, read and written through Util with
     * the argument 1.
     */
    public boolean isDisconnected(){
        return Util.getBits(flags, 1);
    }
    public void setDisconnected(boolean disconnected){
        // Marking the node modified after changing the flag lets the change be noticed along with
        // other field changes.
        flags = Util.setBits(flags, disconnected, 1);
        setModified(true);
    }
    @Override
    public String getLabel() {
        return getHostName();
    }
    @Override
    public String getValue() {
        return getServerID().toString();
    }
}
