package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.InvalidConnectionRequestException;
import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemConnectionImpl;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * The web context factory bean: a request linked from a tree view names the location it was
 * linked from in its "loc" parameter (a path of the system's trees, such as $geo/site), as
 * Actions.openWindowWithContext and the web server's compatible pages add it.
 */
class LinkedWebContexts implements IWebContextFactory
{
	private static final String LOCATION_PARAMETER = "loc";

	public boolean hasLinkedWebContext(@NotNull HttpServletRequest request)
	{
		return request.getParameter(LOCATION_PARAMETER) != null;
	}

	@NotNull
	public WebContext getLinkedWebContext(@NotNull final HttpServletRequest request) throws IllegalArgumentException
	{
		// Checked here so the returned context always has a location to work with.
		final String location = request.getParameter(LOCATION_PARAMETER);
		if (location == null)
			throw new IllegalArgumentException("The request " + request.getRequestURI() + " was not linked from a tree view");
		return new WebContext()
		{
			@NotNull
			public String createCompatibleUrl(@NotNull String path)
			{
				try
				{
					// Uses "&" if the path already has a query. The location is URL-encoded, e.g.
					// "page?x=1" gives "page?x=1&loc=%24geo%2Fsite".
					return path + (path.indexOf('?') == -1 ? "?" : "&") + LOCATION_PARAMETER + "=" + URLEncoder.encode(location, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					// Java platforms always support UTF-8, so this is not expected.
					throw new IllegalStateException(e);
				}
			}

			/**
			 * The location, found with the privileges of the request's operator, as it stands in
			 * the given tree.
			 */
			@NotNull
			public Location getLinkedFromLocation(@NotNull Tree tree) throws UnresolvableException
			{
				SystemConnectionImpl connection;
				try
				{
					// The cast gives access to openSession and getLocation.
					connection = (SystemConnectionImpl) DirectAccess.getDirectAccess().getUserSystemConnection(request);
				}
				catch (InvalidConnectionRequestException e)
				{
					throw new UnresolvableException(e.getMessage(), e);
				}
				long dbid;
				// The session only turns the path into a dbid. It is closed in finally, even on
				// failure, before the location is resolved through the connection.
				CoreDataSession session = connection.openSession(false);
				try
				{
					CoreNode node = session.getRoot().evalToNode(location);
					// A path that matches nothing and a malformed path both end as
					// UnresolvableException.
					if (node == null)
						throw new UnresolvableException("No location " + location);
					dbid = node.getDbid();
				}
				catch (CoreExpressionException e)
				{
					throw new UnresolvableException("No location " + location, e);
				}
				finally
				{
					session.close();
				}
				return connection.getLocation(dbid).toNode().resolveToLocation(tree);
			}
		};
	}
}
