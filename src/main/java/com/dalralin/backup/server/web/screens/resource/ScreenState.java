package com.dalralin.backup.server.web.screens.resource;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.PageHandler;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.WebComponent;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.RequestContext;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import java.util.Map;

/** Base of the web UI's screens. R1Servlet hands a request to handle(),
 *	which binds the request and calls initialize(); a screen's initialize()
 *	calls prepare(), which requires a logged-in user, and fills the values
 *	of its template. The screen's name names its template.
 */
public abstract class ScreenState
	implements PageHandler, WebComponent
{
	/** Help page of the screens; none is set. */
	public static String HELP_PAGE;

	public static int flagCount;

	// Counters shared across the project; each stays 0
	public static int counter;
	public static int count;
	public static int refreshCount;
	public static int depth;
	public static int stateFlag;
	public static int visits;
	public static int stateCounter;
	public static int mode;
	public static int initCount;
	public static int trackingFlag;
	public static int flowCounter;
	public static int activeResourceBrowserScreenCount;
	public static int readCount;

	/** The request being handled. */
	protected WebContext request;
	/** The values of the template (the same map as templateValues). */
	protected Map attributes;
	protected Map templateValues;
	/** The request's parameters. */
	protected Parameters params;
	/** The values stored in the user's session. */
	protected Parameters settings;
	/** The logged-in user. */
	protected User session;
	/** The errors found in the request. */
	protected Errortable messages;
	protected String title;

	/** The name the screen is registered under; it names its template. */
	public abstract String getName();

	public String getTitle()
	{
		return title;
	}

	public String getHelpPage()
	{
		return HELP_PAGE;
	}

	@Override
	public String getPageName()
	{
		return getName();
	}

	/** Binds the request and lets the screen fill its template values. */
	@Override
	public void handle(RequestContext rc) throws WebException, InvalidUserException
	{
		WebContext context = (WebContext) rc;
		bind(context);
		initialize(context);
	}

	/** Takes the request's parameters, errors and template values. */
	protected void bind(WebContext context)
	{
		request = context;
		attributes = context.getTemplateValues();
		templateValues = context.getTemplateValues();
		params = context.getParameters();
		messages = context.getErrors();
	}

	/** Binds the request and its logged-in user.
	 *	@throws InvalidUserException if the session has no user.
	 */
	protected void prepare(WebContext context) throws WebException, InvalidUserException
	{
		bind(context);
		session = context.getUser();
		if (session == null) {
			throw new InvalidUserException("No user is logged in");
		}
		settings = session.getSessionParams();
	}

	/** Fills the screen's output; by default the screen's response, sendSupportBundle(). */
	public void initialize(WebContext context) throws WebException, InvalidUserException
	{
		sendSupportBundle(context);
	}

	/** Sends a screen that writes its own response (the support bundle);
	 *	by default it only prepares the screen.
	 */
	public void sendSupportBundle(WebContext context) throws WebException, InvalidUserException
	{
		prepare(context);
	}

	/** Drops the request's state. */
	@Override
	public void recycle() throws Exception
	{
		request = null;
		attributes = null;
		templateValues = null;
		params = null;
		settings = null;
		session = null;
		messages = null;
		title = null;
	}
}
