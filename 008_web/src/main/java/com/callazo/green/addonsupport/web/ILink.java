package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Location;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of this interface is provided as a Spring bean
 */
interface ILink
{
	/**
	 * Construct a URL to a page or action to display or cause in the Presentation Server User Interface.
	 * @param req The current servlet request
	 * @param ui The user interface to use
	 * @param path The navigation path to display, relative to the root of the tree selected
	 * @param action The action to perform to or with the item or @null to select only
	 * @param category The property category to display or @null for the default
	 * @param instance The instance to be associated with the category.
	 * @param tab The property tab to display or @null to display the default
	 * @return The URL to the page according to the parameters provided
	 * @throws com.callazo.green.addonsupport.web.LinkException if the URL cannot be constructed either because none of the optional parameters can be selected
	 * or the action and category cannot be combined.
	 */
	String buildURL(@NotNull HttpServletRequest req, UITree ui, String path, String action, String category, String instance, String tab) throws LinkException;

    /**
     * Overload taking a Location instead of a path string. It accepts the same optional arguments
     * and throws LinkException under the same conditions as the path form.
     */
    String buildURL(@NotNull HttpServletRequest req, UITree ui, Location location, String action, String category, String instance, String tab) throws LinkException;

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
	String getPublicFileURL(@NotNull File file);

	/**
	 * Get the path portion of the URL for the same parameters given to {@link #buildURL}.
	 *
	 * @param ui One of the UITREE enumeration constants
	 * @param location Whatever makes sense for that user interface
	 * @param action One of the property action constants, or @null for no action
	 * @param category A property category to display
	 * @param instance A property instance to display
	 * @param tab The name of the tab of instance properties to show
	 * @return The path portion of the URL generated.
	 * @throws LinkException If the location cannot be found or the combination of arguments is invalid.
	 */
	@NotNull
	public String getPath(UITree ui, String location, String action, String category, String instance, String tab) throws LinkException;
}
