package com.callazo.example.webaddon;

import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.addonsupport.web.LinkException;
import com.callazo.green.addonsupport.web.auth.StandardWebOperatorProvider;
import com.callazo.green.addonsupport.web.auth.ValidationException;
import com.callazo.green.addonsupport.web.auth.WebOperator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the signed-in operator's start location as a link into the web UI.
 */
public class ExampleStartServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
	{
		// A new provider for every request.
		StandardWebOperatorProvider operators = new StandardWebOperatorProvider();
		try
		{
			WebOperator operator = operators.login(req, resp);
			// A null login means nobody is signed in, which gets 401 rather than an exception.
			if (operator == null)
			{
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not signed in");
				return;
			}
			Link start = operator.getStartLocation();
			resp.setContentType("text/plain; charset=UTF-8");
			// An operator with no start location gets an empty body, not an error.
			resp.getWriter().print(start == null ? "" : start.getURL(req));
		}
		catch (ValidationException e)
		{
			// Validation failures are answered by the provider itself.
			operators.loginError(e, req, resp);
		}
		catch (LinkException e)
		{
			// A start location that cannot be turned into a URL answers 404.
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		}
	}
}
