package com.dalralin.backup.server.web.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.HostPeerClient;
import com.dalralin.backup.server.om.client.UserPeerClient;
import com.dalralin.backup.server.web.R1ServletTest;
import com.dalralin.backup.server.web.rpc.spapi.RpcServiceProviderApiServlet;
import com.dalralin.backup.server.web.rpc.test.Echo;
import com.dalralin.util.xmlrpc.RpcClient;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.xmlrpc.RpcHandlerClient;

import java.lang.reflect.Proxy;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHandler;

/** XML-RPC calls over loopback to the cluster servlet and the
 *	service-provider API servlet, each served by Jetty.
 */
public class RpcServletTest
{
	private static HttpServer server;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port = s.getLocalPort();
		s.close();
		server = new HttpServer();
		SocketListener listener = new SocketListener();
		listener.setHost("127.0.0.1");
		listener.setPort(port);
		server.addListener(listener);
		HttpContext context = server.getContext("/");
		ServletHandler handler = new ServletHandler();
		handler.addServlet("cluster", "/cluster/*", ClusterRpcServlet.class.getName());
		handler.addServlet("api", "/api/*", RpcServiceProviderApiServlet.class.getName());
		context.addHandler(handler);
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		if (server != null) {
			server.stop();
		}
	}

	private static RpcClient client(String path, String user, String password) throws Exception
	{
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + port + path));
		config.setBasicUserName(user);
		config.setBasicPassword(password);
		config.setEnabledForExtensions(true);
		config.setReplyTimeout(10000);
		config.setConnectionTimeout(5000);
		RpcClient client = new RpcClient();
		client.setConfig(config);
		client.setTypeFactory(new RpcTypeFactory(client));
		return client;
	}

	@Test
	public void echoHandlerAnswersThroughTheClusterMapping() throws Exception
	{
		// the cluster's constant credentials are blank in this build
		Echo echo = (Echo) new RpcHandlerClient(client("/cluster/", "", "")).getClient(Echo.class);
		assertEquals("over loopback", echo.echo("over loopback"));
	}

	@Test
	public void apiHandlerIsMappedAndChecksTheCaller() throws Exception
	{
		RpcClient api = client("/api/", "someone", "secret");
		try {
			api.execute("HostApi.noSuchMethod", new Object[0]);
			fail("an unknown method was called");
		} catch (XmlRpcException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No such handler"));
		}
		try {
			api.execute("HostApi.getHostIds", new Object[0]);
			fail("the call passed without a known super user");
		} catch (XmlRpcException e) {
			// the handler is found and its caller looked up among the users, whose
			// store this test does not hold: an object store fault comes back
			assertTrue(e.getMessage(), e.code == ErrorCodeMapper.OM_ERROR || e.code == ErrorCodeMapper.OM_NOT_FOUND_ERROR);
		}
	}

	@Test
	public void hostApiChecksTheVolumeOfTheHostItLoads() throws Exception
	{
		User admin = new User("admin", "admin@example.com", "secret", true, false, false, true, false, false);
		Volume volume = new Volume(null, "full-volume");
		volume.setMaxWindowsTypeHosts(0);
		Host host = new Host(volume, "web1", 0, new Quota());
		ClassLoader loader = getClass().getClassLoader();
		Object users = R1ServletTest.setPeerClient("userPeerClient", Proxy.newProxyInstance(loader, new Class[] { UserPeerClient.class }, (p, m, a) -> admin));
		// the host of any id, on a volume that holds no host yet
		Object hosts = R1ServletTest.setPeerClient("hostPeerClient", Proxy.newProxyInstance(loader, new Class[] { HostPeerClient.class }, (p, m, a) -> m.getReturnType() == int.class ? 0 : host));
		try {
			client("/api/", "admin", "secret").execute("HostApi.setHostType", new Object[] { new UUID(1L, 2L).toString(), 1 });
			fail("a Windows host was put on a volume with room for none");
		} catch (XmlRpcException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("full-volume"));
		} finally {
			R1ServletTest.setPeerClient("userPeerClient", users);
			R1ServletTest.setPeerClient("hostPeerClient", hosts);
		}
	}
}
