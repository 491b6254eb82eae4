/*
 * Declares two base-device operations that each take a Host. BaseDevicePeerClientImpl below serves
 * both by calling BaseDevicePeer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

/**
	The Client interface for the Peer class.
*/
public interface BaseDevicePeerClient extends PeerClient {

	public int doDeleteAllHost(Host host)
			throws OMException;

	/**
	 * A lookup needs both the String key and its Host. A miss may surface as OMNotFoundException.
	 */
	public BaseDevice doGetBaseDeviceByPK(java.lang.String pk, Host host)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

}
