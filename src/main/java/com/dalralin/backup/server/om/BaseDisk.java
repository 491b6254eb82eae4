package com.dalralin.backup.server.om;

public abstract class BaseDisk extends BaseDevice
{
	private static final long serialVersionUID = 1L;
	public DiskPeer peer;
	
	/**
	 * Constructor for the BaseDisk object
	 */
	public BaseDisk( String devicePath ) {
		super( devicePath, 2 );
		init();
	}
	
	/**
	 * Constructor for the BaseDisk object
	 */
	public BaseDisk( String devicePath, int deviceFlags ) {
		super( devicePath, deviceFlags );
		init();
	}
	
	/**
	 * Constructor for the BaseDisk object
	 */
	public BaseDisk( String devicePath, Host host ) {
		super( devicePath, host, 2 );
		init();
	}
	
	/**
	 * Constructor for the BaseDisk object
	 */
	public BaseDisk( String devicePath, Host host, int deviceFlags )
	{
		super( devicePath, host, deviceFlags );
		init();
	}
	
	/**
	 * Constructor for the BaseDisk object
	 */
	public BaseDisk( String devicePath, Host host, int deviceFlags, boolean trimToDevicePrefix ) {
		super( devicePath, host, deviceFlags, trimToDevicePrefix );
		init();
	}
	
	private void init() {
		peer = new DiskPeer();
	}
	
	@Override
	protected Peer getPeer() {
		return peer;
	}
}
