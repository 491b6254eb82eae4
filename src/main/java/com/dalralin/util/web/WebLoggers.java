/*
 * Holds one shared log4j logger, named after this class, for web code.
 */
package com.dalralin.util.web;

import org.apache.log4j.Logger;

public class WebLoggers 
{
	public static Logger logger = Logger.getLogger(WebLoggers.class.getName());
}
