package com.dalralin.backup.server.web.handler;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.mortbay.Rb.Rg;
import org.mortbay.Rb.Ru;
import org.mortbay.Rb.Rv;
import org.mortbay.Rb.Rb.Ra_2;
import org.mortbay.http.HttpResponse;

/** The error page of the web server's contexts: it writes the status and
 *	reason of a failed request as a small HTML page.
 */
public class ErrorHandler extends Ra_2
{
	private static final long serialVersionUID = 1L;

	@Override
	public void handle(String pathInContext, String pathParams, Ru request, Rv response)
		throws Rg, IOException
	{
		HttpResponse r = response.getHttpResponse();
		String reason = r.getReason() == null ? "" : StringEscapeUtils.escapeHtml(r.getReason());
		r.setContentType("text/html; charset=UTF-8");
		Writer out = new OutputStreamWriter(r.getOutputStream(), "UTF-8");
		out.write("<html><head><title>Error " + r.getStatus() + "</title></head><body><h2>Error "
				+ r.getStatus() + "</h2><p>" + reason + "</p></body></html>\n");
		out.flush();
		r.getHttpRequest().setHandled(true);
	}
}
