package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.screens.ScreenRegistry;
import com.dalralin.util.WebComponent;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.web.InvalidTransIDException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;

/** The servlet of the web UI. The path after the servlet's own names the
 *	screen or page; ScreenRegistry gives a new handler for it, the handler
 *	reads the request into a WebContext, and the template named by the
 *	handler's name is merged with the context's values through Velocity.
 *	A screen is served only to an authorized session user, logged in from
 *	the request's HTTP Basic credentials.
 */
public class R1Servlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(R1Servlet.class.getName());

	private static final String CONTENT_TYPE = "text/html; charset=UTF-8";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		serve(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		serve(req, resp);
	}

	/** The name of the requested screen: the path info without its leading slash. */
	protected String getScreenName(HttpServletRequest req)
	{
		String path = req.getPathInfo();
		if (path == null) {
			return "";
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	protected void serve(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String name = getScreenName(req);
		PageHandler handler;
		try {
			handler = ScreenRegistry.getInstance().getHandler(name);
		} catch (Exception e) {
			throw new ServletException("Cannot create screen " + name, e);
		}
		if (handler == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such screen: " + name);
			return;
		}
		User user = logIn(req);
		if (user == null || !user.isAuthorized()) {
			String m = user == null ? null : user.getInvalidMessage();
			resp.setHeader("WWW-Authenticate", "Basic realm=\"" + getServletName() + "\"");
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, m == null ? "No user is logged in" : m);
			return;
		}

		WebContext ctx = new WebContext(req, resp);
		WebContext.setCurrent(ctx);
		try {
			handler.handle(ctx);
			if (ctx.getAction() != null) {
				ctx.getAction().process(ctx);
			}
			if (ctx.getNamedAction() != null) {
				ctx.getNamedAction().process(ctx);
			}
			if (!ctx.isAccessGranted()) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, ctx.getErrors().toString());
				return;
			}
			if (ctx.isDisplayError()) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ctx.getErrors().toString());
				return;
			}
			if (ctx.isRenderOutput() && !ctx.isAttachment()) {
				render(handler.getPageName(), ctx, resp);
			}
		} catch (InvalidUserException e) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, message(e));
		} catch (WebException e) {
			int status = statusOf(e);
			if (status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
				logger.error("Screen " + name + " failed", e);
			}
			resp.sendError(status, message(e));
		} finally {
			WebContext.setCurrent(null);
			try {
				if (handler instanceof WebComponent) {
					((WebComponent) handler).recycle();
				}
			} catch (Exception e) {
				logger.warn("Cannot recycle screen " + name, e);
			}
		}
	}

	/** The session's user; if it is not authorized, the user of the request's
	 *	HTTP Basic credentials: if the password authorizes it, it is marked as
	 *	logged in, saved and kept in the session. Null if there is none.
	 */
	protected User logIn(HttpServletRequest req)
	{
		HttpSession session = req.getSession(false);
		User user = session == null ? null : (User) session.getAttribute(WebContext.USER_ATTRIBUTE);
		String auth = req.getHeader("Authorization");
		if ((user == null || !user.isAuthorized()) && auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = credentials.indexOf(':');
				User u = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(credentials.substring(0, colon));
				if (u.authorize(credentials.substring(colon + 1))) {
					u.setHasLoggedIn(true);
					u.save();
					req.getSession().setAttribute(WebContext.USER_ATTRIBUTE, u);
				}
				user = u;
			} catch (Exception e) {
				logger.warn("Cannot log in: " + message(e));
			}
		}
		return user;
	}

	/** Merges the template of the name with the context's values into the response. */
	protected void render(String templateName, WebContext ctx, HttpServletResponse resp) throws WebException, IOException
	{
		Template template;
		try {
			template = Velocity.getTemplate(templateName);
		} catch (Exception e) {
			throw new WebException("Cannot load template " + templateName, e);
		}
		if (!ctx.isCacheable()) {
			resp.setHeader("Cache-Control", "no-cache");
		}
		if (ctx.getMessage() != null) {
			ctx.getTemplateValues().put("message", ctx.getMessage());
		}
		ctx.getTemplateValues().put("errors", ctx.getErrors());
		resp.setContentType(CONTENT_TYPE);
		Writer out = resp.getWriter();
		try {
			template.merge(ctx.getVelocityContext(), out);
		} catch (Exception e) {
			throw new WebException("Cannot render template " + templateName, e);
		}
		out.flush();
	}

	/** The status of a failed request: that of the first cause that tells
	 *	why (an invalid user, transaction id, missing right or request error),
	 *	else an internal error.
	 */
	protected static int statusOf(Throwable e)
	{
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof InvalidUserException) {
				return HttpServletResponse.SC_UNAUTHORIZED;
			}
			if (t instanceof InvalidTransIDException) {
				return HttpServletResponse.SC_CONFLICT;
			}
			if (t instanceof ACLException) {
				return HttpServletResponse.SC_FORBIDDEN;
			}
			if (t instanceof WebDisplayErrorException) {
				return HttpServletResponse.SC_BAD_REQUEST;
			}
		}
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	private static String message(Exception e)
	{
		return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
	}
}
