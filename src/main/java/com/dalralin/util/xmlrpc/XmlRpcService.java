package com.dalralin.util.xmlrpc;

/** Marks an interface whose methods can be called over XML-RPC: one type
 * serves the local implementation and the remote proxy
 * ({@link RpcHandlerClient}). Such an interface declares in
 * DEFAULT_EXCEPTION the fault code of the exception its calls throw when a
 * fault can't be mapped to a declared exception.
 */
public interface XmlRpcService
{
}
