package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * The "link" bean: links into the web UI's trees. A path is /main/&lt;tree&gt;/&lt;location&gt;,
 * followed, when an action is given, by action/category/instance/tab as a page placement names
 * them (an omitted category or instance is "default", an omitted tab "view"). The location must
 * be found in the system's tree.
 */
class TreeLinks implements ILink
{
	private static final String UI_PATH = "/main/";

	public String buildURL(@NotNull HttpServletRequest req, UITree ui, String path, String action, String category, String instance, String tab) throws LinkException
	{
		return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + getPath(ui, path, action, category, instance, tab);
	}

	public String buildURL(@NotNull HttpServletRequest req, UITree ui, Location location, String action, String category, String instance, String tab) throws LinkException
	{
		// The location goes through its path, so it is checked against the tree like any string
		// path.
		return buildURL(req, ui, location.toNode().getRelativeReferencePath(null), action, category, instance, tab);
	}

	/**
	 * The URL path of a file under the web root's public folder.
	 *
	 * @throws IllegalArgumentException for a file outside it
	 */
	@NotNull
	public String getPublicFileURL(@NotNull File file)
	{
		try
		{
			String webroot = CJProduct.getWebrootDir().getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths resolve ".." and links first. The trailing separator rejects a
			// sibling such as "publicity" and the public folder itself.
			if (!path.startsWith(new File(webroot, "public").getPath() + File.separator))
				throw new IllegalArgumentException(file + " is not a public web file");
			// With the web root /srv/web and the file /srv/web/public/img/a.png, the result is
			// /public/img/a.png. Separators become '/' on every platform.
			return path.substring(webroot.length()).replace(File.separatorChar, '/');
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException(file + " is not a public web file", e);
		}
	}

	@NotNull
	public String getPath(UITree ui, String location, String action, String category, String instance, String tab) throws LinkException
	{
		// This is checked before a session is opened, so a bad argument never touches the
		// database.
		if (action == null && (category != null || instance != null || tab != null))
			throw new LinkException("A category, instance or tab needs an action");
		// "/a/b" and "a/b" give the same link, and the leading slash cannot double up after the
		// tree name.
		String relative = location.startsWith("/") ? location.substring(1) : location;
		CoreDataSession session = null;
		try
		{
			session = CoreDataSession.open();
			CoreNode tree = TreeType.getTree(session, TreeType.toTreeType(ui.name()));
			// The node found is not kept: the lookup only proves the location exists. An empty
			// path stands for the tree root.
			if (relative.length() > 0)
				tree.evalToNode(relative);
		}
		catch (CoreExpressionException e)
		{
			throw new LinkException("No location " + location + " in the " + ui + " tree", e);
		}
		catch (CoreDatabaseException e)
		{
			throw new LinkException("The system database cannot be read", e);
		}
		catch (CJRuntimeException e)
		{
			throw new LinkException("The system has no " + ui + " tree", e);
		}
		finally
		{
			if (session != null)
				session.close();
		}
		// For ui SYSTEM, location "a/b" and action "edit" alone, the path is
		// /main/system/a/b/edit/default/default/view.
		StringBuilder path = new StringBuilder(UI_PATH).append(ui.name().toLowerCase()).append('/').append(relative);
		if (action != null)
			path.append('/').append(action)
					.append('/').append(category != null ? category : "default")
					.append('/').append(instance != null ? instance : "default")
					.append('/').append(tab != null ? tab : "view");
		return path.toString();
	}
}
