package com.callazo.example.webaddon;

import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.addonsupport.web.LinkException;
import com.callazo.green.addonsupport.web.UITree;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the web UI's link to the energy tab of the geographic location named by "path".
 */
public class ExampleLinkServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		resp.setContentType("text/plain; charset=UTF-8");
		try
		{
			resp.getWriter().print(Link.createLink(UITree.GEO, req.getParameter("path"), "trends", null, null, "energy").getURL(req));
		}
		catch (LinkException e)
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		}
	}
}
