package com.callazo.example.webaddon;

import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.addonsupport.web.LinkException;
import com.callazo.green.addonsupport.web.UITree;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the web UI's link to the geographic location named by "path", at the "action",
 * "category" and "tab" asked for.
 */
public class ExampleLinkServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// Set before the try so that both the link and the error answer are plain text.
		resp.setContentType("text/plain; charset=UTF-8");
		try
		{
			// Missing parameters arrive as null. The URL is built against this request.
			resp.getWriter().print(Link.createLink(UITree.GEO, req.getParameter("path"), req.getParameter("action"),
					req.getParameter("category"), null, req.getParameter("tab")).getURL(req));
		}
		catch (LinkException e)
		{
			// A link that cannot be made answers 404 with the LinkException's reason.
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		}
	}
}
