package com.dalralin.util.web;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

/** Utility class for sanitizing strings as pulled from
 *	untrusted external sources (such as HTTP request params).
 */
public class StringSanitizer
	implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	public static String sanitizeForHtmlOutput(String p)
	{
		return StringEscapeUtils.escapeHtml(p);
	}

}
