/*
 * A syslog appender whose append discards any Throwable from the parent's append, so a failed
 * syslog send never reaches the code that logged.
 */
package com.dalralin.backup.server.util;

import org.apache.log4j.net.SyslogAppender;
import org.apache.log4j.spi.LoggingEvent;

public class FriendlySyslogAppender extends SyslogAppender{

	@Override
	public void append(LoggingEvent evt) {
		try {
			super.append(evt);
		}catch(Throwable e) {
		}
	}

}
