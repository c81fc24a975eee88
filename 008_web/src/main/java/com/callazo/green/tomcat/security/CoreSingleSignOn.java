package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The single sign-on the web server installs into SingleSignOnSupport: a login checks the name and
 * password against the system's operator list (with its password policy and lockout, the request's
 * address named in a failure) and signs the operator in for the request's session id, which the
 * server's web apps share; a logout signs it out, and the authenticator's logout also ends the
 * session.
 */
public class CoreSingleSignOn implements SingleSignOnSupport.Accessor, SingleSignOnSupport.Authenticator
{
	private static final String SESSION_ATTRIBUTE = "com.callazo.green.tomcat.security.signedIn";

	/** Session id to the operator signed in for it. */
	private static final Map<String, Operator> signedIn = new ConcurrentHashMap<String, Operator>();

	/** Kept in the session, so that the sign-in ends with the session. */
	private static class SignedIn implements HttpSessionBindingListener
	{
		public void valueBound(HttpSessionBindingEvent event)
		{
		}

		public void valueUnbound(HttpSessionBindingEvent event)
		{
			signedIn.remove(event.getSession().getId());
		}
	}

	public void login(HttpServletRequest req, String user, String pass) throws CJException
	{
		Operator operator = Operator.getOperator(user, pass, false, req.getRemoteAddr());
		HttpSession session = req.getSession(true);
		signedIn.put(session.getId(), operator);
		session.setAttribute(SESSION_ATTRIBUTE, new SignedIn());
	}

	public void logout(HttpServletRequest req)
	{
		HttpSession session = req.getSession(false);
		if (session != null)
			session.removeAttribute(SESSION_ATTRIBUTE);
		String id = sessionId(req);
		if (id != null)
			signedIn.remove(id);
	}

	public void logout(HttpServletRequest req, HttpServletResponse resp)
	{
		logout(req);
		HttpSession session = req.getSession(false);
		if (session != null)
			session.invalidate();
	}

	/** The operator signed in for the request's session, in any of the server's web apps, or null. */
	public static Operator getOperator(HttpServletRequest req)
	{
		String id = sessionId(req);
		return id == null ? null : signedIn.get(id);
	}

	private static String sessionId(HttpServletRequest req)
	{
		HttpSession session = req.getSession(false);
		return session != null ? session.getId() : req.getRequestedSessionId();
	}
}
