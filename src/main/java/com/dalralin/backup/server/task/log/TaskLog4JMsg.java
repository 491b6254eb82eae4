/*
 * Pairs a task run id with log text so TaskAppender can record the text under that run; toString
 * gives a combined plain-text form.
 */
package com.dalralin.backup.server.task.log;

import com.dalralin.backup.server.web.screens.resource.ScreenState;

public class TaskLog4JMsg {
	long taskRunID;
	String msg;
	
	public static boolean debugFlag=false;
	public TaskLog4JMsg(long taskRunID, String msg) {
		super();
		this.taskRunID = taskRunID;
		this.msg = msg;
		if(ScreenState.counter!=0) {
			debugFlag = !debugFlag;
		}
	}
	public String toString() {
		// Joins strings[0], the id, strings[1] and the message in that order; a null message
		// appears as null.
		final String msg2 = TaskLog4JMsg.strings[0] + taskRunID + strings[1] + msg;
		if(debugFlag) {
			ScreenState.counter++;
		}
		return msg2;
	}
	public String getMsg() {
		return msg;
	}
	public long getTaskRunID() {
		return taskRunID;
	}
	/**
	 * Filled at class load by XORing each of two literals with five key characters chosen by
	 * position modulo 5, the results going to slots 0 and 1.
	 */
	private static final String strings[];
	static {
		String[] strings2 = new String[2];
		int index = 0;
		String name = "";
		int previous=-1;
		decode:
		do {
			char s[]=name.toCharArray();
			for(int h=0;h<s.length;h++) {
				switch(h % 5) {
				case 0:s[h]^="[".charAt(0);break;
				case 1:s[h]^=")".charAt(0);break;
				case 2:s[h]^="^".charAt(0);break;
				case 3:s[h]^="~".charAt(0);break;
				default:s[h]^="F".charAt(0);break;
				}
			}
			String finalString=new String(s).intern();
			switch(previous) {
			case -1:
				name = "";
				previous = 0;
				strings2[index]=finalString;
				index = 1;
				break;
			default:
				strings2[index]=finalString;	
				break decode;
			}
		}
		while(true);
		strings = strings2;
	}
}
