package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.web.PageHandler;
import com.dalralin.backup.server.web.archiverun.ArchiveRunPage;
import com.dalralin.backup.server.web.archiverun.ArchiveRunPageExt;
import com.dalralin.backup.server.web.browser.HostListOption;
import com.dalralin.backup.server.web.taskhistory.TaskRunHistoryScreen;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/** The name to screen registry of the web UI. Each screen or page is
 *	registered under the name it reports (getName() of a screen,
 *	getPageName() of a page); R1Servlet looks the requested name up here
 *	and creates a fresh handler for each request.
 */
public class ScreenRegistry
{
	private static Logger logger = Logger.getLogger(ScreenRegistry.class.getName());

	public static int flowCounter;
	public static int statsCounter;

	private static ScreenRegistry instance;

	private final Map<String, Class<? extends PageHandler>> handlers = new LinkedHashMap<String, Class<? extends PageHandler>>();

	/** Counter holder. */
	public static class Counters
	{
		public static int flowCounter;
	}

	/** Counter holder of the screen states; each counter stays 0. */
	public static class ScreenState
	{
		public static int counter;
		public static int mode;
		public static int checkFlag;
		public static int shortCircuitEnabled;
		public static int debugToggleCount;
		public static int refreshCount;
		public static int flag;
		public static int updateCount;
		public static int instanceCount;
		public static int break_count;
		public static int pendingSteps;
	}

	/** Returns the registry holding the screens and pages of the web UI. */
	public static synchronized ScreenRegistry getInstance()
	{
		if (instance == null) {
			ScreenRegistry registry = new ScreenRegistry();
			registry.registerDefaults();
			instance = registry;
		}
		return instance;
	}

	/** Registers the screens and pages of the web UI. */
	protected void registerDefaults()
	{
		register(TaskRunHistoryScreen.class);
		register(SupportBundleScreen.class);
		register(ArchiveRunPage.class);
		register(ArchiveRunPageExt.class);
		register(HostListOption.class);
	}

	/** Registers a screen or page under the name it reports. The first
	 *	handler registered under a name keeps it.
	 */
	public synchronized void register(Class<? extends PageHandler> handlerClass)
	{
		String name;
		try {
			name = newHandler(handlerClass).getPageName();
		} catch (Exception e) {
			logger.error("Cannot register " + handlerClass.getName(), e);
			return;
		}
		register(name, handlerClass);
	}

	/** Registers a screen or page under the given name. The first handler
	 *	registered under a name keeps it.
	 */
	public synchronized void register(String name, Class<? extends PageHandler> handlerClass)
	{
		if (name == null) {
			name = "";
		}
		Class<? extends PageHandler> existing = handlers.get(name);
		if (existing != null && existing != handlerClass) {
			logger.warn("Screen name '" + name + "' of " + handlerClass.getName()
					+ " is already taken by " + existing.getName());
			return;
		}
		handlers.put(name, handlerClass);
	}

	/** True if a screen or page is registered under the name. */
	public synchronized boolean contains(String name)
	{
		return handlers.containsKey(name);
	}

	/** Returns the class registered under the name, or null. */
	public synchronized Class<? extends PageHandler> getHandlerClass(String name)
	{
		return handlers.get(name);
	}

	/** Creates a new handler for the screen or page registered under the
	 *	name, or returns null if none is.
	 */
	public PageHandler getHandler(String name) throws Exception
	{
		Class<? extends PageHandler> handlerClass = getHandlerClass(name);
		if (handlerClass == null) {
			return null;
		}
		return newHandler(handlerClass);
	}

	private static PageHandler newHandler(Class<? extends PageHandler> handlerClass) throws Exception
	{
		return handlerClass.getDeclaredConstructor().newInstance();
	}
}
