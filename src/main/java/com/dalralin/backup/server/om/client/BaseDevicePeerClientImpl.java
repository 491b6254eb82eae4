/*
 * Implements BaseDevicePeerClient by passing each call, with its arguments unchanged, to the
 * static BaseDevicePeer method of the same name and returning that result. It adds no fields,
 * checks or exception handling, so all behaviour on bad or missing input comes from
 * BaseDevicePeer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.BaseDevicePeer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
	The Client class for the Peer class.
*/
public class BaseDevicePeerClientImpl extends com.dalralin.backup.server.om.client.PeerClientImpl implements BaseDevicePeerClient {

	@Override
	public int doDeleteAllHost(Host host)
			throws OMException
	{
		return BaseDevicePeer.doDeleteAllHost( host);
	}

	@Override
	public BaseDevice doGetBaseDeviceByPK(java.lang.String pk, Host host)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException 
	{
		return BaseDevicePeer.doGetBaseDeviceByPK( pk, host);
	}

}
