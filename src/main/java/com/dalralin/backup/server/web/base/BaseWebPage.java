/*
 * Acts as the abstract base for web page actions. A request enters through process, which calls
 * handle; handle casts the RequestContext to WebContext and passes it to the subclass's execute.
 * Subclasses call more to bind per-request state from the WebContext: the user, the error table,
 * request and session parameters and the Velocity context. more rejects a missing user, and
 * rejects a CP user unless allowsCpUsers is overridden. checkErrors and transVal turn collected
 * errors or an invalid transaction ID into exceptions, and recycle clears all per-request fields.
 */
package com.dalralin.backup.server.web.base;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.support.PageAction;
import com.dalralin.backup.server.web.PageHandler;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.DateFormats;
import com.dalralin.util.web.InvalidTransIDException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebAction;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;
import com.dalralin.util.web.RequestContext;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

public abstract class BaseWebPage extends WebAction 
	implements PageAction, PageHandler{
	
	/**
	 * Holds log and exception message parts and one Velocity context key, read by fixed index and
	 * filled once by the static block.
	 */
	private static final String[] strings;
	static {
		final String[] array = new String[7];
		array[0] = decode("");
		array[1] = decode("");
		array[2] = decode("");
		array[3] = decode("");
		array[4] = decode("");
		array[5] = decode("");
		array[6] = decode("");
		strings = array;
		logger = Logger
				.getLogger(BaseWebPage.class.getName());
	}

	// Decodes an obfuscated string literal with a five-value XOR key.
	private static String decode(String value) {
		// Works on a copy of the characters and XORs each one with a key chosen by its position
		// modulo 5; for example, index 7 gives 7 % 5 = 2, so key 76. An empty input returns an
		// empty interned string.
		char[] chars = value.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
				case 0: key = 18; break;
				case 1: key = 3; break;
				case 2: key = 76; break;
				case 3: key = 31; break;
				default: key = 28; break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}

	@Override
	public void recycle() throws Exception {
		// Clears all ten per-request fields, so a reused instance starts with none of the previous
		// request's state.
		this.transactionId = null;
		this.requestParams = null;
		this.sessionParams = null;
		this.errors = null;
		this.user = null;
		this.velocityContext = null;
		this.webContext = null;
		this.dateFormat = null;
		this.sessionKey = null;
		this.transaction = null; 
	}

	protected void more(WebContext rc) throws WebException,
			InvalidUserException {
		webContext = rc;
		user = webContext.getUser();
		// The user checks come before any other field is read. If either check throws, webContext
		// and user are already set, but the parameters, errors and context are not.
		if (user == null) {
			throw new InvalidUserException(strings[4]);
		}
		if (user.isCPUser() && !allowsCpUsers()) {
			throw new InvalidUserException(strings[3]);
		}
		errors = webContext.getErrors();
		requestParams = webContext.getParameters();
		sessionParams = webContext.getUser().getSessionParams();
		velocityContext = webContext.getContext();
		// Must stay last, because putDateFormat writes into velocityContext, which is assigned
		// only on the line above.
		initContext();
	}

	@Override
	public void handle(RequestContext rf)
			throws WebException, InvalidUserException {
		this.execute((WebContext) rf);
	}
	
	public abstract void execute(WebContext rc) throws WebException,
			InvalidUserException;

	@Override
	public void process(RequestContext rc)
			throws WebException, InvalidUserException {
		handle(rc);
	}

	@Override
	public String getDescription() {
		return getPageName();
	}

	@Override
	public void checkErrors() throws WebDisplayErrorException {
		// Needs more to have run, since errors is assigned only there. Any non-empty table throws,
		// and the exception carries the table's text.
		if (errors.size() > 0) {
			if (logger.isDebugEnabled())
				logger.debug(strings[0] + errors.toString()
						+ strings[1]);
			throw new WebDisplayErrorException(errors.toString());
		}
	}

	public void transVal() throws InvalidTransIDException {
		if (!webContext.isValidTransID()) {
			if (logger.isDebugEnabled())
				logger
						.debug(strings[6]);
			throw new InvalidTransIDException(
					strings[5]);
		}
	}

	protected String getErrorMessage(Throwable e) {
		String msg = e.getMessage();
		// Swaps a null message for an empty string, so concatenating callers do not get the text
		// "null".
		if (msg == null)
			msg = "";
		return msg;
	}

	protected void putDateFormat() {
		FastDateFormat sdf = DateFormats.getDateFormat();
		velocityContext.put(strings[2], sdf);
	}

	protected void initContext() {
		putDateFormat();
	}

	/**
	 * Subclasses return true to let CP users past the check in more.
	 */
	protected boolean allowsCpUsers() {
		return false;
	}
	
	/**
	 * Shared by every page. ServerWebPage reads it in recycle and in the cluster node lookup, and
	 * its constructor flips it.
	 */
	public static boolean constructionFlag;
	/**
	 * Assigned in the static block above; because this declaration has no initializer, it does not
	 * overwrite that value.
	 */
	private static Logger logger;
	protected String transactionId = null;
	protected Parameters requestParams = null;
	protected Errortable errors = null;
	protected Parameters sessionParams = null;
	protected User user = null;
	protected Context velocityContext = null;
	protected WebContext webContext = null;
	protected String sessionKey = null;
	protected FastDateFormat dateFormat = null;
	protected Transaction transaction = null;
}
