package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

public class MYSQLInstance extends BaseMYSQLInstance
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used by the peers to construct an existing MySQL instance
	 */
	protected MYSQLInstance(UUID mysqlInstanceID)
	{
		super(mysqlInstanceID);
	}

	public MYSQLInstance(Host host, String mysqlSocket, int socketType, int mysqlPort,
			String mysqlUser, String mysqlPass, String description)
	{
		super(host, mysqlSocket, socketType, mysqlPort, mysqlUser, mysqlPass, description);
	}

	/**
	 * @return the instance's settings, as the service-provider API hands them out
	 */
	public Object[] toArray()
	{
		Object[] o = {
				getMysqlInstanceID().toString(),
				getHost().getHostID().toString(),
				getDescription(),
				new Integer(getSocketType()),
				getMysqlSocket(),
				new Integer(getMysqlPort()),
				getMysqlUser(),
				getMysqlDataDir(),
				getInnoDataDir(),
				getInnoLogDir(),
				new Boolean(isDisabled())
		};
		return o;
	}
}
