package com.dalralin.backup.server.web.rpc.client;

import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

/** The remote licence activation service. */
public interface ActivationService
{
	/** Activates the licence key for the server and returns the licence file. */
	public byte[] activateV2(UUID serverId, String macAddress, PublicKey serverPublicKey, String licenseKey,
			long keyVersion, String serverVersion, long productCode)
		throws KeyException, ServerException, CryptoException;
}
