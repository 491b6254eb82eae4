package com.dalralin.backup.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BUServerTest
{
	@After
	public void standAloneAgain()
	{
		BUServer.setServerType(ServerType.STAND_ALONE_SERVER);
	}

	@Test
	public void typeFlagsFollowTheServerType()
	{
		BUServer.setServerType(ServerType.STAND_ALONE_SERVER);
		assertTrue(BUServer.isStandalone());
		assertFalse(BUServer.isClusterEnabled() || BUServer.isControlServer() || BUServer.isWorkerServer() || BUServer.isClusterNode());

		BUServer.setServerType(ServerType.CONTROL_SERVER);
		assertTrue(BUServer.isControlServer() && BUServer.isLicenseServer() && BUServer.isCronMaster() && BUServer.isClient());
		assertTrue(BUServer.isClusterEnabled() && BUServer.isAllowListEnabled());
		assertFalse(BUServer.isStandalone() || BUServer.isWorkerServer() || BUServer.isCluster());

		BUServer.setServerType(ServerType.WORKER_SERVER);
		assertTrue(BUServer.isWorkerServer() && BUServer.isReplica());
		assertFalse(BUServer.isControlServer() || BUServer.isClusterNode());

		BUServer.setServerType(ServerType.WEB_SERVER);
		assertTrue(BUServer.isClusterNode() && BUServer.isCluster() && BUServer.isMultiServer());
		assertFalse(BUServer.isControlServer() || BUServer.isWorkerServer() || BUServer.isStandalone());
		assertEquals(ServerType.WEB_SERVER, ServerInfo.getServerType());
	}

	@Test
	public void exactlyOneKeyModeIsOn()
	{
		assertTrue(BUServer.isKeyEncryptionEnabled() != BUServer.isLegacyKeyMode());
	}

	@Test
	public void serverTypesRoundTripTheirStoredValue()
	{
		for (ServerType type : ServerType.values())
		{
			assertEquals(type, ServerType.valueOf(type.getNumericValue()));
		}
	}
}
