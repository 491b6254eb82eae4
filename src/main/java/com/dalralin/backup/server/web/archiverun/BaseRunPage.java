package com.dalralin.backup.server.web.archiverun;

import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.base.ServerWebPage;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/** Base of the pages that show a run: it reads the request, loads the
 *	host and storage pool the request names and puts them and the page's
 *	display text into the template's values.
 */
public abstract class BaseRunPage
	extends ServerWebPage
{
	public static final String DISPLAY_TEXT = "displayText";
	public static final String HOST = "host";
	public static final String STORAGE_POOL = "storagePool";

	@Override
	public void execute(WebContext context) throws WebException, InvalidUserException
	{
		initFromRequest(context);
		initPage();
		velocityContext.put(DISPLAY_TEXT, getDisplayText());
		if (host != null) {
			velocityContext.put(HOST, host);
		}
		if (storagePool != null) {
			velocityContext.put(STORAGE_POOL, storagePool);
		}
	}

	/** The text the page shows for its run. */
	public String getDisplayText()
	{
		return getDescription();
	}

	/** Loads the host and storage pool the request names. */
	protected void initPage() throws WebException
	{
		applyHostFlag(false);
		applyStoragePoolFlag(false);
		try {
			loadHost();
			loadStoragePool();
			checkErrors();
		} catch (WebDisplayErrorException e) {
			webContext.setDisplayError(true);
		}
	}

	@Override
	public void recycle() throws Exception
	{
		super.recycle();
	}
}
