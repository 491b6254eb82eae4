/*
 * Serves cluster XML-RPC calls over HTTP on top of the RpcServlet base class. When the base class
 * asks for a handler mapping, it builds a registry that maps interface names to implementation
 * classes. Which handlers it holds depends on the roles BUServer reports for this process. The
 * same step installs an error code mapper and an authentication handler. POST requests are passed
 * to the base class after an optional debug log. GET runs no RPC and answers with a fixed body.
 * sendXmlRpcException writes a fault reply by hand, joining entries of a string table with the
 * fault code and the escaped message.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.cluster.client.ClusterNodeClientImpl;
import com.dalralin.backup.server.cluster.client.ControlServerClient;
import com.dalralin.backup.server.cluster.client.ControlServerClientImpl;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.cron.client.CrontabClient;
import com.dalralin.backup.server.cron.client.CrontabClientImpl;
import com.dalralin.backup.server.cron.client.HostLockManagerClient;
import com.dalralin.backup.server.cron.client.HostLockManagerClientImpl;
import com.dalralin.backup.server.keycheck.client.KeyCheckClient;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientImpl;
import com.dalralin.backup.server.om.client.BaseDevicePeerClient;
import com.dalralin.backup.server.om.client.BaseDevicePeerClientImpl;
import com.dalralin.backup.server.om.client.ClusterNodePeerClient;
import com.dalralin.backup.server.om.client.ClusterNodePeerClientImpl;
import com.dalralin.backup.server.om.client.DiskPeerClient;
import com.dalralin.backup.server.om.client.DiskPeerClientImpl;
import com.dalralin.backup.server.om.client.HostPeerClient;
import com.dalralin.backup.server.om.client.HostPeerClientImpl;
import com.dalralin.backup.server.om.client.IncrementalPeerClient;
import com.dalralin.backup.server.om.client.IncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClient;
import com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClientImpl;
import com.dalralin.backup.server.om.client.MYSQLInstancePeerClient;
import com.dalralin.backup.server.om.client.MYSQLInstancePeerClientImpl;
import com.dalralin.backup.server.om.client.OMDataFilePeerClient;
import com.dalralin.backup.server.om.client.OMDataFilePeerClientImpl;
import com.dalralin.backup.server.om.client.PartitionPeerClient;
import com.dalralin.backup.server.om.client.PartitionPeerClientImpl;
import com.dalralin.backup.server.om.client.PeerClient;
import com.dalralin.backup.server.om.client.PeerClientImpl;
import com.dalralin.backup.server.om.client.ScheduledTaskPeerClient;
import com.dalralin.backup.server.om.client.ScheduledTaskPeerClientImpl;
import com.dalralin.backup.server.om.client.SetPeerClient;
import com.dalralin.backup.server.om.client.SetPeerClientImpl;
import com.dalralin.backup.server.om.client.StorageDiskPeerClient;
import com.dalralin.backup.server.om.client.StorageDiskPeerClientImpl;
import com.dalralin.backup.server.om.client.StoragePoolPeerClient;
import com.dalralin.backup.server.om.client.StoragePoolPeerClientImpl;
import com.dalralin.backup.server.om.client.TaskRunPeerClient;
import com.dalralin.backup.server.om.client.TaskRunPeerClientImpl;
import com.dalralin.backup.server.om.client.UserHostPermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserHostPermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.UserPeerClient;
import com.dalralin.backup.server.om.client.UserPeerClientImpl;
import com.dalralin.backup.server.om.client.UserUserPermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserUserPermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClient;
import com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClientImpl;
import com.dalralin.backup.server.om.client.VolumePeerClient;
import com.dalralin.backup.server.om.client.VolumePeerClientImpl;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.backup.server.web.rpc.test.EchoImpl;
import com.dalralin.backup.server.web.screens.ScreenRegistry.ScreenState;
import com.dalralin.util.xmlrpc.BaseErrorCodeMapper;
import com.dalralin.util.xmlrpc.RpcServlet;
import com.dalralin.util.xmlrpc.XmlRpcHandlerRegistry;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

public class ClusterRpcServlet extends RpcServlet {
    /**
     * Shared by all instances of the servlet; it is used only at debug level here, except where
     * the base class logs.
     */
    private static Logger logger = Logger.getLogger(ClusterRpcServlet.class.getName());

    private static final long serialVersionUID = 1L;

    /**
     * Entries are chosen by index, not in array order. Index 0 prefixes the POST debug line, 21
     * prefixes the logged request body, 22 is the GET body, 16 is the fault content type, and 9
     * and 18 are a fault header name and value. The remaining indexes are pieces of the fault
     * body.
     */
    private static final String[] clusterRpcServletStrings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        // The scheme matches ClusterProperties.decode, but the key values differ, so a string
        // encoded for one class does not decode in the other. For example, position 6 gives 6 % 5
        // = 1 and key 40.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Escapes markup characters so that text can be embedded in the XML response.
    private static String escapeXml(String text) {
        // Null is passed through. StringBuffer.append then writes the text "null" into the fault
        // body.
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first, so entities added by the later replacements are not
        // escaped again. For example, "a<b" becomes "a&lt;b" and not "a&amp;lt;b". Quote
        // characters are left unchanged.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    protected TypeFactory newTypeFactory(XmlRpcServletServer pServer) {
        // The base servlet builds its type handling through this factory, so argument and result
        // types go through ClusterTypeFactory and not the default one.
        return new ClusterTypeFactory(pServer);
    }

    @Override
    protected boolean isEnabledForExtensions() {
        // Returning true tells the base servlet that the XML-RPC vendor extensions are on for this
        // endpoint.
        return true;
    }

    @Override
    protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
        // A new registry is built each time the base class asks for a mapping. Each entry maps an
        // interface's fully qualified name to the class that serves it.
        XmlRpcHandlerRegistry front = new XmlRpcHandlerRegistry();
        // This replaces the process-wide error code mapper each time the mapping is built. It is a
        // side effect that reaches beyond this servlet.
        BaseErrorCodeMapper.setInstance(new ErrorCodeMapper());

        // Echo is registered whatever roles this process has.
        front.registerHandler(Echo.class.getName(),
                EchoImpl.class);

        // The role checks are independent, so a process with several roles gets every matching
        // group of handlers. A control server that is not also a cluster node or worker gets no
        // ClusterNodeClient handler.
        if (BUServer.isControlServer()) {
            front.registerHandler(PeerClient.class.getName(),
                    PeerClientImpl.class);

            front.registerHandler(DiskPeerClient.class.getName(),
                    DiskPeerClientImpl.class);

            front.registerHandler(BaseDevicePeerClient.class.getName(), BaseDevicePeerClientImpl.class);
            front.registerHandler(HostPeerClient.class.getName(), HostPeerClientImpl.class);
            front.registerHandler(IncrementalPeerClient.class.getName(), IncrementalPeerClientImpl.class);
            front.registerHandler(OMDataFilePeerClient.class.getName(), OMDataFilePeerClientImpl.class);
            front.registerHandler(PartitionPeerClient.class.getName(), PartitionPeerClientImpl.class);
            front.registerHandler(ScheduledTaskPeerClient.class.getName(), ScheduledTaskPeerClientImpl.class);
            front.registerHandler(SetPeerClient.class.getName(), SetPeerClientImpl.class);

            front.registerHandler(StorageDiskPeerClient.class.getName(), StorageDiskPeerClientImpl.class);
            front.registerHandler(StoragePoolPeerClient.class.getName(), StoragePoolPeerClientImpl.class);
            front.registerHandler(TaskRunPeerClient.class.getName(), TaskRunPeerClientImpl.class);

            front.registerHandler(UserHostPermissionsPeerClient.class.getName(), UserHostPermissionsPeerClientImpl.class);
            front.registerHandler(UserPeerClient.class.getName(), UserPeerClientImpl.class);
            front.registerHandler(UserUserPermissionsPeerClient.class.getName(), UserUserPermissionsPeerClientImpl.class);
            front.registerHandler(UserVolumePermissionsPeerClient.class.getName(), UserVolumePermissionsPeerClientImpl.class);
            front.registerHandler(VolumePeerClient.class.getName(), VolumePeerClientImpl.class);
            front.registerHandler(ClusterNodePeerClient.class.getName(), ClusterNodePeerClientImpl.class);

            front.registerHandler(MYSQLInstancePeerClient.class.getName(),
                    MYSQLInstancePeerClientImpl.class);

            front.registerHandler(MYSQLIncrementalPeerClient.class.getName(),
                    MYSQLIncrementalPeerClientImpl.class);

            front.registerHandler(KeyCheckClient.class.getName(),
                    KeyCheckClientImpl.class);

            front.registerHandler(CrontabClient.class.getName(),
                    CrontabClientImpl.class);

            front.registerHandler(HostLockManagerClient.class.getName(),
                    HostLockManagerClientImpl.class);

            front.registerHandler(ControlServerClient.class.getName(),
                    ControlServerClientImpl.class);
        }

        if (BUServer.isWorkerServer()) {
            front.registerHandler(WorkerServerClient.class.getName(),
                    WorkerServerClientImpl.class);
        }
        // A worker server gets ClusterNodeClient even when isClusterNode is false.
        if (BUServer.isClusterNode() || BUServer.isWorkerServer()) {
            front.registerHandler(ClusterNodeClient.class.getName(),
                    ClusterNodeClientImpl.class);
        }

        // The handler is set after all registrations, and the registry is returned as the mapping
        // the base servlet uses to dispatch calls.
        front.setAuthenticationHandler(new ClusterAuthenticationHandler());
        return front;
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        if (logger.isDebugEnabled()) {
            // The guard stops the request from being turned into text when debug logging is off.
            logger.debug(clusterRpcServletStrings[0] + request);
        }
        super.doPost(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // GET never reaches the XML-RPC machinery. It always answers 200 with the fixed text at
        // index 22.
        res.setStatus(HttpServletResponse.SC_OK);
        res.getWriter().write(clusterRpcServletStrings[22]);
    }

    protected void logRequest(HttpServletRequest pRequest) throws IOException {
        InputStream bais = pRequest.getInputStream();
        // The buffer size comes from available() at the moment of the call, so the log holds only
        // as many bytes as the stream reports ready then.
        byte[] buf = new byte[bais.available()];
        bais.read(buf);
        logger.debug(clusterRpcServletStrings[21] + new String(buf));
        // The reset rewinds the stream so the body can be read again for parsing after logging.
        // This depends on the container's stream supporting mark and reset.
        pRequest.getInputStream().reset();
    }

    protected void sendXmlRpcException(HttpServletResponse pResponse, XmlRpcException pException) throws IOException {
        // The flag is read once at the start, so the counter step at the end matches the value
        // seen here.
        boolean debug = Systems.DEBUG;
        StringBuffer sb = new StringBuffer();
        // The fault body is built by appending table entries in a fixed order. Entries 19 and 3
        // appear twice, once around the code part and once around the message part.
        sb.append(clusterRpcServletStrings[5]);
        sb.append(clusterRpcServletStrings[4]);
        sb.append(clusterRpcServletStrings[15]);
        sb.append(clusterRpcServletStrings[12]);
        sb.append(clusterRpcServletStrings[6]);
        sb.append(clusterRpcServletStrings[19]);
        sb.append(clusterRpcServletStrings[7]);
        // The fault code is appended in decimal between entries 14 and 8.
        sb.append(clusterRpcServletStrings[14]).append(pException.code).append(clusterRpcServletStrings[8]);
        sb.append(clusterRpcServletStrings[3]);
        sb.append(clusterRpcServletStrings[19]);
        sb.append(clusterRpcServletStrings[13]);
        // The message is escaped before it goes between entries 11 and 10, so '<', '>' and '&' in
        // an exception message cannot break the XML.
        sb.append(clusterRpcServletStrings[11]).append(escapeXml(pException.getMessage())).append(clusterRpcServletStrings[10]);
        sb.append(clusterRpcServletStrings[3]);
        sb.append(clusterRpcServletStrings[2]);
        sb.append(clusterRpcServletStrings[1]);
        sb.append(clusterRpcServletStrings[17]);
        sb.append(clusterRpcServletStrings[20]);

        // The length is set before the writer is obtained and written, from the buffer that is
        // fully built by this point.
        pResponse.setContentLength(sb.length());
        // Both the content type and the extra header come from the string table, not from the base
        // class.
        pResponse.setContentType(clusterRpcServletStrings[16]);
        pResponse.setHeader(clusterRpcServletStrings[9], clusterRpcServletStrings[18]);
        pResponse.getWriter().write(sb.toString());
        if (debug) {
            // When the debug flag is set, each fault reply increments the shared ScreenState
            // counter.
            ScreenState.counter++;
        }
    }
}
