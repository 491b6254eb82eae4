package com.dalralin.backup.server.web.rpc;

/** Authentication of the cluster RPC servlet: the cluster's clients send
 *	the constant credentials that ConstantCredentialsAuthenticator checks.
 */
public class ClusterAuthenticationHandler
	extends ConstantCredentialsAuthenticator
{
}
