package com.dalralin.backup.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClient;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.om.client.UserPeerClient;
import com.dalralin.backup.server.web.screens.ScreenRegistry;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.backup.server.web.taskhistory.TaskRunHistoryScreen;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.Properties;

import org.apache.velocity.app.Velocity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHandler;

/** Requests through a Jetty server on loopback to R1Servlet, which hands
 *	them to the screens of ScreenRegistry and renders through Velocity.
 */
public class R1ServletTest
{
	/** Velocity's file loader reads from the working directory (its path "."),
	 *	so the template lies in a folder there; the screen's name is its path.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder(new File("."));

	private static String screenName;

	private static HttpServer server;
	private static int port;

	/** A screen that greets the name of its request. */
	public static class GreetingScreen extends ScreenState
	{
		@Override
		public String getName()
		{
			return screenName;
		}

		@Override
		public void initialize(WebContext context) throws WebException, InvalidUserException
		{
			templateValues.put("name", params.getString("name", "nobody"));
		}
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		screenName = folder.getRoot().getName() + "/greeting";
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "greeting"));
		out.write("Hello $name!".getBytes("UTF-8"));
		out.close();
		// the engine may have been set up already (by WebServer.initVelocity); its loader is the same then
		Properties p = new Properties();
		p.setProperty("resource.loader", "file");
		p.setProperty("file.resource.loader.path", ".");
		p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
		Velocity.init(p);

		ScreenRegistry.getInstance().register(GreetingScreen.class);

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
		handler.addServlet("r1", "/r1/*", R1Servlet.class.getName());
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

	private static int status;
	private static String challenge;

	/** GETs the path, with the HTTP Basic credentials "name:password" if not null. */
	private static String get(String path, String credentials) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		if (credentials != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
		}
		status = c.getResponseCode();
		challenge = c.getHeaderField("WWW-Authenticate");
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
		}
		c.disconnect();
		return bytes.toString("UTF-8");
	}

	/** Sets the factory's peer client field of the name; returns the one it held. */
	public static Object setPeerClient(String field, Object client) throws Exception
	{
		Field f = PeerClientFactory.class.getDeclaredField(field);
		f.setAccessible(true);
		Object old = f.get(PeerClientFactory.getPeerClientFactory());
		f.set(PeerClientFactory.getPeerClientFactory(), client);
		return old;
	}

	@Test
	public void userLoggedInByBasicCredentialsIsServedAndWrongPasswordIsChallenged() throws Exception
	{
		// an enabled user who is not a super user: the licence checks are not his
		User user = new User("alice", "alice@example.com", "secret", true, false, false, false, false, false);
		ClassLoader loader = getClass().getClassLoader();
		Object users = setPeerClient("userPeerClient", Proxy.newProxyInstance(loader, new Class[] { UserPeerClient.class }, (p, m, a) -> user));
		Object peers = setPeerClient("peerClient", Proxy.newProxyInstance(loader, new Class[] { PeerClient.class }, (p, m, a) -> a[0]));
		try {
			get("/r1/" + screenName + "?name=World", "alice:wrong");
			assertEquals(401, status);
			assertTrue(challenge.startsWith("Basic realm="));
			String body = get("/r1/" + screenName + "?name=World", "alice:secret");
			assertEquals(200, status);
			assertEquals("Hello World!", body);
			assertTrue(user.getHasLoggedIn());
		} finally {
			setPeerClient("userPeerClient", users);
			setPeerClient("peerClient", peers);
		}
	}

	@Test
	public void unknownScreenIsNotFound() throws Exception
	{
		get("/r1/nosuchscreen", null);
		assertEquals(404, status);
	}

	@Test
	public void screenOfTheProjectNeedsALoggedInUser() throws Exception
	{
		// the task run history screen is registered under its name and asks for a user
		assertTrue(ScreenRegistry.getInstance().getHandlerClass(TaskRunHistoryScreen.screenName) == TaskRunHistoryScreen.class);
		get("/r1/" + TaskRunHistoryScreen.screenName, null);
		assertEquals(401, status);
	}
}
