package com.callazo.green.tomcat.security;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;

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
 * address named in a failure) and signs the operator in, in a user session of its own, for the
 * request's session id, which the server's web apps share; the request's HTTP session holds the
 * user session under {@link UserSession#KEY_USERSESSION}. A logout signs it out and closes the user
 * session; the authenticator's logout also ends the HTTP session.
 */
public class CoreSingleSignOn implements SingleSignOnSupport.Accessor, SingleSignOnSupport.Authenticator
{
	private static final String SESSION_ATTRIBUTE = "com.callazo.green.tomcat.security.signedIn";

	/** Session id to the user session signed in for it. */
	private static final Map<String, WebUserSession> signedIn = new ConcurrentHashMap<String, WebUserSession>();

	/** Kept in the session, so that the sign-in ends with the session. */
	private static class SignedIn implements HttpSessionBindingListener
	{
		public void valueBound(HttpSessionBindingEvent event)
		{
		}

		/**
		 * Fires when the marker is removed or replaced, or when the session is invalidated or
		 * expires. Each case signs that session id out.
		 */
		public void valueUnbound(HttpSessionBindingEvent event)
		{
			signOut(event.getSession().getId());
		}
	}

	private static void signOut(String sessionId)
	{
		WebUserSession userSession = signedIn.remove(sessionId);
		if (userSession != null)
			userSession.close();
	}

	public void login(HttpServletRequest req, String user, String pass) throws CJException
	{
		// The credentials are checked first, so a refusal throws CJException and leaves the
		// current session as it was.
		Operator operator = Operator.getOperator(user, pass, false, req.getRemoteAddr());
		HttpSession oldSession = req.getSession(false);
		// A new session id is issued at every login. Invalidating the old session also unbinds its
		// marker, which signs out whoever was signed in with it.
		if (oldSession != null)
			oldSession.invalidate();
		HttpSession session = req.getSession(true);
		session.removeAttribute(SESSION_ATTRIBUTE);
		WebUserSession userSession = new WebUserSession(operator, req.getRemoteAddr());
		// The entry is registered before the marker is bound, so the marker's unbinding always
		// finds something to sign out.
		signedIn.put(session.getId(), userSession);
		session.setAttribute(UserSession.KEY_USERSESSION, userSession);
		session.setAttribute(SESSION_ATTRIBUTE, new SignedIn());
	}

	public void logout(HttpServletRequest req)
	{
		HttpSession session = req.getSession(false);
		if (session != null)
		{
			// Removing the marker already signs the session out through valueUnbound.
			session.removeAttribute(SESSION_ATTRIBUTE);
			session.removeAttribute(UserSession.KEY_USERSESSION);
		}
		// This also covers a request that has no session in this web app but carries an id from
		// another one.
		String id = sessionId(req);
		if (id != null)
			signOut(id);
	}

	public void logout(HttpServletRequest req, HttpServletResponse resp)
	{
		logout(req);
		// The session is invalidated only after the sign-out, so the user session is closed once.
		HttpSession session = req.getSession(false);
		if (session != null)
			session.invalidate();
	}

	/** The user session signed in for the request's session, in any of the server's web apps, or null. */
	public static UserSession getUserSession(HttpServletRequest req)
	{
		String id = sessionId(req);
		return id == null ? null : signedIn.get(id);
	}

	/** The operator signed in for the request's session, in any of the server's web apps, or null. */
	public static Operator getOperator(HttpServletRequest req)
	{
		UserSession userSession = getUserSession(req);
		return userSession == null ? null : userSession.getOperator();
	}

	private static String sessionId(HttpServletRequest req)
	{
		HttpSession session = req.getSession(false);
		// Falls back to the requested id when this web app holds no session for it. The id still
		// finds a sign-in made through another web app.
		return session != null ? session.getId() : req.getRequestedSessionId();
	}
}
