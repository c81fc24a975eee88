package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web server's single sign-on: the accessor signs a user in or out of the server session of a
 * request, the authenticator ends the web login. The web server installs both when it starts.
 */
public final class SingleSignOnSupport
{
	public interface Accessor
	{
		/** Signs the user in for the request's session; a CJException carries the refusal's error number. */
		void login(HttpServletRequest req, String user, String pass) throws CJException;

		void logout(HttpServletRequest req);
	}

	public interface Authenticator
	{
		void logout(HttpServletRequest req, HttpServletResponse resp);
	}

	/**
	 * The fields are volatile, so an install on one thread is seen by request threads without
	 * locking.
	 */
	private static volatile Accessor accessor;
	private static volatile Authenticator authenticator;

	private SingleSignOnSupport()
	{
	}

	/**
	 * Installing replaces both at once. Null arguments make the getters throw again.
	 */
	public static void install(Accessor accessor, Authenticator authenticator)
	{
		SingleSignOnSupport.accessor = accessor;
		SingleSignOnSupport.authenticator = authenticator;
	}

	public static Accessor getAccessor()
	{
		// Until install runs, e.g. before the server has started, every caller gets
		// IllegalStateException.
		if (accessor == null)
			throw new IllegalStateException("The web server's single sign-on is not running");
		return accessor;
	}

	public static Authenticator getAuthenticator()
	{
		if (authenticator == null)
			throw new IllegalStateException("The web server's single sign-on is not running");
		return authenticator;
	}
}
