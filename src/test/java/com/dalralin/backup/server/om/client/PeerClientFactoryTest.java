package com.dalralin.backup.server.om.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;

import org.junit.Test;

public class PeerClientFactoryTest
{
	@Test
	public void storeHoldingServersUseTheLocalPeers()
	{
		assertEquals(PeerClientFactory.LOCAL_MODE, PeerClientFactory.getModeFromServerType(ServerType.STAND_ALONE_SERVER));
		assertEquals(PeerClientFactory.LOCAL_MODE, PeerClientFactory.getModeFromServerType(ServerType.CONTROL_SERVER));
		assertEquals(PeerClientFactory.REMOTE_MODE, PeerClientFactory.getModeFromServerType(ServerType.WORKER_SERVER));
		assertEquals(PeerClientFactory.REMOTE_MODE, PeerClientFactory.getModeFromServerType(ServerType.WEB_SERVER));
		assertEquals(PeerClientFactory.REMOTE_MODE, PeerClientFactory.getModeFromServerType(null));
	}

	@Test
	public void aStandAloneServerGetsTheLocalFactory() throws Exception
	{
		assertEquals(ServerType.STAND_ALONE_SERVER, BUServer.getServerType());
		PeerClientFactory factory = PeerClientFactory.getPeerClientFactory();
		assertTrue(factory instanceof LocalPeerClientFactory);
		assertTrue(factory.getPeerClient() instanceof PeerClientImpl);
		assertTrue(factory.getHostPeerClient() instanceof HostPeerClientImpl);
		assertTrue(factory.getTaskRunPeerClient() instanceof TaskRunPeerClientImpl);
		assertTrue(factory.getUserVolumePermissionsPeerClient() instanceof UserVolumePermissionsPeerClientImpl);
		assertTrue(factory.getMYSQLIncrementalPeerClient() instanceof MYSQLIncrementalPeerClientImpl);
	}
}
