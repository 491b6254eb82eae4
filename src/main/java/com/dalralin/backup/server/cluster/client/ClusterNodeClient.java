/*
 * Declares the operations a cluster node answers over XML-RPC. These cover echo and parameter
 * round-trip tests, browsing and changing configuration by category, and reporting server details
 * and installing a license key. ClusterNodeClientImpl below supplies the node-side behavior.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.util.ServerVersionInfo;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ServerException;
import com.dalralin.util.xmlrpc.XmlRpcHandler;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;

public interface ClusterNodeClient extends XmlRpcHandler {
    public static final int DEFAULT_EXCEPTION = 14;
    public String echoTest(String str) throws ServerException;
    public String echoTestRepeatChar(char c, int i) throws ServerException;
    public int paramTest(User user, Incremental incremental, String folder, int iterations, String msg, CheckedFileList filelist) throws ServerException;

    public Object[] getAvailableCategories() throws ServerException;
    public Collection getConfigOptions(String category) throws ServerException;
    /**
     * The returned table collects problems found while applying; in the implementation below it is
     * empty when nothing was reported.
     */
    public Hashtable applyProperties(String category, Properties prop) throws ServerException;
    public ConfigOption getConfigOption(String category, String key) throws ServerException, OMNotFoundException;

    public ServerAbout getServerAbout() throws ServerException;
    /**
     * The implementation returns one error entry when the written license does not validate.
     */
    public Hashtable writeLicenseKey(byte[] key) throws ServerException;
    public ServerVersionInfo getServerVersionInfo() throws ServerException;
}
