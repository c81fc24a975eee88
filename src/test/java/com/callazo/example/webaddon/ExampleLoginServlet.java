package com.callazo.example.webaddon;

import com.callazo.green.addonsupport.web.LoginFailedException;
import com.callazo.green.addonsupport.web.SingleSignOn;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The example add-on's own login form target: signs the user in to the server through the single
 * sign-on, or answers 403 with why it failed; a GET signs the session out again.
 */
public class ExampleLoginServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// Any GET signs the session out; there is no check that it was signed in.
		SingleSignOn.logout(req, resp);
		resp.setContentType("text/plain; charset=UTF-8");
		resp.getWriter().println("signed out");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		resp.setContentType("text/plain; charset=UTF-8");
		try
		{
			// Missing user or pass parameters arrive as null.
			SingleSignOn.login(req, resp, req.getParameter("user"), req.getParameter("pass"));
			resp.getWriter().println("signed in");
		}
		catch (LoginFailedException e)
		{
			// setStatus rather than sendError, so that the body written next carries the failure
			// type and message.
			resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
			resp.getWriter().println(e.getFailureType() + ": " + e.getMessage());
		}
	}
}
