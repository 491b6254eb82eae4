/*
 * Holds the identity of one cluster server: its ID, host name, server type, a key given as a
 * modulus and public exponent, and an integer of flags. The constructors chain from five arguments
 * down to the one-argument form, which gives every node an ID. The persistence peer is created
 * lazily and reused.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;

public class BaseClusterNode extends BaseObject
{
	private static final long serialVersionUID = 1L;
	public static final int DISCONNECTED = 1;

	public ClusterNodePeer peer;
	protected UUID serverID;
	protected String hostName;
	protected ServerType serverType;
	protected BigInteger modulus;
	protected long publicExponent;
	protected int flags;

	protected BaseClusterNode(UUID serverID)
	{
		// A null ID is replaced by a fresh UUID rather than rejected, so getServerID is non-null
		// right after construction; flags start at zero.
		if(serverID == null)
			serverID = new UUID();
		this.serverID = serverID;
		flags = 0;
	}

	protected BaseClusterNode(UUID serverID, String hostName, ServerType serverType)
	{
		this(serverID);
		this.hostName = hostName;
		this.serverType = serverType;
	}

	public BaseClusterNode(UUID serverID, String hostName, ServerType serverType, BigInteger modulus, long publicExponent)
	{
		this(serverID, hostName, serverType);
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	/** {@inheritDoc} */
	@Override
	protected Peer getPeer()
	{
		// Created on the first call and kept in the public field, so later calls and any code
		// reading peer directly share one instance.
		if(peer == null)
			peer = new ClusterNodePeer();
		return peer;
	}

	@Override
	public String toString()
	{
		// Produces ID:host:type:modulus:exponent; a null host, type or modulus appears as the text
		// null, since StringBuffer.append prints null that way.
		StringBuffer buf = new StringBuffer(serverID.toString());
		buf.append(':');
		buf.append(hostName);
		buf.append(':');
		buf.append(serverType);
		buf.append(':');
		buf.append(modulus);
		buf.append(':');
		buf.append(publicExponent);
		return buf.toString();
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	public void setModulus(BigInteger modulus)
	{
		this.modulus = modulus;
	}

	public long getPublicExponent()
	{
		return publicExponent;
	}

	public void setPublicExponent(long publicExponent)
	{
		this.publicExponent = publicExponent;
	}

	public UUID getServerID()
	{
		return serverID;
	}

	public void setServerID(UUID serverID)
	{
		this.serverID = serverID;
	}

	public ServerType getServerType()
	{
		return serverType;
	}

	public void setServerType(ServerType serverType)
	{
		this.serverType = serverType;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
		// Only this setter marks the node modified; the other setters change their fields without
		// flagging the object.
		setModified(true);
	}

}
