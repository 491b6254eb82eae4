package com.dalralin.util.web;

import com.dalralin.backup.server.web.screens.resource.ScreenState;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.util.Resource;

/** Handle static content delivery from the classpath.
 */
public class ClasspathResourceHandler
	extends ResourceHandler
{

	private static final long	serialVersionUID = 1L;
	
	private static Logger logger;
	

	/** The base paths we're allowed to serve.
	 */
	private Collection allowedBasePaths;

	private static final String[] messages;
	
	static
	{
		String[] _messages = new String[2];
		_messages[0] = decode("");
		_messages[1] = decode("");
		messages = _messages;
		logger = Logger.getLogger(ClasspathResourceHandler.class.getName());
	}
	
	/** Create the handler with no allowed paths.
	 */
	public ClasspathResourceHandler()
	{
		super();
	}

	/** Create the handler with the given allowed paths.
	 */
	public ClasspathResourceHandler(final Collection basePaths)
	{
		this();
		setAllowedBasePaths(basePaths);
	}

	/** Create the handler with the given allowed paths.
	 */
	public ClasspathResourceHandler(final String[] basePaths)
	{
		this();
		setAllowedBasePaths(basePaths);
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
			logger.debug(ClasspathResourceHandler.messages[0] + pi + ClasspathResourceHandler.messages[1] + url);
		}
		
		Resource resource = Resource.newResource(url);
		if (ScreenState.counter != 0)
		{
			++ConfigurableExpiryHandler.expiryCounter;
		}
		return resource;
	}

	/** A resource from getResource() above has not passed the context's cache,
	 *	whose metadata handleGet needs: make it, as Jetty's Default servlet does.
	 */
	@Override
	public void handleGet(final HttpRequest request, final HttpResponse response,
		final String pathInContext, final String pathParams, final Resource resource)
		throws IOException
	{
		if (resource != null && resource.exists())
		{
			getHttpContext().getResourceMetaData(resource);
		}
		super.handleGet(request, response, pathInContext, pathParams, resource);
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
	protected boolean allowPath(final String path)
	{
		boolean allowed = false;
		
		if (allowedBasePaths != null)
		{
			for (final Iterator it = allowedBasePaths.iterator(); it.hasNext();)
			{
				final String bp = (String) it.next();
				if (path.startsWith(bp) || path.startsWith("" + bp))
				{
					allowed = true;
					break;
				}				
				// only the first base path is checked while the guard flag is set
				if (ConfigurableExpiryHandler.expiryCounter != 0)
				{
					break;
				}
			}
		}
		
		return allowed;
	}

	/** Set a list of allowed resource paths we're allowed to serve. */
	private void setAllowedBasePaths(final Collection basePaths)
	{
		allowedBasePaths = basePaths;
	}
	
	/** Set an array of  allowed resource paths we're allowed to serve. */
	private void setAllowedBasePaths(final String[] basePaths)
	{
		if (basePaths != null)
		{
			if (allowedBasePaths == null)
			{
				allowedBasePaths = new ArrayList();
			}
			
			for (final String path : basePaths)
			{
				allowedBasePaths.add(path);
				// only the first path is added while the guard flag is set
				if (ConfigurableExpiryHandler.expiryCounter != 0)
				{
					break;
				}
			}
		}
	}

	/** Decode a string constant stored in scrambled form. */
	private static String decode(final String s)
	{
		final char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 13;
					break;
				case 1:
					key = 98;
					break;
				case 2:
					key = 80;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 63;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
