package com.dalralin.backup.server.web.browser;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.PageHandler;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.support.PageFlags;
import com.dalralin.util.WebComponent;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.RequestContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;

import java.util.Map;

/** Base of the browser's option lists (the values a browser form offers).
 *	An option is registered like a screen under its name; process() reads
 *	the request and puts the option's values into the template's values.
 */
public abstract class BrowserOption
	implements PageHandler, WebComponent
{
	/** The template's values. */
	protected Map attributes;
	/** The base path of the option's values. */
	protected String basePath;
	/** The host the request names. */
	protected Host currentUser;
	/** The logged-in user. */
	protected User user;
	protected WebContext context;
	protected Errortable errors;

	private String hostKey;
	private boolean hostRequired;

	/** The name the option is registered under. */
	public abstract String getName();

	/** Reads the request and puts the option's values into the template's values. */
	public abstract void process(WebContext context) throws WebException, InvalidUserException;

	@Override
	public void handle(RequestContext rc) throws WebException, InvalidUserException
	{
		process((WebContext) rc);
	}

	@Override
	public String getPageName()
	{
		return getName();
	}

	/** Binds the request and its logged-in user. */
	public void init(WebContext context) throws WebException, InvalidUserException
	{
		this.context = context;
		attributes = context.getTemplateValues();
		errors = context.getErrors();
		user = context.getUser();
		if (user == null) {
			throw new InvalidUserException("No user is logged in");
		}
	}

	/** Reads the host the request names; when required a missing one is an error. */
	protected void requireHost(boolean required)
	{
		hostRequired = required;
		hostKey = context.getParameters().getString(PageFlags.HOST, null);
		if (hostKey != null && hostKey.trim().length() == 0) {
			hostKey = null;
		}
		if (hostKey == null && required) {
			errors.addError(PageFlags.HOST, "A host is required");
		}
	}

	/** Loads the host the request names and checks that the user may browse it. */
	protected void checkRequest() throws WebDisplayErrorException
	{
		if (hostKey != null) {
			try {
				currentUser = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(new UUID(hostKey));
			} catch (IllegalArgumentException e) {
				errors.addError(PageFlags.HOST, "Not found: " + hostKey);
			} catch (OMNotFoundException e) {
				errors.addError(PageFlags.HOST, "Not found: " + hostKey);
			} catch (OMException e) {
				throw new WebDisplayErrorException("Cannot load host " + hostKey, e);
			}
			if (currentUser != null && !user.canBrowseHost(currentUser)) {
				errors.addError(PageFlags.HOST, "The user may not browse the host");
			}
		} else if (hostRequired) {
			throw new WebDisplayErrorException(errors.toString());
		}
	}

	/** Throws if the request's values gave errors. */
	protected void validateParameters() throws WebDisplayErrorException
	{
		if (errors.size() > 0) {
			throw new WebDisplayErrorException(errors.toString());
		}
	}

	@Override
	public void recycle() throws Exception
	{
		attributes = null;
		basePath = null;
		currentUser = null;
		user = null;
		context = null;
		errors = null;
		hostKey = null;
		hostRequired = false;
	}
}
