package com.dalralin.util.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.util.key.KeyException;

import java.net.InetAddress;
import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RpcHandlerClientTest
{
	/** The service of the test: its faults default to KeyException (code 1). */
	public interface Calc
		extends XmlRpcService
	{
		public static final int DEFAULT_EXCEPTION = 1;

		public int add(int a, int b)
			throws KeyException;

		public String check(String key)
			throws KeyException;
	}

	public static class CalcImpl
		implements Calc
	{
		@Override
		public int add(int a, int b)
		{
			return a + b;
		}

		@Override
		public String check(String key)
			throws KeyException
		{
			if (key.equals("bad"))
			{
				throw new KeyException("bad key");
			}
			if (key.equals("broken"))
			{
				throw new IllegalStateException("broken");
			}
			return key;
		}
	}

	private static WebServer webServer;
	private static Calc calc;

	@BeforeClass
	public static void startServer()
		throws Exception
	{
		webServer = new WebServer(0, InetAddress.getLoopbackAddress());
		XmlRpcHandlerRegistry registry = new XmlRpcHandlerRegistry();
		registry.registerHandler(Calc.class.getName(), CalcImpl.class);
		webServer.getXmlRpcServer().setHandlerMapping(registry);
		webServer.start();

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
			webServer.getPort(), "/"));
		config.setReplyTimeout(10000);
		RpcClient client = new RpcClient();
		client.setConfig(config);
		calc = (Calc) new RpcHandlerClient(client, Calc.DEFAULT_EXCEPTION).createProxy(Calc.class);
	}

	@AfterClass
	public static void stopServer()
	{
		webServer.shutdown();
	}

	@Test
	public void callReachesTheHandler()
		throws KeyException
	{
		assertEquals(5, calc.add(2, 3));
		assertEquals("good", calc.check("good"));
	}

	@Test
	public void faultCodeComesBackAsTheDeclaredException()
	{
		try
		{
			calc.check("bad");
			fail("no fault");
		}
		catch (KeyException e)
		{
			assertEquals("bad key", e.getMessage());
		}
	}

	@Test
	public void faultWithoutCodeComesBackAsTheDefaultException()
	{
		try
		{
			calc.check("broken");
			fail("no fault");
		}
		catch (KeyException e)
		{
			assertEquals("broken", e.getMessage());
		}
	}
}
