package com.dalralin.backup.server.om;

public abstract class BaseMYSQLIncremental extends BaseObject
{
	private static final long serialVersionUID = 1L;

	protected MYSQLInstance mysqlInstance;
	protected Incremental incremental;
	protected String devicePath;
	protected int flags;

	public MYSQLIncrementalPeer peer;

	/**
	 * Used by the peers to construct an existing MySQL incremental
	 */
	protected BaseMYSQLIncremental()
	{
		init();
	}

	public BaseMYSQLIncremental(MYSQLInstance mysqlInstance, Incremental incremental)
	{
		init();
		this.mysqlInstance = mysqlInstance;
		this.incremental = incremental;
		if (incremental != null && incremental.getDevice() != null)
		{
			this.devicePath = incremental.getDevice().getDevicePath();
		}
	}

	private void init()
	{
		peer = new MYSQLIncrementalPeer();
		flags = 0;
	}

	protected Peer getPeer()
	{
		if (peer == null)
		{
			peer = new MYSQLIncrementalPeer();
		}
		return peer;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer(String.valueOf(mysqlInstance == null ? null : mysqlInstance.getMysqlInstanceID()));
		s.append(":");
		s.append(incremental == null ? null : Long.toString(incremental.getIncrementalID()));
		s.append(":");
		s.append(devicePath);
		s.append(":");
		s.append(flags);
		return s.toString();
	}

	public MYSQLInstance getMysqlInstance()
	{
		return mysqlInstance;
	}

	public void setMysqlInstance(MYSQLInstance mysqlInstance)
	{
		this.mysqlInstance = mysqlInstance;
		setModified(true);
	}

	public Incremental getIncremental()
	{
		return incremental;
	}

	public void setIncremental(Incremental incremental)
	{
		this.incremental = incremental;
		setModified(true);
	}

	public String getDevicePath()
	{
		return devicePath;
	}

	public void setDevicePath(String devicePath)
	{
		this.devicePath = devicePath;
		setModified(true);
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
		setModified(true);
	}
}
