package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.client.XmlRpcClient;

/** An XML-RPC client with a name for the log; when verbose,
 * {@link RpcHandlerClient} logs its calls.
 */
public class RpcClient
	extends XmlRpcClient
{
	private String name;
	private boolean verbose;

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isVerbose()
	{
		return this.verbose;
	}

	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}
}
