/*
 * Declares the license checks a server needs before it adds an agent, plus queries on disk usage
 * and enabled modules. Because it extends XmlRpcHandler, the same contract can be backed by a
 * local implementation or by an RPC proxy.
 */
package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.xmlrpc.XmlRpcHandler;

public abstract interface KeyCheckClient
  extends XmlRpcHandler
{
  public static final int DEFAULT_EXCEPTION = 1;
  
  public abstract boolean canAddAgent()
    throws KeyException;
  
  public abstract boolean canAddAgent(int paramInt)
    throws KeyException;
  
  public abstract boolean canAddLinuxAgent()
    throws KeyException;
  
  public abstract boolean canAddWindowsAgent()
    throws KeyException;
  
  public abstract long getLinuxAgentsAllowed()
    throws KeyException;
  
  public abstract boolean addAgent(Host paramHost, boolean paramBoolean1, boolean paramBoolean2)
    throws KeyException, OMException, LicenseFeatureExceededException;
  
  /**
   * Each boolean switches one check before the host is saved. In KeyCheckClientImpl, the
   * three-flag overload calls this one with the last check turned off.
   */
  public abstract boolean addAgent(Host paramHost, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
    throws KeyException, OMException, LicenseFeatureExceededException;
  
  public abstract boolean checkDiskUsageOK()
    throws KeyException;
  
  public abstract boolean isModuleEnabled(long paramLong)
    throws KeyException;
}
