package com.callazo.green.addonsupport.web;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public final class WebContextFactory
{
	/**
	 * Bound once, when the class is loaded. Both static methods simply delegate to it.
	 */
	private static final IWebContextFactory IMPL = ApplicationContextFactory.getBean(IWebContextFactory.class);

	/**
	 * Determines if the given request was linked from a tree view.
	 *
	 * @param request current http request
	 * @return true if there is a linked web context present
	 * @see #getLinkedWebContext(javax.servlet.http.HttpServletRequest)
	 */
	public static boolean hasLinkedWebContext(@NotNull HttpServletRequest request)
	{
		return IMPL.hasLinkedWebContext(request);
	}

    /**
	 * Gets the web context that the given request was linked from.
	 *
	 * @param request current http request
     * @return the WebContext
     * @throws IllegalArgumentException if no valid linked web context can be obtained from the request
     * @see #hasLinkedWebContext(javax.servlet.http.HttpServletRequest)
     */
    @NotNull
	public static WebContext getLinkedWebContext(@NotNull HttpServletRequest request)
		throws IllegalArgumentException
	{
		// Throws IllegalArgumentException when no linked context exists. Check hasLinkedWebContext
		// first to avoid catching it.
		return IMPL.getLinkedWebContext(request);
	}
}
