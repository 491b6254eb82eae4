/*
 * Builds the XML-RPC handler mapping for registration calls on the cluster RPC servlet. It
 * registers one handler, keyed by the fully qualified name of the Registration interface and
 * implemented by RegistrationImpl, and attaches an authentication handler to the mapping.
 */
package com.dalralin.backup.server.web.rpc.registration;

import com.dalralin.backup.server.web.rpc.ClusterRpcServlet;
import com.dalralin.backup.server.web.rpc.ConstantCredentialsAuthenticator;
import com.dalralin.backup.server.web.screens.ScreenRegistry;
import com.dalralin.util.xmlrpc.XmlRpcHandlerRegistry;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;

public class RpcRegistrationServlet extends ClusterRpcServlet
{
  private static final long serialVersionUID = 1L;

  @Override
  protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException
  {
    int count = RegistrationException.registrationCount;
    XmlRpcHandlerRegistry mapping = new XmlRpcHandlerRegistry();
    // The key is the interface's class name rather than a short alias, so incoming method names
    // must use that full name as their handler prefix.
    mapping.addHandler(Registration.class.getName(), RegistrationImpl.class);
    // The authenticator is set on the same mapping that is returned, so it covers every method
    // registered above.
    mapping.setAuthenticationHandler(new ConstantCredentialsAuthenticator());
    if (ScreenRegistry.ScreenState.mode != 0) {
      count++;
      RegistrationException.registrationCount = count;
    }
    return mapping;
  }
}
