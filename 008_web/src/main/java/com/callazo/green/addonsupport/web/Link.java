package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Link
{
	/**
	 * Resolved once, when the class is loaded. Every Link instance and every static helper
	 * delegates to this one bean.
	 */
	private final static ILink IMPL = ApplicationContextFactory.getBean(ILink.class);

	@NotNull
	private final UITree tree;

	@NotNull
	private final String location;

	@Nullable
	private final String action;

	@Nullable
	private final String category;

	@Nullable
	private final String instance;

	@Nullable
	private final String tab;

	/**
	 * The constructor is private, so instances are created only through the createLink factories.
	 * All fields are final, so a Link is immutable once built.
	 */
	private Link(@NotNull final UITree tree, @NotNull final String location, @Nullable final String action,
				 @Nullable final String category, @Nullable final String instance, @Nullable final String tab)
	{
		this.tree = tree;
		this.location = location;
		this.action = action;
		this.category = category;
		this.instance = instance;
		this.tab = tab;
	}
	
	@NotNull
	public UITree getTree()
	{
		return tree;
	}

	@NotNull
	public String getLocation()
	{
		return location;
	}

	@Nullable
	public String getAction()
	{
		return action;
	}
	
	@Nullable
	public String getCategory()
	{
		return category;
	}

	@Nullable
	public String getInstance()
	{
		return instance;
	}

	@Nullable
	public String getTab()
	{
		return tab;
	}

	/**
	 * Builds a full URL using the host and context path in the provided request.
	 * @param req used only for host and context parts of the URL
	 * @return a full URL including host and context path.
	 * @throws LinkException if the URL cannot be constructed
	 */
	@NotNull
	public String getURL(@NotNull HttpServletRequest req) throws LinkException
	{
		// The URL is rebuilt on every call from the stored fields. Only the host and context path
		// come from the request.
		return IMPL.buildURL(req, tree, location, action, category, instance, tab);
	}


	/**
	 * Creates a link for the given item.
	 *
	 * @param ui The subsystem user interface to use
	 * @param location The full tree location
	 * @param action The action to perform or @null
	 * @param category The property category to be displayed or @null for the default
	 * @param instance The instance of the category to be displayed or @null for the default
	 * @param tab The property tab to display or @null to display the default
	 * @return The link built from the parameters provided
	 */
	@NotNull
	public static Link createLink(@NotNull UITree ui, @NotNull String location, @Nullable String action,
				@Nullable String category, @Nullable String instance, @Nullable String tab)
	{
		return new Link(ui, location, action, category, instance, tab);
	}

	/**
	 * The Location is converted right away to its relative reference path. The Link then holds
	 * only that string, not the Location itself.
	 */
	@NotNull
	public static Link createLink(@NotNull UITree ui, @NotNull Location location, @Nullable String action,
				@Nullable String category, @Nullable String instance, @Nullable String tab)
	{
		// Calling getRelativeReferencePath with null gives the path used as the tree location
		// string.
		return new Link(ui, location.toNode().getRelativeReferencePath(null), action, category, instance, tab);
	}

	/**
	 * Creates a link to the location with no action, category, instance or tab.
	 *
	 * @param ui The subsystem user interface to use
	 * @param location The full tree location
	 * @return The link built from the parameters provided
	 */
	@NotNull
	public static Link createLink(@NotNull UITree ui, @NotNull String location)
	{
		return new Link(ui, location, null, null, null, null);
	}

	/**
	 * Same conversion as the full Location overload, with every optional field left null.
	 */
	@NotNull
	public static Link createLink(@NotNull UITree ui, @NotNull Location location)
	{
		return new Link(ui, location.toNode().getRelativeReferencePath(null), null, null, null, null);
	}

	/**
	 * Construct a URL to a page or action to display or cause in the Presentation Server User Interface.
	 * @param req The current servlet request
	 * @param ui The user interface to use
	 * @param location The location to display, relative to the root of the tree selected
	 * @param action The action to perform to or with the item or @null to select only
	 * @param category The property category to display or @null for the default
	 * @param instance The instance to be associated with the category.
	 * @param tab The property tab to display or @null to display the default
	 * @return The URL to the page according to the parameters provided
	 * @throws com.callazo.green.addonsupport.web.LinkException if the URL cannot be constructed either because none of the optional parameters can be selected
	 * or the action and category cannot be combined.
	 */
	@NotNull
	public static String getURL(@NotNull HttpServletRequest req, @NotNull UITree ui, @NotNull String location, @NotNull String action, @NotNull String category, @NotNull String instance, @NotNull String tab) throws LinkException
	{
		// The parameters are marked NotNull, but the values are passed to the implementation as
		// they are, with no check here.
		return IMPL.buildURL(req, ui, location, action, category, instance, tab);
	}

	@NotNull
	public static String getURL(@NotNull HttpServletRequest req, @NotNull UITree ui, @NotNull Location location, @NotNull String action, @NotNull String category, @NotNull String instance, @NotNull String tab) throws LinkException
	{
		// Keeps the Location and passes it to the Location overload of buildURL, unlike
		// createLink, which converts it to a path first.
		return IMPL.buildURL(req, ui, location, action, category, instance, tab);
	}

	/**
	 * Construct a URL to a page or action to display or cause in the Presentation Server User Interface.
	 * @param req The current servlet request
	 * @param ui The user interface to use
	 * @param location The nav path to display, relative to the root of the tree selected
	 * @return The URL to the page according to the parameters provided
	 * @throws com.callazo.green.addonsupport.web.LinkException if the URL cannot be constructed either because none of the optional parameters can be selected
	 * or the action and category cannot be combined.
	 */
	@NotNull
	public static String getURL(@NotNull HttpServletRequest req, @NotNull UITree ui, @NotNull String location) throws LinkException
	{
		return IMPL.buildURL(req, ui, location, null, null, null, null);
	}

	@NotNull
	public static String getURL(@NotNull HttpServletRequest req, @NotNull UITree ui, @NotNull Location location) throws LinkException
	{
		// The four optional arguments are null, so this selects the location only.
		return IMPL.buildURL(req, ui, location, null, null, null, null);
	}

	/**
	 * Construct a URL to a public file accessible by the PS. This method doesn't allow access to any server files, instead
	 * it provides a way to obtain a URL to a file which has already been copied to the public area of the PS.
	 * The file must exist in the following location:
	 * <pre>
	 *     public/addons/&lt;companyname&gt;/&lt;addonname&gt;
	 * </pre>
	 * @param file the file
	 * @return The URL to the public web file.
	 */
	@NotNull
	public static String getPublicFileURL(@NotNull File file)
	{
		return IMPL.getPublicFileURL(file);
	}
}
