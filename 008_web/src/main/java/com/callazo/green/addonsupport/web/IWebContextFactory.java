package com.callazo.green.addonsupport.web;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Internal interface to find a {@link WebContext} for a given request. Implemented as a Spring bean.
 */
interface IWebContextFactory
{
	/**
	 * Returns true when getLinkedWebContext can be called for this request without throwing.
	 */
	boolean hasLinkedWebContext(@NotNull HttpServletRequest request);

	/**
	 * Throws IllegalArgumentException when the request carries no linked context, so call
	 * hasLinkedWebContext first.
	 */
	@NotNull
	WebContext getLinkedWebContext(@NotNull HttpServletRequest request) throws IllegalArgumentException;
}
