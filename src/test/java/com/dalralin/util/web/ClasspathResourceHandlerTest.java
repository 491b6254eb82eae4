package com.dalralin.util.web;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.http.handler.NotFoundHandler;

/**
 * The web server's image context, put together as
 * WebServer does (expiry handler, classpath resource handler, not-found handler),
 * serves a classpath file on a loopback port and refuses paths outside its base.
 */
public class ClasspathResourceHandlerTest
{
	@Test(timeout = 30000)
	public void servesAllowedClasspathFilesOnly()
		throws Exception
	{
		HttpServer server = new HttpServer();
		SocketListener listener = new SocketListener();
		listener.setHost("127.0.0.1");
		listener.setPort(0);
		listener.setMinThreads(1);
		listener.setMaxThreads(4);
		server.addListener(listener);

		HttpContext context = server.addContext("/");
		context.addHandler(new ConfigurableExpiryHandler(new String[] { ".txt" }));
		context.addHandler(new ClasspathResourceHandler(new String[] { "/com/dalralin/util/web/" }));
		context.addHandler(new NotFoundHandler());
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + listener.getServerSocket().getLocalPort();

			HttpURLConnection c = open(base + "/com/dalralin/util/web/served.txt");
			assertEquals(200, c.getResponseCode());
			InputStream in = c.getInputStream();
			assertEquals("served from the classpath\n", new String(in.readAllBytes(), "UTF-8"));
			in.close();

			c = open(base + "/org/apache/log4j/Logger.class");
			assertEquals(404, c.getResponseCode());
			c.disconnect();
		}
		finally
		{
			server.stop();
		}
	}

	private static HttpURLConnection open(String url)
		throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		return c;
	}
}
