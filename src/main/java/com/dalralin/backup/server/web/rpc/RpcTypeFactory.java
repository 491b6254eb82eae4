package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.xmlrpc.RpcClient;

import org.apache.xmlrpc.common.TypeFactoryImpl;

/** Type factory of the cluster RPC clients, the counterpart of ClusterTypeFactory. */
public class RpcTypeFactory
	extends TypeFactoryImpl
{
	public RpcTypeFactory(RpcClient client)
	{
		super(client);
	}
}
