package com.dalralin.backup.server.web.rpc.client;

import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

/** Clients of the remote services the server calls: the licence activation
 *	service. No address of an activation server is known, so the service
 *	given is a stand-in that refuses every activation.
 */
public class RpcClientFactory
{
	private static final RpcClientFactory instance = new RpcClientFactory();

	private final ActivationService activationService = new RefusingActivationService();

	public static RpcClientFactory getInstance()
	{
		return instance;
	}

	public ActivationService getActivationService()
	{
		return activationService;
	}

	/** The activation service stand-in: it refuses every request. */
	private static class RefusingActivationService
		implements ActivationService
	{
		@Override
		public byte[] activateV2(UUID serverId, String macAddress, PublicKey serverPublicKey, String licenseKey,
				long keyVersion, String serverVersion, long productCode)
			throws KeyException, ServerException, CryptoException
		{
			throw new KeyException("Licence activation refused: no activation server is available");
		}
	}
}
