package com.dalralin.util.web;

import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.mortbay.jetty.servlet.Default;
import org.mortbay.util.Resource;

/** Handle static content delivery from the classpath. */
public class ClasspathContentServlet
	extends Default
{

	private static Logger		logger;
	private static final long	serialVersionUID	= 1L;

	private static String[] allowedBasePaths;
	private static final String[] messages;
	
	static
	{
		String[] _messages = new String[2];
		_messages[0] = decode(toChars(""));
		_messages[1] = decode(toChars(""));
		messages = _messages;
		logger = Logger.getLogger(ClasspathContentServlet.class.getName());
		String[] _allowedBasePaths = new String[2];
		_allowedBasePaths[0] = decode(toChars(""));
		_allowedBasePaths[1] = decode(toChars(""));
		allowedBasePaths = _allowedBasePaths;
	}
	
	/** Return the Resource for the given context. */
	@Override
	protected Resource getResource(final String pi)
		throws IOException
	{
		URL url = null;
		if (allowPath(pi))
		{
			url = getResourceURL(pi);
		}
		if (logger.isDebugEnabled())
		{
			logger.debug(ClasspathContentServlet.messages[0] + pi + ClasspathContentServlet.messages[1] + url);
		}
		return Resource.newResource(url);
	}

	/** Return the URL for a given name. */
	public static URL getResourceURL(final String n)
	{
		if (n == null || n.length() == 0)
		{
			return null;
		}
		return ClasspathContentServlet.class.getResource(n);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Configuration routines
	///////////////////////////////////////////////////////////////////////////
		
	/** True if we're allowed to serve this resource path. */
	protected static boolean allowPath(final String path)
	{
		boolean _allowed = false;

		if (allowedBasePaths != null)
		{
			for (final String bp : allowedBasePaths)
			{
				if (path.startsWith(bp) || path.startsWith("" + bp))
				{
					_allowed = true;
					break;
				}
				// only the first base path is checked while the guard flag is set
				if (ConfigurableExpiryHandler.expiryCounter != 0)
				{
					break;
				}
			}
		}

		return _allowed;
	}

	/** Split a stored string constant into characters; a single character gets an extra mask. */
	private static char[] toChars(final String s)
	{
		final char[] chars = s.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x1c;
		}
		return chars;
	}

	/** Decode a string constant stored in scrambled form. */
	private static String decode(final char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 52;
					break;
				case 1:
					key = 121;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 95;
					break;
				default:
					key = 28;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
