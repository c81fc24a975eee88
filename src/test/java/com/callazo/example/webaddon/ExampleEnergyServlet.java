package com.callazo.example.webaddon;

import com.callazo.green.addonsupport.web.WebAccess;
import com.callazo.green.addonsupport.web.WebContextFactory;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The energy tab's page: shown for the location it was linked from, its chart linked with the
 * same location.
 */
public class ExampleEnergyServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		// With no linked context the page was not opened from a location, so there is no location
		// to carry to the chart.
		if (!WebContextFactory.hasLinkedWebContext(req))
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Open this page from a location");
			return;
		}
		resp.setContentType("text/plain; charset=UTF-8");
		// The chart URL is made compatible with the linked context, so it carries the same
		// location.
		resp.getWriter().print(WebContextFactory.getLinkedWebContext(req).createCompatibleUrl(WebAccess.getWebAccess().getContextPath() + "/chart"));
	}
}
