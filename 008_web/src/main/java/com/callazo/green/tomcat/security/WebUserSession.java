package com.callazo.green.tomcat.security;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;

/**
 * The user session of an operator signed in to the web server: the server's web apps find it in
 * their HTTP sessions under {@link UserSession#KEY_USERSESSION}.
 */
public class WebUserSession extends UserSession
{
	private final String sourceAddress;

	public WebUserSession(Operator operator, String sourceAddress)
	{
		// The operator is the one signed in; the address is fixed for the life of the session.
		super(operator, "core", true);
		this.sourceAddress = sourceAddress;
	}

	public String getIPAddress()
	{
		return sourceAddress;
	}

	public String toString()
	{
		// The " [web]" suffix tells this session apart from the operator's other sessions in lists
		// and logs.
		return getDisplayName() + " [web]";
	}
}
