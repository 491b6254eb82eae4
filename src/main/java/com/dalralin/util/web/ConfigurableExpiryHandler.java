package com.dalralin.util.web;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpFields;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

import com.dalralin.backup.server.web.screens.resource.ScreenState;

/** Set expiry headers on responses that match the given extensions.
 */
public class ConfigurableExpiryHandler
	extends AbstractHttpHandler
{
	private static final long	serialVersionUID	= 1L;
	
	private String[] extensions = new String[] {};
	private static final String[] messages;
	
	public static int expiryCounter;
	static
	{
		String[] _messages = new String[3];
		_messages[0] = decode("");
		_messages[1] = decode("");
		_messages[2] = decode("");
		messages = _messages;
	}
	
	/** Create a new expiry handler with the given extensions.
	 *	Responses with paths matching the given extensions
	 *	will have expiry time set. If the extensions list is null
	 * 	than we won't set this expiry heading.
	 */
	public ConfigurableExpiryHandler(final String[] exts)
	{
		super();
		
		if (exts == null)
		{
			this.extensions = new String[0];
		}
		else
		{
			this.extensions = exts;
		}
		
		if (expiryCounter != 0)
		{
			++ScreenState.counter;
		}
	}
	
	/** Don't match any extensions. */
	public ConfigurableExpiryHandler()
	{
		this(null);
	}
	
	@Override
	public void handle(
		final String pathInContext, final String s1,
		final HttpRequest request, final HttpResponse response)
		throws HttpException, IOException
	{
		if (matchesExtensions(pathInContext))
		{
			response.setField(ConfigurableExpiryHandler.messages[2], HttpFields.__01Jan1970);
			response.setField(ConfigurableExpiryHandler.messages[1], ConfigurableExpiryHandler.messages[0]);
		}
	}

	/** True if the given path ends with one of the given extensions. */
	private boolean matchesExtensions(final String ext)
	{
		boolean match = false;

		if (ext != null)
		{
			for (final String e : extensions)
			{
				if (StringUtils.isNotBlank(e))
				{
					if (ext.trim().endsWith(e))
					{
						match = true;
						break;
					}
				}
				// only the first extension is checked while the guard flag is set
				if (expiryCounter != 0)
				{
					break;
				}
			}
		}

		return match;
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
					key = 90;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 127;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
