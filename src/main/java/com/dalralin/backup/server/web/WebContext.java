package com.dalralin.backup.server.web;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.web.AuthSession;
import com.dalralin.util.web.NamedWebAction;
import com.dalralin.util.web.RequestContext;
import com.dalralin.util.web.WebAction;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/** The state of one web request: its parameters, the session user, the
 *	errors found, the values of the Velocity template and how the response
 *	is to be sent.
 */
public class WebContext implements RequestContext
{
	/** Non-zero makes Velocity report template exceptions. */
	public static int showVelocityExceptions;

	/** Session attribute holding the logged-in user. */
	public static final String USER_ATTRIBUTE = User.class.getName();
	/** Session attribute holding the session's transaction id. */
	public static final String TRANS_ID_ATTRIBUTE = "transID";
	/** Request parameter carrying the transaction id. */
	public static final String TRANS_ID_PARAMETER = "transID";

	private static final ThreadLocal<WebContext> current = new ThreadLocal<WebContext>();

	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final Parameters parameters = new Parameters();
	private final Errortable errors = new Errortable();
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final VelocityContext velocityContext = new VelocityContext(values);
	private User user;

	private boolean accessGranted = true;
	private boolean attachment = false;
	private boolean buffered = true;
	private boolean cacheable = true;
	private boolean displayError = false;
	private boolean noError = true;
	private boolean proceed = true;
	private boolean renderOutput = true;
	private String message;
	private WebAction action;
	private NamedWebAction namedAction;

	/** A context for the request; request and response may be null (no request). */
	public WebContext(HttpServletRequest request, HttpServletResponse response)
	{
		this.request = request;
		this.response = response;
		if (request != null) {
			Enumeration names = request.getParameterNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String[] v = request.getParameterValues(name);
				if (v != null && v.length == 1) {
					parameters.setString(name, v[0]);
				} else if (v != null) {
					parameters.setStrings(name, v);
				}
			}
			HttpSession session = request.getSession(false);
			if (session != null && session.getAttribute(USER_ATTRIBUTE) instanceof User) {
				user = (User) session.getAttribute(USER_ATTRIBUTE);
			}
		}
	}

	/** The context of the request the current thread serves, or null. */
	public static WebContext getCurrent()
	{
		return current.get();
	}

	static void setCurrent(WebContext ctx)
	{
		if (ctx == null) {
			current.remove();
		} else {
			current.set(ctx);
		}
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	/** The logged-in user of the request's session, or null. */
	public User getUser()
	{
		return user;
	}

	public AuthSession getSession()
	{
		return user;
	}

	public Errortable getErrors()
	{
		return errors;
	}

	public Errortable getErrorTable()
	{
		return errors;
	}

	/** The request's parameters. */
	public Parameters getParameters()
	{
		return parameters;
	}

	public Parameters getParams()
	{
		return parameters;
	}

	public Parameters getTaskParams()
	{
		return parameters;
	}

	/** The values stored in the user's session, or an empty set without a user. */
	public Parameters getStoredValues()
	{
		if (user == null) {
			return new Parameters();
		}
		return user.getSessionParams();
	}

	/** The values of the template; the Velocity context holds the same values. */
	public Map getTemplateValues()
	{
		return values;
	}

	public Map getValues()
	{
		return values;
	}

	public Map getTemplateParams()
	{
		return values;
	}

	public Map getParamMap()
	{
		return values;
	}

	public Map getAttributes()
	{
		return values;
	}

	public Context getContext()
	{
		return velocityContext;
	}

	public Context getVelocityContext()
	{
		return velocityContext;
	}

	/** True if the request carries its session's transaction id. */
	public boolean isValidTransID()
	{
		if (request == null) {
			return false;
		}
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}
		Object expected = session.getAttribute(TRANS_ID_ATTRIBUTE);
		return expected != null && expected.equals(parameters.getString(TRANS_ID_PARAMETER, null));
	}

	public boolean isAccessGranted()
	{
		return accessGranted;
	}

	public void setAccessGranted(boolean accessGranted)
	{
		this.accessGranted = accessGranted;
	}

	public boolean isAttachment()
	{
		return attachment;
	}

	public void setAttachment(boolean attachment)
	{
		this.attachment = attachment;
	}

	public void setBuffered(boolean buffered)
	{
		this.buffered = buffered;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public boolean isDisplayError()
	{
		return displayError;
	}

	public void setDisplayError(boolean displayError)
	{
		this.displayError = displayError;
	}

	public void setNoError(boolean noError)
	{
		this.noError = noError;
	}

	public void setProceed(boolean proceed)
	{
		this.proceed = proceed;
	}

	public boolean isRenderOutput()
	{
		return renderOutput;
	}

	public void setRenderOutput(boolean renderOutput)
	{
		this.renderOutput = renderOutput;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public WebAction getAction()
	{
		return action;
	}

	public void setAction(WebAction action)
	{
		this.action = action;
	}

	public NamedWebAction getNamedAction()
	{
		return namedAction;
	}

	public void setNamedAction(NamedWebAction namedAction)
	{
		this.namedAction = namedAction;
	}
}
