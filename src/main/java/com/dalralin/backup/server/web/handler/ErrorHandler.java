package com.dalralin.backup.server.web.handler;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/** The error page of the web server's contexts: it writes the status and
 *	reason of a failed request as a small HTML page.
 */
public class ErrorHandler extends AbstractHttpHandler
{
	private static final long serialVersionUID = 1L;

	@Override
	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
		throws HttpException, IOException
	{
		String reason = response.getReason() == null ? "" : StringEscapeUtils.escapeHtml(response.getReason());
		response.setContentType("text/html; charset=UTF-8");
		Writer out = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		out.write("<html><head><title>Error " + response.getStatus() + "</title></head><body><h2>Error "
				+ response.getStatus() + "</h2><p>" + reason + "</p></body></html>\n");
		out.flush();
		response.getHttpRequest().setHandled(true);
	}
}
