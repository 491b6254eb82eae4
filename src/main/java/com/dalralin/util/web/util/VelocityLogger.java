package com.dalralin.util.web.util;

import org.apache.velocity.runtime.log.Log4JLogChute;

/** Sends Velocity's log to log4j.
 */
public class VelocityLogger
	extends Log4JLogChute
{
}
