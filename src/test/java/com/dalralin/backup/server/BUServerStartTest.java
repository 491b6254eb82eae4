package com.dalralin.backup.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/** The server's start reaches every part of a stand-alone server in order, and its stop undoes them. */
public class BUServerStartTest
{
	@Test
	public void startsAndStopsEveryPartInOrder()
	{
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				messages.add(String.valueOf(event.getMessage()));
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		Logger logger = Logger.getLogger(BUServer.class.getName());
		logger.addAppender(appender);
		try
		{
			BUServer.setServerType(ServerType.STAND_ALONE_SERVER);
			BUServer.start();
			assertTrue(BUServer.isServerReady());
			BUServer.stop();
			assertFalse(BUServer.isServerReady());
		}
		finally
		{
			logger.removeAppender(appender);
		}
		List<String> parts = Arrays.asList("configuration", "database", "licence manager", "scheduler", "web server",
			"registration RPC server", "service provider API server");
		List<String> started = new ArrayList<String>();
		List<String> stopped = new ArrayList<String>();
		for (String message : messages)
		{
			if (message.startsWith("Starting the ") && !message.endsWith("server " + ServerBuild.getVersion()))
			{
				started.add(message.substring("Starting the ".length()));
			}
			else if (message.startsWith("Stopping the "))
			{
				stopped.add(0, message.substring("Stopping the ".length()));
			}
		}
		assertEquals(parts, started);
		assertEquals(parts.subList(1, parts.size()), stopped);
	}
}
