/*
 * Forwards log4j events whose message is a TaskLog4JMsg to the task-run peer client, which records
 * the text under that task run with the event's level and time stamp; DEBUG and TRACE events and
 * events with any other message type are dropped.
 */
package com.dalralin.backup.server.task.log;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.client.PeerClientFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

public class TaskAppender extends AppenderSkeleton {
		
	@Override
	protected void append(LoggingEvent event) {
		if(event.getLevel().equals(Level.DEBUG) || event.getLevel().equals(Level.TRACE)) {
			return;
		}
		TaskLog4JMsg taskMsg;
		try {
			taskMsg = (TaskLog4JMsg)event.getMessage();
		} catch (ClassCastException e) {
			return;
		}
		String msg;
		// Without text, the throwable information is sent, or else the level name, so an ERROR
		// event with neither is stored as ERROR.
		if(taskMsg.getMsg()==null) {
			if(event.getThrowableInformation()!=null) {
				msg=event.getThrowableInformation().toString();
			}else {
				msg =event.getLevel().toString();
			}
		}else {
			msg = taskMsg.getMsg();
		}
		try {
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
					.appendLogMessage(taskMsg.getTaskRunID(), event.getLevel().toInt(), event.timeStamp, msg);
		} catch (OMException e) {
			// Peer failures go to log4j's error handler instead of being thrown to the logging
			// call.
			this.errorHandler.error(errorKey, e, ErrorCode.GENERIC_FAILURE);
		}
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
	
	private static final String errorKey;
	static {
		final String n="";
		char s[]=n.toCharArray();
		for(int h=0;h<s.length;h++) {
			switch(h % 5) {
			case 0:s[h]^="&".charAt(0);break;
			case 1:s[h]^="0".charAt(0);break;
			case 2:s[h]^=">".charAt(0);break;
			case 3:s[h]^="x".charAt(0);break;
			default:s[h]^="v".charAt(0);break;
			}
		}
		errorKey=new String(s).intern();
	}
}
