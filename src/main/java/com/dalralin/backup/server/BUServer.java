package com.dalralin.backup.server;

/**
 * The backup server: a static facade that tells every part what kind of server this process is,
 * and {@link #main(String[])}, which starts the parts.
 */
public final class BUServer
{
	/** The product this build is, one of the edition codes that {@link LicenseManager} knows. */
	private static final long PRODUCT_CODE = 3974885619L;

	private static ServerType serverType = ServerType.STAND_ALONE_SERVER;
	private static volatile boolean serverReady = false;

	private BUServer()
	{
	}

	public static ServerType getServerType()
	{
		return serverType;
	}

	static void setServerType(ServerType type)
	{
		serverType = type;
	}

	public static boolean isType(ServerType type)
	{
		return serverType == type;
	}

	public static boolean isStandalone()
	{
		return isType(ServerType.STAND_ALONE_SERVER);
	}

	public static boolean isStandaloneServer()
	{
		return isStandalone();
	}

	public static boolean isStandaloneMode()
	{
		return isStandalone();
	}

	public static boolean isControlServer()
	{
		return isType(ServerType.CONTROL_SERVER);
	}

	public static boolean isControlServerMode()
	{
		return isControlServer();
	}

	public static boolean isLicenseServer()
	{
		return isControlServer();
	}

	public static boolean isCronMaster()
	{
		return isControlServer();
	}

	public static boolean isManagerServer()
	{
		return isControlServer();
	}

	public static boolean isClusterManager()
	{
		return isControlServer();
	}

	public static boolean isClient()
	{
		return isControlServer();
	}

	public static boolean isWorkerServer()
	{
		return isType(ServerType.WORKER_SERVER);
	}

	public static boolean isWorkerServerMode()
	{
		return isWorkerServer();
	}

	public static boolean isReplica()
	{
		return isWorkerServer();
	}

	public static boolean isClusterNode()
	{
		return isType(ServerType.WEB_SERVER);
	}

	public static boolean isClusteredServer()
	{
		return isClusterNode();
	}

	public static boolean isClusterMember()
	{
		return isClusterNode();
	}

	public static boolean isMultiServer()
	{
		return isClusterNode();
	}

	public static boolean isCluster()
	{
		return isClusterNode();
	}

	public static boolean isClusterEnabled()
	{
		return !isStandalone();
	}

	public static boolean isAllowListEnabled()
	{
		return !isStandalone();
	}

	public static boolean isKeyEncryptionEnabled()
	{
		return true;
	}

	public static boolean isLegacyKeyMode()
	{
		return !isKeyEncryptionEnabled();
	}

	public static long getProductCode()
	{
		return PRODUCT_CODE;
	}

	public static long getInstalledProductCode()
	{
		return PRODUCT_CODE;
	}

	public static boolean isLicensedServer()
	{
		return true;
	}

	public static boolean isCloudServer()
	{
		return false;
	}

	public static boolean isType0Allowed()
	{
		return true;
	}

	public static boolean isType1Allowed()
	{
		return true;
	}

	public static boolean isServerReady()
	{
		return serverReady;
	}

	public static boolean isHostCheckBypassed()
	{
		return false;
	}

	public static boolean isDefaultStorageEnabled()
	{
		return true;
	}

	public static boolean useLargeDatabaseCache()
	{
		return false;
	}

	public static String getServerTypeName(ServerType type, boolean shortName)
	{
		if (type == null)
		{
			return null;
		}
		return shortName ? type.getShortName() : type.toString();
	}
}
