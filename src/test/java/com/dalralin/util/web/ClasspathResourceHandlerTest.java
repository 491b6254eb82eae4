package com.dalralin.util.web;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.mortbay.Rb.Rgb;
import org.mortbay.Rb.Rhb;
import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rb.Ri;

/**
 * The web server's image context, put together through the Jetty adapters as
 * WebServer does (expiry handler, classpath resource handler, not-found handler),
 * serves a classpath file on a loopback port and refuses paths outside its base.
 */
public class ClasspathResourceHandlerTest
{
	@Test(timeout = 30000)
	public void servesAllowedClasspathFilesOnly()
		throws Exception
	{
		Rhb server = new Rhb();
		Rib listener = new Rib();
		listener.setHost("127.0.0.1");
		listener.Ra(0);
		listener.Rb(1);
		listener.Rc(4);
		server.Ra(listener);

		Rgb context = server.Rb("/");
		context.Ra(new ConfigurableExpiryHandler(new String[] { ".txt" }));
		context.Ra(new ClasspathResourceHandler(new String[] { "/com/dalralin/util/web/" }));
		context.Ra(new Ri());
		server.Ra();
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
			server.Rb_3();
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
