package com.callazo.green.addonsupport.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The "webAccess" bean: the web server tells it the class loader and context path of each add-on
 * web app it runs; an add-on's calls, made on a thread whose context class loader is its web
 * app's, find its own.
 */
public class AddOnWebApps extends WebAccess
{
	/**
	 * Keyed by each web app's own class loader. Concurrent because web apps start and stop while
	 * requests read it.
	 */
	private static final Map<ClassLoader, String> contextPaths = new ConcurrentHashMap<ClassLoader, String>();

	public static void started(@NotNull ClassLoader webAppLoader, @NotNull String contextPath)
	{
		contextPaths.put(webAppLoader, contextPath);
	}

	public static void stopped(@NotNull ClassLoader webAppLoader)
	{
		contextPaths.remove(webAppLoader);
	}

	@NotNull
	public String getContextPath()
	{
		// Walks up from the context class loader, so a loader created beneath a web app's loader
		// still finds its path. The nearest registered ancestor wins.
		for (ClassLoader loader = Thread.currentThread().getContextClassLoader(); loader != null; loader = loader.getParent())
		{
			String contextPath = contextPaths.get(loader);
			if (contextPath != null)
				return contextPath;
		}
		throw new IllegalStateException("Not called from an add-on web app");
	}

	public void failStartup(String cause) throws IllegalStateException
	{
		throw new IllegalStateException(cause);
	}
}
