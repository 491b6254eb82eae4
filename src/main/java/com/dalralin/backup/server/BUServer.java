package com.dalralin.backup.server;

import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cron.TaskCronManager;
import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.properties.PropertyConfigurator;
import com.dalralin.backup.server.web.WebServer;
import com.dalralin.backup.server.web.rpc.BaseRpcServer;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.rpc.ClusterRpcServer;
import com.dalralin.backup.server.web.rpc.ErrorCodeMapper;
import com.dalralin.backup.server.web.rpc.registration.RpcRegistrationServer;
import com.dalralin.backup.server.web.rpc.spapi.RpcServiceProviderApiServer;
import com.dalralin.util.xmlrpc.BaseErrorCodeMapper;

import java.security.Security;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The backup server: a static facade that tells every part what kind of server this process is,
 * and {@link #main(String[])}, which starts the parts.
 */
public final class BUServer
{
	/** The product this build is, one of the edition codes that {@link LicenseManager} knows. */
	private static final long PRODUCT_CODE = 3974885619L;

	private static Logger log = Logger.getLogger(BUServer.class.getName());

	private static ServerType serverType = ServerType.STAND_ALONE_SERVER;
	private static volatile boolean serverReady = false;

	/** The stop of each part whose start was attempted, the last started first. */
	private static final Deque<Part> startedParts = new ArrayDeque<Part>();

	/** One step of the start or the stop of a part. */
	private interface Part
	{
		void run() throws Exception;
	}

	private BUServer()
	{
	}

	/**
	 * Starts the server as the type that the first argument names (by its name or short name;
	 * stand-alone when none), stops it when the process is asked to end, and waits till then.
	 */
	public static void main(String[] args) throws InterruptedException
	{
		if (args.length > 0)
		{
			ServerType type = parseServerType(args[0]);
			if (type == null)
			{
				System.err.println("usage: BUServer [STAND_ALONE_SERVER|CONTROL_SERVER|WEB_SERVER|WORKER_SERVER]");
				System.exit(2);
			}
			setServerType(type);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(BUServer::stop, "BUServer shutdown"));
		start();
		Thread.currentThread().join();
	}

	static ServerType parseServerType(String name)
	{
		for (ServerType type : ServerType.values())
		{
			if (type.name().equalsIgnoreCase(name) || type.getShortName().equalsIgnoreCase(name))
			{
				return type;
			}
		}
		return null;
	}

	/** Starts the parts this type of server runs, in order; a part that fails is logged and passed. */
	static synchronized void start()
	{
		log.info("Starting the " + getServerTypeName(serverType, false) + " server " + ServerBuild.getVersion());
		Security.addProvider(new BouncyCastleProvider());
		BaseErrorCodeMapper.setInstance(new ErrorCodeMapper());
		boolean database = isStandalone() || isControlServer();

		startPart("configuration", () -> {
			ConfigOptionProperties.getInstance();
			PropertyConfigurator.initProperties();
		}, null);
		if (database)
		{
			startPart("database", () -> {
				DataEngine.checkLockFile();
				DataEngine.start();
			}, DataEngine::stop);
			startPart("licence manager", LicenseManager::getInstance, LicenseManager::shutdown);
		}
		else
		{
			startPart("cluster properties", ClusterProperties::getInstance, null);
		}
		if (!isClusterNode())
		{
			startPart("scheduler", () -> TaskCronManager.getInstance().start(),
				() -> TaskCronManager.getInstance().shutdownDefault());
		}
		if (isControlServer())
		{
			startPart("cluster monitor", () -> ClusterMonitor.getInstance().start(), ClusterMonitor::shutdown);
		}
		if (!isWorkerServer())
		{
			startPart("web server", () -> new WebServer().start(), () -> {
				if (WebServer.instance != null)
				{
					WebServer.instance.stop();
				}
			});
		}
		if (isClusterEnabled())
		{
			startRpcServer("cluster RPC server", new ClusterRpcServer());
		}
		if (database)
		{
			startRpcServer("registration RPC server", new RpcRegistrationServer());
			startRpcServer("service provider API server", new RpcServiceProviderApiServer());
		}
		serverReady = true;
		log.info("The server is ready");
	}

	private static void startRpcServer(String name, BaseRpcServer server)
	{
		startPart(name, server::start, server::stop);
	}

	private static void startPart(String name, Part start, Part stop)
	{
		log.info("Starting the " + name);
		if (stop != null)
		{
			startedParts.push(() -> {
				log.info("Stopping the " + name);
				stop.run();
			});
		}
		try
		{
			start.run();
			log.info("Started the " + name);
		}
		catch (Throwable t)
		{
			log.error("The " + name + " failed to start", t);
		}
	}

	/** Stops the parts in the reverse order of their start. */
	static synchronized void stop()
	{
		serverReady = false;
		while (!startedParts.isEmpty())
		{
			try
			{
				startedParts.pop().run();
			}
			catch (Throwable t)
			{
				log.error("A part failed to stop", t);
			}
		}
		log.info("The server has stopped");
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
