/*
 * Base for report handlers that keep the requesting user and host for subclass lookups, and offers
 * static helpers to turn request fields into a ReportRequest string and to parse such a string
 * back.
 */
package com.dalralin.backup.server.web.report;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.report.ReportHandler;
import com.dalralin.backup.server.web.report.ReportRequest;
import com.dalralin.util.web.WebException;

import org.apache.log4j.Logger;

public abstract class AbstractReportHandler implements ReportHandler {
	private static Logger logger = Logger.getLogger(AbstractReportHandler.class.getName());
	protected User user;
	protected Host host;
	public static boolean verbose;

	
	/**
	 * Both values are stored as given; subclasses read the host when they scope their lookups.
	 */
	public AbstractReportHandler(User paramAuthenticatedUser, Host paramHost) {
		this.user = paramAuthenticatedUser;
		this.host = paramHost;
	}
	
	/**
	 * Each argument fills the matching ReportRequest field, and the resulting string is the form
	 * that parseRequest reads back.
	 */
	public static String buildRequestString(Long setId,String agentUUID,Long incrementalId,Long offset,Long limit){
		ReportRequest request = new ReportRequest();
		request.setSetId(setId);
		request.setAgentUUID(agentUUID);
		request.setIncrementalId(incrementalId);
		request.setOffset(offset);
		request.setLimit(limit);
		return request.toRequestString();
	}
	
	public static ReportRequest parseRequest(String paramString) throws WebException{
		return ReportRequest.parse(paramString);
	}
	
}
